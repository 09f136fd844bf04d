/* Stands in for the accessor interface Realm's annotation processor generates for
 * adapter.YouTubeItem. */
package io.realm;

/**
 * Getter and setter pairs for eight stored fields: six strings and two longs.
 */
public interface com_neo_mobile_onegram_adapter_YouTubeItemRealmProxyInterface {
    String realmGet$videoId();

    void realmSet$videoId(String videoId);

    String realmGet$title();

    void realmSet$title(String title);

    String realmGet$thumbnail();

    void realmSet$thumbnail(String thumbnail);

    String realmGet$channelTitle();

    void realmSet$channelTitle(String channelTitle);

    String realmGet$rank();

    void realmSet$rank(String rank);

    String realmGet$createDate();

    void realmSet$createDate(String createDate);

    long realmGet$date();

    void realmSet$date(long date);

    long realmGet$viewCount();

    void realmSet$viewCount(long viewCount);
}
