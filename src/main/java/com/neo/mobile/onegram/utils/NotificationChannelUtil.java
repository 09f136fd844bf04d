/*
 * Registers a low-importance notification channel with the system so notifications posted under
 * channelId can be shown on Android 8 and later.
 */
package com.neo.mobile.onegram.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelUtil {

    /** Creates the channel on Android 8 and later; older versions have no channels. */
    public static void setNotiChannel(Context ctx, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        // IMPORTANCE_LOW lets this channel's notifications appear without making a sound.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
