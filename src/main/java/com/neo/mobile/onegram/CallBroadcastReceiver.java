/*
 * Turns phone-state broadcasts into media reactions. For video or YouTube, ringing and idle states
 * are posted on the bus as a CallEvent. For audio, the service is paused on ringing and resumed on
 * idle. Static fields remember the last state and whether a call paused the audio, so both persist
 * between broadcasts.
 */
package com.neo.mobile.onegram;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.neo.mobile.onegram.event.CallEvent;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;

public class CallBroadcastReceiver extends BroadcastReceiver implements Protocol1Gram {
    private Context mCtx;
    /**
     * Set only when a ring paused audio that was playing, so idle resumes only playback this
     * receiver paused; it is cleared once used.
     */
    private static boolean canRestart = false;
    private static String mLastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before postState runs, because postState reads it for the preference lookup and
        // the service calls.
        mCtx = context;

        if (!PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if(state == null) {
            return;
        }

        // Repeated states are dropped. Other states such as off-hook are still recorded, so
        // ringing, off-hook, idle yields one ringing post and one idle post.
        if(state.equals(mLastState)){
            return;
        }else{
            mLastState = state;
        }

        if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
            postState(CALL_STATE_RINGING);
        }else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
            postState(CALL_STATE_IDLE);
        }
    }

    private void postState(int callState){
        CallEvent callEvent = new CallEvent();
        callEvent.setCallState(callState);

        // The default 0 is used when the preference is unset, and a value that matches none of the
        // three cases posts nothing.
        switch (PreferenceValue.getIntType(mCtx, "separateMedia", 0)){
            case MEDIA_VIDEO: {
                callEvent.setType(MEDIA_VIDEO);
                EventBus.getInstance().post(callEvent);
                break;
            }
            case MEDIA_AUDIO: {
                // Pause for an incoming call and resume once the call is over
                if(callState == CALL_STATE_RINGING && AudioServiceManager.getInstance().isPlaying()){
                    canRestart = true;
                    AudioServiceManager.getInstance().setAction(mCtx, PAUSE_EVENT);
                }
                if(callState == CALL_STATE_IDLE && canRestart){
                    canRestart = false;
                    AudioServiceManager.getInstance().setAction(mCtx, RESTART_EVENT);
                }
                break;
            }
            case MEDIA_YOUTUBE: {
                callEvent.setType(MEDIA_YOUTUBE);
                EventBus.getInstance().post(callEvent);
                break;
            }
        }
    }
}
