/* Stands in for Realm Java's io.realm.RealmObjectSchema: one stored class's field names and rows. */
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

public class RealmObjectSchema {
    private final JSONObject table;

    RealmObjectSchema(JSONObject table) {
        this.table = table;
    }

    public boolean hasField(String fieldName) {
        JSONArray fields = table.optJSONArray("fields");
        for (int i = 0; i < fields.length(); i++)
            if (fieldName.equals(fields.optString(i)))
                return true;
        return false;
    }

    /** Stored rows get the new field's default: "", 0 or false when required or primitive, else null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = fieldType.isPrimitive() || Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        Object value = !required ? JSONObject.NULL : fieldType == String.class ? ""
                : fieldType == Boolean.class || fieldType == boolean.class ? (Object) false : 0;
        table.optJSONArray("fields").put(fieldName);
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++)
            Realm.put(rows.optJSONObject(i), fieldName, value);
        return this;
    }

    JSONArray rows() {
        return table.optJSONArray("rows");
    }
}
