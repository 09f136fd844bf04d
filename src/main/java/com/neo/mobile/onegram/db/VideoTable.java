/*
 * Realm row storing how far a video at a given uri was played and when that was saved; RealmHelper
 * upserts it by uri and reads it back.
 */
package com.neo.mobile.onegram.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_neo_mobile_onegram_db_VideoTableRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class VideoTable extends RealmObject implements com_neo_mobile_onegram_db_VideoTableRealmProxyInterface {

    /**
     * uri is the primary key, so each uri keeps one row that later saves overwrite.
     */
    @PrimaryKey
    public String uri;

    /**
     * Only rows with playTime above 0 are considered by selectNewestVideoPlayInfo.
     */
    public long playTime;

    public long date;

    public VideoTable() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public long realmGet$playTime() {
        return playTime;
    }

    @Override
    public String realmGet$uri() {
        return uri;
    }

    @Override
    public void realmSet$date(long date) {
        this.date = date;
    }

    @Override
    public void realmSet$playTime(long playTime) {
        this.playTime = playTime;
    }

    @Override
    public void realmSet$uri(String uri) {
        this.uri = uri;
    }
}
