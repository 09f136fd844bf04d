/*
 * Exercises the RealmHelper singleton against the default Realm, whose file onegram.realm sits in
 * the app's files directory. The tests cover resume points keyed by path, favourite YouTubeItem
 * rows keyed by videoId, survival of data across a reconfiguration, and migration of a version-1
 * file. Rows are built and read through the realmGet$ and realmSet$ accessors. The ordering tests
 * sleep a few milliseconds between inserts so the stored times differ.
 */
package com.neo.mobile.onegram.db;

import android.content.Context;

import com.neo.mobile.onegram.adapter.YouTubeItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RealmHelper as the app calls it, on the Realm that OneGramApplication sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmHelperTest {
    /**
     * Fetched once per test instance; the restart test reconfigures Realm underneath it and
     * expects this same helper to read through the new default configuration.
     */
    private final RealmHelper helper = RealmHelper.getInstance();

    private static YouTubeItem item(String videoId, String title) {
        YouTubeItem item = new YouTubeItem();
        item.realmSet$videoId(videoId);
        item.realmSet$title(title);
        // A rank is set so that the favourite test can show the helper clears it when storing.
        item.realmSet$rank("7");
        return item;
    }

    private static File dbFile() {
        // Matches the name given to RealmConfiguration in the restart test, so tests can check or
        // overwrite the file on disk.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "onegram.realm");
    }

    // Resume points

    @Test
    public void resumePointIsKeptOncePerPathAndFoundByPartOfIt() {
        helper.insertOrUpdateVideoPlayInfo("/sdcard/Movies/a.mp4", 1000);
        helper.insertOrUpdateVideoPlayInfo("/sdcard/Movies/a.mp4", 5000);

        // Lookup matches part of the path: Movies/a.mp4 finds /sdcard/Movies/a.mp4 with the later
        // time 5000, while b.mp4 matches nothing and gives null.
        VideoTable row = helper.selectVideoPlayTime("Movies/a.mp4");
        assertEquals("/sdcard/Movies/a.mp4", row.realmGet$uri());
        assertEquals(5000, row.realmGet$playTime());
        assertEquals(1, Realm.getDefaultInstance().where(VideoTable.class).findAll().size());
        assertNull(helper.selectVideoPlayTime("b.mp4"));
    }

    @Test
    public void newestResumePointSkipsZeroPositions() throws Exception {
        helper.insertOrUpdateVideoPlayInfo("/v/a.mp4", 1000);
        // The sleeps give each row a distinct time. c.mp4 is the newest, but its position of 0
        // excludes it, so b.mp4 is returned.
        Thread.sleep(5);
        helper.insertOrUpdateVideoPlayInfo("/v/b.mp4", 2000);
        Thread.sleep(5);
        helper.insertOrUpdateVideoPlayInfo("/v/c.mp4", 0);

        assertEquals("/v/b.mp4", helper.selectNewestVideoPlayInfo().realmGet$uri());
    }

    @Test
    public void resumePointIsDroppedOnlyByItsExactPath() {
        helper.insertOrUpdateVideoPlayInfo("/v/a.mp4", 1000);

        // Unlike selection, deletion needs the full path; a suffix removes nothing.
        helper.deleteVideoPlayInfo("a.mp4");
        assertEquals(1000, helper.selectVideoPlayTime("/v/a.mp4").realmGet$playTime());

        helper.deleteVideoPlayInfo("/v/a.mp4");
        assertNull(helper.selectVideoPlayTime("/v/a.mp4"));
        // With its only row gone, the newest lookup returns null rather than an empty result.
        assertNull(helper.selectNewestVideoPlayInfo());
    }

    // Favourites

    @Test
    public void favouriteIsStoredOncePerVideoIdWithRankClearedAndDateStamped() {
        helper.insertOrUpdateYoutubeFavorite(item("abc123", "First"));
        // Storing the same videoId twice keeps one row holding the later title; rank 7 becomes
        // null, date is stamped above 0 and viewCount is stored as -1.
        helper.insertOrUpdateYoutubeFavorite(item("abc123", "Renamed"));

        YouTubeItem stored = helper.selectFavoriteInfo("abc123");
        assertEquals("Renamed", stored.realmGet$title());
        assertNull(stored.realmGet$rank());
        assertTrue(stored.realmGet$date() > 0);
        assertEquals(-1, stored.realmGet$viewCount());
        assertEquals(1, helper.selectFavoriteAllData().size());
    }

    @Test
    public void favouritesListNewestFirstAndIsNullOnceAllAreDeleted() throws Exception {
        // An empty store yields null rather than an empty RealmResults, so callers must check for
        // null.
        assertNull(helper.selectFavoriteAllData());
        helper.insertOrUpdateYoutubeFavorite(item("old", "Old"));
        Thread.sleep(5);
        helper.insertOrUpdateYoutubeFavorite(item("new", "New"));

        RealmResults<YouTubeItem> all = helper.selectFavoriteAllData();
        // Sorted by date, newest first: "new" was inserted 5 ms after "old".
        assertEquals("new", all.get(0).realmGet$videoId());
        assertEquals("old", all.get(1).realmGet$videoId());

        helper.deleteFavoriteYoutube("new");
        assertEquals("old", helper.selectFavoriteAllData().first().realmGet$videoId());
        helper.deleteFavoriteYoutube("old");
        assertNull(helper.selectFavoriteInfo("old"));
        assertNull(helper.selectFavoriteAllData());
    }

    // The file

    @Test
    public void dataSurvivesAnAppRestart() {
        helper.insertOrUpdateVideoPlayInfo("/v/a.mp4", 1000);
        helper.insertOrUpdateYoutubeFavorite(item("abc", "Kept"));
        assertTrue(dbFile().exists());

        // What OneGramApplication.onCreate does at the next start.
        Context app = RuntimeEnvironment.getApplication();
        // Running Realm.init and setDefaultConfiguration again mirrors a restart; schemaVersion 3
        // with Migration must open the existing file without losing rows.
        Realm.init(app);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("onegram.realm")
                .schemaVersion(3).migration(new Migration()).build());

        assertEquals(1000, helper.selectVideoPlayTime("/v/a.mp4").realmGet$playTime());
        assertEquals("Kept", helper.selectFavoriteInfo("abc").realmGet$title());
    }

    @Test
    public void fileOfSchemaVersion1IsMigrated() throws Exception {
        // Version 1 stored favourites without createDate and viewCount.
        Files.write(dbFile().toPath(), ("{\"version\":1,\"classes\":{\"YouTubeItem\":{\"fields\":[\"videoId\","
                + "\"title\",\"thumbnail\",\"channelTitle\",\"rank\",\"date\"],\"rows\":[{\"videoId\":\"abc\","
                + "\"title\":\"Old\",\"thumbnail\":null,\"channelTitle\":null,\"rank\":null,\"date\":5}]}}}")
                .getBytes("UTF-8"));

        // The file is replaced with a version-1 store before any access. This lookup opens it, and
        // Migration must bring it to version 3, leaving createDate null and viewCount 0 on the old
        // row.
        YouTubeItem item = helper.selectFavoriteInfo("abc");
        assertEquals("Old", item.realmGet$title());
        assertNull(item.realmGet$createDate());
        assertEquals(0, item.realmGet$viewCount());
        // Reading the version back from the file proves the migration was written to disk, not
        // only applied in memory.
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(dbFile().toPath()), "UTF-8")).getLong("version"));
    }
}
