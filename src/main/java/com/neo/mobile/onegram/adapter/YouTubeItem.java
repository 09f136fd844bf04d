/*
 * Realm-stored YouTube video record that can also be passed between Android components as a
 * Parcelable. Fields are read and written only through the realmGet$/realmSet$ accessors, so a
 * managed Realm proxy that overrides them can route access to the database, while an unmanaged
 * instance uses the plain fields. The Parcel constructor and writeToParcel must handle the eight
 * fields in the same order. RealmHelper stores instances keyed by videoId.
 */
package com.neo.mobile.onegram.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_neo_mobile_onegram_adapter_YouTubeItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

//realm adapter data
public class YouTubeItem extends RealmObject implements Parcelable,
        com_neo_mobile_onegram_adapter_YouTubeItemRealmProxyInterface {

    /**
     * Primary key: saving an item whose videoId already exists through copyToRealmOrUpdate
     * replaces the stored row instead of adding a second one.
     */
    @PrimaryKey
    public String videoId;
    public String title;
    public String thumbnail;
    public String channelTitle;
    public String rank;
    public String createDate;
    public long date;// 생성 시간
    public long viewCount;// -1 이면 나타내지 않고 0 이상이면 나타낸다.

    public YouTubeItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Items built without a count start at -1, meaning the view count is not shown.
        realmSet$viewCount(-1L);
    }

    protected YouTubeItem(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$viewCount(-1L);
        // Read order mirrors writeToParcel exactly, six strings then two longs; reordering either
        // side shifts every value. The -1 default set just above is replaced by the parceled
        // viewCount.
        realmSet$videoId(in.readString());
        realmSet$title(in.readString());
        realmSet$thumbnail(in.readString());
        realmSet$channelTitle(in.readString());
        realmSet$rank(in.readString());
        realmSet$createDate(in.readString());
        realmSet$date(in.readLong());
        realmSet$viewCount(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is what the Parcel constructor reads back, so any new field must be
        // added at the same position in both.
        dest.writeString(realmGet$videoId());
        dest.writeString(realmGet$title());
        dest.writeString(realmGet$thumbnail());
        dest.writeString(realmGet$channelTitle());
        dest.writeString(realmGet$rank());
        dest.writeString(realmGet$createDate());
        dest.writeLong(realmGet$date());
        dest.writeLong(realmGet$viewCount());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public String realmGet$channelTitle() {
        return channelTitle;
    }

    @Override
    public String realmGet$createDate() {
        return createDate;
    }

    @Override
    public long realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$rank() {
        return rank;
    }

    @Override
    public String realmGet$thumbnail() {
        return thumbnail;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$videoId() {
        return videoId;
    }

    @Override
    public long realmGet$viewCount() {
        return viewCount;
    }

    @Override
    public void realmSet$channelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    @Override
    public void realmSet$createDate(String createDate) {
        this.createDate = createDate;
    }

    @Override
    public void realmSet$date(long date) {
        this.date = date;
    }

    @Override
    public void realmSet$rank(String rank) {
        this.rank = rank;
    }

    @Override
    public void realmSet$thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$videoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void realmSet$viewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Android looks up this public static field to rebuild YouTubeItem objects from a Parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<YouTubeItem> CREATOR = new Parcelable.Creator<YouTubeItem>() {
        @Override
        public YouTubeItem createFromParcel(Parcel in) {
            return new YouTubeItem(in);
        }

        @Override
        public YouTubeItem[] newArray(int size) {
            return new YouTubeItem[size];
        }
    };
}
