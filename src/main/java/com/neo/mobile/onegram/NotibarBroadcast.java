/*
 * Handles notification actions. The five audio actions each map onto one service event, and
 * convert_close cancels a running file conversion.
 */
package com.neo.mobile.onegram;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.neo.mobile.onegram.event.FileConvertEvent;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.io.File;

public class NotibarBroadcast extends BroadcastReceiver implements Protocol1Gram {
    @Override
    public void onReceive(Context mContext, Intent intent) {
        String action = intent.getAction();
        switch(action){
            case "com.onegram.audio.action.stop":
                AudioServiceManager.getInstance().setAction(mContext, STOP_SERVICE);
                break;

            case "com.onegram.audio.action.pause":
                AudioServiceManager.getInstance().setAction(mContext, PAUSE_EVENT);
                break;

            case "com.onegram.audio.action.play":
                AudioServiceManager.getInstance().setAction(mContext, RESTART_EVENT);
                break;

            case "com.onegram.audio.action.next":
                AudioServiceManager.getInstance().setAction(mContext, NEXT_CLICK_EVENT);
                break;

            case "com.onegram.audio.action.prev":
                AudioServiceManager.getInstance().setAction(mContext, PREV_CLICK_EVENT);
                break;
            case "convert_close":
                // The stored path is cleared first, whether or not the intent carries a path of
                // its own.
                PreferenceValue.setStringType(mContext, "convertPath", "");
                if(intent.getStringExtra("convertPath") != null){
                    String url = intent.getStringExtra("convertPath");
                    int convertType = intent.getIntExtra("convertType", 0);
                    // Listeners receive the FINISH event with the path before the file at that
                    // path is deleted; convertType defaults to 0 when the extra is absent.
                    FileConvertEvent convertEvent = new FileConvertEvent(url, convertType, FileConvertEvent.FINISH);
                    EventBus.getInstance().post(convertEvent);
                    File file = new File(url);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // These steps run even without a convertPath extra: running FFmpeg processes are
                // killed, the conversion notification is removed and a toast reports the cancel.
                FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
                ffmpeg.killRunningProcesses();
                NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.cancel(CONVERT_NOTI_IDX);
                ToastUtils.getInstance().showToast(mContext.getString(R.string.str_file_conversion_canceled));
                break;
        }
    }
}
