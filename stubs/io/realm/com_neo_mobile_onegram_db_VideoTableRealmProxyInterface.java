/* Stands in for the accessor interface Realm's annotation processor generates for db.VideoTable. */
package io.realm;

public interface com_neo_mobile_onegram_db_VideoTableRealmProxyInterface {
    String realmGet$uri();

    void realmSet$uri(String uri);

    long realmGet$playTime();

    void realmSet$playTime(long playTime);

    long realmGet$date();

    void realmSet$date(long date);
}
