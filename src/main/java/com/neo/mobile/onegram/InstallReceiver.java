/*
 * Reads a Play Store install referrer of the form videoId=...&title=...&thumb=... and opens
 * YouTubePlayerActivity with those three values. A preference flag is set before the launch, which
 * goes through a PendingIntent.
 */
package com.neo.mobile.onegram;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.neo.mobile.onegram.activity.YouTubePlayerActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;

public class InstallReceiver extends BroadcastReceiver implements Protocol1Gram {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                String referrer = intent.getStringExtra("referrer");
                if(!TextUtils.isEmpty(referrer) && referrer.startsWith("videoId=")){
                    // Fields are taken by position, not by key: the referrer
                    // videoId=abc&title=Song&thumb=pic gives abc, Song and pic, and fewer than
                    // three parts launches nothing. Values are used without URL decoding, and
                    // replace removes the prefix wherever it appears in the value.
                    String[] referrerList = referrer.split("&");
                    if(referrerList.length > 2){
                        PreferenceValue.setBooleanType(context, "canReferrerMove", true);
                        Intent toActivity = new Intent(context, YouTubePlayerActivity.class);
                        toActivity.setAction("referrerValue");
                        toActivity.putExtra("videoId", referrerList[0].replace("videoId=", ""));
                        toActivity.putExtra("title", referrerList[1].replace("title=", ""));
                        toActivity.putExtra("thumb", referrerList[2].replace("thumb=", ""));
                        toActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent matching this one,
                        // and a new one is then created and sent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, toActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }
}
