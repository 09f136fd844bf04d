/*
 * Shows a floating video window over other apps that plays one item from a media list chosen by
 * intent extras. Each "popupPlayer" start puts the service in the foreground, closes any popup
 * already showing, reads the extras and asks MediaManager for the list. It then sizes a window to
 * two thirds of the display width at the video's aspect ratio, builds a SimpleVlcPlayer and adds
 * that player to the WindowManager. The player's listener moves and resizes the window through one
 * shared LayoutParams, can hand playback to VlcPlayerActivity, or stops the service. onDestroy
 * stores the playback position in Realm and removes the window.
 */
package com.neo.mobile.onegram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.neo.mobile.onegram.activity.SimpleVlcPlayer;
import com.neo.mobile.onegram.activity.VlcPlayerActivity;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.adapter.SubTitleData;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import fr.ixledor.subtitle.SubTitleHelper;

import java.util.ArrayList;

/**
 * <PRE>
 * 1gram popup player service
 * </PRE>
 */
public class PopUpPlayerService extends Service implements Protocol1Gram {
    /**
     * The array type, folder path and search data together select the list from MediaManager, and
     * showClicked forwards them unchanged to VlcPlayerActivity.
     */
    private int mArrayType;
    private String mFolderPath = STR_EMPTY;
    private String mSearchData = STR_EMPTY;
    private String mSubTitlePath = STR_EMPTY;

    /**
     * Window position captured at touch-down; moveEvent adds the drag offset to these values.
     */
    int viewX, viewY;
    int rWidth, rHeight;
    /**
     * Video size of the selected item, raised to at least 1 so it can serve as a divisor.
     */
    int popupWidth, popupHeight;
    /**
     * Index into mediaInfoArray, and also the entry whose position saveSeekPos writes.
     */
    int nowPlayPos;
    /**
     * Start position handed to the player; syncTime is the subtitle offset that showClicked passes
     * on.
     */
    long popupTime;
    long syncTime;

    String popupPath;

    WindowManager wm;
    ArrayList<MediaItem> mediaInfoArray;
    SimpleVlcPlayer player;

    /**
     * Set by endPlay, so that onDestroy stores 0 instead of the current time and the next open
     * starts from the beginning.
     */
    boolean isPlayEnd = false;


    public PopUpPlayerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //서비스가 시작될 때
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 오레오 업데이트로 인한 백그라운드 익셉션 발생을 위한 처리
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The O-and-later branch uses notification id 2 on its own channel, while the older
            // branch uses id 1 with an empty Notification.
            startOneGramForeground();
        } else {
            startForeground(1, new Notification());
        }

        // Any other action only keeps the foreground state and returns.
        if (intent.getAction().equals("popupPlayer")) {
            // A popup already showing saves its position and closes before the new one replaces it.
            if (player != null) {
                saveSeekPos(player.getTime());
                player.releasePlayer();
                clearResource();
                player = null;
            }
            // A missing array type reads as 0, which equals TYPE_SEARCH. Missing strings become
            // STR_EMPTY, so the three path fields are never null.
            mArrayType = intent.getIntExtra(IT_ARRAY_TYPE, 0);
            mFolderPath = intent.getStringExtra(IT_FOLDER_PATH) == null ? STR_EMPTY : intent.getStringExtra(IT_FOLDER_PATH);
            mSearchData = intent.getStringExtra(IT_SEARCH_DATA) == null ? STR_EMPTY : intent.getStringExtra(IT_SEARCH_DATA);
            mSubTitlePath = intent.getStringExtra(IT_SUBTITLE_PATH) == null ? STR_EMPTY : intent.getStringExtra(IT_SUBTITLE_PATH);
            nowPlayPos = intent.getIntExtra(IT_NOWPOS, 0);
            popupTime = intent.getLongExtra(IT_NOWSEEK_POS, 0);
            syncTime = intent.getLongExtra(IT_SUBTITLE_SYNC, 0);

            mediaInfoArray = MediaManager.getInstance().getVideoArray(mArrayType, mFolderPath,mSearchData);

            // On an empty list the method returns before any view is added, so player stays null
            // and onDestroy returns at its first check.
            if(mediaInfoArray == null || mediaInfoArray.size() == 0) {
                ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_found_path));
                stopSelf();
                return START_NOT_STICKY;
            }

            popupWidth = mediaInfoArray.get(nowPlayPos).width;
            popupHeight = mediaInfoArray.get(nowPlayPos).height;
            popupPath = mediaInfoArray.get(nowPlayPos).path;

           // window manager
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // Raising a zero size to 1 keeps the division below from dividing by zero.
            if(popupWidth == 0)
                popupWidth = 1;

            if(popupHeight == 0)
                popupHeight = 1;

            // For example, a display 1080 wide gives rWidth 720, and a 1920x1080 video then gives
            // rHeight 720*1080/1920 = 405, with integer division truncating.
            rWidth = SizeUtils.getInstance().getDisplayWidth()* 2 /3;
            rHeight = (rWidth * popupHeight)/popupWidth;

            int windowType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                // This is qualified because the service implements Protocol1Gram, whose own
                // TYPE_PHONE is 2.
                windowType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // FLAG_NOT_FOCUSABLE lets key input reach the app underneath, and FLAG_KEEP_SCREEN_ON
            // keeps the display awake while the popup is attached.
            WindowManager.LayoutParams info = new WindowManager.LayoutParams(rWidth, rHeight, windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);

            // With CENTER gravity, info.x and info.y are offsets from the screen centre, which is
            // what the drag arithmetic adds to.
            info.gravity = Gravity.CENTER;

            // Every callback below mutates the same info object and then reapplies it with
            // updateViewLayout.
            player = new SimpleVlcPlayer(getApplicationContext(), popupPath, rWidth, rHeight, popupTime, syncTime,
                    new SimpleVlcPlayer.OnEventListener() {
                        @Override
                        public void pausePlayClicked() {
                        }

                        @Override
                        public void closeClicked() {
                            stopSelf();
                        }

                        @Override
                        public void showClicked() {
                            // The intent carries the player's current time so the activity resumes
                            // where the popup was; stopSelf then leads onDestroy to save that same
                            // position.
                            Intent intent = new Intent(PopUpPlayerService.this, VlcPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(Protocol1Gram.IT_FILETYPE, Protocol1Gram.TYPE_VIDEO)
                                    .putExtra(Protocol1Gram.IT_NOWPOS, nowPlayPos)
                                    .putExtra(Protocol1Gram.IT_NOWSEEK_POS, player.getTime())
                                    .putExtra(Protocol1Gram.IT_SUBTITLE_SYNC, syncTime)
                                    .putExtra(Protocol1Gram.IT_SUBTITLE_PATH, mSubTitlePath)
                                    .putExtra(Protocol1Gram.IT_ARRAY_TYPE, mArrayType)
                                    .putExtra(Protocol1Gram.IT_FOLDER_PATH, mFolderPath)
                                    .putExtra(Protocol1Gram.IT_SEARCH_DATA, mSearchData);
                            startActivity(intent);

                            stopSelf();
                        }

                        @Override
                        public void moveEvent(float x, float y) {
                            if(wm != null) {
                                // x and y are the drag distances since touch-down; a saved viewX
                                // of 100 with x = 30 puts the window at 130.
                                info.x = (int) (viewX + x);
                                info.y = (int) (viewY + y);
                                wm.updateViewLayout(player, info);
                            }
                        }

                        @Override
                        public void downEvent() {
                            viewX = info.x;
                            viewY = info.y;
                        }

                        @Override
                        public void reSizing(int width, int height) {
                            // wm is null after clearResource, so resize events arriving after
                            // teardown change nothing.
                            if(wm != null){
                                info.width = width;
                                info.height = height;

                                wm.updateViewLayout(player, info);
                                // The window size is applied first, then the player's render size.
                                player.updatePlayerScreenSize(width, height);
                            }
                        }

                        @Override
                        public void endPlay() {
                            isPlayEnd = true;
                            stopSelf();
                        }
                    });

            // Subtitles load asynchronously, and only the success callback is handled.
            SubTitleHelper.getSubTitleInfo(this, mSubTitlePath, new SubTitleHelper.GetSubTitleListener() {
                @Override
                public void onSuccess(ArrayList<Pair<Long, Long>> timeList, ArrayList<SubTitleData> subTitleList) {
                    player.setSubTitleInfo(timeList, subTitleList);
                }
            });

            //view touches on/off
            player.setFilterTouchesWhenObscured(false);
            // The view is attached last, after the listener and the subtitle request are in place.
            wm.addView(player, info);
        }

        return START_NOT_STICKY;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startOneGramForeground(){
        // IMPORTANCE_NONE and PRIORITY_MIN keep this notification as quiet as the platform allows;
        // creating a channel that already exists with the same id is permitted on every start.
        String NOTIFICATION_CHANNEL_ID = "com.neo.mobile.onegram";
        String channelName = "1gram Popup Player";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    //리소스 해제 및 제거
    private void clearResource() {
        // wm is cleared only when removeView returns; an exception is swallowed and leaves wm as
        // it was.
        try {
            if(player != null){
                wm.removeView(player);
                wm = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        if(player == null)
            return;

        if(isPlayEnd) {
            isPlayEnd = false;
            saveSeekPos(0);
        } else {
            saveSeekPos(player.getTime());
        }

        // The player is released before its view is detached from the window.
        player.releasePlayer();

        clearResource();

        super.onDestroy();
    }

    private void saveSeekPos(long nowPos) {
        // Nothing is saved if the list is missing or the index is past its end; otherwise the
        // position is stored under the file path.
        if(mediaInfoArray != null && nowPlayPos < mediaInfoArray.size())
            RealmHelper.getInstance().insertOrUpdateVideoPlayInfo(mediaInfoArray.get(nowPlayPos).path, nowPos);
    }
}
