package com.neo.mobile.onegram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.activity.VlcPlayerActivity;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VideoListFragmentTest extends MediaTabTest {

    // J18: every video with its thumbnail, duration, resolution, type and size; the header counts
    // them.
    @Test
    public void listsVideos() throws Exception {
        File alpha = video("Movies/alpha.mp4", 2, "320x240");
        File beach = video("Movies/trips/beach.mp4", 1, "240x320");
        open(0);
        assertEquals(Arrays.asList("alpha / 320X240 | mp4 | " + size(alpha) + " / 00:00:02",
                "beach / 240X320 | mp4 | " + size(beach) + " / 00:00:01"), rows());
        driver.run(2000);
        // The thumbnail is a frame decoded from the file, not the placeholder art.
        assertEquals(-1, shadowOf(((ImageView) row(0).findViewById(R.id.video_item_img)).getDrawable()).getCreatedFromResId());
        assertEquals("2 VIDEO " + CommonUtils.getFileSizeString(alpha.length() + beach.length()), text("txt_total_file_info"));
    }

    // J18: each row's thumbnail is its own video's first frame, decoded as a device does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailsAreFirstFrames() throws Exception {
        media("Movies/blue.mp4", "-f", "lavfi", "-i", "color=blue:s=320x240:d=1");
        media("Movies/red.mp4", "-f", "lavfi", "-i", "color=red:s=320x240:d=1");
        open(0);
        driver.run(2000);
        assertEquals(Arrays.asList("ff0000c0", "ffc00000"), Arrays.asList(thumb(0), thumb(1)));
    }

    /** The middle pixel of the row's thumbnail, each channel cut to its top two bits. */
    private String thumb(int pos) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row(pos).findViewById(R.id.video_item_img)).getDrawable()).getBitmap();
        return Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffc0c0c0);
    }

    // J19: folders count the videos below them; a folder lists its videos, Back returns.
    @Test
    public void browsesFolders() throws Exception {
        video("Movies/alpha.mp4", 2, "320x240");
        video("Movies/trips/beach.mp4", 1, "240x320");
        open(0);
        tab(1);
        List<String> folders = rows();
        Collections.sort(folders);
        assertEquals(Arrays.asList("Movies / 2비디오 00:00:03", "trips / 1비디오 00:00:01"), folders);
        tap(rows().indexOf("trips / 1비디오 00:00:01"));
        loaded();
        assertEquals("beach", rows().get(0).split(" / ")[0]);
        assertEquals(1, rows().size());
        backKey();
        loaded();
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).contains("비디오"));
    }

    // J20: a tap plays the video in the player, which is told where the list came from.
    @Test
    public void tapPlaysVideo() throws Exception {
        video("Movies/alpha.mp4", 2, "320x240");
        video("Movies/beach.mp4", 1, "240x320");
        open(0);
        tap(1);
        assertTrue(driver.top() instanceof VlcPlayerActivity);
        Intent intent = driver.top().getIntent();
        assertEquals(10, intent.getIntExtra("fileType", 0));
        assertEquals(1, intent.getIntExtra("nowPos", -1));
        assertEquals(80, intent.getIntExtra("arrayType", 0));
        assertEquals("", intent.getStringExtra("folderPath"));
        assertEquals("", intent.getStringExtra("searchData"));
        assertFalse(intent.getBooleanExtra("forceClick", true));
    }

    // J21: the last-watched button resumes the video the player saved a position for.
    @Test
    public void lastWatchedButtonResumes() throws Exception {
        video("Movies/alpha.mp4", 2, "320x240");
        File beach = video("Movies/beach.mp4", 1, "240x320");
        RealmHelper.getInstance().insertOrUpdateVideoPlayInfo(beach.getPath(), 500);
        open(0);
        driver.click("fragment_btn_last_play");
        assertTrue(driver.top() instanceof VlcPlayerActivity);
        assertEquals(1, driver.top().getIntent().getIntExtra("nowPos", -1));
        assertTrue(driver.top().getIntent().getBooleanExtra("forceClick", false));
    }

    // J22 and S6: delete asks for the storage permission; once allowed, the confirmed file goes.
    @Test
    public void deletesAfterPermissionIsGranted() throws Exception {
        File alpha = video("Movies/alpha.mp4", 2, "320x240");
        video("Movies/beach.mp4", 1, "240x320");
        open(0);
        longPress(0);
        driver.click("fragment_txt_delete");
        assertEquals(string(R.string.str_this_file_delete), text("dialog_basic_txt_title"));
        assertEquals("alpha", text("dialog_basic_txt_content"));
        driver.click("dialog_ok_btn");
        loaded();
        assertFalse(alpha.exists());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("beach"));
    }

    // J22, S6: refused, the toast says why and the file stays.
    @Test
    public void refusedPermissionKeepsFile() throws Exception {
        File alpha = video("Movies/alpha.mp4", 2, "320x240");
        open(0);
        driver.allowPermissions = false;
        longPress(0);
        driver.click("fragment_txt_delete");
        assertEquals(Arrays.asList(string(R.string.activity_delete_permission_dialog_msg)), driver.newToasts());
        assertNull(driver.dialog());
        assertTrue(alpha.exists());
    }

    // J23: rename changes the listed title only; an empty name is refused and the dialog stays.
    @Test
    public void renamesTitle() throws Exception {
        File alpha = video("Movies/alpha.mp4", 2, "320x240");
        open(0);
        longPress(0);
        driver.click("fragment_txt_name");
        assertEquals("alpha", text("dialog_basic_edit_edt_value"));
        type("");
        driver.click("dialog_basic_edit_btn_ok");
        assertEquals(Arrays.asList(string(R.string.fragment_input_title)), driver.newToasts());
        assertNotNull(driver.dialog());
        type("Holiday");
        driver.click("dialog_basic_edit_btn_ok");
        assertNull(driver.dialog());
        loaded();
        assertTrue(rows().get(0).startsWith("Holiday / "));
        assertTrue(alpha.exists());
    }

    // Deleting a video whose name has "_" leaves the row of a video that "_" would match (its
    // renamed title stays).
    @Test
    public void deleteTakesOnlyItsOwnRow() throws Exception {
        video("Movies/a_b.mp4", 1, "320x240");
        video("Movies/axb.mp4", 1, "320x240");
        open(0);
        renameThenDelete(1, "Keep");
        assertEquals(Arrays.asList("Keep"), titles());
    }

    // J10: long press starts selection; rows toggle, select-all, the counter and the actions follow.
    @Test
    public void selectionMode() throws Exception {
        video("Movies/alpha.mp4", 2, "320x240");
        video("Movies/beach.mp4", 1, "240x320");
        open(0);
        longPress(0);
        assertEquals("1 selected", text("fragment_txt_cnt_value"));
        assertActions(true, true);
        row(1).performClick();
        assertEquals("2 selected", text("fragment_txt_cnt_value"));
        assertTrue(((CheckBox) driver.view("fragment_checkbox")).isChecked());
        assertActions(false, true);
        driver.click("fragment_checkbox");
        assertEquals("0 selected", text("fragment_txt_cnt_value"));
        assertActions(false, false);
        driver.click("fragment_checkbox");
        assertEquals("2 selected", text("fragment_txt_cnt_value"));
        backKey();
        assertNull(driver.view("fragment_top_layout2"));
        assertNotNull(driver.view("txt_total_file_info"));
    }

    private void assertActions(boolean one, boolean any) {
        assertEquals(one, driver.view("fragment_txt_name").isEnabled());
        assertEquals(one, driver.view("fragment_txt_convert").isEnabled());
        assertEquals(any, driver.view("fragment_txt_delete").isEnabled());
    }

    // J11: the sort dialog orders the list by name or by date, newest first.
    @Test
    public void sortsByNameOrDate() throws Exception {
        video("Movies/alpha.mp4", 2, "320x240").setLastModified(1_600_000_000_000L);
        video("Movies/beach.mp4", 1, "240x320").setLastModified(1_500_000_000_000L);
        video("Movies/zulu.mp4", 1, "240x320").setLastModified(1_700_000_000_000L);
        open(0);
        assertEquals(Arrays.asList("alpha", "beach", "zulu"), titles());
        sort(R.string.str_sort_date);
        assertEquals(Arrays.asList("zulu", "alpha", "beach"), titles());
        sort(R.string.str_sort_name);
        assertEquals(Arrays.asList("alpha", "beach", "zulu"), titles());
    }

    private void sort(int label) {
        shadowOf(driver.top()).clickMenuItem(R.id.actionbar_menu_sort);
        driver.run(300);
        RadioGroup group = (RadioGroup) driver.view("dialog_basic_radio_radiogroup");
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().equals(string(label)))
                group.getChildAt(i).performClick();
        }
        driver.click("dialog_basic_radio_btn_ok");
        loaded();
    }

    // Pull-to-refresh lists a file that came after the list was shown; no videos: the empty text.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullReloadsAndEmptyListSaysSo() throws Exception {
        drawFrames();
        open(0);
        assertEquals(string(R.string.str_not_found_search_result), text("fragment_txt_empty_result"));
        assertEquals(0, rows().size());
        video("Movies/alpha.mp4", 2, "320x240");
        pull();
        assertEquals(Arrays.asList("alpha"), titles());
        assertNull(driver.view("fragment_txt_empty_result"));
    }

    // J24: the row's convert icon asks, then makes a playable mp3 beside the video; a second try
    // finds it exists.
    @Test
    public void convertsToAudio() throws Exception {
        File clip = video("Movies/clip.mp4", 2, "320x240");
        open(0);
        for (int i = 0; i < 2; i++) {
            row(0).findViewById(R.id.video_item_btn_convert).performClick();
            driver.run(300);
            assertEquals("Convert clip from mp4 to mp3?", text("dialog_basic_txt_content"));
            driver.click("dialog_ok_btn");
            assertTrue(toastShown(i == 0 ? R.string.str_file_conversion_success : R.string.str_file_exists, 20000));
        }
        File out = new File(clip.getParent(), "clip.mp3");
        assertEquals("mp3,2.0", run("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration", "-of", "csv=p=0", out.getPath()).substring(0, 7));
    }

    // J24 from the action bar, J83: while converting, the row is marked and the notification shows
    // progress; its Cancel stops ffmpeg, leaves no file and clears the mark. So does a later one's.
    @Test
    public void cancelsConversionFromNotification() throws Exception {
        String[] input = {"-f", "lavfi", "-i", "color=s=32x32:r=1:d=600", "-f", "lavfi", "-i", "anullsrc", "-t", "600"};
        File one = media("Movies/long1.mp4", input);
        File two = media("Movies/long2.mp4", input);
        open(0);
        longPress(0);
        driver.click("fragment_txt_convert");
        cancel(0, new File(one.getParent(), "long1.mp3"));
        row(1).findViewById(R.id.video_item_btn_convert).performClick();
        driver.run(300);
        driver.click("dialog_ok_btn");
        cancel(1, new File(two.getParent(), "long2.mp3"));
    }

    private void cancel(int row, File out) throws Exception {
        assertTrue(toastShown(R.string.str_file_conversion_start, 5000));
        assertEquals(R.drawable.common_btn_convert_start, convertIcon(row));
        Notification n = null;
        for (int i = 0; i < 100 && (n == null || n.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            driver.run(50);
            n = notification(3000);
        }
        assertEquals("mediaChannel", n.getChannelId());
        assertEquals(string(R.string.str_file_conversion_working), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(out.getPath(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(60000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(string(R.string.str_cancel), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        assertTrue(toastShown(R.string.str_file_conversion_canceled, 2000));
        driver.run(500);
        assertNull(notification(3000));
        assertEquals(R.drawable.common_btn_convert_stop, convertIcon(row));
        assertFalse(out.exists());
        Iterator<ProcessHandle> it = ProcessHandle.allProcesses().iterator();
        while (it.hasNext())
            assertFalse(it.next().info().commandLine().orElse("").contains(out.getPath()));
    }

    private int convertIcon(int row) {
        driver.run(100);
        return shadowOf(((ImageView) row(row).findViewById(R.id.video_item_btn_convert)).getDrawable()).getCreatedFromResId();
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (String row : rows())
            out.add(row.split(" / ")[0]);
        return out;
    }

    private static String size(File f) {
        return CommonUtils.getFileSizeString(f.length());
    }
}
