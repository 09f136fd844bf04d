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
    private static boolean canRestart = false;
    private static String mLastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        mCtx = context;

        if (!PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if(state == null) {
            return;
        }

        if(state.equals(mLastState)){
            return;
        }else{
            mLastState = state;
        }

        if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
            postState(1003);
        }else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
            postState(1004);
        }
    }

    private void postState(int callState){
        CallEvent callEvent = new CallEvent();
        callEvent.setCallState(callState);

        switch (PreferenceValue.getIntType(mCtx, "separateMedia", 0)){
            case 1000: {
                callEvent.setType(1000);
                EventBus.getInstance().post(callEvent);
                break;
            }
            case 1001: {
                // Pause for an incoming call and resume once the call is over
                if(callState == 1003 && AudioServiceManager.getInstance().isPlaying()){
                    canRestart = true;
                    AudioServiceManager.getInstance().setAction(mCtx, 1006);
                }
                if(callState == 1004 && canRestart){
                    canRestart = false;
                    AudioServiceManager.getInstance().setAction(mCtx, 1008);
                }
                break;
            }
            case 1002: {
                callEvent.setType(1002);
                EventBus.getInstance().post(callEvent);
                break;
            }
        }
    }
}
