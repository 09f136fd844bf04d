/*
 * Base for the Video and Audio tab tests. Each test gets a fresh AppDriver with external-storage
 * read granted, builds real media files with the ffmpeg command line, launches to FinderActivity,
 * and then drives the list through taps, long presses, dialogs, key events and touch drags. Every
 * acting helper then advances the driver, and several end in loaded(), which waits until the
 * fragment's progress view leaves the tree, so assertions read a settled list. Generated media is
 * cached in one temp directory shared by every test in the JVM and copied into external storage
 * per test.
 */
package com.neo.mobile.onegram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Video and Audio tabs as the user meets them: launched from the icon, media on the storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class MediaTabTest {

    /**
     * Static so generated files outlive a single test and are reused; created lazily on first use.
     */
    private static File cache;
    protected AppDriver driver;
    private boolean frames;

    @Before
    public void setUpApp() {
        StandIns.setUp();
        driver = new AppDriver();
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
        PreferenceValue.setBooleanType(driver.app, "youtubeTab", false);
    }

    @After
    public void stopFfmpeg() {
        // Ends any ffmpeg process the app started, such as a conversion still running when the
        // test finished, so it cannot carry into the next test.
        FFmpeg.getInstance(driver.app).killRunningProcesses();
        if (frames) {
            // These ShadowView switches are static, so leaving them on would affect every later
            // test in the JVM.
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /**
     * The screens draw their frames as a device does, which runs view animations (the pull
     * spinner's) to their end; slow, so only where needed: with native graphics, before open().
     */
    protected void drawFrames() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);  // loads native graphics on this thread
        frames = true;
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /** A media file made by ffmpeg from the given input options (made once, copied per test). */
    protected File media(String path, String... input) throws Exception {
        if (cache == null)
            cache = Files.createTempDirectory("media").toFile();
        // The cache name is the absolute hash of the joined inputs plus the target's extension, so
        // equal inputs and formats reuse one file; ffmpeg picks the output format from that
        // extension. path must contain a dot, or substring(-1) throws.
        File made = new File(cache, Math.abs(String.join(" ", input).hashCode()) + path.substring(path.lastIndexOf('.')));
        if (!made.exists()) {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
            cmd.addAll(Arrays.asList(input));
            cmd.add(made.getPath());
            // run() asserts a zero exit, so a failing ffmpeg fails the test here.
            run(cmd.toArray(new String[0]));
        }
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Files.copy fails when the destination exists, so each path can be made only once per
        // test; the parent directories are created first.
        Files.copy(made.toPath(), file.toPath());
        return file;
    }

    protected File video(String path, int seconds, String size) throws Exception {
        // testsrc supplies the video and sine the audio for the same duration, and -shortest ends
        // the output with the shorter stream.
        return media(path, "-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=" + size, "-f", "lavfi", "-i", "sine=d=" + seconds, "-shortest");
    }

    protected File track(String path, String title, String artist) throws Exception {
        // One second of sine tone with title and artist tags, which the tests read back as row
        // texts.
        return media(path, "-f", "lavfi", "-i", "sine=d=1", "-metadata", "title=" + title, "-metadata", "artist=" + artist);
    }

    protected static String run(String... cmd) throws Exception {
        // Output streams are merged and stdin is /dev/null so the process cannot wait for input;
        // all output is read before waitFor so a full pipe cannot block the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The output is the assertion message, so a failing command's error text appears in the
        // failure.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Launches the app and goes to the main tab (0 Video, 1 Audio) once its list has loaded. */
    protected void open(int tab) {
        driver.launch();
        // Same 50 polls of 100 ms as the launch wait elsewhere; no assertion here.
        for (int i = 0; i < 50 && !(driver.top() instanceof FinderActivity); i++)
            driver.run(100);
        // Tab 0 is shown after launch, so only other tabs need the click and the drawn frames.
        if (tab > 0) {
            ((TabLayout) driver.view("finder_tabLayout")).getTabAt(tab).view.performClick();
            // The pager scrolls as the screen draws its frames.
            View decor = driver.top().getWindow().getDecorView();
            // A bitmap the size of the decor is drawn 20 times, 50 ms apart, which renders about a
            // second of pager scrolling.
            Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 20; i++) {
                decor.draw(canvas);
                driver.run(50);
            }
        }
        loaded();
    }

    protected void loaded() {
        // Up to 100 waits of 100 ms, or ten seconds; the assertion fails the test if the progress
        // view is still present after that.
        for (int i = 0; i < 100 && driver.view("fragment_progress") != null; i++)
            driver.run(100);
        assertNull(driver.view("fragment_progress"));
    }

    /** Whether that toast is shown within ms. */
    protected boolean toastShown(int resId, long ms) {
        // Polls in 50 ms steps. String.valueOf turns a missing toast's null into the text "null",
        // so equals never throws, and only the latest toast is compared.
        for (long t = 0; t < ms && !string(resId).equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t += 50)
            driver.run(50);
        return string(resId).equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    protected void tab(int i) {
        ((TabLayout) driver.view("fragment_finder_tabLayout")).getTabAt(i).view.performClick();
        loaded();
    }

    protected ListView list() {
        return (ListView) driver.view("fragment_listview");
    }

    protected View row(int pos) {
        // Same shift from adapter position to child index as in tap.
        return list().getChildAt(pos - list().getFirstVisiblePosition());
    }

    /** The visible rows, each as its texts joined by " / ". */
    protected List<String> rows() {
        // A short run first lets pending layout finish before the children are read.
        driver.run(100);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            // The title, description and duration views are read in that order, skipping hidden
            // ones: visible texts A, B and C give "A / B / C", while a hidden duration gives "A /
            // B". Each row must contain all three ids, or findViewById returns null and
            // getVisibility throws.
            for (int id : new int[] {R.id.video_item_txt_title, R.id.video_item_txt_desc, R.id.video_item_txt_duration}) {
                TextView t = list().getChildAt(i).findViewById(id);
                if (t.getVisibility() == View.VISIBLE)
                    texts.add(t.getText().toString());
            }
            out.add(String.join(" / ", texts));
        }
        return out;
    }

    protected void tap(int pos) {
        list().performItemClick(row(pos), pos, pos);
        driver.run(300);
    }

    protected void longPress(int pos) {
        row(pos).performLongClick();
        driver.run(300);
    }

    protected String text(String idName) {
        View v = driver.view(idName);
        // Returns null when the view is absent; otherwise the view must be a TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    protected void type(String value) {
        ((EditText) driver.view("dialog_basic_edit_edt_value")).setText(value);
    }

    /** Renames the row at pos from its long-press menu, then deletes the row at pos the same way. */
    protected void renameThenDelete(int pos, String name) {
        // pos is used again after the rename and reload, so the delete hits whichever row sits at
        // pos after the list reloads, which need not be the renamed one.
        longPress(pos);
        driver.click("fragment_txt_name");
        type(name);
        driver.click("dialog_basic_edit_btn_ok");
        loaded();
        longPress(pos);
        driver.click("fragment_txt_delete");
        driver.click("dialog_ok_btn");
        loaded();
    }

    /** The Back key, as the system hands it to the focused view first. */
    protected void backKey() {
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the back handling time to run, for example popping from a folder's tracks to the
        // folder list.
        driver.run(300);
    }

    /** A finger pulling the list down from its top. */
    protected void pull() {
        View layout = driver.view("fragment_listview_refreshlayout");
        // All events share downTime t and their event times grow with y, so they form one gesture:
        // down at y 10, moves every 50 px down to 800, then up at t plus 900.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 800; y += 50)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        // A second lets the refresh begin before loaded() waits for it to end.
        driver.run(1000);
        loaded();
    }

    protected Notification notification(int id) {
        // Reads the notification posted under that id from the shadow NotificationManager.
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected String string(int resId) {
        return driver.app.getString(resId);
    }

}
