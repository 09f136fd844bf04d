package com.neo.mobile.onegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.neo.mobile.onegram.activity.AudioActivity;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.helper.AudioManagerHelper;
import com.neo.mobile.onegram.utils.DataHolder;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

/** The music player as its user drives it: Audio tab, full player, notification, headset, calls. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private static File tracks;
    private AppDriver driver;
    private File music;

    @Before
    public void setUp() throws Exception {
        if (tracks == null) {
            tracks = Files.createTempDirectory("music").toFile();
            for (int i = 1; i <= 3; i++)
                assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=f=" + (300 + 100 * i) + ":d=20",
                        "-metadata", "title=Track " + i, "-metadata", "artist=Artist " + i, "-metadata", "genre=Tone", "-metadata", "date=2020",
                        new File(tracks, "track" + i + ".mp3").getPath()).inheritIO().start().waitFor());
        }
        // Process-wide singletons of the app outlive a test's application here.
        ReflectionHelpers.setStaticField(AudioManagerHelper.class, "instance", null);
        DataHolder.clearHolder();
        StandIns.setUp();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        for (File f : tracks.listFiles())
            Files.copy(f.toPath(), new File(music, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        driver = new AppDriver();
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
        PreferenceValue.setIntType(driver.app, "FinderLastPos", 1);
    }

    @After
    public void tearDown() {
        AudioServiceManager.getInstance().stopService();
        for (int i = 0; i < driver.stack.size(); i++)
            driver.stack.get(i).get().finish();
        driver.follow();
    }

    private void openAudioTab() {
        driver.launch();
        for (int i = 0; i < 100 && list() == null; i++)
            driver.run(100);
        assertEquals(3, list().getCount());
    }

    private AdapterView<?> list() {
        AdapterView<?> list = (AdapterView<?>) driver.view("fragment_listview");
        return list == null || list.getCount() == 0 ? null : list;
    }

    private void tap(int row) {
        list().performItemClick(list().getChildAt(row), row, row);
    }

    private AudioServiceVlc service() {
        return AudioServiceVlc.instance;
    }

    /** Runs until the service plays (or holds paused) that track; fails after 5 s. */
    private void expect(String title, boolean playing) {
        for (int i = 0; i < 50 && !(title + playing).equals(state()); i++)
            driver.run(100);
        assertEquals(title + playing, state());
    }

    private String state() {
        AudioServiceVlc s = service();
        return (s == null ? "stopped" : s.mediaInfoArray.get(s.pos).title) + (AudioServiceVlc.mMediaPlayer != null && AudioServiceVlc.mMediaPlayer.isPlaying());
    }

    private long time() {
        return AudioServiceVlc.mMediaPlayer.getTime();
    }

    private String text(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /** Clicks a button of the music notification's view, as the status bar does. */
    private void noti(String id) {
        View v = notification().contentView.apply(driver.app, new FrameLayout(driver.app))
                .findViewById(driver.app.getResources().getIdentifier(id, "id", driver.app.getPackageName()));
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        driver.run(300);
    }

    private void broadcast(Intent intent) {
        driver.app.sendBroadcast(intent);
        driver.run(300);
    }

    /** A headset key, handed to the app's active media session as the system's session service does. */
    private void mediaKey(int code) {
        Object session = ReflectionHelpers.getField(AudioManagerHelper.getInstance(driver.app), "mediaSession");
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButton",
                ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000),
                ClassParameter.from(Intent.class, intent), ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        driver.run(300);
    }

    /** The Back key, through the activity's key handling as on a device. */
    private void back() {
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        driver.run(300);
    }

    /** A finger put down and lifted on the full player's seek bar at that fraction of the track. */
    private void seekTo(float fraction) {
        SeekBar bar = (SeekBar) driver.view("audio_seekbar");
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        driver.run(300);
    }

    // J26, J27, S7: the third row plays the third track with the list as queue; the mini player
    // pauses, plays, skips, and opens the full player.
    @Test
    public void tappedTrackPlaysAndMiniPlayerControlsIt() {
        openAudioTab();
        assertNull(notification());
        tap(2);
        expect("Track 3", true);
        assertEquals("Track 3", text("txt_title"));
        driver.click("btn_pause");
        expect("Track 3", false);
        driver.click("btn_play");
        expect("Track 3", true);
        driver.click("btn_next");
        expect("Track 1", true);
        assertEquals("Track 1", text("txt_title"));
        driver.click("btn_prev");
        expect("Track 3", true);
        driver.click("bottomLayout");
        assertTrue(driver.top() instanceof AudioActivity);
        assertEquals("Track 3", text("audio_title"));
        assertEquals("Artist 3", text("audio_name"));
    }

    // J37: without a queue the full player says so and closes.
    @Test
    public void fullPlayerWithoutQueueCloses() {
        driver.start(new Intent(driver.app, AudioActivity.class));
        driver.run(300);
        assertEquals(driver.app.getString(R.string.activity_audio_not_found_info), ShadowToast.getTextOfLatestToast());
        assertNull(driver.top());
    }

    // J38, J39, J40, J46: the full player's buttons, seek bar and art pager; previous goes back a
    // track only within the first 3 s; shuffle rewrites the play order; leaving keeps the music.
    @Test
    public void fullPlayerControlsPlayback() {
        openAudioTab();
        tap(0);
        expect("Track 1", true);
        driver.click("bottomLayout");
        driver.click("audio_pause");
        expect("Track 1", false);
        driver.click("audio_play");
        expect("Track 1", true);
        driver.click("audio_next");
        expect("Track 2", true);
        assertEquals("Track 2", text("audio_title"));
        driver.click("audio_previous");
        expect("Track 1", true);
        seekTo(0.5f);
        assertTrue(time() >= 9500 && time() < 11000);
        driver.click("audio_previous");
        expect("Track 1", true);
        assertTrue(time() < 1000);

        ViewPager pager = (ViewPager) driver.view("audio_image");
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        expect("Track 2", true);
        assertEquals("Track 2", text("audio_title"));

        driver.click("audio_random_off");
        assertTrue(PreferenceValue.getBooleanType(driver.app, "random", false));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(PreferenceValue.getIntArrayPref(driver.app, "playList")));
        driver.click("audio_random_on");
        assertEquals(Arrays.asList(0, 1, 2), PreferenceValue.getIntArrayPref(driver.app, "playList"));
        assertFalse(PreferenceValue.getBooleanType(driver.app, "random", true));

        driver.click("audio_slide");
        assertTrue(driver.top() instanceof FinderActivity);
        assertEquals("Track 2", text("txt_title"));
        expect("Track 2", true);
    }

    // J41, J47: at a track's end repeat-one plays it again, repeat-all goes on past the last
    // track, and no-repeat stops after it, saved as the queue's start.
    @Test
    public void endOfTrackFollowsRepeatMode() {
        openAudioTab();
        tap(2);
        expect("Track 3", true);
        driver.click("bottomLayout");
        assertEquals(0, PreferenceValue.getIntType(driver.app, "playAudioRepeatInfo", -1));
        driver.click("audio_repeat");
        assertEquals(1, PreferenceValue.getIntType(driver.app, "playAudioRepeatInfo", -1));
        seekTo(0.98f);
        driver.run(1000);
        expect("Track 3", true);
        assertTrue(time() < 2000);
        driver.click("audio_repeat");
        assertEquals(2, PreferenceValue.getIntType(driver.app, "playAudioRepeatInfo", -1));
        seekTo(0.98f);
        driver.run(1000);
        expect("Track 1", true);
        driver.click("audio_previous");
        expect("Track 3", true);
        driver.click("audio_repeat");
        assertEquals(0, PreferenceValue.getIntType(driver.app, "playAudioRepeatInfo", -1));
        seekTo(0.98f);
        driver.run(1000);
        expect("stopped", false);
        assertNull(notification());
        assertEquals(new File(music, "track1.mp3").getPath(), PreferenceValue.getAudioPath(driver.app, "audioPath", ""));
        assertEquals(0, PreferenceValue.getAudioSeekPosition(driver.app, "audioSeekPos", -1));
    }

    // J42: the speaker button shows the volume panel, whose slider, plus, minus and the
    // hardware keys change the music volume and keep the slider in step.
    @Test
    public void volumePanelSetsMusicVolume() {
        openAudioTab();
        tap(0);
        expect("Track 1", true);
        driver.click("bottomLayout");
        AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        driver.click("audio_speaker_btn");
        SeekBar slider = (SeekBar) driver.view("audio_volume_slider");
        int half = Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f);
        // A finger halfway up the upright slider.
        float y = slider.getHeight() - slider.getPaddingBottom() - (slider.getHeight() - slider.getPaddingTop() - slider.getPaddingBottom()) / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        assertEquals(half, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        driver.click("volume_plus");
        assertEquals(half + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        driver.click("volume_minus");
        driver.click("volume_minus");
        assertEquals(half - 1, slider.getProgress());
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(half, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(half, slider.getProgress());
        driver.click("audio_speaker_btn");
        assertNull(driver.view("audio_volume_slider"));
    }

    // J43, J44: the menu shows the playing track's details; deleting it removes file, row and
    // page, and the next track plays.
    @Test
    public void detailsAndDeleteOfPlayingTrack() {
        openAudioTab();
        tap(1);
        expect("Track 2", true);
        driver.click("bottomLayout");
        driver.click("audio_setting");
        driver.click("dialog_file_contents");
        String details = driver.texts().toString();
        assertTrue(details, details.contains("Track 2") && details.contains("Artist 2") && details.contains("Tone") && details.contains("2020"));
        driver.dialog().onBackPressed();
        driver.click("audio_setting");
        driver.click("dialog_file_delete");
        driver.click("dialog_ok_btn");
        assertFalse(new File(music, "track2.mp3").exists());
        expect("Track 3", true);
        assertEquals(2, service().mediaInfoArray.size());
        assertEquals(4, ((ViewPager) driver.view("audio_image")).getAdapter().getCount());
        back();
        assertTrue(driver.top() instanceof FinderActivity);
        driver.run(1000);
        assertEquals(2, list().getCount());
    }

    // J28: deleting the playing row with the one before it goes on with the next track; deleting
    // the rest of the queue, paused, stops the music, its player released and its notification gone.
    @Test
    public void deletingPlayingRowsFromList() {
        openAudioTab();
        tap(1);
        expect("Track 2", true);
        org.videolan.libvlc.MediaPlayer player = AudioServiceVlc.mMediaPlayer;
        list().getChildAt(0).performLongClick();
        driver.run(300);
        list().getChildAt(1).performClick();
        driver.click("fragment_txt_delete");
        driver.click("dialog_ok_btn");
        expect("Track 3", true);
        assertEquals(new File(music, "track3.mp3").getPath(), PreferenceValue.getAudioPath(driver.app, "audioPath", ""));
        driver.run(1000);
        driver.click("btn_pause");
        expect("Track 3", false);
        list().getChildAt(0).performLongClick();
        driver.click("fragment_txt_delete");
        driver.click("dialog_ok_btn");
        expect("stopped", false);
        assertNull(notification());
        assertTrue(player.isReleased());
    }

    // J45, J46, S16: a file opened from another app plays alone, as music (so "becoming noisy"
    // pauses it), and leaving the player stops it; an unknown file is refused; a plus sign in
    // the name is kept.
    @Test
    public void audioFileFromAnotherAppPlays() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        driver.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "track2.mp3")), "audio/mpeg"));
        expect("Track 2", true);
        assertEquals(1, service().mediaInfoArray.size());
        assertEquals("Track 2", text("audio_title"));
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        expect("Track 2", false);
        back();
        assertNull(service());
        driver.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "none.mp3")), "audio/mpeg"));
        driver.run(300);
        assertEquals(driver.app.getString(R.string.activity_audio_not_found_info), ShadowToast.getTextOfLatestToast());
        assertNull(driver.top());
        File plus = new File(music, "a+b.mp3");
        Files.copy(new File(music, "track1.mp3").toPath(), plus.toPath());
        driver.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(plus), "audio/mpeg"));
        expect("Track 1", true);
    }

    // J47, J48: the notification's buttons control the music, close stops it and saves the
    // track and time, play resumes there, and a tap opens the full player.
    @Test
    public void notificationControlsAndResumeAtSavedTime() {
        openAudioTab();
        tap(1);
        expect("Track 2", true);
        assertEquals("musicChannel", notification().getChannelId());
        noti("noti_pause_btn");
        expect("Track 2", false);
        noti("noti_play_btn");
        expect("Track 2", true);
        noti("noti_btn_next");
        expect("Track 3", true);
        noti("noti_btn_previous");
        expect("Track 2", true);
        driver.run(1500);
        noti("close_noti");
        expect("stopped", false);
        assertNull(notification());
        long saved = PreferenceValue.getAudioSeekPosition(driver.app, "audioSeekPos", 0);
        assertTrue(saved >= 1500);
        driver.click("btn_play");
        expect("Track 2", true);
        assertTrue(time() + " " + saved, time() >= saved && time() < saved + 1000);
        View v = notification().contentView.apply(driver.app, new FrameLayout(driver.app));
        assertEquals("Track 2", ((TextView) v.findViewById(R.id.noti_title)).getText().toString());
        try {
            notification().contentIntent.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        driver.run(300);
        assertTrue(driver.top() instanceof AudioActivity);
        assertEquals("Track 2", text("audio_title"));
    }

    // J29, J48: renaming the paused track shows the new title in the notification too.
    @Test
    public void renamedTrackTitleInNotification() {
        openAudioTab();
        tap(1);
        expect("Track 2", true);
        driver.click("btn_pause");
        expect("Track 2", false);
        list().getChildAt(1).performLongClick();
        driver.click("fragment_txt_name");
        ((TextView) driver.view("dialog_basic_edit_edt_value")).setText("Last Track");
        driver.click("dialog_basic_edit_btn_ok");
        driver.run(1000);
        View v = notification().contentView.apply(driver.app, new FrameLayout(driver.app));
        assertEquals("Last Track", ((TextView) v.findViewById(R.id.noti_title)).getText().toString());
    }

    // J49, J50: unplugging the headset pauses; media keys play, pause, skip (hook toggles, a
    // double hook skips); "becoming noisy" pauses.
    @Test
    public void headsetAndMediaButtons() {
        openAudioTab();
        tap(0);
        expect("Track 1", true);
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        expect("Track 1", true);
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        expect("Track 1", false);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        expect("Track 1", true);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        expect("Track 2", true);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        expect("Track 1", true);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        expect("Track 1", false);
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        expect("Track 1", true);
        driver.run(1000);
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        expect("Track 2", true);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        expect("Track 2", false);
    }

    // J51, J52, S14: a call pauses the music and its end resumes it; losing audio focus pauses,
    // gaining it back resumes, a duck halves the volume until focus returns.
    @Test
    public void callAndAudioFocusPauseAndResume() {
        openAudioTab();
        tap(0);
        expect("Track 1", true);
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        driver.manifestBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        expect("Track 1", false);
        driver.manifestBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        expect("Track 1", true);

        AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        expect("Track 1", false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        expect("Track 1", true);
    }
}
