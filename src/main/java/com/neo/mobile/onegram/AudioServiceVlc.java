/*
 * Plays local audio files in the background through LibVLC as a started Android service, with an
 * ongoing notification that carries compact and expanded controls. onCreate loads the queue
 * (mediaInfoArray) from DataHolder or a MediaManager scan, rebuilds the play order (mListArray)
 * and posts the notification, but starts no playback. Commands arrive in onStartCommand either as
 * notification action strings or as an int "event" extra, and all of them end in
 * setChangePlayFile. playerStart loads the track at pos and resumes from a saved seek position,
 * and the player listener then updates isPlaying, the notification buttons, audio focus and
 * AudioEvent listeners. pos is an index into the queue, while next, previous and end-of-track step
 * through mListArray to pick the next pos.
 */
package com.neo.mobile.onegram;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.neo.mobile.onegram.activity.AudioActivity;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.event.AudioEvent;
import com.neo.mobile.onegram.helper.AudioButtonEventCallback;
import com.neo.mobile.onegram.helper.AudioManagerHelper;
import com.neo.mobile.onegram.utils.DataHolder;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Also listens for audio focus changes, which it gets once the Playing event registers focus
 * through AudioManagerHelper.
 */
public class AudioServiceVlc extends Service implements Protocol1Gram, AudioManager.OnAudioFocusChangeListener {

    /**
     * Static reference to the running service, set in onCreate and cleared in onDestroy.
     */
    public static AudioServiceVlc instance = null;

    /**
     * Static, so it is shared by the class. initPlayer creates it and releasePlayer sets it to
     * null, and many paths call initPlayer first when it is null.
     */
    public static MediaPlayer mMediaPlayer;
    /**
     * Owns mMediaPlayer. releasePlayer does nothing while this is null, so the player is only
     * stopped and released when a LibVLC instance exists.
     */
    private LibVLC libvlc = null;

    /**
     * Index into mediaInfoArray of the current track, not a position in mListArray. It can fall
     * out of range, which stopService and CURRENT_PLAY_FILE correct by wrapping it.
     */
    public int pos;

    /**
     * Play order as a list of mediaInfoArray indices, saved under the "playList" preference. It is
     * the identity order normally and a random permutation after RANDOM_LIST_EVENT.
     */
    private ArrayList<Integer> mListArray;

    // 재생 여부
    public boolean isPlaying = false;

    /**
     * The queue, shared with other code through DataHolder. An empty list makes most actions
     * return early.
     */
    public ArrayList<MediaItem> mediaInfoArray;

    private Context mCtx;

    /**
     * Compact and expanded notification layouts use the same view IDs, so every update is written
     * to both.
     */
    private RemoteViews remoteViews;
    private RemoteViews remoteBigViews;

    /**
     * Built once in onCreate. After each RemoteViews change it is posted again through
     * startForeground with ID 101.
     */
    private Notification mNotification;
    private Intent startIntent;

    HeadSetBroadcast headSetBroadcast;

    /**
     * Captured when focus is lost, so gainFocus resumes only if audio was playing at that moment.
     */
    private boolean wasPlayingBeforeFocusLoss = false;
    /**
     * Set on a CAN_DUCK loss, so the next AUDIOFOCUS_GAIN restores the volume instead of resuming
     * playback.
     */
    private boolean isDucking = false;

    private AudioButtonEventCallback audioButtonEventCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only by start intents.
        return null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Nothing to restore or resume without a player.
                if (mMediaPlayer == null)
                    return;

                if (isDucking) {
                    isDucking = false;
                    // Undoes the halving from the CAN_DUCK case, so a volume of 8 lowered to 4
                    // goes back to 8.
                    AudioManagerHelper.getInstance(this).setVolume(AudioManagerHelper.getInstance(this).getVolume() * 2);
                } else {
                    gainFocus();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                gainFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Saved before pausing, because the Paused event that follows sets isPlaying to
                // false.
                wasPlayingBeforeFocusLoss = isPlaying;
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying())
                        mMediaPlayer.pause();
                }

                // The media button session is released while another app holds focus.
                AudioManagerHelper.getInstance(this).unRegisterMediaButtonSession();
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                AudioManagerHelper.getInstance(this).setVolume(AudioManagerHelper.getInstance(this).getVolume() * 2);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Halves the volume instead of pausing, and marks ducking so the volume is doubled
                // back on regain.
                isDucking = true;
                AudioManagerHelper.getInstance(this).setVolume(AudioManagerHelper.getInstance(this).getVolume() / 2);
                break;
        }
    }

    /**
     * Resumes only if playback was running before the loss. It first marks audio as the active
     * media type under "separateMedia".
     */
    private void gainFocus() {
        if (mMediaPlayer != null) {
            if (wasPlayingBeforeFocusLoss) {
                PreferenceValue.setIntType(mCtx, "separateMedia", MEDIA_AUDIO);
                mMediaPlayer.play();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        mCtx = getApplicationContext();

        // Created before the permission check, so size checks on the queue still work if onCreate
        // returns early.
        mediaInfoArray = new ArrayList<MediaItem>();

        mListArray = new ArrayList<Integer>();

        // Registered before the permission check, so the unregisterReceiver in onDestroy always
        // has a matching registration.
        headSetBroadcast = new HeadSetBroadcast();
        IntentFilter headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        headsetFilter.setPriority(1001);
        registerReceiver(headSetBroadcast, headsetFilter);

        remoteViews = new RemoteViews(getPackageName(), R.layout.notibar_view);
        remoteBigViews = new RemoteViews(getPackageName(), R.layout.notibar_bigview);

        // The legacy branch attaches no button PendingIntents and leaves audioButtonEventCallback
        // null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            mNotification = new Notification(R.drawable.tab_icon_music, getResources().getString(R.string.str_noti_active), 0);
            // The timestamp is set Integer.MAX_VALUE ms ahead, which is about 24.8 days in the
            // future.
            mNotification.when = System.currentTimeMillis() + Integer.MAX_VALUE;
            mNotification.contentView = remoteViews;//present Notification Panel content view.
        }else{
            final String channelId = "musicChannel";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.tab_icon_music);
            builder.setContent(remoteViews);
            builder.setCustomBigContentView(remoteBigViews);
            builder.setOngoing(true);
            // The notification is posted again on every track and button change, and alert-once
            // keeps those updates from alerting again.
            builder.setOnlyAlertOnce(true);
            builder.setWhen(System.currentTimeMillis() + Integer.MAX_VALUE);

            // Always true inside this branch.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            mNotification = builder.build();

            // Each button starts this service with an action string that onStartCommand switches
            // on. The compact and expanded views use different request codes, so their
            // PendingIntents stay separate.
            setRemoteViewPendingIntent(remoteViews, "com.onegram.audio.action.stop", R.id.close_noti, REMOTE_IDX);
            setRemoteViewPendingIntent(remoteBigViews, "com.onegram.audio.action.stop", R.id.close_noti, BIGREMOTE_IDX);

            setRemoteViewPendingIntent(remoteViews, "com.onegram.audio.action.pause", R.id.noti_pause_btn, REMOTE_IDX);
            setRemoteViewPendingIntent(remoteBigViews, "com.onegram.audio.action.pause", R.id.noti_pause_btn, BIGREMOTE_IDX);

            setRemoteViewPendingIntent(remoteViews, "com.onegram.audio.action.play", R.id.noti_play_btn, REMOTE_IDX);
            setRemoteViewPendingIntent(remoteBigViews, "com.onegram.audio.action.play", R.id.noti_play_btn, BIGREMOTE_IDX);

            setRemoteViewPendingIntent(remoteViews, "com.onegram.audio.action.next", R.id.noti_btn_next, REMOTE_IDX);
            setRemoteViewPendingIntent(remoteBigViews, "com.onegram.audio.action.next", R.id.noti_btn_next, BIGREMOTE_IDX);

            setRemoteViewPendingIntent(remoteViews, "com.onegram.audio.action.prev", R.id.noti_btn_previous, REMOTE_IDX);
            setRemoteViewPendingIntent(remoteBigViews, "com.onegram.audio.action.prev", R.id.noti_btn_previous, BIGREMOTE_IDX);

            audioButtonEventCallback = new AudioButtonEventCallback(this);
        }

        // Without read permission the service stops before loading anything. With no player yet,
        // stopService only leaves the foreground and stops.
        if(!PermissionUtils.checkPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE)){
            stopService();

            return;
        }

        // With no queue in DataHolder, all audio is scanned with an empty filter, and pos is set
        // to the item whose path matches the saved "audioPath". If nothing matches pos stays 0,
        // and if several match the last one wins.
        if(DataHolder.getAudioDataHolder() == null) {
            mediaInfoArray = MediaManager.getInstance().getAudioFileData("");

            for(int i = 0; i < mediaInfoArray.size(); i++) {
                if(mediaInfoArray.get(i) != null && mediaInfoArray.get(i).path != null) {
                    if(mediaInfoArray.get(i).path.equals(PreferenceValue.getAudioPath(mCtx, "audioPath", ""))) pos = i;
                }
            }
            // The full player reads the queue from the holder.
            DataHolder.putAudioDataHolder(mediaInfoArray);
        } else {
            mediaInfoArray = (ArrayList<MediaItem>) DataHolder.getAudioDataHolder();
        }

        // Builds the play order, the tap intent, the title and the play button in that order.
        // Playback waits for a later command.
        readyMusicPlay();

        changeIntentValue();

        setNotiView();

        setPlayBtn(false);
    }

    /**
     * Does nothing when pos is outside the queue, so with an empty queue the notification is not
     * brought to the foreground here.
     */
    private void setTitleAndArtist() {
        if (mediaInfoArray.size() != 0 && mediaInfoArray.size() > pos) {
            Bitmap albumImage = MediaManager.getInstance().getAlbumImage(mediaInfoArray.get(pos).id);

            if (remoteViews != null) {
                remoteViews.setTextViewText(R.id.noti_title, mediaInfoArray.get(pos).title);
                // The second text line shows the item's type field.
                remoteViews.setTextViewText(R.id.noti_name, mediaInfoArray.get(pos).type);
                remoteViews.setImageViewBitmap(R.id.noti_album, albumImage);
            }

            if (remoteBigViews != null) {
                remoteBigViews.setTextViewText(R.id.noti_title, mediaInfoArray.get(pos).title);
                remoteBigViews.setTextViewText(R.id.noti_name, mediaInfoArray.get(pos).type);
                remoteBigViews.setImageViewBitmap(R.id.noti_album, albumImage);
            }

            startForeground(101, mNotification);
        }
    }

    /**
     * Tapping the notification brings AudioActivity to the front with "notiClick" set. The
     * PendingIntent is immutable on Android 12 (S) and later.
     */
    private void changeIntentValue() {
        Intent start = new Intent(this, AudioActivity.class);
        start.putExtra("notiClick", true);
        start.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent mPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(this, 0, start, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mNotification.contentIntent = mPendingIntent;
    }

    /**
     * Keeps the saved order only when it is non-empty and the same size as the queue. Otherwise it
     * is reset to the identity order and saved, so a saved order of 5 with a queue of 6 becomes
     * [0,1,2,3,4,5].
     */
    private void readyMusicPlay() {
        mListArray = PreferenceValue.getIntArrayPref(this, "playList");

        if (mListArray.size() == 0 || mListArray.size() != mediaInfoArray.size()) {
            mListArray.clear();
            for (int i = 0; i < mediaInfoArray.size(); i++)
                mListArray.add(i);

            PreferenceValue.setIntArrayPref(mCtx, "playList", mListArray);
        }
    }

    /**
     * Runnable wrapper that refreshes the notification's title, type and album art.
     */
    class NotiQueue implements Runnable {

        @Override
        public void run() {
            setTitleAndArtist();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts the service, the intent is null and there is
        // nothing to handle.
        if (intent == null)
            return START_STICKY;

        startIntent = intent;

        // Notification button actions map to event constants, and each returns right after its
        // action runs.
        if(intent.getAction() != null){
            switch (intent.getAction()) {
                case "com.onegram.audio.action.stop":
                    setAction(STOP_SERVICE);

                    return START_STICKY;

                case "com.onegram.audio.action.pause":
                    setAction(PAUSE_EVENT);

                    return START_STICKY;

                case "com.onegram.audio.action.play":
                    setAction(RESTART_EVENT);

                    return START_STICKY;

                case "com.onegram.audio.action.next":
                    setAction(NEXT_CLICK_EVENT);

                    return START_STICKY;

                case "com.onegram.audio.action.prev":
                    setAction(PREV_CLICK_EVENT);

                    return START_STICKY;
            }
        }

        // Other callers pass an event constant in the "event" extra. A value of -1 means nothing
        // to do.
        int action = intent.getIntExtra("event", -1);
        if (action == -1)
            return START_STICKY;

        switch (action) {
            case CHANGE_MUSIC_INFO:
                // The new queue comes from DataHolder, not from the intent.
                ArrayList<MediaItem> audios = (ArrayList<MediaItem>) DataHolder.getAudioDataHolder();

                changeMusicInfo(intent.getIntExtra("pos", 0), audios);

                break;

            case CHANGE_MUSIC:
                changeMusic(intent.getIntExtra("pos", 0));

                break;

            default:
                setAction(action);
                break;
        }

        return START_STICKY;
    }

    /**
     * Only moves pos and rechecks the play order. Playback is not started.
     */
    public void changeMusic(int pos) {
        this.pos = pos;

        readyMusicPlay();
    }

    /**
     * A non-null list becomes the queue and is stored back into DataHolder. readyMusicPlay then
     * resets the order if the size changed.
     */
    public void changeMusicInfo(int pos, ArrayList<MediaItem> audios) {
        this.pos = pos;

        if (audios != null) {
            DataHolder.putAudioDataHolder(audios);

            this.mediaInfoArray = audios;

            changeIntentValue();
        }

        readyMusicPlay();
    }

    public void setAction(int action) {
        setChangePlayFile(action);
    }

    /**
     * Builds a service PendingIntent carrying the given action with Uri.EMPTY data. It is
     * immutable on Android 12 (S) and later.
     */
    private void setRemoteViewPendingIntent(RemoteViews mRemoteViews, String remoteViewAction, int contentId, int requestCode) {
        if(mRemoteViews == null) return;

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getService(this, requestCode, new Intent(remoteViewAction, Uri.EMPTY, this, AudioServiceVlc.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this, requestCode, new Intent(remoteViewAction, Uri.EMPTY, this, AudioServiceVlc.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mRemoteViews.setOnClickPendingIntent(contentId, pendingIntent);
    }

    /**
     * true means playing, so the pause button shows and the play button hides. The notification is
     * then posted again so the change appears.
     */
    private void setPlayBtn(boolean play) {
        if (play) {
            remoteViews.setViewVisibility(R.id.noti_pause_btn, View.VISIBLE);
            remoteBigViews.setViewVisibility(R.id.noti_pause_btn, View.VISIBLE);

            remoteViews.setViewVisibility(R.id.noti_play_btn, View.GONE);
            remoteBigViews.setViewVisibility(R.id.noti_play_btn, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.noti_pause_btn, View.GONE);
            remoteBigViews.setViewVisibility(R.id.noti_pause_btn, View.GONE);

            remoteViews.setViewVisibility(R.id.noti_play_btn, View.VISIBLE);
            remoteBigViews.setViewVisibility(R.id.noti_play_btn, View.VISIBLE);
        }

        startForeground(101, mNotification);
    }

    /**
     * With a player, saves the seek time and track path, releases the player and posts an
     * AudioEvent marked finished. With or without a player, it leaves the foreground and stops the
     * service.
     */
    public void stopService() {
        if(mMediaPlayer != null) {
            if(mediaInfoArray.size() > 0) {
                // The time is read here because releasePlayer sets mMediaPlayer to null
                // afterwards.
                PreferenceValue.setAudioSeekPosition(mCtx, "audioSeekPos", mMediaPlayer.getTime());

                // pos is wrapped into range before indexing, the same way CURRENT_PLAY_FILE does it.
                if (pos >= mediaInfoArray.size()) {
                    pos = 0;
                } else if (pos < 0) {
                    pos = mediaInfoArray.size() - 1;
                }

                PreferenceValue.setAudioPath(mCtx, "audioPath", mediaInfoArray.get(pos).path);
            }

            isPlaying = false;

            releasePlayer();

            DataHolder.removeHolder("audioHolderKey");

            AudioEvent mMusicEvent = new AudioEvent(pos);
            mMusicEvent.setFinish(true);
            EventBus.getInstance().post(mMusicEvent);
        }

        stopForeground(true);
        stopSelf();
    }

    /**
     * Releases in the order stop, release the player, release LibVLC. All references are then
     * cleared so the null checks elsewhere trigger re-creation.
     */
    private void releasePlayer() {
        if (libvlc == null)
            return;

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        libvlc.release();
        libvlc = null;

        mMediaPlayer = null;
    }

    /**
     * Releases first, so only one LibVLC and player pair exists. Options select OpenSL ES output,
     * audio time stretching and verbose logging. If construction throws, the error is logged and
     * mMediaPlayer may stay null.
     */
    private void initPlayer(){
        releasePlayer();

        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");

            libvlc = new LibVLC(getApplicationContext(), options);

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);
        } catch (Exception e) {
            Log.e("TAG", "error : " + e);
        }
    }

    /**
     * Rewrites storage prefixes for LibVLC. For example "/storage/emulated/0/Music/a.mp3" becomes
     * "/sdcard/Music/a.mp3".
     */
    public String getVlcPath(String audioPath) {
        return audioPath.replace("/storage/emulated/0", "/sdcard").replace("/device_storage", "/sdcard");
    }

    private void playerNextOrPrev() {
        playerStart();
    }

    /**
     * Synchronized, so starts from the listener thread and command handling do not interleave.
     */
    private synchronized void playerStart() {
        if (mediaInfoArray.size() == 0)
            return;

        if(mMediaPlayer == null) initPlayer();

        // Map from the last saved track path to its saved seek time, so only that track resumes
        // mid-way.
        HashMap<String, Long> hashMap = PreferenceValue.getAudioInfo(mCtx, "audioPath", "audioSeekPos");

        Media mMedia;
        // A file descriptor takes precedence over the path when the item has one.
        if( mediaInfoArray.get(pos).fileDescriptor != null )  mMedia = new Media(libvlc, mediaInfoArray.get(pos).fileDescriptor);
        else  mMedia = new Media(libvlc, getVlcPath(mediaInfoArray.get(pos).path));

        mMediaPlayer.setMedia(mMedia);
        // The local Media is released right after being handed to the player.
        mMedia.release();
        mMediaPlayer.play();

        // Seeks to the saved time if this track is the saved one, otherwise to 0.
        if(hashMap.get(mediaInfoArray.get(pos).path) != null) {
            long movedSeekPos = hashMap.get(mediaInfoArray.get(pos).path);

            playerMoveTime(movedSeekPos);
        } else {
            playerMoveTime(0);
        }

        setNotiView();
    }

    /**
     * -1 means no seek. The call is also skipped when there is no player.
     */
    private void playerMoveTime(long movedSeekPos) {
        if (movedSeekPos == -1 || mMediaPlayer == null) return;

        mMediaPlayer.setTime(movedSeekPos);
    }

    /**
     * Finds pos in mListArray and takes the entry after it, wrapping to 0 past the end. With order
     * [2,0,1] and pos 1, index 2 gives 3, which wraps to 0, so pos becomes 2. If pos is not in the
     * order, playPosition stays 0.
     */
    public void currentFinishAndNextStart() {
        if (mediaInfoArray == null || mediaInfoArray.size() == 0)
            return;

        int playPosition = 0;

        for (int i = 0; i < mediaInfoArray.size(); i++) {
            if (pos == mListArray.get(i))
                playPosition = i + 1;
        }

        playPosition = mediaInfoArray.size() > playPosition ? playPosition : 0;

        // 0: 반복 없음, 1: 한 곡 반복, 2: 전체 반복
        int playRepeatMode = PreferenceValue.getIntType(mCtx, "playAudioRepeatInfo", TYPE_REPEAT_ALL);

        switch (playRepeatMode) {
            // Without repeat, wrapping back to the start ends playback. It rewinds to 0 before
            // stopService, so 0 is the saved seek, and pos already points at the first track of
            // the order.
            case TYPE_REPEAT_OFF:
                pos = mListArray.get(playPosition);

                if (playPosition == 0) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setTime(0);
                    }

                    stopService();
                } else {
                    playerStart();
                }

                break;

            case TYPE_REPEAT_ONE:
                // Resetting the saved seek makes playerStart restart the same pos from the
                // beginning.
                PreferenceValue.setAudioSeekPosition(mCtx, "audioSeekPos", 0);

                playerStart();

                break;

            case TYPE_REPEAT_ALL:
                pos = mListArray.get(playPosition);

                playerStart();

                break;

            default:
                break;
        }
    }

    public void setChangePlayFile(int action) {
        // An empty queue ignores every action except STOP_SERVICE.
        if(mediaInfoArray.size() == 0 && action != STOP_SERVICE) return;

        switch (action) {
            case START_EVENT:
                PreferenceValue.setIntType(mCtx, "separateMedia", MEDIA_AUDIO);

                if(mMediaPlayer == null) initPlayer();

                // Out-of-range positions restart the queue from its first item.
                if (mediaInfoArray.size() <= pos) {
                    pos = 0;
                }

                playerStart();

                break;

            case PAUSE_EVENT:
                if(mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }

                break;

            // Resumes the existing player. Without one, a new player loads the current pos from
            // its saved position.
            case RESTART_EVENT:
                PreferenceValue.setIntType(mCtx, "separateMedia", MEDIA_AUDIO);

                if(mMediaPlayer == null) {
                    initPlayer();

                    playerStart();
                } else {
                    mMediaPlayer.play();
                }
                break;

            // Same stepping as currentFinishAndNextStart, but it always wraps regardless of repeat
            // mode.
            case NEXT_CLICK_EVENT:
                if(mMediaPlayer == null) initPlayer();

                int nextPosition = 0;

                for (int i = 0; i < mediaInfoArray.size(); i++) {
                    if (pos == mListArray.get(i))
                        nextPosition = i + 1;
                }

                nextPosition = mediaInfoArray.size() > nextPosition ? nextPosition : 0;

                pos = mListArray.get(nextPosition);

                playerNextOrPrev();

                break;

            case PREV_CLICK_EVENT:
                if(mMediaPlayer == null) initPlayer();

                // Steps back only within the first 3000 ms of a track, otherwise pos is kept and
                // the current track reloads. With order [2,0,1] and pos 2 at index 0, index -1
                // wraps to 2, so pos becomes 1.
                if (mMediaPlayer.getTime() < 3000) {
                    int prevPosition = 0;

                    for (int i = 0; i < mediaInfoArray.size(); i++) {
                        if (pos == mListArray.get(i))
                            prevPosition = i - 1;
                    }

                    prevPosition = prevPosition < 0 ? mediaInfoArray.size() - 1 : prevPosition;

                    pos = mListArray.get(prevPosition);
                }

                playerNextOrPrev();

                break;

            case STOP_SERVICE:
                stopService();
                break;

            // Wraps pos into range, saves its path, and drops the player without stopping the
            // service.
            case CURRENT_PLAY_FILE:
                if (pos < 0) {
                    pos = mediaInfoArray.size() - 1;
                } else if (pos >= mediaInfoArray.size()) {
                    pos = 0;
                }

                PreferenceValue.setAudioPath(mCtx, "audioPath", mediaInfoArray.get(pos).path);

                releasePlayer();
                break;

            case CHANGE_MUSIC_NAME:
                setNotiView();
                break;

            // Builds a random permutation by rejection: each draw is appended and then removed and
            // retried if it is already present. With n=3, the draws 1,1,0,2 give [1,0,2]. pos is
            // unchanged, so the current track keeps playing.
            case RANDOM_LIST_EVENT:
                mListArray.clear();
                for (int i = 0; i < mediaInfoArray.size(); i++) {
                    int randomIndex = (int) (Math.random() * mediaInfoArray.size());
                    mListArray.add(i, randomIndex);

                    for (int j = 0; j < i; j++) {
                        if (randomIndex == mListArray.get(j)) {
                            mListArray.remove(i);
                            i--;
                        }
                    }
                }

                AudioEvent mMusicEvent = new AudioEvent(pos);
                EventBus.getInstance().post(mMusicEvent);

                PreferenceValue.setIntArrayPref(mCtx, "playList", mListArray);

                break;

            // Restores the identity order, notifies listeners and saves it.
            case NOT_RANDOM_LIST_EVENT:
                mListArray.clear();
                for (int i = 0; i < mediaInfoArray.size(); i++) {
                    mListArray.add(i);
                }

                mMusicEvent = new AudioEvent(pos);
                EventBus.getInstance().post(mMusicEvent);

                PreferenceValue.setIntArrayPref(mCtx, "playList", mListArray);

                break;

            case PLAYER_NEXT_SKIP:
                if(mMediaPlayer == null) return;

                // The skip preference is in seconds, so 10 becomes 10000 ms. At 55000 ms of a
                // 60000 ms track, a forward skip clamps to 60000.
                int skipTime = PreferenceValue.getIntType(this, "skipTimeValue", BASE_SKIP_TIME_VALUE) * 1000;

                if((mMediaPlayer.getTime() + skipTime) > mMediaPlayer.getLength()) {
                    mMediaPlayer.setTime(mMediaPlayer.getLength());
                } else {
                    mMediaPlayer.setTime(mMediaPlayer.getTime() + skipTime);
                }

                break;

            case PLAYER_PREV_SKIP:
                if(mMediaPlayer == null) return;

                skipTime = PreferenceValue.getIntType(this, "skipTimeValue", BASE_SKIP_TIME_VALUE) * 1000;

                // A backward skip past the start clamps to 0.
                if((mMediaPlayer.getTime() - skipTime) < 0) {
                    mMediaPlayer.setTime(0);
                } else {
                    mMediaPlayer.setTime(mMediaPlayer.getTime() - skipTime);
                }

                break;

            case PAUSE_OR_PLAY_EVENT:
                // Relies on isPlaying, which the player listener keeps in step with Playing and
                // Paused events.
                if(isPlaying) {
                    setChangePlayFile(PAUSE_EVENT);
                } else {
                    setChangePlayFile(RESTART_EVENT);
                }

                break;

            default:
                // Any other action re-creates the player and starts the current pos.
                initPlayer();
                playerStart();
                break;
        }
    }

    /***
     * Player Listener
     */
    MediaPlayer.EventListener mPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            // An empty queue shows a toast and stops the service before any event is handled.
            if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
                ToastUtils.getInstance().showToast(getResources().getString(R.string.str_not_found_file));

                stopService();

                return;
            }

            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    //재생 중
                    checkMedia = false;

                    isPlaying = true;

                    setPlayBtn(isPlaying);

                    AudioManagerHelper.getInstance(AudioServiceVlc.this).isPlaying = isPlaying;

                    // Always true here, so each Playing event requests audio focus again.
                    if (isPlaying)
                        AudioManagerHelper.getInstance(AudioServiceVlc.this).registerAudioFocus(AudioServiceVlc.this);

                    // Passes the current item to AudioManagerHelper so its media info matches the
                    // track now playing.
                    AudioManagerHelper.getInstance(AudioServiceVlc.this).setMediaInfo(mediaInfoArray.get(pos));

                    EventBus.getInstance().post(new AudioEvent(pos));
                    break;

                case MediaPlayer.Event.Paused:
                    //일시 정지
                    AudioManagerHelper.getInstance(AudioServiceVlc.this).changeButton(false);

                    isPlaying = false;

                    setPlayBtn(isPlaying);

                    EventBus.getInstance().post(new AudioEvent(pos));
                    break;

                case MediaPlayer.Event.Stopped:
                    //재생 종료
                    isPlaying = false;

                    setPlayBtn(isPlaying);

                    EventBus.getInstance().post(new AudioEvent(pos));

                    break;

                // End of track is handled by the repeat-mode logic.
                case MediaPlayer.Event.EndReached:
                    //재생 끝
                    currentFinishAndNextStart();
                    break;

                case MediaPlayer.Event.Opening:
                    // checkMedia is true from Opening until Playing.
                    checkMedia = true;
                    break;

                case MediaPlayer.Event.MediaChanged:
                    // New media resets the saved seek to 0 under the new path, so a later restart
                    // of this track begins at 0 unless stopService saves a time.
                    PreferenceValue.setAudioPath(mCtx, "audioPath", mediaInfoArray.get(pos).path);
                    PreferenceValue.setAudioSeekPosition(mCtx, "audioSeekPos", 0);
                    break;
            }
        }
    };

    private void setNotiView() {
        setTitleAndArtist();
    }

    @Override
    public void onDestroy() {
        // Gives up audio focus and unregisters the receiver registered in onCreate before clearing
        // the static instance.
        AudioManagerHelper.getInstance(this).unRegisterAudioFocus(this);

        unregisterReceiver(headSetBroadcast);

        instance = null;

        super.onDestroy();
    }

    /**
     * Set true on the Opening event and false on Playing.
     */
    boolean checkMedia = false;
}
