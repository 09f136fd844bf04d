/*
 * Reacts to headset plug, becoming-noisy and media-button broadcasts by sending commands to the
 * audio service or posting events on the bus. Plug state and the last button-press time live in
 * static fields of OneGramApplication, so they persist across broadcasts. Media buttons pass
 * through setHeadButtonProcess, which maps key codes to service events. The hook key and unknown
 * keys go to pauseOrNextPlay, which uses press timing to choose between toggle and next.
 */
package com.neo.mobile.onegram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.neo.mobile.onegram.event.BecomingNoisyEvent;
import com.neo.mobile.onegram.utils.PreferenceValue;

public class HeadSetBroadcast extends BroadcastReceiver implements Protocol1Gram {
    Context mCtx;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for setHeadButtonProcess and pauseOrNextPlay, which are called later within this
        // same onReceive.
        mCtx = context;
        String action = intent.getAction();

        if(action.equals(Intent.ACTION_HEADSET_PLUG)){
            int state = intent.getIntExtra("state", 0);
            // Only a change of state acts: plugging in records 1, and unplugging after a recorded
            // 1 records 0 and pauses. Because the static field starts at 0, an unplug report that
            // arrives before any plug report does nothing.
            if(state == 1 && state != OneGramApplication.headSetState){
                OneGramApplication.headSetState = state;
            }else if(state == 0 && state != OneGramApplication.headSetState){
                OneGramApplication.headSetState = state;
                AudioServiceManager.getInstance().setAction(context, PAUSE_EVENT);
            }
        }

        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            BecomingNoisyEvent becomingNoisyEvent = new BecomingNoisyEvent();

            // For audio the service is paused directly; for video and YouTube the event is tagged
            // with its type and posted. Any other value does nothing.
            switch (PreferenceValue.getIntType(mCtx, "separateMedia", 0)){
                case MEDIA_VIDEO: {
                    becomingNoisyEvent.setType(MEDIA_VIDEO);
                    EventBus.getInstance().post(becomingNoisyEvent);
                    break;
                }
                case MEDIA_AUDIO: {
                    AudioServiceManager.getInstance().setAction(context, PAUSE_EVENT);
                    break;
                }
                case MEDIA_YOUTUBE: {
                    becomingNoisyEvent.setType(MEDIA_YOUTUBE);
                    EventBus.getInstance().post(becomingNoisyEvent);
                    break;
                }
            }
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)){
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null){
                return;
            }

            // Up events are ignored so that one press sends one command rather than two.
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                setHeadButtonProcess(event);
            }
        }
    }

    public void setHeadButtonProcess(KeyEvent keyEvent){
        int keyCode = keyEvent.getKeyCode();

        switch(keyCode){
            case KeyEvent.KEYCODE_MEDIA_PAUSE :
                AudioServiceManager.getInstance().setAction(mCtx, PAUSE_EVENT);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY :
                AudioServiceManager.getInstance().setAction(mCtx, RESTART_EVENT);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                AudioServiceManager.getInstance().setAction(mCtx, PAUSE_OR_PLAY_EVENT);
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                pauseOrNextPlay();
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP :
                AudioServiceManager.getInstance().setAction(mCtx, STOP_SERVICE);
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT :
                AudioServiceManager.getInstance().setAction(mCtx, NEXT_CLICK_EVENT);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS :
                AudioServiceManager.getInstance().setAction(mCtx, PREV_CLICK_EVENT);
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND :
                AudioServiceManager.getInstance().setAction(mCtx, PLAYER_PREV_SKIP);
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD :
                AudioServiceManager.getInstance().setAction(mCtx, PLAYER_NEXT_SKIP);
                break;

            // Any key not listed above is handled the same way as the headset hook.
            default:
                pauseOrNextPlay();
                break;
        }

    }

    // A second press within 800 ms skips to the next track
    private void pauseOrNextPlay(){
        // Example: a press at time T with no recent press toggles playback and stores T. A press
        // at T+500 skips ahead and resets the time to 0, so a press at T+900 toggles again.
        if(System.currentTimeMillis() - OneGramApplication.clickTime > 800){
            AudioServiceManager.getInstance().setAction(mCtx, PAUSE_OR_PLAY_EVENT);
            OneGramApplication.clickTime = System.currentTimeMillis();
        }else{
            AudioServiceManager.getInstance().setAction(mCtx, NEXT_CLICK_EVENT);
            OneGramApplication.clickTime = 0;
        }
    }

}
