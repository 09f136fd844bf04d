package com.neo.mobile.onegram.helper;

import android.content.Intent;
import android.media.session.MediaSession;

import com.neo.mobile.onegram.AudioServiceVlc;
import com.neo.mobile.onegram.HeadSetBroadcast;

/**
 * Receives the media buttons of the music service's session and hands them to HeadSetBroadcast,
 * which maps each key to the service's action.
 */
public class AudioButtonEventCallback extends MediaSession.Callback {

    private final AudioServiceVlc service;

    public AudioButtonEventCallback(AudioServiceVlc service) {
        this.service = service;
        AudioManagerHelper.getInstance(service).setButtonCallback(this);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        new HeadSetBroadcast().onReceive(service, mediaButtonIntent);
        return true;
    }
}
