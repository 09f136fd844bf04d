/*
 * Routes playback commands to the running audio service, or starts the service with the command
 * packed into an intent when no instance exists. Every method first checks the static
 * AudioServiceVlc.instance, and when it is set the call goes straight to that object. On Android 8
 * and later, a track change made while the service is down is held in pendingIntent. That held
 * intent is only delivered by the next setAction, which starts it before its own intent. The
 * queries return false or 0 when no service runs.
 */
package com.neo.mobile.onegram;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.utils.DataHolder;

import java.util.ArrayList;

public class AudioServiceManager implements Protocol1Gram {
    private AudioServiceManager(){
    }

    /**
     * Holder idiom: the single instance is built on the first call, and class loading makes that
     * creation thread-safe.
     */
    public static AudioServiceManager getInstance(){
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        private static final AudioServiceManager INSTANCE = new AudioServiceManager();
    }

    // On Android 8+ a position set while the service is down waits for the next start.
    private Intent pendingIntent;

    /**
     * When the service is down, the event travels in the intent's "event" extra. On Android 8+ a
     * held position change is started first so the service sees it before this event, and the
     * field is cleared either way.
     */
    public void setAction(Context mCtx, int event){
        if(AudioServiceVlc.instance == null){
            Intent intent = new Intent(mCtx, AudioServiceVlc.class);
            intent.putExtra("event", event);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (pendingIntent != null) mCtx.startForegroundService(pendingIntent);
                pendingIntent = null;
                mCtx.startForegroundService(intent);
            }else{
                mCtx.startService(intent);
            }
        }else{
            AudioServiceVlc.instance.setAction(event);
        }
    }

    public void changeMusic(Context mCtx, int pos){
        if(AudioServiceVlc.instance == null){
            Intent intent = new Intent(mCtx, AudioServiceVlc.class);
            intent.putExtra("event", CHANGE_MUSIC);
            intent.putExtra("pos", pos);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mCtx.startService(intent);
            } else {
                // Nothing is started here on Android 8+; the intent waits until setAction starts
                // the service, and a later call overwrites an earlier held intent.
                pendingIntent = intent;
            }
        }else{
            AudioServiceVlc.instance.changeMusic(pos);
        }
    }

    public void changeMusicInfo(Context mCtx, int pos, ArrayList<MediaItem> arrayList){
        if(AudioServiceVlc.instance == null){
            // The list is handed over through DataHolder, so only the event and position go into
            // the intent extras.
            DataHolder.putAudioDataHolder(arrayList);
            Intent intent = new Intent(mCtx, AudioServiceVlc.class);
            intent.putExtra("event", CHANGE_MUSIC_INFO);
            intent.putExtra("pos", pos);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mCtx.startService(intent);
            } else {
                pendingIntent = intent;
            }
        }else{
            AudioServiceVlc.instance.changeMusicInfo(pos, arrayList);
        }
    }

    /**
     * Stops only when nothing plays. With no service, isPlaying returns false and stopService
     * returns at once, so the call has no effect.
     */
    public void isNotPlayingStopService(){
        if(AudioServiceManager.getInstance().isPlaying() == false){
            AudioServiceManager.getInstance().stopService();
        }
    }

    public void stopService(){
        if(AudioServiceVlc.instance == null){
            return;
        }else{
            AudioServiceVlc.instance.stopService();
        }
    }
    public boolean isPlaying(){
        if(AudioServiceVlc.instance == null){
            return false;
        }else{
            return AudioServiceVlc.instance.isPlaying;
        }
    }

    /**
     * 0 is also returned when no service exists, so that case cannot be told apart from a service
     * holding position 0.
     */
    public int getNowPosition(){
        if(AudioServiceVlc.instance == null){
            return 0;
        }else{
            return AudioServiceVlc.instance.pos;
        }
    }
}
