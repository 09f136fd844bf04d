/*
 * Robolectric tests that drive the video player activity, its floating popup and its media
 * notification through an AppDriver, as a user would. The driver clicks views by resource name,
 * sends touches to the window and advances time. A one-time class setup renders short test clips
 * and subtitle files with the ffmpeg command line. Each test then copies those clips into a fresh
 * external Movies folder and opens the player with the extras the video list sends. The helpers
 * share one driver, and most read state through player(), which casts the activity on top of the
 * driver's stack. So they are only valid while the player is that activity.
 */
package com.neo.mobile.onegram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.PopUpPlayerService;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.VideoNotiService;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.db.Migration;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.start.StartApp;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The video player, its popup and its notification, driven as the app runs them, on clips made
 * with ffmpeg in external storage: Movies/land.mp4 (8 s, 320x240, land.srt beside it),
 * Movies/port.mp4 (6 s, 240x320), Movies/sub/korean.mp4 (korean.smi in EUC-KR) and
 * Movies/sub/web.mp4 (web.vtt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VlcPlayerActivityTest.ShadowTurningActivity.class)
public class VlcPlayerActivityTest {

    /** Keeps every orientation an activity asks for (Robolectric keeps only the last). */
    @Implements(Activity.class)
    public static class ShadowTurningActivity extends ShadowActivity {
        /**
         * Every orientation passed to setRequestedOrientation, in call order, so a test can read
         * the first request even after the activity has switched to a locked orientation.
         */
        final List<Integer> asked = new ArrayList<>();

        @Implementation
        protected void setRequestedOrientation(int orientation) {
            asked.add(orientation);
            // The super call keeps Robolectric's own record, so getRequestedOrientation still
            // returns the latest value.
            super.setRequestedOrientation(orientation);
        }
    }

    /**
     * The clips live in the JVM temp directory so that later runs on the same machine can reuse
     * them instead of encoding them again.
     */
    static final File CLIPS = new File(System.getProperty("java.io.tmpdir"), "onegram-video-clips");
    /**
     * Tests compare the stream's reported length against 64000 ms, taken from the driver's setup
     * and not from any clip made here.
     */
    static final String STREAM = "http://redirector.googlevideo.com/videoplayback?id=sTdClip0003&itag=18";
    AppDriver driver;
    File movies;

    @BeforeClass
    public static void makeClips() throws Exception {
        // The presence of web.vtt is the only check, so a partial earlier run that left that file
        // behind skips all the encoding below.
        if (new File(CLIPS, "sub/web.vtt").exists())
            return;
        new File(CLIPS, "sub").mkdirs();
        ffmpeg("320x240:rate=10:duration=8", "land.mp4");
        ffmpeg("240x320:rate=10:duration=6", "port.mp4");
        // The two subtitle-test videos are byte copies of land.mp4, so they are also 8 s at
        // 320x240.
        Files.copy(new File(CLIPS, "land.mp4").toPath(), new File(CLIPS, "sub/korean.mp4").toPath());
        Files.copy(new File(CLIPS, "land.mp4").toPath(), new File(CLIPS, "sub/web.mp4").toPath());
        // CRLF line endings and an italic tag test that the SRT parser handles both; the tests
        // expect the text "Hello land" with the tag removed.
        write("land.srt", "1\r\n00:00:01,000 --> 00:00:03,000\r\nHello <i>land</i>\r\n\r\n"
                + "2\r\n00:00:04,000 --> 00:00:06,000\r\nSecond line\r\n", "UTF-8");
        write("sub/web.vtt", "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nWeb cue one\n", "UTF-8");
        // Written in EUC-KR rather than UTF-8 so the player must read the SAMI file in its
        // declared legacy encoding. The second SYNC with a non-breaking space ends the first cue
        // at 3 s.
        write("sub/korean.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>안녕하세요 자막\n"
                + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n</BODY></SAMI>\n", "EUC-KR");
    }

    static void ffmpeg(String size, String name) throws Exception {
        // The lavfi testsrc source takes a size:rate:duration spec, so
        // "320x240:rate=10:duration=8" yields 80 frames, 8 s long. The ffmpeg binary must be on
        // PATH.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", new File(CLIPS, name).getPath()).inheritIO().start();
        // A non-zero exit status fails the whole class setup. inheritIO lets ffmpeg's error output
        // appear in the test log.
        assertEquals(0, p.waitFor());
    }

    static void write(String name, String text, String charset) throws IOException {
        // The bytes are encoded with the named charset, which decides how the subtitle file
        // reaches the player.
        Files.write(new File(CLIPS, name).toPath(), text.getBytes(Charset.forName(charset)));
    }

    @Before
    public void setUp() throws IOException {
        StandIns.setUp();
        driver = new AppDriver();
        // READ_PHONE_STATE is granted so the player can receive the phone-state broadcasts used in
        // the call test.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The clips are copied into external storage before each test, so tests that delete or
        // overwrite files there never touch the cached originals.
        StartApp.copy(CLIPS, movies);
        // Wi-Fi by default, so stream tests see the mobile-data prompt only after switching with
        // network(TYPE_MOBILE).
        network(ConnectivityManager.TYPE_WIFI);
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments build a connected, available network of the given type with subtype 0. The
        // app reads this as its active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    // ---- acting as the user ----

    /** The intent the Video tab's list sends for a tapped row (all files, no search). */
    Intent fromList(String title, boolean forceClick) {
        // Asks for the same list the app builds for array type 80, with empty folder and search
        // strings, to find the row index the player will look up.
        ArrayList<MediaItem> list = MediaManager.getInstance().getVideoArray(80, "", "");
        // 99 stays when no title matches, giving an index past the end of the list. Since the loop
        // keeps the last match, a duplicated title picks its later row.
        int pos = 99;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).title.equals(title))
                pos = i;
        // fileType 10 marks a local list entry; the URL tests use 12 with urlAddr instead.
        // forceClick stands for the list's resume button, which the resume test shows changes how
        // option 1 behaves.
        return new Intent(driver.app, VlcPlayerActivity.class).putExtra("fileType", 10).putExtra("nowPos", pos)
                .putExtra("arrayType", 80).putExtra("folderPath", "").putExtra("searchData", "").putExtra("forceClick", forceClick);
    }

    void open(Intent intent) {
        driver.start(intent);
        // Waits for actual playback, so assertions that follow never race the player's start.
        playing();
    }

    VlcPlayerActivity player() {
        return (VlcPlayerActivity) driver.top();
    }

    boolean isPlaying() {
        // The type check comes first so the cast in player() cannot fail when another activity is
        // on top or the stack is empty.
        return driver.top() instanceof VlcPlayerActivity && player().mMediaPlayer != null && player().mMediaPlayer.isPlaying();
    }

    void playing() {
        // At most 200 steps of 100 ms, about 20 s of driver time, before the assertion below
        // fails.
        for (int i = 0; i < 200 && !isPlaying(); i++)
            driver.run(100);
        assertTrue(isPlaying());
    }

    long time() {
        return player().mMediaPlayer.getTime();
    }

    String text(String id) {
        // Looks the view up through the driver by resource name, so it finds views in dialogs as
        // well as in the player.
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** The text of the player's view, shown or not. */
    String on(int id) {
        // Unlike text(), this works on the player's own layout even while the view is hidden, such
        // as the subtitle line or the title inside the hidden controller.
        return ((TextView) player().findViewById(id)).getText().toString();
    }

    SeekBar bar() {
        return player().findViewById(R.id.video_seekbar);
    }

    boolean shown(String id) {
        return driver.view(id) != null;
    }

    /** A controller button, the controller shown first if needed. */
    void press(String id) {
        // A tap on the player toggles its controller, so the tap happens only when the button is
        // not already visible.
        if (!shown(id))
            tap();
        driver.click(id);
    }

    void menu(String item) {
        press("video_btn_more");
        driver.click(item);
    }

    /** A touch on the seek bar where ms lies. */
    void seek(long ms) {
        // The seek bar sits in the controller, so the tap brings the controller up first when it
        // is hidden.
        if (!shown("video_seekbar"))
            tap();
        SeekBar bar = bar();
        // Maps ms onto the bar's track between its paddings. For example, with a max of 8000,
        // seeking 1000 lands one eighth of the track width past the left padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * ms / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x, 1);
        touch(bar, MotionEvent.ACTION_UP, x, 1);
        // The 100 ms run means playback moves on slightly, which is why callers expect about ms +
        // 100 afterwards.
        driver.run(100);
    }

    /** A touch event as the window hands it to the view (one pointer per x, y pair). */
    static void touch(View v, int action, float... xy) {
        // Coordinates come as x, y pairs, so n is the pointer count and each pointer's id equals
        // its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times of 0, no meta or button state, precision 1 and source 0. Only
        // action, pointer ids and positions carry meaning for the views under test.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger on the player's window, from the first point to the second. */
    void drag(float x0, float y0, float x1, float y1) {
        // Dispatching to the decor view sends the touch through the player's whole view tree, the
        // same way a real window does.
        View v = player().getWindow().getDecorView();
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // A tap sends no MOVE, so gesture code that needs movement does not see one.
        if (x0 != x1 || y0 != y1)
            touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        driver.run(100);
    }

    void tap() {
        // Taps near the middle of the player, with down and up at the same point.
        drag(150, 200, 150, 200);
    }

    String toast() {
        List<String> t = driver.newToasts();
        // Only toasts new since the last call count, and the latest one wins. Null means no new
        // toast.
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    String str(int id) {
        return driver.app.getString(id);
    }

    long saved() {
        // The resume record is looked up by the path relative to external storage. This call
        // throws if no record exists, so the repeat test checks for null before calling it.
        return RealmHelper.getInstance().selectVideoPlayTime("Movies/land.mp4").realmGet$playTime();
    }

    static void near(long expected, long actual) {
        // Allows under 400 ms either way, covering playback that goes on during driver runs and
        // seeks.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 400);
    }

    int firstOrientation() {
        // Reads the first request rather than the current one, because the player later asks for a
        // locked orientation.
        return ((ShadowTurningActivity) Shadow.extract(player())).asked.get(0);
    }

    // ---- J53 to J55 what plays ----

    @Test
    public void listRowPlaysWithItsLengthInTheVideosOrientation() {
        // port.mp4 is 6 s and 240x320, so the expected results are a bar max of about 6000, a
        // total of 00:00:06 and an initial portrait request.
        open(fromList("port", false));
        assertEquals("port", on(R.id.video_txt_title));
        assertEquals(6000, bar().getMax(), 100);
        assertEquals("00:00:06", on(R.id.video_txt_totalDuration));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, firstOrientation());
        // "rotationLock" (on by default) keeps the screen as it turned.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player().getRequestedOrientation());
        driver.back();
        open(fromList("land", false));
        // land.mp4 is 320x240, so the first request flips to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, firstOrientation());
    }

    /**
     * Checks each resume mode of the player against a stored position of 5000 ms.
     */
    @Test
    public void savedPositionResumesAsSetPlayOptionSays() {
        // Indexed by loop step, not by preference. Steps 0 and 1 set preferences 0 and 1; 2 and 3
        // both set 2, answered OK and then Cancel; 4 sets 1 with forceClick. So preference 0
        // resumes, 1 starts at 0 unless forced, and 2 asks.
        long[] expected = {5000, 0, 5000, 0, 5000};
        for (int option = 0; option <= 4; option++) {
            // Stored again on every step because leaving the player in the step before overwrites
            // the saved position.
            RealmHelper.getInstance().insertOrUpdateVideoPlayInfo(new File(movies, "land.mp4").getPath(), 5000);
            // 2 asks (OK, then Cancel); with forceClick (the list's resume button) 1 resumes too.
            PreferenceValue.setIntType(driver.app, "setPlayOption", option == 3 ? 2 : option == 4 ? 1 : option);
            driver.start(fromList("land", option == 4));
            driver.run(300);
            // Only preference 2 shows the load-play dialog, so only steps 2 and 3 answer it.
            if (option == 2 || option == 3) {
                assertEquals(str(R.string.activity_player_load_play), text("dialog_basic_txt_title"));
                driver.click(option == 2 ? "dialog_ok_btn" : "dialog_cancel_btn");
            }
            playing();
            near(expected[option], time());
            driver.back();
        }
    }

    @Test
    public void staleListPlaysItsLastRowAndEmptyListClosesWithToast() {
        // Index 7 is past the four clips, and the player is expected to fall back to the last row,
        // web.
        Intent stale = fromList("web", false).putExtra("nowPos", 7);
        open(stale);
        assertEquals("web", on(R.id.video_txt_title));
        driver.back();
        // With every clip deleted, the same intent finds an empty list, so the player shows a
        // toast and finishes.
        for (String f : new String[]{"land.mp4", "port.mp4", "sub/web.mp4", "sub/korean.mp4"})
            new File(movies, f).delete();
        driver.start(stale);
        driver.run(300);
        assertEquals(str(R.string.activity_player_not_found_path), toast());
        assertTrue(driver.stack.isEmpty());
    }

    @Test
    public void urlAsksOnMobileDataAndVideoFromAnotherAppPlays() {
        // On mobile data a stream first asks for consent; Cancel closes the player without
        // playing.
        network(ConnectivityManager.TYPE_MOBILE);
        Intent url = new Intent(driver.app, VlcPlayerActivity.class).putExtra("fileType", 12).putExtra("urlAddr", STREAM);
        driver.start(url);
        driver.run(300);
        assertEquals(str(R.string.str_network_commit_msg), text("dialog_basic_txt_content"));
        driver.click("dialog_cancel_btn");
        assertTrue(driver.stack.isEmpty());
        driver.start(url);
        driver.run(300);
        driver.click("dialog_ok_btn");
        playing();
        assertEquals(64000, player().mMediaPlayer.getLength(), 100);
        driver.back();
        // Playing a stream stores no resume point under its last path segment.
        assertNull(RealmHelper.getInstance().selectVideoPlayTime("videoplayback"));

        // Opened from another app: a file, an http address, nothing playable.
        network(ConnectivityManager.TYPE_WIFI);
        File port = new File(movies, "port.mp4");
        // A file URI from a VIEW intent becomes the player's single media entry, with its full
        // file path.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(port), "video/mp4"));
        assertEquals(port.getPath(), player().mediaInfoArray.get(0).path);
        driver.back();
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(STREAM), "video/mp4"));
        assertEquals(64000, player().mMediaPlayer.getLength(), 100);
        driver.back();
        // A VIEW intent with no data has nothing to play, so the player shows a toast and closes.
        driver.start(new Intent(driver.app, VlcPlayerActivity.class).setAction(Intent.ACTION_VIEW));
        driver.run(300);
        assertEquals(str(R.string.activity_player_not_play), toast());
        assertTrue(driver.stack.isEmpty());
    }

    @Test
    public void urlOverAListPlaysTheUrlAndReleasesTheOldPlayer() {
        open(fromList("land", false));
        org.videolan.libvlc.MediaPlayer old = player().mMediaPlayer;
        open(new Intent(driver.app, VlcPlayerActivity.class).putExtra("fileType", 12).putExtra("urlAddr", STREAM));
        // Opening a URL over a running list is expected to release the earlier libVLC MediaPlayer
        // rather than leave it alive.
        assertTrue(old.isReleased());
        assertEquals(64000, player().mMediaPlayer.getLength(), 100);
    }

    // ---- J56 to J58 controls, gestures, lock ----

    @Test
    public void transportButtonsSeekBarAndControllerHidingAfterTwoSeconds() {
        // Sets the skip step to 2, which the expectations below treat as 2000 ms per forward or
        // back press.
        PreferenceValue.setIntType(driver.app, "skipTimeValue", 2);
        PreferenceValue.setBooleanType(driver.app, "showVideoChangeBtn", true);
        open(fromList("land", false));
        tap();
        assertTrue(shown("video_controller"));
        driver.run(2100);
        // Passes after 2100 ms of driver time with no touch, so the controller hides on a 2 s
        // timer.
        assertTrue(!shown("video_controller"));

        seek(1000);
        near(1000 + 100, time());
        press("video_btn_fwd");
        // From about 1100 ms, one 2000 ms skip plus play during the presses is expected near 3400
        // ms.
        near(1100 + 2000 + 300, time());
        press("video_btn_rev");
        press("video_btn_rev");
        // After two 2000 ms back skips the test expects about 300 ms, within near's 400 ms of the
        // start.
        near(300, time());
        press("video_btn_pause");
        assertTrue(!player().mMediaPlayer.isPlaying() && shown("video_btn_play"));
        press("video_btn_play");
        assertTrue(player().mMediaPlayer.isPlaying());

        // One next from land, then three prev presses. The expected titles follow the order of the
        // type 80 list.
        String[] titles = {"port", "land", "korean", "web"};
        for (int i = 0; i < 4; i++) {
            press(i == 0 ? "video_btn_next" : "video_btn_prev");
            playing();
            assertEquals(titles[i], on(R.id.video_txt_title));
        }
    }

    @Test
    public void dragsSeekAndSetBrightnessLeftAndVolumeRight() {
        open(fromList("land", false));
        // A 60 px rightward drag is expected to seek 60 × 50 = 3000 ms ahead, plus about 100 ms
        // played during the drag's run.
        long t = time();
        drag(100, 200, 160, 200);
        near(t + 60 * 50 + 100, time());
        // 100 px up on a 470 px screen: 36 brightness points from 60, and 5 volume steps.
        drag(50, 300, 50, 200);
        // Left-side vertical drags set the window brightness and also persist it as a percentage
        // in brightnessValue.
        assertEquals(0.96, player().getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(96, PreferenceValue.getIntType(driver.app, "brightnessValue", 0));
        AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 first, so the right-side drag's five steps give an exact expected
        // value of 10.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(250, 300, 250, 200);
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void lockedPlayerIgnoresTouchesAndBackUntilUnlocked() {
        open(fromList("land", false));
        press("video_btn_lock");
        // While locked, back must not close the player, as the stack check after the drag
        // confirms.
        driver.back();
        long t = time();
        drag(100, 200, 200, 200);
        // Unlocked, a 100 px drag would seek about 5000 ms, so staying under t + 1000 shows the
        // drag was ignored.
        assertTrue(driver.top() instanceof VlcPlayerActivity && time() < t + 1000 && !shown("video_controller"));
        assertEquals(str(R.string.activity_player_lock), text("video_txt_player_state"));
        driver.click("video_btn_unlock");
        assertTrue(shown("video_controller"));
        assertEquals(str(R.string.activity_player_unlock), text("video_txt_player_state"));
        driver.back();
        assertTrue(driver.stack.isEmpty());
    }

    // ---- J59, J60 repeat and speed ----

    @Test
    public void repeatModeDecidesWhatFollowsTheEndWhichDropsTheResumePoint() {
        // Each button press moves the repeat mode one step through a cycle of three.
        open(fromList("land", false));
        // Indexed by the stored mode. Mode 1 replays land, mode 2 moves on to the next row, port,
        // and mode 0 stops. Index 0 is never read.
        String[] next = {"land", "land", "port"};
        for (int mode = 1; mode <= 3; mode++) {
            press("video_btn_repeat_port");
            // Presses one, two and three store 1, 2 and 0, so mode % 3 is the stored value.
            assertEquals(mode % 3, PreferenceValue.getIntType(driver.app, "playVideoRepeatInfo", -1));
            seek(7500);
            // Seeking to 7500 of 8000 ms and running 800 ms carries playback past the clip's end.
            driver.run(800);
            if (mode < 3) {
                playing();
                assertTrue(time() < 1500);
                assertEquals(next[mode], on(R.id.video_txt_title));
                driver.back();
                // Reopens land so every mode starts from the same clip.
                open(fromList("land", false));
            }
        }
        // Off: stopped at the start, and no resume point, not even after leaving.
        assertTrue(!player().mMediaPlayer.isPlaying());
        // With repeat off the player stops and rewinds the bar to 0.
        assertEquals(0, bar().getProgress());
        assertNull(RealmHelper.getInstance().selectVideoPlayTime("Movies/land.mp4"));
        driver.back();
        // Either no record or a zero position is accepted, since leaving may or may not write one.
        assertTrue(RealmHelper.getInstance().selectVideoPlayTime("Movies/land.mp4") == null || saved() == 0);
    }

    @Test
    public void speedDialogSetsTheRateInTenthsAndResets() {
        // Each plus click adds 0.1, so five clicks take the rate from 1.0 to 1.5.
        open(fromList("land", false));
        press("video_btn_speed_control_port");
        for (int i = 0; i < 5; i++)
            driver.click("play_speed_btn_plus");
        assertEquals("1.5 x", text("play_speed_txt_speed"));
        long t = time();
        driver.run(1000);
        // At 1.5x, 1000 ms of driver time should move media time about 1500 ms, give or take 250.
        assertEquals(1500, time() - t, 250);
        driver.click("play_speed_btn_reset");
        assertEquals("1.0 x", text("play_speed_txt_speed"));
    }

    // ---- J61 subtitles (picked from the menu: see the popup test) ----

    String subtitleAt(long ms) {
        // The extra 150 ms lets the subtitle poll update the line after the seek.
        seek(ms);
        driver.run(150);
        return on(R.id.video_txt_subtitle);
    }

    @Test
    public void subtitleBesideTheVideoIsShownInTimeAndSyncMovesIt() {
        // land.srt sits beside the video under the same base name, so it loads with no menu
        // action.
        open(fromList("land", false));
        assertEquals("Hello land", subtitleAt(1500));
        driver.run(1500);
        // Past its end (3 s) the line goes.
        assertEquals("", on(R.id.video_txt_subtitle));
        assertEquals("Second line", subtitleAt(4500));
        // Each plus click adds 0.2 s of sync, so five clicks make 1.0 s.
        menu("etc_menu_txt_sync_subtitle");
        for (int i = 0; i < 5; i++)
            driver.click("edit_sync_subtitle_btn_plus");
        assertEquals("1.0 " + str(R.string.str_second), text("edit_sync_subtitle_txt_sync"));
        driver.click("edit_sync_subtitle_btn_close");
        // With +1.0 s of sync, 3100 ms shows the cue timed from 4 to 6 s, so positive sync shows
        // cues earlier.
        assertEquals("Second line", subtitleAt(3100));
        driver.back();
        open(fromList("korean", false));
        // The EUC-KR SAMI file must decode to this exact text.
        assertEquals("안녕하세요 자막", subtitleAt(1500));
        driver.back();
        open(fromList("web", false));
        assertEquals("Web cue one", subtitleAt(1500));
    }

    @Test
    public void missingUnsupportedOrMalformedSubtitleLeavesPlaybackGoing() throws IOException {
        // Removing every subtitle file first leaves nothing for the menu's subtitle picker to
        // find.
        for (String s : new String[]{"land.srt", "sub/web.vtt", "sub/korean.smi"})
            new File(movies, s).delete();
        open(fromList("port", false));
        menu("etc_menu_txt_add_subtitle");
        assertEquals(str(R.string.str_not_have_subtitle), toast());
        driver.back();
        // An .ass file beside port.mp4 is found at open and rejected with a toast.
        Files.write(new File(movies, "port.ass").toPath(), "[Script Info]\n".getBytes());
        open(fromList("port", false));
        assertEquals(str(R.string.activity_player_not_support_subtitle), toast());
        driver.back();
        // A malformed SRT must not stop playback; it only leaves the subtitle line empty.
        Files.write(new File(movies, "land.srt").toPath(), "1\nnot a time\nbroken\n".getBytes());
        open(fromList("land", false));
        driver.run(1500);
        assertTrue(isPlaying() && time() > 1000);
        assertEquals("", on(R.id.video_txt_subtitle));
    }

    // ---- J62 to J68 the menu and the other buttons ----

    @Test
    public void abRepeatChecksItsPointsThenLoops() {
        // Setting B before A, or B before A's position, gives a toast and sets no loop.
        open(fromList("land", false));
        menu("etc_menu_txt_ab_repeat");
        driver.view("ab_repeat_btn_b").performClick();
        assertEquals(str(R.string.str_repeat_first_a_section), toast());
        seek(3200);
        driver.view("ab_repeat_btn_a").performClick();
        seek(1200);
        driver.view("ab_repeat_btn_b").performClick();
        assertEquals(str(R.string.str_repeat_earlier_a_section), toast());
        driver.view("ab_repeat_btn_a").performClick();
        driver.view("ab_repeat_btn_a").performClick();
        seek(2200);
        driver.view("ab_repeat_btn_b").performClick();
        // A at 1 s, B at 2 s: past B it goes back to A.
        driver.run(1200);
        assertTrue(isPlaying() && time() < 2200);
        tap();
        // A tap on the player closes the A-B panel.
        assertTrue(!shown("video_ab_repeat_layout"));
    }

    @Test
    public void sleepTimerClosesThePlayerAfterItsMinutes() {
        // The timer dialog starts at 30 minutes; confirming 0 minutes gives a toast and sets no
        // timer.
        open(fromList("land", false));
        menu("etc_menu_txt_set_sleep_time");
        assertEquals("30" + str(R.string.str_minute), text("dialog_timer_txt_min"));
        ((SeekBar) driver.view("dialog_timer_sb_min")).setProgress(0);
        driver.click("dialog_timer_btn_ok");
        assertEquals(str(R.string.str_set_your_sleep_time), toast());
        ((SeekBar) driver.view("dialog_timer_sb_min")).setProgress(1);
        driver.click("dialog_timer_btn_ok");
        // Advancing the main looper 59 s and then 1 s more shows the player closes exactly at the
        // one-minute mark and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        driver.run(100);
        assertTrue(driver.top() instanceof VlcPlayerActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        driver.run(100);
        assertTrue(driver.stack.isEmpty());
    }

    @Test
    public void menuShowsFileInfoAndTheGestureGuide() {
        open(fromList("land", false));
        menu("etc_menu_txt_add_fileinfo");
        List<String> info = driver.texts();
        // The info dialog prints the size with an uppercase X and the full path of the file.
        assertTrue(info.toString(), info.contains("land.mp4") && info.contains("320X240") && info.contains("00:00:08")
                && info.contains(new File(movies, "land.mp4").getPath()));
        driver.click("dialog_videofile_btn_close");
        menu("etc_menu_txt_add_guid");
        assertTrue(shown("video_img_guide"));
        driver.click("video_img_guide");
        assertTrue(!shown("video_layout_guide"));
    }

    @Test
    public void captureFitFillAndRotationLockButtons() {
        open(fromList("land", false));
        // Capture writes a JPEG and asks the media scanner to index it. The last broadcast sent
        // carries its path, with a numeric file name under 1Gram.
        press("video_btn_capture");
        assertEquals(str(R.string.str_screen_capture), toast());
        List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().matches(".*/1Gram/\\d+\\.jpg"));
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        View texture = player().findViewById(R.id.player_view);
        press("video_btn_display");
        // The first display press stretches the video view to the full window width; the second
        // restores the video's 4:3 shape within 2 px.
        assertEquals(player().getWindow().getDecorView().getWidth(), texture.getWidth());
        assertTrue(texture.getHeight() > 0);
        press("video_btn_display");
        assertEquals(texture.getWidth() * 240 / 320, texture.getHeight(), 2);
        press("video_btn_change_rotation");
        // Rotation lock toggles between sensor orientation and locked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player().getRequestedOrientation());
        press("video_btn_change_rotation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player().getRequestedOrientation());
    }

    // ---- J71, J72 leaving; calls, noise, focus ----

    @Test
    public void leavingSavesThePositionWhichOutlivesARestart() {
        open(fromList("land", false));
        seek(3000);
        press("video_btn_back");
        assertTrue(driver.stack.isEmpty());
        long saved = saved();
        // Seeking to 3000 ms plus the time the presses take gives a saved position near 3300 ms.
        near(3000 + 300, saved);
        // What OneGramApplication does at the next start: a new Realm over the same file.
        Realm.init(driver.app);
        // A new default Realm configuration over the same file name, schema version and migration.
        // So reading the position back shows it lasts past a restart of the database.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("onegram.realm").schemaVersion(3)
                .migration(new Migration()).build());
        open(fromList("land", false));
        near(saved, time());
    }

    void call(String state) {
        // Sends the system's phone-state broadcast with the given state. The player pauses on
        // RINGING and resumes on IDLE.
        driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        driver.run(100);
    }

    @Test
    public void callAndFocusLossPauseAndTheirEndResumes() {
        open(fromList("land", false));
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(!isPlaying());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(isPlaying());
        AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the player's last audio focus request, so focus loss and gain go
        // to the same callback the system would call.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        driver.run(100);
        assertTrue(!isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        driver.run(100);
        assertTrue(isPlaying());
    }

    @Test
    public void becomingNoisyPausesWithoutTheMusicService() {
        open(fromList("land", false));
        // A becoming-noisy broadcast, as when headphones are unplugged, is expected to pause the
        // player.
        driver.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        driver.run(100);
        assertTrue(!isPlaying());
    }

    // ---- J69, J73 the popup; J70 the notification ----

    SimpleVlcPlayer popup() {
        // The popup is not part of any activity; it is the SimpleVlcPlayer view added through
        // WindowManager. Null means no popup is showing.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(driver.app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof SimpleVlcPlayer)
                return (SimpleVlcPlayer) v;
        return null;
    }

    WindowManager.LayoutParams window() {
        // Assumes a popup exists; the layout params hold its window size and position.
        return (WindowManager.LayoutParams) popup().getLayoutParams();
    }

    @Test
    public void popupAsksForOverlayThenMovesGrowsControlsAndReturnsWithItsSubtitleAndPosition() {
        // Overlay permission is denied first, so the popup button must send the user to settings
        // instead of opening a popup.
        ShadowSettings.setCanDrawOverlays(false);
        open(fromList("land", false));
        menu("etc_menu_txt_add_subtitle");
        // The subtitle dialog's choices carry ids 0 to 2, and the one ending in web.vtt is chosen.
        // This shows a picked subtitle carries over to the popup.
        for (int i = 0; i < 3; i++)
            if (((TextView) driver.dialog().findViewById(i)).getText().toString().endsWith("web.vtt"))
                driver.dialog().findViewById(i).performClick();
        driver.click("dialog_basic_radio_btn_ok");
        menu("etc_menu_txt_sync_subtitle");
        // One minus click sets a sync of -200 ms, checked after returning from the popup.
        driver.click("edit_sync_subtitle_btn_minus");
        driver.click("edit_sync_subtitle_btn_close");
        seek(1000);
        press("video_btn_popup_play");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, driver.external.get(0).getAction());
        assertNull(popup());
        // Allowed in the settings screen, which covers the player (paused, stopped) and gives no result back.
        ShadowSettings.setCanDrawOverlays(true);
        long t = time();
        driver.home();
        // The settings screen returns RESULT_CANCELED even after granting. So the player must
        // check the permission again itself, open the popup and finish.
        shadowOf(player()).receiveResult(shadowOf(player()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        driver.run(300);
        assertTrue(driver.stack.isEmpty());
        SimpleVlcPlayer p = popup();
        near(t + 300, p.getTime());
        // Two thirds of the screen wide, in the video's shape.
        assertEquals(320 * 2 / 3, window().width);
        assertEquals(window().width * 240 / 320, window().height);
        TextView line = p.findViewById(R.id.popup_video_txt_subtitle);
        driver.run(300);
        assertEquals("Web cue one", line.getText().toString());

        touch(p, MotionEvent.ACTION_DOWN, 10, 10);
        touch(p, MotionEvent.ACTION_MOVE, 160, 60);
        touch(p, MotionEvent.ACTION_UP, 160, 60);
        // A single finger from (10, 10) to (160, 60) moves the window by the same 150 and 50.
        assertEquals(150, window().x);
        assertEquals(50, window().y);
        int width = window().width;
        touch(p, MotionEvent.ACTION_DOWN, 10, 10);
        // A second pointer at x 110 moves to 160, so the fingers' spread grows from 100 to 150 and
        // the width is scaled by 1.5.
        touch(p, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 110, 10);
        touch(p, MotionEvent.ACTION_MOVE, 10, 10, 160, 10);
        touch(p, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 160, 10);
        touch(p, MotionEvent.ACTION_UP, 10, 10);
        assertEquals((int) (width * 1.5), window().width);

        touch(p, MotionEvent.ACTION_DOWN, 10, 10);
        touch(p, MotionEvent.ACTION_UP, 10, 10);
        View controller = p.findViewById(R.id.popup_controller);
        assertEquals(View.VISIBLE, controller.getVisibility());
        p.findViewById(R.id.popup_video_btn_play_pause).performClick();
        t = p.getTime();
        driver.run(500);
        // While paused, 500 ms of driver time must not move the popup's position.
        assertEquals(t, p.getTime());
        p.findViewById(R.id.popup_video_btn_play_pause).performClick();
        driver.run(2100);
        assertEquals(View.GONE, controller.getVisibility());
        // After 2100 ms the controller hides, and by then playback is past the cue's end, so the
        // line is empty.
        assertEquals("", line.getText().toString());

        t = p.getTime();
        p.findViewById(R.id.popup_video_btn_show).performClick();
        playing();
        // Returning to the full player resumes near the popup's time, saves that position and
        // keeps the -200 ms sync.
        near(t + 300, time());
        assertNull(popup());
        near(t, saved());
        assertEquals("Web cue one", subtitleAt(1500));
        assertEquals(-200, player().syncTime);

        press("video_btn_popup_play");
        t = popup().getTime();
        // Closing the popup from its own button saves its position too.
        popup().findViewById(R.id.popup_video_btn_close).performClick();
        driver.run(100);
        assertNull(popup());
        near(t, saved());
    }

    @Test
    public void popupKeepsItsPlaceOverALostSurfaceAndASecondOneClosesIt() {
        // Starts the popup service directly, with the extras the player passes: list position,
        // seek point in ms and subtitle path.
        Intent start = fromList("web", false).setClass(driver.app, PopUpPlayerService.class).setAction("popupPlayer")
                .putExtra("nowSeekPos", 1000L).putExtra("subTitlePath", new File(movies, "sub/web.vtt").getPath());
        driver.app.startService(start);
        driver.run(1000);
        SimpleVlcPlayer p = popup();
        TextView line = p.findViewById(R.id.popup_video_txt_subtitle);
        assertEquals("Web cue one", line.getText().toString());
        TextureView tv = p.findViewById(R.id.popup_player_view);
        long t = p.getTime();
        // Destroying the surface and making it available again stands in for the popup losing its
        // view. The subtitle line must keep its text and play must carry on from about where it
        // was.
        tv.getSurfaceTextureListener().onSurfaceTextureDestroyed(tv.getSurfaceTexture());
        driver.run(200);
        // Nothing polls the released player meanwhile.
        assertEquals("Web cue one", line.getText().toString());
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), tv.getWidth(), tv.getHeight());
        driver.run(300);
        near(t + 150, p.getTime());

        t = p.getTime();
        // A second start of the service removes the first popup from the window and saves its
        // position under the relative path before showing a new one.
        driver.app.startService(start);
        driver.run(300);
        assertTrue(popup() != p && p.getParent() == null);
        near(t, RealmHelper.getInstance().selectVideoPlayTime("Movies/sub/web.mp4").realmGet$playTime());
    }

    View notification(NotificationManager nm) {
        // The notification's RemoteViews are applied into a real view tree so tests can read its
        // text and click its buttons, which fire their pending intents.
        return shadowOf(nm).getNotification(102).contentView.apply(driver.app, new FrameLayout(driver.app));
    }

    void notiButton(NotificationManager nm, int id) {
        notification(nm).findViewById(id).performClick();
        driver.run(200);
    }

    @Test
    public void backgroundPlayKeepsANotificationThatControlsThePlayer() throws Exception {
        // Background play keeps the player and its notification running after the user leaves the
        // screen.
        PreferenceValue.setBooleanType(driver.app, "videoBackGroundPlay", true);
        open(fromList("land", false));
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("mediaChannel", shadowOf(nm).getNotification(102).getChannelId());
        assertEquals("land", ((TextView) notification(nm).findViewById(R.id.noti_title)).getText().toString());

        VlcPlayerActivity a = player();
        driver.home();
        // Older systems also take the video's surface when the screen is left.
        TextureView tv = a.findViewById(R.id.player_view);
        // The surface is destroyed by hand to match systems that take it on leaving, and playback
        // must still advance more than 300 ms in 500 ms.
        tv.getSurfaceTextureListener().onSurfaceTextureDestroyed(tv.getSurfaceTexture());
        long t = a.mMediaPlayer.getTime();
        driver.run(500);
        assertTrue(a.mMediaPlayer.getTime() > t + 300);
        notiButton(nm, R.id.noti_pause_btn);
        assertTrue(!a.mMediaPlayer.isPlaying());
        notiButton(nm, R.id.noti_play_btn);
        assertTrue(a.mMediaPlayer.isPlaying());
        // The notification's content intent brings the same activity back to RESUMED, still
        // playing.
        shadowOf(nm).getNotification(102).contentIntent.send();
        driver.run(200);
        assertEquals(Lifecycle.State.RESUMED, a.getLifecycle().getCurrentState());
        assertTrue(isPlaying());

        // The notification's close button finishes the player, stops the notification service and
        // saves a position past 500 ms.
        notiButton(nm, R.id.close_noti);
        assertTrue(driver.stack.isEmpty());
        assertNull(driver.service(VideoNotiService.class));
        assertTrue(saved() > 500);
    }
}
