/*
 * Singleton gateway for the app's Realm data: playback positions per video uri in VideoTable and
 * favorite YouTube items in YouTubeItem. Each method opens the default Realm itself. The write and
 * delete methods close it when done, while the query methods leave it open, and the objects or
 * results they return stay tied to that instance.
 */
package com.neo.mobile.onegram.db;

import android.util.Log;

import com.neo.mobile.onegram.adapter.YouTubeItem;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class RealmHelper {

    public static RealmHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    private RealmHelper() {
    }

    private static class LazyHolder {
        private static final RealmHelper INSTANCE = new RealmHelper();
    }

    /**
     * Upserts the play position for uri, keyed by its primary key, and stamps date with the
     * current epoch milliseconds so the newest entry can be found later. On any failure the open
     * transaction is cancelled; the Realm is closed in every case.
     */
    public void insertOrUpdateVideoPlayInfo(String uri, long playTime) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            VideoTable videoTable = new VideoTable();
            videoTable.realmSet$uri(uri);
            videoTable.realmSet$playTime(playTime);
            videoTable.realmSet$date(System.currentTimeMillis());
            realm.copyToRealmOrUpdate(videoTable);
            realm.commitTransaction();
        } catch (Exception e) {
            Log.e("TAG", "Exception: " + e);
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Returns the most recently saved entry whose playTime is above 0, found by sorting on date
     * descending; returns null when none qualifies or the query throws.
     */
    public VideoTable selectNewestVideoPlayInfo() {
        try {
            Realm realm = Realm.getDefaultInstance();

            RealmResults<VideoTable> videoTables = realm.where(VideoTable.class).greaterThan("playTime", 0).findAllSorted("date", Sort.DESCENDING);

            if (videoTables == null || videoTables.size() == 0)
                return null;

            return videoTables.first();
        } catch (Exception e) {
            Log.e("TAG", "Exception: " + e);
        }

        return null;
    }

    public VideoTable selectVideoPlayTime(String uri) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<VideoTable> query = realm.where(VideoTable.class);
        // contains matches any stored uri that includes the argument as a substring, and findFirst
        // returns the first such row or null.
        query.contains("uri", uri);

        VideoTable videoTable = query.findFirst();

        if (videoTable == null)
            return null;

        return videoTable;
    }

    public void deleteVideoPlayInfo(String uri) {
        Realm realm = Realm.getDefaultInstance();
        // Results are queried before the transaction and deleted inside it; executeTransaction
        // commits, or cancels if the body throws.
        final RealmResults<VideoTable> results = realm.where(VideoTable.class).equalTo("uri", uri).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
        realm.close();
    }

    public void insertOrUpdateYoutubeFavorite(YouTubeItem youTubeItem) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // The passed item itself is modified: rank is cleared and date set to now before it is
            // copied in and upserted by videoId.
            youTubeItem.realmSet$rank(null);
            youTubeItem.realmSet$date(System.currentTimeMillis());
            realm.copyToRealmOrUpdate(youTubeItem);
            realm.commitTransaction();
        } catch (Exception e) {
            Log.e("TAG", "Exception: " + e);
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    public RealmResults<YouTubeItem> selectFavoriteAllData() {
        try {
            Realm realm = Realm.getDefaultInstance();
            // Favorites come back newest first by date; an empty result is returned as null, so
            // callers must check for null rather than size.
            RealmResults<YouTubeItem> result = realm.where(YouTubeItem.class).findAll().sort("date", Sort.DESCENDING);
            if (result != null && result.size() != 0)
                return result;
        } catch (Exception e) {
            Log.e("TAG", "Exception: " + e);
        }
        return null;
    }

    public YouTubeItem selectFavoriteInfo(String videoId) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<YouTubeItem> query = realm.where(YouTubeItem.class);
        query.contains("videoId", videoId);
        YouTubeItem item = query.findFirst();
        if (item == null)
            return null;
        return item;
    }

    public void deleteFavoriteYoutube(String videoId) {
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<YouTubeItem> results = realm.where(YouTubeItem.class).equalTo("videoId", videoId).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
        realm.close();
    }
}
