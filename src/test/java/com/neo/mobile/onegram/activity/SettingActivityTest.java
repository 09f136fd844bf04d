package com.neo.mobile.onegram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.tutorial.TutorialActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The settings screen, opened as the Finder opens it, its rows clicked as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        // The device storage keeps one path, the one ROOT_PATH was read from.
        File root = new File(Protocol1Gram.ROOT_PATH);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        StandIns.setUp();
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        StandInServer.setVersionDocument(null);
    }

    private void until(final Class<?> screen) {
        // Fails with the screen's name if that screen is not on top within 10 s.
        assertTrue("no " + screen.getSimpleName(), driver.runUntil(10000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return screen.isInstance(driver.top());
            }
        }));
    }

    private Activity openFromFinder() {
        // Tutorial off, so the launch goes straight to the Finder.
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
        driver.launch();
        until(FinderActivity.class);
        Activity finder = driver.top();
        shadowOf(finder).clickMenuItem(R.id.actionbar_menu_setting);
        until(SettingActivity.class);
        return finder;
    }

    private void open() {
        driver.start(new Intent(driver.app, SettingActivity.class));
        // Starts settings directly, without a Finder below it.
        driver.run(200);
    }

    private String text(String id) {
        View v = driver.view(id);
        // Falls back to finding the id by name in the top activity when driver.view returns null.
        if (v == null)
            v = driver.top().findViewById(driver.app.getResources().getIdentifier(id, "id", driver.app.getPackageName()));
        return ((TextView) v).getText().toString();
    }

    private boolean pref(String key, boolean def) {
        return PreferenceValue.getBooleanType(driver.app, key, def);
    }

    /**
     * n is the child index inside the radio group; in the format list, index 3 is stored as 3 and
     * shown as wav.
     */
    private void pickRadio(String row, int n) {
        driver.click(row);
        ((RadioGroup) driver.view("dialog_basic_radio_radiogroup")).getChildAt(n).performClick();
        driver.click("dialog_basic_radio_btn_ok");
    }

    private void folderItem(int pos) {
        ((ListView) driver.view("dialog_folder_list_txt_list")).performItemClick(null, pos, pos);
        driver.run(100);
    }

    private void addFolder(String name) {
        driver.click("dialog_folder_list_btn_add_foloer");
        ((TextView) driver.view("dialog_basic_edit_edt_value")).setText(name);
        driver.click("dialog_basic_edit_btn_ok");
    }

    @Test
    public void togglesFlipTheirPrefsAndArtAndThePlayerFollows() throws Exception {
        File movies = new File(Protocol1Gram.ROOT_PATH, "Movies");
        movies.mkdirs();
        // A 2 s, 160x120 clip in Movies under ROOT_PATH gives the video page one row to play.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-pix_fmt", "yuv420p", new File(movies, "clip.mp4").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        openFromFinder();
        // The YouTube background-play row is not present in this setup.
        assertNull(driver.view("setting_layout_youtube_bakkground_play"));

        String[][] rows = {{"video_change", "showVideoChangeBtn"}, {"video_bakkground_play", "videoBackGroundPlay"},
                {"brightness", "setBrightness"}, {"volume", "setVolume"}, {"play_gesture", "setGestureControl"}};
        for (String[] row : rows) {
            // Each pair is a row suffix and the pref it flips. showVideoChangeBtn and
            // videoBackGroundPlay read as false when unset and the others as true, so was is the
            // state before the click.
            boolean was = pref(row[1], !row[1].matches("showVideoChangeBtn|videoBackGroundPlay"));
            driver.click("setting_layout_" + row[0]);
            assertEquals(row[1], !was, pref(row[1], was));
            ImageView art = (ImageView) driver.view("setting_btn_" + row[0]);
            // The switch art must show the new state: the off image when the pref was on, and the
            // on image otherwise.
            assertEquals(row[1], was ? R.drawable.setting_btn_off : R.drawable.setting_btn_on,
                    shadowOf(art.getDrawable()).getCreatedFromResId());
        }

        driver.back();
        until(FinderActivity.class);
        ((ViewPager) driver.view("finder_customPager")).setCurrentItem(0, false);
        driver.run(300);
        final ListView list = (ListView) driver.view("fragment_listview");
        assertTrue(driver.runUntil(10000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getCount() > 0;
            }
        }));
        list.performItemClick(null, 0, 0);
        until(VlcPlayerActivity.class);
        // showVideoChangeBtn is now on, so the next and previous buttons show.
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.video_btn_next).getVisibility());
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.video_btn_prev).getVisibility());
        // Background play: the video goes on behind Home, with its notification.
        VlcPlayerActivity player = (VlcPlayerActivity) driver.top();
        assertTrue(driver.runUntil(5000, () -> player.mMediaPlayer != null && player.mMediaPlayer.isPlaying()));
        driver.home();
        // After Home, the play position must move by more than 300 ms during a 500 ms run, and
        // notification 102 must be posted.
        long t = player.mMediaPlayer.getTime();
        driver.run(500);
        assertTrue(player.mMediaPlayer.getTime() > t + 300);
        assertNotNull(shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102));
    }

    @Test
    public void radioListsSaveTheFormatAndTheResumeChoice() {
        open();
        pickRadio("setting_layout_file_convert", 3);
        assertEquals(3, PreferenceValue.getIntType(driver.app, "conversionFileExt", 0));
        assertEquals("wav", text("setting_txt_file_convert"));

        pickRadio("setting_layout_load_play", 2);
        assertEquals(2, PreferenceValue.getIntType(driver.app, "setPlayOption", 0));
        // Index 2 of the resume-choice list is stored as 2, and the row shows that entry's text.
        assertEquals(driver.app.getResources().getStringArray(R.array.array_load_play_setting)[2], text("setting_txt_load_play"));
    }

    @Test
    public void skipLengthDialogSavesTheSeconds() {
        open();
        // The skip length starts at 5 seconds when the pref is unset.
        assertEquals("5s", text("setting_txt_skip_time"));
        driver.click("setting_layout_skip_time");
        SeekBar bar = (SeekBar) driver.view("dialog_basic_seekbar_sb_skip_time");
        assertEquals(5, bar.getProgress());
        // setProgress takes the place of a drag; OK then saves 12 and the row shows 12s.
        bar.setProgress(12);
        driver.click("dialog_basic_seekbar_btn_ok");
        assertEquals(12, PreferenceValue.getIntType(driver.app, "skipTimeValue", 5));
        assertEquals("12s", text("setting_txt_skip_time"));
    }

    @Test
    public void downloadFolderIsChosenAcrossStoragesAndMadeNew() {
        new File(Protocol1Gram.ROOT_PATH, "Download").mkdirs();
        open();
        assertEquals("Download", text("setting_txt_download_path"));
        driver.click("setting_layout_download_path");
        // The expected path joins ROOT_PATH and Download with no separator, so ROOT_PATH is
        // expected to end with one.
        assertEquals(Protocol1Gram.ROOT_PATH + "Download", text("dialog_folder_list_txt_path"));

        folderItem(0);
        // Item 0 climbs one level each time, and two climbs from Download reach the storage list.
        folderItem(0);
        assertEquals(driver.app.getString(R.string.str_storage), text("dialog_folder_list_txt_path"));
        assertTrue(driver.texts().containsAll(Arrays.asList(driver.app.getString(R.string.str_device_storage),
                driver.app.getString(R.string.str_sdcard))));
        folderItem(1);
        // The host's second storage (the one holding the app's external files) is the "SD card".
        String sd = text("dialog_folder_list_txt_path");
        assertTrue(driver.app.getExternalFilesDir(null).getPath().startsWith(sd + "/Android/"));

        // Creating a folder makes the directory and moves the picker into it.
        addFolder("Clips");
        assertTrue(new File(sd, "Clips").isDirectory());
        assertEquals(sd + "/Clips", text("dialog_folder_list_txt_path"));
        folderItem(0);
        driver.newToasts();
        // Back at the SD card, the same name is refused with the exists toast and the picker stays
        // put.
        addFolder("Clips");
        assertEquals(Collections.singletonList(driver.app.getString(R.string.str_folder_exists)), driver.newToasts());
        assertEquals(sd, text("dialog_folder_list_txt_path"));

        // Item 1 in the SD card listing is Clips. OK saves its full path, and the row shows only
        // the last name.
        folderItem(1);
        driver.click("dialog_folder_list_btn_ok");
        assertNull(driver.dialog());
        assertEquals(sd + "/Clips", PreferenceValue.getStringType(driver.app, "downloadPath", ""));
        assertEquals("Clips", text("setting_txt_download_path"));
    }

    @Test
    public void lastTabStaysAndTheFinderFollowsTheTabs() {
        Activity finder = openFromFinder();
        driver.click("setting_chk_youtube");
        driver.click("setting_chk_audio");
        assertFalse(pref("youtubeTab", true) || pref("audioTab", true));
        driver.newToasts();
        // Turning off the last remaining tab is refused with a toast, and both the box and the
        // pref stay on.
        driver.click("setting_chk_video");
        assertEquals(Collections.singletonList(driver.app.getString(R.string.str_not_disable_all_tab)), driver.newToasts());
        assertTrue(((CheckBox) driver.view("setting_chk_video")).isChecked());
        assertTrue(pref("videoTab", true));

        // Closing returns to the same Finder, rebuilt down to one tab.
        driver.click("setting_btn_close");
        until(FinderActivity.class);
        assertSame(finder, driver.top());
        assertEquals(1, ((TabLayout) driver.view("finder_tabLayout")).getTabCount());
    }

    @Test
    public void mailWithoutMailAppSaysSo() {
        // checkActivities makes starting an intent that no activity handles fail, as on a device
        // without a mail app.
        shadowOf(driver.app).checkActivities(true);
        open();
        driver.newToasts();
        driver.click("setting_layout_send_mail");
        assertEquals(Collections.singletonList(driver.app.getString(R.string.activity_setting_not_handle)), driver.newToasts());
    }

    @Test
    public void updateCheckAnswersSameErrorAndNewer() {
        open();
        // The default server answer matches version 0.9.0, so the check only toasts that this is
        // the newest version.
        assertEquals("v 0.9.0", text("setting_txt_version"));
        driver.newToasts();
        driver.click("setting_layout_version");
        driver.run(1000);
        assertEquals(Collections.singletonList(driver.app.getString(R.string.str_now_newest_version)), driver.newToasts());
        assertNull(driver.dialog());

        // An empty body gives neither a toast nor a dialog.
        StandInServer.setVersionDocument("");
        driver.click("setting_layout_version");
        driver.run(1000);
        assertTrue(driver.newToasts().isEmpty());
        assertNull(driver.dialog());

        // A newer LastVersion shows the message, and OK hands out the store intent and leaves
        // settings.
        StandInServer.setVersionDocument("{\"Message\":\"Version 0.9.1 is out.\",\"LastVersion\":\"0.9.1\"}");
        driver.click("setting_layout_version");
        driver.run(1000);
        assertTrue(driver.texts().contains("Version 0.9.1 is out."));
        ((androidx.appcompat.app.AlertDialog) driver.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
        assertEquals("market://details?id=com.neo.mobile.onegram", driver.external.get(0).getDataString());
        assertFalse(driver.top() instanceof SettingActivity);
    }

    @Test
    public void helpOpensTheTutorialAndClosingReturns() {
        open();
        driver.click("setting_layout_help");
        until(TutorialActivity.class);
        // The tutorial opened from help carries helpClick.
        assertTrue(driver.top().getIntent().getBooleanExtra("helpClick", false));
        driver.click("tutorial_close");
        until(SettingActivity.class);
        // Closing that tutorial returns to settings and leaves canTutorialView true.
        assertTrue(pref("canTutorialView", true));
    }
}
