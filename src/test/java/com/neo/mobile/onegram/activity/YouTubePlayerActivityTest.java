/*
 * Drives the app end to end under Robolectric through AppDriver. Each test reaches the player in
 * one of two ways: it opens the finder's third tab and taps a row of an inner tab's list, or it
 * broadcasts an install-referrer intent. It then polls the SimpleVlcPlayer's time to know that
 * playback began. All helpers read the one driver field, so after a test replaces it they act on
 * the new instance. The assertions read back the playing stream path, the title view, preferences
 * the activity writes, DownloadManager requests and what newToasts returns.
 */
package com.neo.mobile.onegram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.HeadSetBroadcast;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The YouTube player (J35, J84, favourites, download) with the stand-in servers' catalogue. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {
    /**
     * Not final because the restart test assigns a fresh AppDriver; every helper reads this field
     * and so follows the new instance.
     */
    private AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // Runs before each test and before anything launches, so the first launch already reads
        // canTutorialView as false.
        StandIns.setUp();
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
    }

    /** Taps the icon, opens the YouTube page and the fragment's tab; the list shown. */
    private ListView youTubeTab(int tab) {
        // Polls up to 50 times at 100 ms, about five seconds of driver time, for FinderActivity to
        // reach the top. Nothing asserts here, so a timeout shows up as a failed view lookup
        // below.
        driver.launch();
        for (int i = 0; i < 50 && !(driver.top() instanceof FinderActivity); i++)
            driver.run(100);
        ((TabLayout) driver.view("finder_tabLayout")).getTabAt(2).select();
        ((TabLayout) driver.view("fragment_youtube_tablayout")).getTabAt(tab).select();
        // Two seconds lets the selected tab's list load before the ListView is fetched and
        // returned.
        driver.run(2000);
        return (ListView) driver.view("fragment_listview");
    }

    private void tap(ListView list, int pos) {
        // getChildAt takes an index among the rendered children, so the adapter position is
        // shifted by the first visible position; pos also serves as the item id.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        driver.run(300);
    }

    private void referrer(String id, String title) {
        // The referrer extra is a query string carrying videoId, title and a thumbnail address
        // built from the same id.
        driver.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "videoId=" + id + "&title=" + title + "&thumb=https://i.ytimg.com/vi/" + id + "/mqdefault.jpg"));
        driver.run(1000);
    }

    /** Runs until the player's libVLC plays, and gives the player. */
    private SimpleVlcPlayer playing() {
        // Allows up to 150 polls of 100 ms. player() is looked up again on each pass because the
        // SimpleVlcPlayer may not be in the layout yet, and getTime above zero is taken as proof
        // that playback started.
        for (int i = 0; i < 150 && (player() == null || player().getTime() <= 0); i++)
            driver.run(100);
        assertTrue(player().getTime() > 0);
        return player();
    }

    private SimpleVlcPlayer player() {
        // Returns the first SimpleVlcPlayer among the direct children of youtube_player_layout, or
        // null when that layout or such a child is absent.
        ViewGroup layout = (ViewGroup) driver.view("youtube_player_layout");
        for (int i = 0; layout != null && i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SimpleVlcPlayer)
                return (SimpleVlcPlayer) layout.getChildAt(i);
        return null;
    }

    private String title() {
        return ((TextView) driver.view("youtube_player_txt_title")).getText().toString();
    }

    @Test
    public void tappedChartRowPlaysItsStreamAndNextPreviousWalkTheChart() {
        ListView chart = youTubeTab(2);
        tap(chart, 1);
        Activity player = driver.top();
        assertTrue(player instanceof YouTubePlayerActivity);
        assertTrue(playing().path.contains("id=sTdMusic001"));
        assertEquals("Summer Rain (Official Video)", title());
        assertTrue(driver.texts().contains("Mira Vale"));
        // The activity must have written exactly 1002 to separateMedia when started from a chart
        // row.
        assertEquals(1002, PreferenceValue.getIntType(driver.app, "separateMedia", 0));

        driver.click("youtube_player_btn_next");
        assertTrue(playing().path.contains("id=sTdMusic002"));
        driver.click("youtube_player_btn_prev");
        // The order that Next and Previous walk belongs to the activity; this pins that two
        // Previous presses from sTdMusic002 give sTdMusic005.
        driver.click("youtube_player_btn_prev");
        assertTrue(playing().path.contains("id=sTdMusic005"));
        assertEquals("Moonlight Drive (Official Audio)", title());

        // A new selection reaches the running player (CLEAR_TOP|SINGLE_TOP).
        tap(chart, 3);
        // assertSame proves that the same activity instance took the new selection, rather than a
        // second player being started on top.
        assertSame(player, driver.top());
        assertTrue(playing().path.contains("id=sTdMusic006"));
    }

    @Test
    public void installReferrerOpensTheVideoAndTheIconOpensTheAppAfterwards() {
        referrer("sTdMovie001", "Starfall");
        assertTrue(driver.top() instanceof YouTubePlayerActivity);
        assertTrue(playing().path.contains("id=sTdMovie001"));
        assertEquals("Starfall", title());
        // The default passed here is true, so false proves the activity cleared canReferrerMove
        // after handling the referrer.
        assertFalse(PreferenceValue.getBooleanType(driver.app, "canReferrerMove", true));

        driver.back();
        // After Back, a fresh launch must reach FinderActivity rather than reopening the referred
        // video.
        driver.launch();
        for (int i = 0; i < 50 && !(driver.top() instanceof FinderActivity); i++)
            driver.run(100);
        assertTrue(driver.top() instanceof FinderActivity);
    }

    @Test
    public void favouriteAddedInThePlayerShowsAfterARestartAndIsRemovedAgain() {
        tap(youTubeTab(1), 0);
        playing();
        driver.click("youtube_player_btn_favorite");
        driver.back();

        // The favourites tab below can only show the row if the first session stored it.
        driver = new AppDriver(); // the app started again
        ListView favourites = youTubeTab(0);
        assertEquals(1, favourites.getCount());
        tap(favourites, 0);
        assertEquals("Moonlight Drive (Official Audio)", title());
        driver.click("youtube_player_btn_favorite");
        driver.back();
        ((TabLayout) driver.view("fragment_youtube_tablayout")).getTabAt(1).select();
        ((TabLayout) driver.view("fragment_youtube_tablayout")).getTabAt(0).select();
        driver.run(500);
        // favourites is the ListView captured before the tab switch, so this expects that same
        // view to be refilled when tab 0 reloads.
        assertEquals(0, favourites.getCount());
        assertTrue(driver.texts().contains(driver.app.getString(R.string.str_youtube_favorite_empty)));
    }

    @Test
    public void downloadButtonOnlyWithFileDownloadEnqueuesTheStream() {
        referrer("sTdNone0000", "Gone"); // not in the catalogue: no stream
        // newToasts must give exactly this one toast, so no other toast may appear during the
        // failed load.
        assertEquals(Arrays.asList(driver.app.getString(R.string.activity_youtube_player_load_fail)), driver.newToasts());
        // assertNull on the lookup means the button is not in the view tree at all.
        assertNull(driver.view("youtube_player_btn_download"));

        PreferenceValue.setIntType(driver.app, "youtubeSettingValue", 1); // FILE_DOWNLOAD
        // Granting storage up front means the click below downloads at once without a permission
        // request.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        referrer("sTdClip0008", "Dog");
        String stream = playing().path;
        // Drains the earlier toasts so the final assertion sees only the download toast.
        driver.newToasts();
        driver.click("youtube_player_btn_download");
        DownloadManager dm = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // The request must fetch exactly the stream libVLC is playing, and save it under Download
        // using the referrer's title plus .mp4.
        assertEquals(stream, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Dog.mp4"));
        assertEquals(Arrays.asList(driver.app.getString(R.string.str_start_download)), driver.newToasts());
    }

    @Test
    public void downloadAsksForStorageAndStartsOnceAllowed() {
        PreferenceValue.setIntType(driver.app, "youtubeSettingValue", 1); // FILE_DOWNLOAD
        referrer("sTdClip0008", "Dog");
        playing();
        driver.newToasts();
        driver.click("youtube_player_btn_download"); // the driver allows what is asked
        // Without pre-granted storage, the click must ask for READ and then WRITE in that order; a
        // request count of 1 shows that the download went ahead once they were allowed.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(driver.top()).getLastRequestedPermission().requestedPermissions));
        DownloadManager dm = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Arrays.asList(driver.app.getString(R.string.str_start_download)), driver.newToasts());
    }

    @Test
    public void callAndUnpluggedHeadsetPauseTheVideo() {
        referrer("sTdClip0003", "Cat");
        SimpleVlcPlayer player = playing();
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        driver.run(300);
        // A pause shows as time standing still: a reading taken after 300 ms of settling must
        // equal one taken 500 ms later.
        long t = player.getTime();
        driver.run(500);
        assertEquals(t, player.getTime());
        driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        driver.run(500);
        // The IDLE state must resume playback, so time moves again.
        assertTrue(player.getTime() > t);

        // The receiver is called directly rather than through a broadcast; becoming noisy must
        // pause the same player, and nothing resumes it afterward.
        new HeadSetBroadcast().onReceive(driver.app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        driver.run(300);
        t = player.getTime();
        driver.run(500);
        assertEquals(t, player.getTime());
    }
}
