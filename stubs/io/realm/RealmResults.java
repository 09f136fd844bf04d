/* Stands in for Realm Java's io.realm.RealmResults: a list of query results that can be sorted on
 * a model field or deleted from the Realm by primary key. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        if (objects.isEmpty())
            throw new IndexOutOfBoundsException("No results were found.");
        return objects.get(0);
    }

    /** A sorted copy; nulls come first in ascending order. */
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<E>(objects);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.value(a, fieldName);
                Comparable y = (Comparable) Realm.value(b, fieldName);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                return sortOrder == Sort.ASCENDING ? c : -c;
            }
        });
        return new RealmResults<E>(realm, sorted);
    }

    /** Call inside a transaction; the results are empty afterwards. */
    public boolean deleteAllFromRealm() {
        boolean deleted = !objects.isEmpty();
        for (E object : objects)
            realm.delete(object);
        objects.clear();
        return deleted;
    }
}
