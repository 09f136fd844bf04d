/*
 * Keeps a foreground notification with custom views for video playback, showing a title and a
 * play/pause toggle and turning button taps into app events. onCreate builds the notification and
 * wires the stop, pause and play buttons to intents that start this same service with those
 * actions. onStartCommand then updates the view state, picks the activity opened by tapping the
 * notification from the media type, and posts any button action on EventBus. The RemoteViews and
 * Notification fields are shared by every method, and each update calls startForeground with id
 * 102 again to push the changed views.
 */
package com.neo.mobile.onegram;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.neo.mobile.onegram.activity.VlcPlayerActivity;
import com.neo.mobile.onegram.activity.YouTubePlayerActivity;
import com.neo.mobile.onegram.event.VideoNotiEvent;
import com.neo.mobile.onegram.utils.PermissionUtils;

public class VideoNotiService extends Service implements Protocol1Gram {
    private Notification mNotification;
    private RemoteViews remoteViews;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        remoteViews = new RemoteViews(getPackageName(), R.layout.notibar_video_view);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = new Notification(R.drawable.tab_icon_music, getResources().getString(R.string.str_noti_active), 0);
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so the timestamp is set that far
            // past the current time.
            mNotification.when = System.currentTimeMillis() + Integer.MAX_VALUE;
            mNotification.contentView = remoteViews;
        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mediaChannel");
            builder.setContent(remoteViews);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setWhen(System.currentTimeMillis() + Integer.MAX_VALUE);
            builder.setSmallIcon(R.drawable.tab_icon_music);
            // On Lollipop and later, VISIBILITY_SECRET keeps the notification off the secure lock
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setVisibility(Notification.VISIBILITY_SECRET);
            mNotification = builder.build();

            // Each button's request code is its view id, so the three PendingIntents stay
            // distinct; they target this service, so a tap comes back through onStartCommand with
            // the matching action.
            setRemoteViewPendingIntent(remoteViews, "com.onegram.video.action.stop", R.id.close_noti);
            setRemoteViewPendingIntent(remoteViews, "com.onegram.video.action.pause", R.id.noti_pause_btn);
            setRemoteViewPendingIntent(remoteViews, "com.onegram.video.action.play", R.id.noti_play_btn);
        }

        startForeground(102, mNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so there is nothing
        // to update.
        if(intent == null)
            return START_STICKY;

        // Missing extras mean playing, no title change and media type 0.
        boolean isPlay = intent.getBooleanExtra("playState", true);
        String changeTitle = intent.getStringExtra("changeTitle");
        int notiMediaType = intent.getIntExtra("notiMedia", 0);

        Intent activityIntent;
        PendingIntent pi;

        // Media type 0 or any other unmatched value leaves contentIntent as it was.
        switch(notiMediaType) {
            case MEDIA_VIDEO:
                // Without storage read permission the service stops itself and asks not to be
                // restarted.
                if(!PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                    stopSelf();
                    return START_NOT_STICKY;
                } else {
                    activityIntent = new Intent(this, VlcPlayerActivity.class);
                    activityIntent.putExtra("notiClick", true);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Request codes 1 and 2 keep the two activity PendingIntents apart; this one
                    // is updated in place, while the YouTube one is cancelled and recreated.
                    pi = PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotification.contentIntent = pi;
                }
                break;
            case MEDIA_YOUTUBE:
                activityIntent = new Intent(this, YouTubePlayerActivity.class);
                activityIntent.putExtra("notiClick", true);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                pi = PendingIntent.getActivity(this, 2, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mNotification.contentIntent = pi;
                break;
        }

        // The toggle runs before the title change, and each re-posts the notification.
        setPlayBtn(isPlay);
        if(changeTitle != null)
            setTitle(changeTitle);

        // Only the three button actions become a VideoNotiEvent; any other action is ignored.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            switch(action){
                case "com.onegram.video.action.stop":
                case "com.onegram.video.action.pause":
                case "com.onegram.video.action.play":
                    VideoNotiEvent videoNotiEvent = new VideoNotiEvent();
                    videoNotiEvent.setNotiEvent(intent.getAction());
                    EventBus.getInstance().post(videoNotiEvent);
                    break;
            }
        }

        return START_STICKY;
    }

    private void setRemoteViewPendingIntent(RemoteViews rv, String action, int res) {
        if (rv == null)
            return;

        Intent intent = new Intent(action, Uri.EMPTY, this, VideoNotiService.class);
        PendingIntent pi = PendingIntent.getService(this, res, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(res, pi);
    }

    /**
     * A true isPlay shows the pause button and hides play, so the visible button always offers the
     * opposite of the current state.
     */
    private void setPlayBtn(boolean isPlay){
        if(remoteViews == null)
            return;

        if(isPlay){
            remoteViews.setViewVisibility(R.id.noti_pause_btn, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.noti_play_btn, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.noti_pause_btn, View.GONE);
            remoteViews.setViewVisibility(R.id.noti_play_btn, View.VISIBLE);
        }
        startForeground(102, mNotification);
    }

    private void setTitle(String title){
        remoteViews.setTextViewText(R.id.noti_title, title);
        startForeground(102, mNotification);
    }
}
