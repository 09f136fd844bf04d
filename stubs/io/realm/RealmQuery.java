/* Stands in for Realm Java's io.realm.RealmQuery: each condition narrows the class's objects on
 * the model field it names. */
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private static final int EQUAL = 0, CONTAINS = 1, GREATER = 2;

    private final Realm realm;
    private final List<E> objects;

    RealmQuery(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, EQUAL, value);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return filter(fieldName, CONTAINS, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return filter(fieldName, GREATER, value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, new ArrayList<E>(objects));
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Each condition drops non-matching objects at once from the copies that where() made, so
     * later writes are not seen; in Realm the query runs against the table when findAll is called.
     */
    private RealmQuery<E> filter(String fieldName, int op, Object value) {
        for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
            Object v = Realm.value(it.next(), fieldName);
            boolean keep;
            if (op == EQUAL)
                keep = v == null ? value == null : v.equals(value);
            else if (op == CONTAINS)
                keep = v instanceof String && value != null && ((String) v).contains((String) value);
            else
                keep = v instanceof Number && ((Number) v).longValue() > (Long) value;
            if (!keep)
                it.remove();
        }
        return this;
    }
}
