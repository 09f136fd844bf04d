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
        mCtx = context;
        String action = intent.getAction();

        if(action.equals(Intent.ACTION_HEADSET_PLUG)){
            int state = intent.getIntExtra("state", 0);
            if(state == 1 && state != OneGramApplication.headSetState){
                OneGramApplication.headSetState = state;
            }else if(state == 0 && state != OneGramApplication.headSetState){
                OneGramApplication.headSetState = state;
                AudioServiceManager.getInstance().setAction(context, 1006);
            }
        }

        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            BecomingNoisyEvent becomingNoisyEvent = new BecomingNoisyEvent();

            switch (PreferenceValue.getIntType(mCtx, "separateMedia", 0)){
                case 1000: {
                    becomingNoisyEvent.setType(1000);
                    EventBus.getInstance().post(becomingNoisyEvent);
                    break;
                }
                case 1001: {
                    AudioServiceManager.getInstance().setAction(context, 1006);
                    break;
                }
                case 1002: {
                    becomingNoisyEvent.setType(1002);
                    EventBus.getInstance().post(becomingNoisyEvent);
                    break;
                }
            }
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)){
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null){
                return;
            }

            int action2 = event.getAction();
            if(action2 == KeyEvent.ACTION_DOWN){
                setHeadButtonProcess(event);
            }
        }
    }

    public void setHeadButtonProcess(KeyEvent keyEvent){
        int keyCode = keyEvent.getKeyCode();

        switch(keyCode){
            case KeyEvent.KEYCODE_MEDIA_PAUSE :
                AudioServiceManager.getInstance().setAction(mCtx, 1006);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY :
                AudioServiceManager.getInstance().setAction(mCtx, 1008);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                AudioServiceManager.getInstance().setAction(mCtx, 1000);
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                pauseOrNextPlay();
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP :
                AudioServiceManager.getInstance().setAction(mCtx, 1011);
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT :
                AudioServiceManager.getInstance().setAction(mCtx, 1004);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS :
                AudioServiceManager.getInstance().setAction(mCtx, 1005);
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND :
                AudioServiceManager.getInstance().setAction(mCtx, 1014);
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD :
                AudioServiceManager.getInstance().setAction(mCtx, 1013);
                break;

            default:
                pauseOrNextPlay();
                break;
        }

    }

    // A second press within 800 ms skips to the next track
    private void pauseOrNextPlay(){
        if(System.currentTimeMillis() - OneGramApplication.clickTime > 800){
            AudioServiceManager.getInstance().setAction(mCtx, 1000);
            OneGramApplication.clickTime = System.currentTimeMillis();
        }else{
            AudioServiceManager.getInstance().setAction(mCtx, 1004);
            OneGramApplication.clickTime = 0;
        }
    }

}
