/*
 * Requests music audio focus and forwards each focus change to the bus as a FocusChangeEvent. The
 * AudioManager from the last request is kept so that unRequestFocus can abandon focus with the
 * same listener. Before any request has been made, unRequestFocus does nothing.
 */
package com.neo.mobile.onegram;

import android.content.Context;
import android.media.AudioManager;

import com.neo.mobile.onegram.event.FocusChangeEvent;

public class FocusChangeCheckUtils {
    private static AudioManager audioManager;
    static AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            EventBus.getInstance().post(new FocusChangeEvent(focusChange));
        }
    };

    public static void requestFocus(Context mCtx) {
        audioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void unRequestFocus() {
        if(null != audioManager) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
