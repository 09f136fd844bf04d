/* Stands in for Realm Java's io.realm.RealmSchema: the stored classes, by name. */
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmSchema {
    private final JSONObject classes;

    RealmSchema(JSONObject classes) {
        this.classes = classes;
    }

    public RealmObjectSchema get(String className) {
        JSONObject table = classes.optJSONObject(className);
        return table == null ? null : new RealmObjectSchema(table);
    }

    /**
     * A class that already exists is replaced by an empty one here, whereas Realm throws
     * IllegalArgumentException.
     */
    public RealmObjectSchema create(String className) {
        JSONObject table = new JSONObject();
        Realm.put(table, "fields", new JSONArray());
        Realm.put(table, "rows", new JSONArray());
        Realm.put(classes, className, table);
        return new RealmObjectSchema(table);
    }
}
