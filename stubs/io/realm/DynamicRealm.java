/* Stands in for Realm Java's io.realm.DynamicRealm: the stored file as a migration sees it. */
package io.realm;

import org.json.JSONObject;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(JSONObject db) {
        schema = new RealmSchema(db.optJSONObject("classes"));
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
