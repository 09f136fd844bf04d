/*
 * Keeps the app's single link to the system for music playback: the music stream's volume, audio
 * focus, and one MediaSession. registerAudioFocus requests focus, then creates the session if
 * needed and activates it. The session is created with the callback held at that moment, so
 * setButtonCallback, called from AudioButtonEventCallback's constructor, must run before the first
 * registration. isPlaying is set by callers and published to the session on each registration.
 * unRegisterAudioFocus gives up focus and releases the session, and the next registration builds a
 * new one.
 */
package com.neo.mobile.onegram.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.utils.MediaManager;

/**
 * The music service's link to the system: the music stream's volume, audio focus, and the media
 * session through which media buttons reach AudioButtonEventCallback.
 */
public class AudioManagerHelper {

    /**
     * Created on first use and kept for the life of the process.
     */
    private static AudioManagerHelper instance;

    public boolean isPlaying;

    private final Context mCtx;
    private final AudioManager audioManager;
    private MediaSession mediaSession;
    private MediaSession.Callback buttonCallback;

    private AudioManagerHelper(Context ctx) {
        // The application context is kept, so the singleton holds on to no activity.
        mCtx = ctx.getApplicationContext();
        audioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioManagerHelper getInstance(Context ctx) {
        if (instance == null)
            instance = new AudioManagerHelper(ctx);
        return instance;
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamped to the stream's range; with a maximum of 15, a request of 20 sets 15 and -3 sets
        // 0. Flags 0 means no volume panel is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, max)), 0);
    }

    /**
     * Only a session created after this call gets the callback; an existing session keeps its old
     * one.
     */
    void setButtonCallback(MediaSession.Callback callback) {
        buttonCallback = callback;
    }

    /** Asks for focus and makes the app the receiver of media buttons. */
    public void registerAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The session is reused across registrations until unRegisterMediaButtonSession releases
        // it.
        if (mediaSession == null) {
            mediaSession = new MediaSession(mCtx, "OneGramAudio");
            // Needed up to Android 7 for the buttons to reach the session.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setCallback(buttonCallback);
        }
        mediaSession.setActive(true);
        // Publishes the current play state so a button press is read against it.
        changeButton(isPlaying);
    }

    public void unRegisterAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        audioManager.abandonAudioFocus(listener);
        unRegisterMediaButtonSession();
    }

    public void unRegisterMediaButtonSession() {
        if (mediaSession == null)
            return;
        // Nulled after release, so the next registerAudioFocus builds a fresh session with the
        // current callback.
        mediaSession.setActive(false);
        mediaSession.release();
        mediaSession = null;
    }

    /** Shows the playing track (title, artist, album and its art) on the session. */
    public void setMediaInfo(MediaItem item) {
        // Before registration there is no session to describe, so the call is ignored.
        if (mediaSession == null || item == null)
            return;
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, item.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, item.type)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, item.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, item.duration);
        // Album art is optional; without it the metadata carries only the text fields and the
        // duration.
        Bitmap art = MediaManager.getInstance().getAlbumImage(item.id);
        if (art != null)
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        mediaSession.setMetadata(builder.build());
    }

    public void changeButton(boolean playing) {
        if (mediaSession == null)
            return;
        // Play/pause, next and previous are advertised in both states. The position is unknown,
        // and 1f is the playback speed.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }
}
