/* Stands in for Realm Java's io.realm.FieldAttribute, the attributes a migration gives new fields. */
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY, REQUIRED
}
