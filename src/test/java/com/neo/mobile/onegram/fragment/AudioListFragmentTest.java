package com.neo.mobile.onegram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AudioListFragmentTest extends MediaTabTest {

    // J25: all music with type and artist, the header; folders list their own tracks; the mini
    // player shows the track saved last.
    @Test
    public void listsMusicFoldersAndMiniPlayer() throws Exception {
        File one = track("Music/album/song1.mp3", "Song 1", "Band 1");
        File two = track("Music/album/song2.mp3", "Song 2", "Band 2");
        File three = track("Music/live/song3.mp3", "Song 3", "Band 3");
        PreferenceValue.setAudioPath(driver.app, "audioPath", two.getPath());
        open(1);
        assertEquals(Arrays.asList("Song 1 / mp3 | Band 1", "Song 2 / mp3 | Band 2", "Song 3 / mp3 | Band 3"), rows());
        assertEquals("3 AUDIO " + CommonUtils.getFileSizeString(one.length() + two.length() + three.length()), text("txt_total_file_info"));
        assertEquals(Arrays.asList("Song 2", "Band 2"), Arrays.asList(text("txt_title"), text("txt_type")));

        tab(1);
        List<String> folders = rows();
        Collections.sort(folders);
        assertEquals(Arrays.asList("album / 2곡 00:00:02", "live / 1곡 00:00:01"), folders);
        tap(rows().indexOf("album / 2곡 00:00:02"));
        loaded();
        assertEquals(Arrays.asList("Song 1 / mp3 | Band 1", "Song 2 / mp3 | Band 2"), rows());
        assertEquals(one.getParent() + "/", text("txt_total_file_info"));
        backKey();
        loaded();
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).contains("곡"));
    }

    // J25: a folder whose name has an apostrophe counts its track and lists it.
    @Test
    public void folderWithApostropheListsItsTrack() throws Exception {
        track("Music/it's/song1.mp3", "Song 1", "Band 1");
        open(1);
        tab(1);
        assertEquals(Arrays.asList("it's / 1곡 00:00:01"), rows());
        tap(0);
        loaded();
        assertEquals(Arrays.asList("Song 1 / mp3 | Band 1"), rows());
    }

    // J28, J29: deleting song_1 leaves the row of songX1, renamed before, as it is.
    @Test
    public void deleteTakesOnlyThatPath() throws Exception {
        track("Music/song_1.mp3", "Song 1", "Band 1");
        track("Music/songX1.mp3", "Song X", "Band X");
        open(1);
        renameThenDelete(1, "Kept");
        assertEquals(Arrays.asList("Kept / mp3 | Band X"), rows());
    }

    // J28, J10, S6: two selected tracks are confirmed, the permission is asked and allowed, and
    // both go.
    @Test
    public void deletesSelectedTracks() throws Exception {
        File one = track("Music/song1.mp3", "Song 1", "Band 1");
        File two = track("Music/song2.mp3", "Song 2", "Band 2");
        track("Music/song3.mp3", "Song 3", "Band 3");
        open(1);
        longPress(0);
        row(1).performClick();
        assertEquals("2 selected", text("fragment_txt_cnt_value"));
        driver.click("fragment_txt_delete");
        assertEquals("Song 1\nSong 2", text("dialog_basic_txt_content"));
        driver.click("dialog_ok_btn");
        loaded();
        assertFalse(one.exists() || two.exists());
        assertEquals(Arrays.asList("Song 3 / mp3 | Band 3"), rows());
    }

    // J29: the new title shows in the list and in the mini player of the track it plays.
    @Test
    public void renamesTrack() throws Exception {
        File one = track("Music/song1.mp3", "Song 1", "Band 1");
        track("Music/song2.mp3", "Song 2", "Band 2");
        open(1);
        longPress(0);
        driver.click("fragment_txt_name");
        type("A new name");
        driver.click("dialog_basic_edit_btn_ok");
        loaded();
        assertEquals(Arrays.asList("A new name / mp3 | Band 1", "Song 2 / mp3 | Band 2"), rows());
        assertEquals("A new name", text("txt_title"));
        assertTrue(one.exists());
    }

    // J24, J75: the format chosen in Settings is made; after a reload the new track is listed.
    @Test
    public void convertsTrackToChosenFormat() throws Exception {
        File one = track("Music/song1.mp3", "Song 1", "Band 1");
        PreferenceValue.setIntType(driver.app, "conversionFileExt", 3);
        open(1);
        longPress(0);
        driver.click("fragment_txt_convert");
        assertTrue(toastShown(R.string.str_file_conversion_success, 20000));
        File out = new File(one.getParent(), "song1.wav");
        assertEquals("wav", run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", out.getPath()).trim());
        tab(1);
        tab(0);
        assertEquals(Arrays.asList("Song 1 / mp3 | Band 1", "Song 1 / wav | Band 1"), rows());
    }
}
