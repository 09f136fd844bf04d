/* Stands in for Realm Java's io.realm.RealmMigration, run when a file's schema version is older
 * than the configuration's. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
