/*
 * Plays local video files, content URIs and http(s) streams through libVLC onto a TextureView,
 * with a touch overlay for scrubbing, brightness and volume. Playback waits for the texture's
 * surface: onSurfaceTextureAvailable reads the intent in setFileInfo, loadPlayTimeSetting picks a
 * start point from the saved resume time, and setPlayerInfo then playerStart load and play the
 * mediaInfoArray entry at nowPlayPos. Two single-thread schedulers tick every 50 ms, one updating
 * the clock, seek bar and A-B loop on the UI thread, the other drawing subtitle cues parsed by
 * SubTitleHelper. Player events drive the spinner, orientation and playlist advance, while bus
 * events for audio focus, calls, headset unplug and notification buttons pause or resume through
 * startPlayer.
 */
package com.neo.mobile.onegram.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.FocusChangeCheckUtils;
import com.neo.mobile.onegram.HeadSetBroadcast;
import com.neo.mobile.onegram.OneGramApplication;
import com.neo.mobile.onegram.PopUpPlayerService;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.VideoNotiService;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.adapter.SubTitleData;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.db.VideoTable;
import com.neo.mobile.onegram.event.BecomingNoisyEvent;
import com.neo.mobile.onegram.event.CallEvent;
import com.neo.mobile.onegram.event.FocusChangeEvent;
import com.neo.mobile.onegram.event.VideoNotiEvent;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.NetworkManager;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.RealPathUtil;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.SubTitleUtils;
import com.neo.mobile.onegram.utils.ui.CustomImageView;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;
import com.squareup.otto.Subscribe;

import fr.ixledor.subtitle.SubTitleHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayerActivity extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener, Protocol1Gram, IVLCVout.Callback, TextureView.SurfaceTextureListener {
    /**
     * Delay in ms before hideCenterView clears the lock text, the unlock button and the brightness
     * and volume panels.
     */
    final int HIDEVIEWTIME = 2000;
    /**
     * Delay in ms before controllerRunnable hides the controller after showController, unless the
     * A-B panel is open.
     */
    final int TIMEOUT = 2000;
    /**
     * Request code that onActivityResult matches to store a picked file's real path as the
     * subtitle path.
     */
    final int TYPE_FILE = 100;

    /**
     * Reasons passed to setChangePlayFile: a user's next press, a user's previous press, or the
     * end of the current media.
     */
    final int NEXT_CLICK_EVENT = 1000;
    final int PREV_CLICK_EVENT = 1001;
    final int PLAY_END_EVENT = 1002;

    /**
     * Video target; libVLC draws into it through IVLCVout and imageCapture reads frames back from
     * it.
     */
    private TextureView mTexture;
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * playerRelease sets this to null but leaves mMediaPlayer referring to the released player, so
     * several checks test libvlc or isReleased rather than mMediaPlayer.
     */
    private LibVLC libvlc;

    MediaPlayer mMediaPlayer;

    /**
     * Holds TYPE_VIDEO, TYPE_AUDIO or TYPE_VIDEO_URL from the intent; it picks the repeat
     * preference key and decides whether finishProcess saves a resume point.
     */
    int fileType;
    /**
     * mArrayType, mFolderPath and mSearchData are the list query given to MediaManager;
     * startPopupService forwards them so the popup can rebuild the same list.
     */
    private int mArrayType;
    private String mFolderPath = "", mSearchData = "";

    /**
     * Repeat mode that checkRepeatTypeAndPlay applies when media ends; it is set only through
     * changeRepeatType.
     */
    int nowRepeatType;
    /**
     * displayWidth and displayHeight scale the gesture math and slider heights; realWidth and
     * realHeight, from SizeUtils' real display size, are used for full screen and the fill aspect
     * ratio.
     */
    int displayWidth, displayHeight, realWidth, realHeight;
    /**
     * isRepeatMode is true while the A-B panel is open; it stops the controller's auto-hide and
     * makes the next plain tap close the panel. isDucking marks that focusEvent halved the stream
     * volume.
     */
    boolean isRepeatMode, isFullScreen, isLock, canChangeBrightness, canChangeVolume, canChangeGestureSkip, canShowController, canEditPlayer, canEditDisplay, isDucking;
    /**
     * Set once the first drag passes the margin; the axis chosen then holds for the rest of the
     * gesture.
     */
    boolean canMove;
    boolean playLock;
    private int mNowRotation;
    /**
     * Rate last passed to setRate; both speed dialogs open at this value.
     */
    float nowPlaySpeed = 1.0f;
    LinearLayout volumeLayout, volumeCenterLayout, brightnessLayout, brightnessCenterLayout;
    AudioManager audioManager;
    /**
     * brightness and nowVolume snapshot the slider and stream volume at touch-down so a drag
     * adjusts relative to them; mSkipMs is replaced from settings in initSetting.
     */
    int maxVolume, nowVolume, brightness, mSkipMs = 5000;
    /**
     * Touch-down point that diffX and diffY are measured from.
     */
    private float baseX, baseY;
    /**
     * selectTime is the player time when a horizontal drag starts; nowSeekPos is where the next
     * start or re-create seeks to, refreshed in onPause.
     */
    long selectTime, nowSeekPos;
    private long diffX, diffY;
    /**
     * The playlist; nowPlayPos indexes it and closeFileDescriptors walks it.
     */
    ArrayList<MediaItem> mediaInfoArray;
    /**
     * Set only for URL playback; a non-empty value makes setPlayerInfo build the Media from a Uri.
     */
    private String mUrlPath;
    /**
     * Explicit subtitle file; when it is empty, MediaChanged asks SubTitleUtils for one based on
     * the media path. Moving to another item clears it.
     */
    private String mSubTitlePath;
    /**
     * Each is stopped with shutdownNow and replaced by a new executor on restart, since a
     * shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService playerThread = Executors.newSingleThreadScheduledExecutor(), subtitleThread = Executors.newSingleThreadScheduledExecutor();
    /**
     * isPlaying starts true so the first onResume can run playerResume; isActive is true between
     * onResume and onStop; isCreated is set when the surface first exists and gates setPlayerInfo
     * and playerStart; isReCreate makes later surface callbacks rebuild the player.
     */
    private boolean isCallEvent, isPlaying = true, isActive, isCreated, isReCreate;
    // Whether it played when a call or a focus loss paused it; the call's end or regained focus resumes only then.
    private boolean playedBeforeCall, playedBeforeFocusLoss;
    // Posts noisyStateChange while the player is up; the music service's receiver may not be running.
    private final HeadSetBroadcast noisyReceiver = new HeadSetBroadcast();
    /**
     * Cue index where the subtitle ticker starts scanning; written by setSubTitleIdx and by the
     * ticker itself.
     */
    int stIdx;
    /**
     * Subtitle offset in ms added to the play time before cue lookup: with 500, the player at 1000
     * ms shows the cue due at 1500 ms.
     */
    long syncTime;
    /**
     * Index into mediaInfoArray of the item loaded or about to be loaded.
     */
    int nowPlayPos;
    // Read and written by the UI thread and the subtitle thread.
    private volatile long lastPlayTime,lastPlayTimeGlobal;

    /* 화면 시간 재생 해제*/
    private  long repeatStart = -100;
    /**
     * -100 marks the A or B point as unset; the UI ticker loops only when both hold millisecond
     * times.
     */
    private long repeatEnd = -100;

    /**
     * viewHandler runs hideCenterView and controlHandler runs controllerRunnable; both are created
     * on the main thread in onCreate.
     */
    Handler viewHandler, controlHandler;
    /**
     * Non-null only when background play was on at onCreate; it carries play state and title to
     * VideoNotiService and is stopped in playerRelease.
     */
    private Intent videoNotiIntent;

    RelativeLayout mainLayout, layoutGuide, mABRepeatLayout;
    ImageView ivVolume, ivBrightness, btnUnLock, ivGuide;
    CustomImageView btnPopupPlay, btnSpeedControlPort, btnSpeedControlLand;
    CustomImageView btnPrev, btnRev, btnPause, btnPlay, btnFwd, btnNext, btnRepeatLand, btnRepeatPort, btnDisplay, btnRotation;
    TextView txtName, txtSubtitle, txtNowTime, txtTotalTime, txtPlayerState, txtBrightness, txtVolume;
    SeekBar seekBar;
    ProgressBar progress, brightnessBar, volumeBar;
    ToggleButton tbRepeatA, tbRepeatB;
    FrameLayout mControlView;
    RelativeLayout controllerView;
    /**
     * Static, so the chosen display mode outlives this activity instance; changeMediaPlayerLayout
     * reads it.
     */
    private static int CURRENT_SIZE;
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;

    HashMap<Pair<Long, Long>, SubTitleData> parsedMapSmi = new HashMap<>();
    /**
     * Cue start and end times in ms paired with their texts at the same index; setSubTitleInfo
     * swaps in the lists that SubTitleHelper returns.
     */
    ArrayList<Pair<Long, Long>> arrSubtitleIdx = new ArrayList<>();
    ArrayList<SubTitleData> arrSubtitleData = new ArrayList<>();

    /**
     * Posted by showController to hide the controller after TIMEOUT.
     */
    private Runnable controllerRunnable = new Runnable() {
        @Override
        public void run() {
            hideController();
        }
    };

    /**
     * Set on MediaChanged so only the first Playing event of each item fits the orientation
     * through initScreen; later pause and play cycles skip it.
     */
    boolean isFirstStart = false;
    MediaPlayer.EventListener mPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // A new media was set: clear the A-B loop, arm initScreen and load subtitles,
                // preferring mSubTitlePath over a file looked up from the media path.
                case MediaPlayer.Event.MediaChanged:
                    //화면 시간 초기화
                    repeatStart = -100;
                    repeatEnd = -100;
                    isFirstStart = true;

                    if (!TextUtils.isEmpty(mSubTitlePath)) {
                        setSubTitleInfo(mSubTitlePath);
                    } else {
                        if (mediaInfoArray != null && mediaInfoArray.size() > nowPlayPos) {
                            String subTitlePath = SubTitleUtils.getSubTitlePath(mediaInfoArray.get(nowPlayPos).path);
                            setSubTitleInfo(subTitlePath);
                        }
                    }
                    break;
                // Opening and Buffering show the spinner; the other handled events below, except
                // MediaChanged, hide it.
                case MediaPlayer.Event.Opening:
                    setVisibilityProgress(View.VISIBLE);
                    break;
                case MediaPlayer.Event.Buffering:
                    setVisibilityProgress(View.VISIBLE);
                    break;
                // Audio focus is requested on each Playing event and the UI ticker restarts; the
                // length now known sets the total time and the seek-bar max, so seek-bar units are
                // milliseconds.
                case MediaPlayer.Event.Playing:
                    if (isFirstStart) {
                        isFirstStart = false;
                        initScreen();
                    }
                    setVisibilityProgress(View.GONE);
                    FocusChangeCheckUtils.requestFocus(VlcPlayerActivity.this);
                    startPlayerThread();

                    String totalTime = CommonUtils.longToFormattedString("%02d:%02d:%02d", mMediaPlayer.getLength());
                    txtTotalTime.setText(totalTime);
                    seekBar.setMax((int) mMediaPlayer.getLength());
                    break;
                case MediaPlayer.Event.Paused:
                    setVisibilityProgress(View.GONE);
                    break;
                case MediaPlayer.Event.Stopped:
                    setVisibilityProgress(View.GONE);
                    break;
                // End of media: clear the A-B loop and let setChangePlayFile decide by repeat mode
                // what plays next.
                case MediaPlayer.Event.EndReached:

                    //화면 시간 초기화
                    repeatStart = -100;
                    repeatEnd = -100;
                    setVisibilityProgress(View.GONE);
                    setChangePlayFile(PLAY_END_EVENT);
                    break;
                // On error the player, both tickers and the notification service are released
                // before the toast.
                case MediaPlayer.Event.EncounteredError:
                    setVisibilityProgress(View.GONE);
                    playerRelease();
                    ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_play));
                    break;
                case MediaPlayer.Event.TimeChanged:
                    setVisibilityProgress(View.GONE);
                    break;
                case MediaPlayer.Event.PositionChanged:

                    setVisibilityProgress(View.GONE);
                    break;
            }
        }
    };

    /**
     * Pads for the system bars, cancels any pending hide, shows the controller and the system UI,
     * and schedules a new hide.
     */
    private void showController() {
        setControllerViewPadding(controllerView);

        controlHandler.removeCallbacks(controllerRunnable);
        mControlView.setVisibility(View.VISIBLE);
        // While the A-B panel is open no auto-hide is scheduled; the UP branch of the touch
        // listener closes it on a plain tap.
        if (!isRepeatMode)
            controlHandler.postDelayed(controllerRunnable, TIMEOUT);
        CommonUtils.showSystemUI(VlcPlayerActivity.this);
    }

    /**
     * Hides the controller and the system bars together.
     */
    private void hideController() {
        mControlView.setVisibility(View.GONE);
        CommonUtils.hideSystemUI(VlcPlayerActivity.this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handle resize of the surface and the overlay
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display sizes are re-read for the new orientation before the sliders and the video are
        // resized.
        displayWidth = SizeUtils.getInstance().getDisplayWidthInRotate(this);
        displayHeight = SizeUtils.getInstance().getDisplayHeightInRotate(this);

        realWidth = SizeUtils.getInstance().getRealDisplayWidth(this);
        realHeight = SizeUtils.getInstance().getRealDisplayHeight(this);

        brightnessBar.getLayoutParams().height = displayHeight / 2;
        volumeBar.getLayoutParams().height = displayHeight / 2;

        // Before any player exists there is no video track to size against.
        if (libvlc == null)
            return;
        setPlayerSize();
        setScreenInfo();
    }

    /**
     * Fits the video inside the decor view keeping its aspect, or stretches the TextureView to the
     * real display in full screen, and gives libVLC the same window size.
     */
    private void setPlayerSize() {
        if (mMediaPlayer == null || libvlc == null || libvlc.isReleased() || mMediaPlayer.getCurrentVideoTrack() == null)
            return;

        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        int orientation = getResources().getConfiguration().orientation;
        boolean screenPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the decor's width and height disagree with the reported orientation, they are swapped
        // so the long side follows the orientation.
        if ((width > height && screenPortrait) || (width < height && !screenPortrait)) {
            int temp = width;
            width = height;
            height = temp;
        }

        float videoW = mMediaPlayer.getCurrentVideoTrack().width;
        float videoH = mMediaPlayer.getCurrentVideoTrack().height;
        float videoAspect = videoW / videoH;
        float displayAspect = (float) width / height;

        // A 1920x1080 video in a 1080x2340 portrait decor has aspect 1.78 against 0.46, so width
        // stays 1080 and height becomes 1080/1.78, about 607.
        if (displayAspect < videoAspect) {
            height = (int) ((float) width / videoAspect);
        } else {
            width = (int) (height * videoAspect);
        }

        ViewGroup.LayoutParams params = mTexture.getLayoutParams();
        if (isFullScreen) {
            params.width = realWidth;
            params.height = realHeight;
            mMediaPlayer.getVLCVout().setWindowSize(realWidth, realHeight);
        } else {
            params.width = width;
            params.height = height;
            mMediaPlayer.getVLCVout().setWindowSize(width, height);
        }
        mTexture.setLayoutParams(params);
        mTexture.invalidate();
        // The libVLC scale and aspect for CURRENT_SIZE are set after the view size.
        changeMediaPlayerLayout();
    }

    /**
     * Reads the saved repeat preference for the file type, advances it by one on a click with
     * wrap-around, maps it through that type's repeat list, then saves and applies the mapped
     * entry. The saved value is read back as the index on the next call. With isClick false the
     * current entry is only re-applied, as setFileInfo does on load. Any other file type saves 0
     * under an empty key.
     */
    private int changeRepeatType(boolean isClick) {
        String type = "";
        int repeatType = 0;

        if (fileType == TYPE_VIDEO) {
            type = "playVideoRepeatInfo";
            repeatType = PreferenceValue.getIntType(this, type, 0);
            if (isClick) repeatType++;
            if (repeatType >= VIDEO_REPEAT_TYPE_LIST.length) {
                repeatType = 0;
            }

            repeatType = VIDEO_REPEAT_TYPE_LIST[repeatType];
        } else if (fileType == TYPE_AUDIO) {
            type = "playAudioRepeatInfo";
            repeatType = PreferenceValue.getIntType(this, type, 0);
            if (isClick) repeatType++;
            if (repeatType >= AUDIO_REPEAT_TYPE_LIST.length) {
                repeatType = 0;
            }

            repeatType = AUDIO_REPEAT_TYPE_LIST[repeatType];
        }

        PreferenceValue.setIntType(this, type, repeatType);
        nowRepeatType = repeatType;
        return repeatType;
    }

    /**
     * Both orientation variants get the same icon so a rotation keeps them in step.
     */
    private void setRepeatBtnBg(int repeatType) {
        switch (repeatType) {
            case TYPE_REPEAT_OFF:
                btnRepeatLand.setImageResource(R.drawable.btn_no_repeat);
                btnRepeatPort.setImageResource(R.drawable.btn_no_repeat);
                break;
            case TYPE_REPEAT_ONE:
                btnRepeatLand.setImageResource(R.drawable.btn_one_repeat);
                btnRepeatPort.setImageResource(R.drawable.btn_one_repeat);
                break;
            case TYPE_REPEAT_ALL:
                btnRepeatLand.setImageResource(R.drawable.btn_all_repeat);
                btnRepeatPort.setImageResource(R.drawable.btn_all_repeat);
                break;
        }
    }

    /**
     * Saves the TextureView's current frame as a JPEG at quality 80 under FILE_SAVE_DIRECTORY,
     * named by the current millis, then has the media scanner index it. A null bitmap ends with a
     * failure toast.
     */
    private void imageCapture() {
        ProgressDialogUtils.showLoading(this);

        Bitmap bitmap = mTexture.getBitmap();
        if (bitmap == null) {
            ToastUtils.getInstance().showToast(getResources().getString(R.string.str_screen_capture_fail));
            ProgressDialogUtils.hideLoading();
        } else {
            File file;
            try {
                file = new File(FILE_SAVE_DIRECTORY);
                // mkdirs also creates any missing parent folders.
                if (!file.exists()) file.mkdirs();
                file = new File(FILE_SAVE_DIRECTORY + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                galleryScanner(file);
                ProgressDialogUtils.hideLoading();
            } catch (IOException e) {
                ProgressDialogUtils.hideLoading();
                e.printStackTrace();
            }
        }
    }

    /**
     * The scan broadcast lets gallery apps see the new file; the success toast is shown from here.
     */
    private void galleryScanner(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        VlcPlayerActivity.this.sendBroadcast(intent);

        ToastUtils.getInstance().showToast(getResources().getString(R.string.str_screen_capture));
    }

    /**
     * Lock, unlock and guide taps return early without showing the controller; every other button
     * first shows the controller, restarting its hide timer, and then acts.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_btn_unlock:
                // Hiding then showing puts the controller and bars back in a shown state; the
                // unlock text fades after HIDEVIEWTIME.
                isLock = false;
                delayedHideAllLayout(HIDEVIEWTIME);
                hideController();
                showController();
                txtPlayerState.setText(getResources().getString(R.string.activity_player_unlock));
                btnUnLock.setVisibility(View.GONE);
                return;
            case R.id.video_btn_lock:
                // While locked, a touch only flashes this state and Back is ignored.
                isLock = true;
                delayedHideAllLayout(HIDEVIEWTIME);
                hideController();
                txtPlayerState.setVisibility(View.VISIBLE);
                txtPlayerState.setText(getResources().getString(R.string.activity_player_lock));
                btnUnLock.setVisibility(View.VISIBLE);
                return;
            case R.id.video_img_guide:
                layoutGuide.setVisibility(View.GONE);
                hideController();
                return;
        }

        showController();

        switch (v.getId()) {
            case R.id.video_btn_back:
                finishProcess();
                break;
            case R.id.video_btn_capture:
                imageCapture();
                break;
            case R.id.video_btn_display:
                // Full screen pairs SURFACE_FILL with a TextureView sized to the real display;
                // leaving it returns to best fit.
                if (isFullScreen) {
                    CURRENT_SIZE = SURFACE_BEST_FIT;
                    btnDisplay.setImageResource(R.drawable.btn_full_screen);
                } else {
                    CURRENT_SIZE = SURFACE_FILL;
                    btnDisplay.setImageResource(R.drawable.btn_full_close);
                }
                isFullScreen = !isFullScreen;
                setPlayerSize();
                changeMediaPlayerLayout();
                break;
            case R.id.video_btn_rev:
                // Rewind is clamped to 0 and forward to the media length.
                if (mMediaPlayer.getTime() - mSkipMs < 0L)
                    playerMoveTime(0L);
                else
                    playerMoveTime(mMediaPlayer.getTime() - mSkipMs);
                break;
            case R.id.video_btn_pause:
                startPlayer(false);
                break;
            case R.id.video_btn_play:
                startPlayer(true);
                break;
            case R.id.video_btn_fwd:
                // With a length of 60000 ms, a 5000 ms skip and time 58000, the target 63000 is
                // clamped to 60000.
                if (mMediaPlayer.getTime() + mSkipMs > mMediaPlayer.getLength())
                    playerMoveTime(mMediaPlayer.getLength());
                else
                    playerMoveTime(mMediaPlayer.getTime() + mSkipMs);
                break;
            case R.id.video_btn_prev:
                // Stopping first ends the current media before setChangePlayFile loads the
                // neighbour; previous at index 0 wraps to the last item.
                mMediaPlayer.stop();
                setChangePlayFile(PREV_CLICK_EVENT);
                break;
            case R.id.video_btn_next:
                // Next at the last item wraps to index 0.
                mMediaPlayer.stop();
                setChangePlayFile(NEXT_CLICK_EVENT);
                break;
            case R.id.video_btn_repeat_land:
            case R.id.video_btn_repeat_port:
                setRepeatBtnBg(changeRepeatType(true));
                break;
            case R.id.video_btn_speed_control_land:
            case R.id.video_btn_speed_control_port:
                // The chosen rate is kept in nowPlaySpeed so both speed dialogs reopen at it.
                DialogUtils.showSpeedEditDialog(this, nowPlaySpeed, new DialogUtils.SpeedChangeListener() {
                    @Override
                    public void onChanged(float speed) {
                        nowPlaySpeed = speed;
                        setPlaySpeed(nowPlaySpeed);
                    }
                });
                break;
            case R.id.video_btn_popup_play:
                // Popup play hands the position, playlist query and subtitle state to
                // PopUpPlayerService and finishes; onActivityResult covers a later overlay grant.
                if (PermissionUtils.chkOverlayWindowService(this))
                    startPopupService(mMediaPlayer.getTime());
                break;
            case R.id.video_btn_more:
                DialogUtils.showEtcMenuDialog(this, new DialogUtils.ItemClickListener() {
                    @Override
                    public void onSubTitleClicked() {
                        // Playback pauses while the list is shown and resumes after a pick; with
                        // no subtitle files a toast shows and playback stays paused.
                        startPlayer(false);
                        final ArrayList<String> arrayList = MediaManager.getSubTitleList(VlcPlayerActivity.this);
                        if (arrayList.size() == 0) {
                            ToastUtils.getInstance().showToast(getString(R.string.str_not_have_subtitle));
                            return;
                        }
                        final String[] array = arrayList.toArray(new String[arrayList.size()]);
                        DialogUtils.showSubTitleListDialog(VlcPlayerActivity.this, array, 0, new DialogUtils.OnItemClickListener() {
                            @Override
                            public void onItemClicked(int position) {
                                // The pick becomes mSubTitlePath, so a later MediaChanged on the
                                // same item loads it again.
                                mSubTitlePath = arrayList.get(position);
                                if (!TextUtils.isEmpty(mSubTitlePath))
                                    setSubTitleInfo(mSubTitlePath);
                                startPlayer(true);
                            }
                        });
                    }

                    @Override
                    public void onSyncSubTitleClicked() {
                        DialogUtils.showSubtitleSyncDialog(VlcPlayerActivity.this, syncTime, new DialogUtils.SyncChangeListener() {
                            @Override
                            public void onChanged(long syncTimeValue) {
                                // The subtitle ticker uses the new offset on its next 50 ms tick.
                                syncTime = syncTimeValue;
                            }
                        });
                    }

                    @Override
                    public void onABRepeatClicked() {
                        // Opening the panel restores the labels of any set A and B points, then
                        // installs the toggle listeners. Checking A only labels the current time;
                        // repeatStart and repeatEnd are set together when B is checked.
                        mABRepeatLayout.setVisibility(View.VISIBLE);
                        isRepeatMode = true;
                        showController();
                        if (repeatStart != -100) {
                            tbRepeatA.setTextOn(CommonUtils.longToFormattedString("%02d:%02d:%02d", repeatStart));
                            tbRepeatA.setChecked(true);
                        }

                        if (repeatEnd != -100) {
                            tbRepeatB.setTextOn(CommonUtils.longToFormattedString("%02d:%02d:%02d", repeatEnd));
                            tbRepeatB.setChecked(true);
                        }

                        tbRepeatA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Unchecking A clears the start point, which turns the loop off in
                                // the ticker even while B stays checked.
                                if (isChecked) {
                                    tbRepeatA.setTextOn(CommonUtils.longToFormattedString("%02d:%02d:%02d", getCurrentTime()));
                                } else {
                                    repeatStart = -100;
                                }
                            }
                        });

                        tbRepeatB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // B needs A checked and a time not earlier than A's label; both
                                // bounds are then read back from the hh:mm:ss labels and scaled by
                                // 1000.
                                if (isChecked) {
                                    if (!tbRepeatA.isChecked()) {
                                        tbRepeatB.setChecked(false);
                                        ToastUtils.getInstance().showToast(getString(R.string.str_repeat_first_a_section));
                                    } else {
                                        String nowTimeText = CommonUtils.longToFormattedString("%02d:%02d:%02d",getCurrentTime());

                                        int startTime = CommonUtils.stringTrimNumber(tbRepeatA.getText().toString());
                                        int nowTime = CommonUtils.stringTrimNumber(nowTimeText);

                                        // Unchecking B here calls this listener again with
                                        // isChecked false, which sets repeatEnd back to -100.
                                        if (startTime > nowTime) {
                                            tbRepeatB.setChecked(false);
                                            ToastUtils.getInstance().showToast(getString(R.string.str_repeat_earlier_a_section));
                                        } else {
                                            tbRepeatB.setTextOn(nowTimeText);

                                            repeatStart = CommonUtils.stringToSecond(tbRepeatA.getText().toString()) * 1000L;
                                            repeatEnd = CommonUtils.stringToSecond(nowTimeText) * 1000L;
                                        }
                                    }
                                } else {
                                    repeatEnd = -100;
                                }
                            }
                        });
                    }

                    @Override
                    public void onSpeedClicked() {
                        DialogUtils.showSpeedEditDialog(VlcPlayerActivity.this, nowPlaySpeed, new DialogUtils.SpeedChangeListener() {
                            @Override
                            public void onChanged(float speed) {
                                nowPlaySpeed = speed;
                                setPlaySpeed(speed);
                            }
                        });
                    }

                    @Override
                    public void onSetSleepTime() {
                        // The picked value is minutes: 30 becomes 30*60*1000 = 1,800,000 ms before
                        // finishProcess runs. The post is not kept, so each pick adds another
                        // timer.
                        DialogUtils.showTimerSetting(VlcPlayerActivity.this, getString(R.string.str_sleep_time_set), 30, new DialogUtils.OnSelectListener() {
                            @Override
                            public void OnSelectTime(int time) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishProcess();
                                    }
                                }, time * 60 * 1000);
                            }
                        });
                    }

                    @Override
                    public void onFileInfoClicked() {
                        // Shows the info of the entry at nowPlayPos.
                        if (mediaInfoArray != null && mediaInfoArray.size() > 0)
                            DialogUtils.showFileInfoDialog(VlcPlayerActivity.this, mediaInfoArray.get(nowPlayPos));
                    }

                    @Override
                    public void onGuideClicked() {
                        // Cancelling the auto-hide keeps the controller up behind the guide; the
                        // guide image follows orientation and its padding follows the navigation
                        // bar's side.
                        layoutGuide.setVisibility(View.VISIBLE);
                        controlHandler.removeCallbacks(controllerRunnable);
                        switch (getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_LANDSCAPE:
                                ivGuide.setBackgroundResource(R.drawable.player_guide_land);
                                break;
                            case Configuration.ORIENTATION_PORTRAIT:
                                ivGuide.setBackgroundResource(R.drawable.player_guide_port);
                                break;
                        }

                        int rotation = getWindowManager().getDefaultDisplay().getRotation();

                        switch (rotation) {
                            case Surface.ROTATION_0:
                                layoutGuide.setPadding(0, 0, 0, OneGramApplication.gSoftKeyNavigationHeight);
                                break;
                            case Surface.ROTATION_90:
                                layoutGuide.setPadding(0, 0, OneGramApplication.gSoftKeyNavigationHeight, 0);
                                break;
                            case Surface.ROTATION_180:
                                layoutGuide.setPadding(0, 0, 0, OneGramApplication.gSoftKeyNavigationHeight);
                                break;
                            case Surface.ROTATION_270:
                                layoutGuide.setPadding(0, 0, OneGramApplication.gSoftKeyNavigationHeight, 0);
                                break;
                        }
                    }
                });
                break;
            case R.id.video_btn_change_rotation:
                // Flips the saved rotation lock and applies it.
                screenSetting(true);
                break;
        }
    }

    /**
     * Applies CURRENT_SIZE to libVLC's scale and aspect ratio, measured against the decor view.
     * Scale 0 with no aspect ratio lets libVLC fit the video to the window.
     */
    private void changeMediaPlayerLayout() {
        if (mMediaPlayer == null)
            return;

        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();

        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                // Tracks marked LeftBottom or RightTop are stored sideways, so their width and
                // height are swapped before comparing.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoWidth = vtrack.width;
                    int videoHeight = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = swap;
                    }
                    // Non-square pixels widen the width: 1440 at a 4:3 sample ratio becomes
                    // 1440*4/3 = 1920.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;

                    float sw = width;
                    float sh = height;
                    float vw = videoWidth;
                    float vh = videoHeight;

                    float scale;
                    // The scale comes from the side that fills the window: a 1280x720 video on
                    // 2340x1080 gives 2.17 >= 1.78, so scale is 2340/1280, about 1.83, and the
                    // height overflows and is cropped.
                    if (sw / sh >= vw / vh)
                        scale = sw / vw;
                    else
                        scale = sh / vh;

                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    // Fill forces the display's real aspect, such as 2340:1080, so the picture
                    // stretches instead of cropping; sideways tracks get the ratio reversed.
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + realWidth + ":" + realHeight
                            : "" + realHeight + ":" + realWidth);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Picks the next index for a button press or the end of media. Presses clear the subtitle path
     * and load at once; end of media stops both tickers, drops the finished file's resume time and
     * defers to checkRepeatTypeAndPlay. With 3 items, next or end at index 2 gives 0, and previous
     * at 0 gives 2.
     */
    private void setChangePlayFile(int eventType) {
        int nowPos = 0;
        switch (eventType) {
            case NEXT_CLICK_EVENT:
                if (mediaInfoArray.size() > nowPlayPos + 1)
                    nowPos = nowPlayPos + 1;
                break;
            case PREV_CLICK_EVENT:
                nowPos = nowPlayPos - 1;
                if (nowPos < 0)
                    nowPos = mediaInfoArray.size() - 1;
                break;
            case PLAY_END_EVENT:
                stopPlayerThread();
                stopSubTitleThread();
                // The file played to its end, so no resume point is kept for it.
                if (nowPlayPos < mediaInfoArray.size())
                    RealmHelper.getInstance().deleteVideoPlayInfo(mediaInfoArray.get(nowPlayPos).path);
                if (mediaInfoArray.size() > nowPlayPos + 1)
                    nowPos = nowPlayPos + 1;

                checkRepeatTypeAndPlay(nowPos);
                return;
        }
        mSubTitlePath = "";
        nowPlayPos = nowPos;
        setPlayerInfo();
        playerStart(0);
    }

    /**
     * Off rewinds and stops on the same item; one reloads the same item and keeps its subtitle
     * path; all moves to nowPos, the next index or 0 after the last.
     */
    private void checkRepeatTypeAndPlay(int nowPos) {
        switch (nowRepeatType) {
            case TYPE_REPEAT_OFF:
                playerMoveTime(0);
                mMediaPlayer.stop();
                // The bar goes back too; where the ticker left it, Back would save a resume point.
                seekBar.setProgress(0);
                setPlayBtn(false);
                break;
            case TYPE_REPEAT_ONE:
                setPlayerInfo();
                playerStart(0);
                break;
            case TYPE_REPEAT_ALL:
                mSubTitlePath = "";
                nowPlayPos = nowPos;
                setPlayerInfo();
                playerStart(0);
                break;
        }
    }

    /**
     * Pads the controller away from the status bar and the navigation bar, whose side depends on
     * rotation. Work is done only when the rotation differs from the last call. mNowRotation
     * starts at 0, which equals Surface.ROTATION_0.
     */
    public void setControllerViewPadding(View view) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        // An unchanged rotation returns at once, so showController can call this on every show.
        if (rotation == mNowRotation) {
            return;
        } else {
            mNowRotation = rotation;
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                view.setPadding(0, OneGramApplication.gStatusBarHeight, 0, OneGramApplication.gSoftKeyNavigationHeight);
                break;
            case Surface.ROTATION_90:
                view.setPadding(0, OneGramApplication.gStatusBarHeight, OneGramApplication.gSoftKeyNavigationHeight, 0);
                break;
            case Surface.ROTATION_180:
                view.setPadding(0, OneGramApplication.gStatusBarHeight, 0, OneGramApplication.gSoftKeyNavigationHeight);
                break;
            case Surface.ROTATION_270:
                view.setPadding(OneGramApplication.gSoftKeyNavigationHeight, OneGramApplication.gStatusBarHeight, 0, 0);
                break;
        }
    }

    /**
     * Window flags and hidden system UI are set before super.onCreate and setContentView;
     * TextureView needs a hardware-accelerated window. The EventBus and noisy receiver
     * registrations made here are undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        }

        CommonUtils.hideSystemUI(this);

        super.onCreate(savedInstanceState);
        viewHandler = new Handler();
        controlHandler = new Handler();

        EventBus.getInstance().register(this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        OneGramAnalytics.getInstance().trackingType("VideoPlayer", "view");
        // Marks video as the current media kind; startPlayer writes it again on each start.
        PreferenceValue.setIntType(this, "separateMedia", MEDIA_VIDEO);

        setContentView(R.layout.activity_player);

        // Gesture switches are read only here, so a settings change applies from the next launch.
        canChangeBrightness = PreferenceValue.getBooleanType(this, "setBrightness", true);
        canChangeVolume = PreferenceValue.getBooleanType(this, "setVolume", true);
        canChangeGestureSkip = PreferenceValue.getBooleanType(this, "setGestureControl", true);

        mediaInfoArray = new ArrayList<>();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        displayWidth = SizeUtils.getInstance().getDisplayWidth();
        displayHeight = SizeUtils.getInstance().getDisplayHeight();
        realWidth = SizeUtils.getInstance().getRealDisplayWidth(this);
        realHeight = SizeUtils.getInstance().getRealDisplayHeight(this);

        controllerView = findViewById(R.id.root);

        brightnessLayout = findViewById(R.id.brightness_slider_container);
        brightnessCenterLayout = findViewById(R.id.video_layout_brightness);
        volumeLayout = findViewById(R.id.volume_slider_container);
        volumeCenterLayout = findViewById(R.id.video_layout_volume);
        ivBrightness = findViewById(R.id.video_brightness_image);
        ivVolume = findViewById(R.id.video_volume_image);
        txtSubtitle = findViewById(R.id.video_txt_subtitle);
        txtPlayerState = findViewById(R.id.video_txt_player_state);
        btnUnLock = findViewById(R.id.video_btn_unlock);
        btnPopupPlay = findViewById(R.id.video_btn_popup_play);
        btnSpeedControlPort = findViewById(R.id.video_btn_speed_control_port);
        btnSpeedControlLand = findViewById(R.id.video_btn_speed_control_land);
        btnPrev = findViewById(R.id.video_btn_prev);
        btnRev = findViewById(R.id.video_btn_rev);
        btnPause = findViewById(R.id.video_btn_pause);
        btnPlay = findViewById(R.id.video_btn_play);
        btnFwd = findViewById(R.id.video_btn_fwd);
        btnNext = findViewById(R.id.video_btn_next);
        btnRepeatLand = findViewById(R.id.video_btn_repeat_land);
        btnRepeatPort = findViewById(R.id.video_btn_repeat_port);
        btnDisplay = findViewById(R.id.video_btn_display);
        mControlView = findViewById(R.id.video_controller);
        mABRepeatLayout = findViewById(R.id.video_ab_repeat_layout);
        tbRepeatA = findViewById(R.id.ab_repeat_btn_a);
        tbRepeatB = findViewById(R.id.ab_repeat_btn_b);
        btnRotation = findViewById(R.id.video_btn_change_rotation);
        progress = findViewById(R.id.video_progress);
        ivGuide = findViewById(R.id.video_img_guide);
        layoutGuide = findViewById(R.id.video_layout_guide);
        volumeBar = findViewById(R.id.video_volume_slider);
        brightnessBar = findViewById(R.id.video_brightness_slider);

        progress.setVisibility(View.VISIBLE);
        mainLayout = findViewById(R.id.video_main_layout);

        mTexture = findViewById(R.id.player_view);
        // Playback setup waits for onSurfaceTextureAvailable.
        mTexture.setSurfaceTextureListener(this);

        // One-finger gestures on the main layout: a tap toggles the controller, a horizontal drag
        // scrubs, and a vertical drag sets brightness on the left half or volume on the right
        // half. While locked, a touch only flashes the lock state.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drags shorter than 36 dp on both axes count as a tap.
                int margin = SizeUtils.getInstance().convertDpToPixels(36, getBaseContext());
                // Only ACTION_DOWN, ACTION_MOVE and ACTION_UP are handled, and those carry no
                // pointer index bits, so the index is 0 in every handled case.
                int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false declines the gesture, so while locked the MOVE and UP
                        // cases below get nothing unless the layout consumes the down itself.
                        if (isLock) {
                            btnUnLock.setVisibility(View.VISIBLE);
                            txtPlayerState.setVisibility(View.VISIBLE);
                            txtPlayerState.setText(getResources().getString(R.string.activity_player_lock));
                            delayedHideAllLayout(HIDEVIEWTIME);
                            return false;
                        }
                        if (!isLock) {
                            canShowController = true;
                            canMove = false;
                            canEditPlayer = false;
                            canEditDisplay = false;
                            baseX = event.getX(index);
                            baseY = event.getY(index);
                            brightness = brightnessBar.getProgress();
                            nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                            // A touch-down while a slider panel is open closes it; a drag can
                            // still follow from this point.
                            if (brightnessCenterLayout.getVisibility() == View.VISIBLE) {
                                brightnessCenterLayout.setVisibility(View.GONE);
                                brightnessLayout.setVisibility(View.GONE);
                                return true;
                            }

                            if (volumeCenterLayout.getVisibility() == View.VISIBLE) {
                                volumeCenterLayout.setVisibility(View.GONE);
                                volumeLayout.setVisibility(View.GONE);
                                return true;
                            }

                            if (txtPlayerState.getVisibility() == View.VISIBLE) {
                                txtPlayerState.setVisibility(View.GONE);
                            }

                            // A tap on a shown controller hides it; canShowController false keeps
                            // the UP from showing it again.
                            if (mControlView.getVisibility() == View.VISIBLE) {
                                canShowController = false;

                                controlHandler.removeCallbacks(controllerRunnable);
                                hideController();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (isLock || mMediaPlayer == null)
                            break;
                        diffX = (long) Math.ceil(event.getX(index) - baseX);
                        diffY = (long) Math.ceil(event.getY(index) - baseY);
                        // The first axis to pass the margin wins and canMove latches it:
                        // horizontal scrubs from the current time, vertical adjusts the display.
                        if (Math.abs(diffX) > margin && Math.abs(diffX) > Math.abs(diffY) && !canMove) {
                            selectTime = mMediaPlayer.getTime();
                            canEditPlayer = true;
                            canMove = true;
                            delayedHideAllLayout(0);
                        } else if (Math.abs(diffY) > margin && Math.abs(diffX) <= Math.abs(diffY) && !canMove) {
                            canEditDisplay = true;
                            canMove = true;
                            delayedHideAllLayout(0);
                        }

                        if (canMove) {
                            if (Math.abs(diffX) > Math.abs(diffY) && canEditPlayer && canChangeGestureSkip) {
                                txtPlayerState.setVisibility(View.VISIBLE);
                                if (mControlView.getVisibility() == View.GONE) {
                                    showController();
                                    CommonUtils.showSystemUI(VlcPlayerActivity.this);
                                }
                                // Stops the UI ticker so it does not overwrite the previewed
                                // position; ACTION_UP restarts it.
                                playerThread.shutdownNow();
                                // Each pixel is 50 ms: 100 px right from 30000 ms previews 35000
                                // ms. Past the length the bar pins to the end, and the SeekBar
                                // clamps values below 0 itself.
                                txtPlayerState.setText(CommonUtils.longToFormattedString("%02d:%02d:%02d", selectTime + (diffX * 50), mMediaPlayer.getLength()));
                                if ((selectTime + (diffX * 50)) > mMediaPlayer.getLength())
                                    seekBar.setProgress((int) mMediaPlayer.getLength());
                                else
                                    seekBar.setProgress((int) (selectTime + (diffX * 50)));
                            } else if (Math.abs(diffY) >= Math.abs(diffX) && canEditDisplay) {
                                // The side is chosen by the start X. Upward drags give a negative
                                // diffY and raise the value: 400 px up on a 2000 px display gives
                                // ceil(-34) = -34, adding 34 to the start value before clamping to
                                // 5..100.
                                if (baseX < displayWidth / 2 && canChangeBrightness) {
                                    brightnessLayout.setVisibility(View.VISIBLE);
                                    brightnessCenterLayout.setVisibility(View.VISIBLE);
                                    double value = Math.ceil(diffY * 1.7 * 100 / displayHeight);
                                    double desBrightness = brightness - value;
                                    if (desBrightness > 100) {
                                        desBrightness = 100;
                                    } else if (desBrightness < 5) {
                                        desBrightness = 5;
                                    }

                                    // The window is written only when the whole-number value
                                    // changes; screenBrightness takes 0..1, so 60 becomes 0.6.
                                    if (!String.valueOf((int) desBrightness).equals(txtBrightness.getText().toString())) {
                                        txtBrightness.setText((int) desBrightness + "");
                                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                                        lp.screenBrightness = (float) (desBrightness / 100);
                                        getWindow().setAttributes(lp);
                                        brightnessBar.setProgress((int) desBrightness);
                                    }
                                } else if (baseX > displayWidth / 2 && canChangeVolume) {
                                    showVolumeControlLayout();
                                    // The same scale over maxVolume: with a maximum of 15, 400 px
                                    // up gives ceil(-5.1) = -5, adding five steps; results below 1
                                    // become 0.
                                    double value = Math.ceil(diffY * 1.7 * maxVolume / displayHeight);
                                    double desVolume = nowVolume - value;
                                    if (desVolume > maxVolume) {
                                        desVolume = maxVolume;
                                    } else if (desVolume < 1) {
                                        desVolume = 0;
                                    }
                                    volumeImageChange((int) desVolume);
                                    if (!String.valueOf((int) desVolume).equals(txtVolume.getText().toString())) {
                                        txtVolume.setText((int) desVolume + "");
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) desVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                        volumeBar.setProgress((int) desVolume);
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The center panels fade after HIDEVIEWTIME whatever the gesture was.
                        delayedHideAllLayout(HIDEVIEWTIME);
                        if (canEditPlayer && canChangeGestureSkip) {
                            // Seeks to the previewed bar value and restarts the ticker stopped
                            // during the drag.
                            playerMoveTime(seekBar.getProgress());
                            startPlayerThread();
                            selectTime = 0;

                            return false;
                        } else if (canEditDisplay && canChangeBrightness || (canEditDisplay && canChangeVolume)) {
                            // Brightness is saved after any vertical drag, including a volume one,
                            // so the next launch starts from the bar's value.
                            PreferenceValue.setIntType(VlcPlayerActivity.this.getApplicationContext(), "brightnessValue", brightnessBar.getProgress());
                            return false;
                        } else if (isRepeatMode) {
                            isRepeatMode = false;
                            mABRepeatLayout.setVisibility(View.GONE);
                            hideController();
                            return false;
                        } else if (canShowController && mControlView.getVisibility() == View.GONE) {
                            showController();
                            CommonUtils.showSystemUI(VlcPlayerActivity.this);
                        }
                        break;
                }
                return true;
            }
        });

        // Saved brightness in percent, default 60, applied to the window as 0.6.
        brightnessBar.setProgress(PreferenceValue.getIntType(this, "brightnessValue", 60));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = PreferenceValue.getIntType(this, "brightnessValue", 60) / 100f;
        getWindow().setAttributes(lp);
        // The sliders are half the display height; onConfigurationChanged redoes this after
        // rotation.
        brightnessBar.getLayoutParams().height = displayHeight / 2;
        // The volume bar counts stream steps from 0 to maxVolume.
        volumeBar.setMax(maxVolume);
        volumeBar.getLayoutParams().height = displayHeight / 2;
        txtName = findViewById(R.id.video_txt_title);
        txtBrightness = findViewById(R.id.video_txt_brightness);
        txtVolume = findViewById(R.id.video_txt_volume);

        txtNowTime = findViewById(R.id.video_txt_currentTime);
        txtTotalTime = findViewById(R.id.video_txt_totalDuration);

        seekBar = findViewById(R.id.video_seekbar);
        initSetting();
        setScreenInfo();

        // With background play on, the notification service starts now; Android O and later need
        // the foreground-service call here.
        if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false)) {
            videoNotiIntent = new Intent(VlcPlayerActivity.this, VideoNotiService.class);
            videoNotiIntent.putExtra("notiMedia", MEDIA_VIDEO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(videoNotiIntent);
            } else {
                startService(videoNotiIntent);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the bar stops the UI ticker so its updates do not fight the thumb; the
                // seek happens on release.
                showController();
                delayedHideAllLayout(0);
                playerThread.shutdownNow();
                viewHandler.removeCallbacks(hideCenterView);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;
                // The bar is in ms because its max is the media length, so its progress is the
                // seek target.
                startPlayerThread();
                playerMoveTime(seekBar.getProgress());
            }
        });
    }

    /**
     * Swaps the portrait and landscape variants of the speed and repeat buttons and aligns the
     * transport icons for the orientation; the guide image follows only while shown.
     */
    private void setScreenInfo() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                btnPopupPlay.setScaleType(ImageView.ScaleType.FIT_START);
                btnSpeedControlPort.setVisibility(View.GONE);
                btnSpeedControlLand.setVisibility(View.VISIBLE);
                btnPrev.setScaleType(ImageView.ScaleType.FIT_START);
                btnRev.setScaleType(ImageView.ScaleType.FIT_START);
                btnPause.setScaleType(ImageView.ScaleType.CENTER);
                btnPlay.setScaleType(ImageView.ScaleType.CENTER);
                btnFwd.setScaleType(ImageView.ScaleType.FIT_END);
                btnNext.setScaleType(ImageView.ScaleType.FIT_END);
                btnRepeatLand.setVisibility(View.VISIBLE);
                btnRepeatPort.setVisibility(View.GONE);
                btnDisplay.setScaleType(ImageView.ScaleType.FIT_END);
                if (ivGuide.getVisibility() == View.VISIBLE)
                    ivGuide.setBackgroundResource(R.drawable.player_guide_land);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                btnPopupPlay.setScaleType(ImageView.ScaleType.CENTER);
                btnSpeedControlPort.setVisibility(View.VISIBLE);
                btnSpeedControlLand.setVisibility(View.GONE);
                btnPrev.setScaleType(ImageView.ScaleType.CENTER);
                btnRev.setScaleType(ImageView.ScaleType.CENTER);
                btnPause.setScaleType(ImageView.ScaleType.CENTER);
                btnPlay.setScaleType(ImageView.ScaleType.CENTER);
                btnFwd.setScaleType(ImageView.ScaleType.CENTER);
                btnNext.setScaleType(ImageView.ScaleType.CENTER);
                btnRepeatLand.setVisibility(View.GONE);
                btnRepeatPort.setVisibility(View.VISIBLE);
                btnDisplay.setScaleType(ImageView.ScaleType.CENTER);
                if (ivGuide.getVisibility() == View.VISIBLE)
                    ivGuide.setBackgroundResource(R.drawable.player_guide_port);
                break;
        }
    }

    /**
     * Switches only between GONE and VISIBLE and skips the call when already there; an INVISIBLE
     * bar is left as it is.
     */
    private void setVisibilityProgress(int visibilityProgress) {
        if (visibilityProgress == View.VISIBLE) {
            if (progress.getVisibility() == View.GONE)
                progress.setVisibility(visibilityProgress);
        } else {
            if (progress.getVisibility() == View.VISIBLE)
                progress.setVisibility(visibilityProgress);
        }
    }

    /**
     * Turns the screen to match the first video track: taller than wide asks for portrait,
     * otherwise landscape, and square or zero sizes fall back to landscape. screenSetting then
     * applies the saved rotation lock.
     */
    private void initScreen() {
        if (mMediaPlayer == null)
            return;

        Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();

        if (vtrack == null)
            return;

        int width = vtrack.width;
        int height = vtrack.height;

        if (height != width && height != 0 && width != 0) {
            final boolean portrait = height > width;
            setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        screenSetting(false);
    }

    /**
     * Shows next and previous only when enabled in settings, keeping their space when hidden, and
     * reads the skip step in seconds: 10 becomes 10000 ms.
     */
    private void initSetting() {
        if (PreferenceValue.getBooleanType(this, "showVideoChangeBtn", false)) {
            btnNext.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.INVISIBLE);
            btnPrev.setVisibility(View.INVISIBLE);
        }

        mSkipMs = PreferenceValue.getIntType(this, "skipTimeValue", BASE_SKIP_TIME_VALUE) * 1000;
    }

    /**
     * Clears the old cues and text first so nothing stale shows while the new file loads. On
     * success the parsed lists replace the old ones, the starting cue is found for the current
     * time and the ticker starts; with no cues startSubTitleThread starts nothing.
     */
    private void setSubTitleInfo(String subPath) {
        mSubTitlePath = subPath;

        txtSubtitle.setText("");
        arrSubtitleIdx.clear();
        arrSubtitleData.clear();

        SubTitleHelper.getSubTitleInfo(VlcPlayerActivity.this, mSubTitlePath, new SubTitleHelper.GetSubTitleListener() {
            @Override
            public void onSuccess(ArrayList<Pair<Long, Long>> arrIdx, ArrayList<SubTitleData> arrData) {
                arrSubtitleIdx = arrIdx;
                arrSubtitleData = arrData;
                setSubTitleIdx();
                startSubTitleThread();
            }
        });
    }

    /**
     * Adds one URL item titled from the decoded URL, then loads at once or, on mobile data, only
     * after the user agrees; cancelling closes the player. Java always supports UTF-8, so the item
     * is always added.
     */
    private void urlPlaySetting(String playUrl, final boolean isClickEvent) {
        MediaItem mediaInfo = new MediaItem();

        mUrlPath = playUrl;
        try {
            mediaInfo.path = mUrlPath;
            mediaInfo.title = CommonUtils.trimToFileTitle(URLDecoder.decode(mUrlPath, "UTF-8"));
            mediaInfoArray.add(mediaInfo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (NetworkManager.isMobileDataActive(this)) {
            DialogUtils.showBasicTextDialog(this, getString(R.string.str_alert), getString(R.string.str_network_commit_msg), false,
                    new DialogUtils.OnClickListener() {
                        @Override
                        public void onOkClick() {
                            loadPlayTimeSetting(mUrlPath, isClickEvent);
                        }

                        @Override
                        public void onCancelClick() {
                            finish();
                        }
                    });
        } else {
            loadPlayTimeSetting(mUrlPath, isClickEvent);
        }
    }

    /**
     * Builds mediaInfoArray from the intent and starts loading. A VIEW intent gives one item,
     * either an http(s) URL or a local URI read through a resolved path or else a read-only
     * descriptor. Other launches carry extras: a video list query, a popup hand-back with
     * nowSeekPos, or a URL. Without storage permission the activity closes at once.
     */
    private void setFileInfo(Intent intent) {
        /* 권한 체크 */
        if (!PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            CommonUtils.moveToPermissionSetView(this, getString(R.string.activity_player_dialog_msg));
            finish();
            return;
        }

        if (intent != null) {
            // nowPos and forceClick are read for every launch; forceClick makes
            // loadPlayTimeSetting resume without asking.
            nowPlayPos = intent.getIntExtra("nowPos", 0);
            final boolean isClickEvent = intent.getBooleanExtra("forceClick", false);

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                mediaInfoArray = new ArrayList<>();
                MediaItem mediaInfo = new MediaItem();

                if (intent.getScheme() == null) {
                    ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_play));
                    finish();
                    return;
                }

                // http and https stream from the network; any other scheme is resolved on the
                // device.
                if (intent.getScheme().equals("http") || intent.getScheme().equals("https")) {
                    urlPlaySetting(intent.getDataString(), isClickEvent);
                } else {
                    String path = "";
                    String convertPath = RealPathUtil.getRealPath(this, intent.getData());

                    // With no file path the descriptor opened here is what setPlayerInfo plays and
                    // closeFileDescriptors later closes; the URI's path only serves as path and
                    // title.
                    if (convertPath == null) {
                        ContentResolver cr = getContentResolver();
                        try {
                            mediaInfo.parcelFileDescriptor = cr.openFileDescriptor(intent.getData(), "r");
                            mediaInfo.fileDescriptor = mediaInfo.parcelFileDescriptor.getFileDescriptor();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        path = intent.getData().getPath();
                    } else {
                        path = convertPath;
                    }
                    mediaInfo.path = path;
                    mediaInfo.title = CommonUtils.trimToFileTitle(path);
                    mediaInfoArray.add(mediaInfo);
                    fileType = TYPE_VIDEO;
                    loadPlayTimeSetting(path, isClickEvent);
                }
            } else if (intent.getExtras() != null) {
                // TYPE_VIDEO is the default when the intent has no fileType extra.
                fileType = intent.getIntExtra("fileType", TYPE_VIDEO);
                if (fileType == TYPE_VIDEO) {
                    mArrayType = intent.getIntExtra("arrayType", 0);
                    mFolderPath = intent.getStringExtra("folderPath") == null ? "" : intent.getStringExtra("folderPath");
                    mSearchData = intent.getStringExtra("searchData") == null ? "" : intent.getStringExtra("searchData");

                    mediaInfoArray = MediaManager.getInstance().getVideoArray(mArrayType, mFolderPath, mSearchData);
                    // A missing or empty list closes the player with a toast.
                    if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
                        ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_found_path));
                        finish();
                        return;
                    }

                    // The popup hands back its subtitle and sync offset.
                    mSubTitlePath = intent.getStringExtra("subTitlePath");
                    syncTime = intent.getLongExtra("subtitleSync", 0);

                    // -1 means a normal launch: the index is clamped to the list, so 5 in a list
                    // of 3 becomes 2, and the resume time is looked up.
                    if (intent.getLongExtra("nowSeekPos", -1) == -1) {
                        if (mediaInfoArray.size() - 1 <= nowPlayPos) {
                            nowPlayPos = mediaInfoArray.size() - 1;
                        }
                        loadPlayTimeSetting(mediaInfoArray.get(nowPlayPos).path, isClickEvent);
                    } else {
                        nowSeekPos = intent.getLongExtra("nowSeekPos", -1);
                        // A popup hand-back plays from the popup's position without a resume
                        // prompt.
                        setPlayerInfo();
                        playerStart(nowSeekPos);
                    }
                } else if (fileType == TYPE_VIDEO_URL) {
                    mediaInfoArray = new ArrayList<>();
                    String urlAddr = intent.getStringExtra("urlAddr") == null ? "" : intent.getStringExtra("urlAddr");
                    urlPlaySetting(urlAddr, isClickEvent);
                }
            }
        }
        // Applies the saved repeat mode without advancing it.
        setRepeatBtnBg(changeRepeatType(false));
        txtName.setSelected(true);
    }

    /**
     * The local isLock is the saved rotation lock, not the touch-lock field. A click flips the
     * preference; the saved value, default true, then picks locked or sensor orientation and the
     * button icon.
     */
    private void screenSetting(boolean isClickEvent) {
        boolean isLock = PreferenceValue.getBooleanType(VlcPlayerActivity.this, "rotationLock", true);

        if (isClickEvent)
            PreferenceValue.setBooleanType(VlcPlayerActivity.this, "rotationLock", !isLock);

        if (PreferenceValue.getBooleanType(VlcPlayerActivity.this, "rotationLock", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            btnRotation.setImageResource(R.drawable.btn_chang_rotation_lock);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            btnRotation.setImageResource(R.drawable.btn_chang_rotation);
        }
    }

    /**
     * Chooses the start point from the saved play time: an empty path, no record or a time of 0 or
     * less starts at 0; forceClick resumes. Otherwise the setPlayOption preference resumes,
     * restarts, or asks in a dialog whose two answers take those same two paths.
     */
    private void loadPlayTimeSetting(String path, boolean isClickEvent) {
        final VideoTable videoTable = RealmHelper.getInstance().selectVideoPlayTime(path);

        if (TextUtils.isEmpty(path) || videoTable == null || videoTable.realmGet$playTime() <= 0L) {
            nowSeekPos = 0L;
            setPlayerInfo();
            playerStart(nowSeekPos);
            return;
        }
        int playTimeDefaultValue = PreferenceValue.getIntType(this, "setPlayOption", 0);

        if (isClickEvent) {
            nowSeekPos = videoTable.realmGet$playTime();
            setPlayerInfo();
            playerStart(nowSeekPos);
            return;
        }

        switch (playTimeDefaultValue) {
            case LOAD_PLAY:
                nowSeekPos = videoTable.realmGet$playTime();
                setPlayerInfo();
                playerStart(nowSeekPos);
                break;
            case RESET_PLAY:
                nowSeekPos = 0L;
                setPlayerInfo();
                playerStart(nowSeekPos);
                break;
            case SHOW_DIALOG:
                playLock = true;
                DialogUtils.showBasicTextDialog(this, getResources().getString(R.string.activity_player_load_play),
                        getResources().getString(R.string.activity_player_load_play_content), false,
                        new DialogUtils.OnClickListener() {
                            @Override
                            public void onOkClick() {
                                playLock = false;
                                nowSeekPos = videoTable.realmGet$playTime();
                                setPlayerInfo();
                                playerStart(nowSeekPos);
                            }

                            @Override
                            public void onCancelClick() {
                                playLock = false;
                                nowSeekPos = 0L;
                                setPlayerInfo();
                                playerStart(nowSeekPos);
                            }
                        });
                break;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // After playerResume the surface is back: a fresh player reloads the current item and
        // seeks to the seek-bar value with background play, or else to the position saved in
        // onPause.
        if (isReCreate) {
            initPlayer();
            setPlayerInfo();
            if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false)) {
                playerStart(seekBar.getProgress());
            } else {
                playerStart(nowSeekPos);
            }
        } else {
            // First surface: playback can start only from now on, so the launch intent is read
            // here.
            isCreated = true;
            setFileInfo(getIntent());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player must stop drawing before the surface goes away; with background play it
        // keeps playing without a picture.
        if (mMediaPlayer != null) {
            if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false))
                mMediaPlayer.getVLCVout().detachViews();
            else
                mMediaPlayer.release();
        }
        //Returns true if the texture can be released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * Releases any previous player, then builds LibVLC with OpenSL ES audio output and verbose
     * logging, attaches the TextureView and this activity's callbacks, and sizes the window to the
     * decor. A failure is logged and toasted.
     */
    private void initPlayer() {
        playerRelease();

        try {
            final ArrayList<String> args = new ArrayList<>();
            args.add("--aout=opensles");
            args.add("-vvv");
            libvlc = new LibVLC(getApplicationContext(), args);
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);

            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mTexture);
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);
            mMediaPlayer.getVLCVout().setWindowSize(getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());
        } catch (final Exception e) {
            Log.e("TAG", "error : " + e);
            ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_play));
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    /**
     * Loads the item at nowPlayPos into the player, building one if needed, and shows its title.
     * The Media comes from the open descriptor, from a Uri for URL playback, or from the path,
     * with hardware decoding on. Before the surface exists or with an empty list it does nothing.
     */
    private void setPlayerInfo() {
        if (!isCreated)
            return;

        if (mediaInfoArray.size() == 0)
            return;

        if (libvlc == null) {
            initPlayer();
        }

        txtName.setText(mediaInfoArray.get(nowPlayPos).title);

        Media media;
        if (mediaInfoArray.get(nowPlayPos).fileDescriptor != null) {
            media = new Media(libvlc, mediaInfoArray.get(nowPlayPos).fileDescriptor);
            // desc records the descriptor's size in bytes, or -1 when it is not known.
            mediaInfoArray.get(nowPlayPos).desc = mediaInfoArray.get(nowPlayPos).parcelFileDescriptor.getStatSize();
        } else if (!TextUtils.isEmpty(mUrlPath)) {
            media = new Media(libvlc, Uri.parse(mediaInfoArray.get(nowPlayPos).path));
        } else {
            media = new Media(libvlc, mediaInfoArray.get(nowPlayPos).path);
        }
        media.setHWDecoderEnabled(true, true);
        mMediaPlayer.setMedia(media);
        // setMedia holds its own reference, so this local one is released at once.
        media.release();
        mMediaPlayer.setSpuDelay(-2147483647);
    }

    private void setPlaySpeed(float rate) {
        mMediaPlayer.setRate(rate);
    }

    /**
     * Seeks and shows the spinner until a time or position event hides it; -1 only shows the
     * spinner. After a seek the cue index is recomputed and the old line cleared, since the
     * subtitle ticker scans forward only.
     */
    private void playerMoveTime(long time) {
        if (mMediaPlayer == null)
            return;

        progress.setVisibility(View.VISIBLE);
        if (time != -1) {
            mMediaPlayer.setTime(time);
            setSubTitleIdx();
            if (!TextUtils.isEmpty(txtSubtitle.getText().toString()))
                txtSubtitle.setText("");
        }
    }

    /**
     * Nothing happens before the surface exists; otherwise a player is built on demand, play
     * starts both tickers, and the seek follows the play call.
     */
    private void playerStart(long playMsec) {
        if (!isCreated)
            return;

        if (libvlc == null) {
            initPlayer();
        }
        startPlayer(true);

        playerMoveTime(playMsec);
    }

    /**
     * Stops both tickers and the notification service, then stops, detaches and releases the
     * player and LibVLC. A second call finds libvlc null and only repeats the ticker and service
     * stops.
     */
    private void playerRelease() {
        stopPlayerThread();
        stopSubTitleThread();

        if (videoNotiIntent != null) {
            stopService(videoNotiIntent);
        }

        // Without a LibVLC there is no player left to stop.
        if (libvlc == null)
            return;

        if (mMediaPlayer != null && !mMediaPlayer.isReleased())
            mMediaPlayer.stop();

        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mMediaPlayer.release();

        libvlc.release();
        libvlc = null;
    }

    /**
     * Restarts a paused player, then marks a re-create and re-attaches as surface listener. An
     * already available texture does not fire its callback again, so it is called directly here,
     * which rebuilds the player through initPlayer.
     */
    private void playerResume() {
        if (libvlc != null && isCreated && !mMediaPlayer.isPlaying())
            startPlayer(true);

        if (mMediaPlayer != null && isCreated) {
            isReCreate = true;
            mTexture.setSurfaceTextureListener(this);
            if (mTexture.isAvailable()) {
                onSurfaceTextureAvailable(
                        mTexture.getSurfaceTexture(),
                        mTexture.getWidth(),
                        mTexture.getHeight());
            }
        }
    }

    /**
     * Tears down playback and closes the activity before handing off to PopUpPlayerService;
     * setFileInfo reads the same extras when the popup sends the user back.
     */
    private void startPopupService(long nowCurrent) {
        playerRelease();
        stopPlayerThread();
        stopSubTitleThread();
        finish();

        Intent intent = new Intent(this, PopUpPlayerService.class);
        intent.setAction("popupPlayer");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fileType", TYPE_VIDEO);
        intent.putExtra("nowPos", nowPlayPos);
        intent.putExtra("nowSeekPos", nowCurrent);
        intent.putExtra("subtitleSync", syncTime);
        intent.putExtra("arrayType", mArrayType);
        intent.putExtra("folderPath", mFolderPath);
        intent.putExtra("searchData", mSearchData);
        intent.putExtra("subTitlePath", mSubTitlePath);
        startService(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        playerResume();
        // The overlay settings screen sets no result, so the permission itself is checked.
        if (requestCode == REQ_CODE_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
            resultCode = RESULT_OK;

        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case TYPE_FILE:
                        // The path is only stored; the next MediaChanged loads it.
                        mSubTitlePath = RealPathUtil.getRealPath(this, data.getData());
                        break;
                    case REQ_CODE_OVERLAY_PERMISSION:
                        startPopupService(mMediaPlayer.getTime());
                        break;
                }
        }
    }

    /**
     * Finds the cue index for the player time: the cue containing it, or in a gap the cue just
     * before. Before the first cue it is 0; at or past the last end the ticker stops. With cues
     * [1000,3000) and [5000,7000), 4000 ms gives 0 and nothing shows until 5000.
     */
    private void setSubTitleIdx() {
        if (arrSubtitleIdx == null)
            return;
        // Raw player time, without syncTime.
        long curtime = mMediaPlayer.getTime();

        if (arrSubtitleIdx.size() == 0 || (arrSubtitleIdx.size() > 0 && arrSubtitleIdx.get(0).first > curtime)) {
            stIdx = 0;
            return;
        }

        if (arrSubtitleIdx.get(arrSubtitleIdx.size() - 1).second <= curtime) {
            stopSubTitleThread();
            stIdx = 0;
            return;
        }

        for (int i = 0; i < arrSubtitleIdx.size(); i++) {
            if (arrSubtitleIdx.get(i).first <= curtime && curtime < arrSubtitleIdx.get(i).second) {
                stIdx = i;
                break;
            } else {
                if (arrSubtitleIdx.get(i).second <= curtime) {
                    if (i + 1 < arrSubtitleIdx.size() && arrSubtitleIdx.get(i + 1).first > curtime) {
                        stIdx = i;
                        break;
                    }
                }
            }
        }
    }

    private void stopSubTitleThread() {
        if (subtitleThread != null)
            subtitleThread.shutdownNow();
    }

    /**
     * Replaces any running subtitle ticker with one that every 50 ms finds the cue at the synced
     * time and pushes its text; with no cues nothing starts.
     */
    private void startSubTitleThread() {
        if (arrSubtitleData == null || arrSubtitleData.size() == 0)
            return;

        if (subtitleThread != null)
            subtitleThread.shutdownNow();

        subtitleThread = Executors.newSingleThreadScheduledExecutor();
        subtitleThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer == null)
                    return;

                // A length of 0 means no media info yet, so the tick is skipped.
                if (mMediaPlayer.getLength() == 0)
                    return;

                long curTime = getCurrentTime() + syncTime;
                // The scan only moves forward from stIdx. Any backward seek must reset stIdx
                // through setSubTitleIdx, as playerMoveTime does. Cues are taken to be sorted by
                // start time.
                // Between cues the text is cleared.
                String text = "";
                for (int i = stIdx; i < arrSubtitleData.size(); ++i) {
                    if (arrSubtitleData.get(i).getStTime() <= curTime && curTime < arrSubtitleData.get(i).getEdTime()) {
                        stIdx = i;
                        // Newlines become <br> because the text is rendered through Html.fromHtml.
                        text = arrSubtitleData.get(i).getText().replaceAll("\n", "<br>");
                        break;
                    }
                }
                changeSubTitle(text);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);   // 50msec
    }

    /**
     * Runs on the ticker thread; only a change in text is posted to the UI thread, so the view is
     * not reset every 50 ms.
     */
    private void changeSubTitle(final String text) {
        if (text.equals(txtSubtitle.getText().toString()))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtSubtitle.setText(Html.fromHtml(text));
            }
        });
    }

    private void stopPlayerThread() {
        if (playerThread != null)
            playerThread.shutdownNow();
    }

    /**
     * Replaces the UI ticker with one that every 50 ms enforces the A-B loop and updates the clock
     * text and seek bar on the UI thread. The player's own subtitle track is turned off first,
     * since this activity draws subtitles itself.
     */
    private void startPlayerThread() {
        if (mMediaPlayer == null)
            return;

        if (playerThread != null)
            playerThread.shutdownNow();

        if (mMediaPlayer.getSpuTrack() != -1) {
            mMediaPlayer.setSpuTrack(-1);
        }

        playerThread = Executors.newSingleThreadScheduledExecutor();
        playerThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The ticker stops itself once the player it reads has been released.
                if (mMediaPlayer.isReleased()) {
                    playerThread.shutdownNow();
                    return;
                }

                if (mMediaPlayer.getLength() == 0)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (repeatStart != -100 && repeatEnd != -100) {
                            // Jumps back to A when more than 2 s before A or past B. With A 10000
                            // and B 20000: at 7000 it jumps, at 8500 it plays on into A, at 20050
                            // it returns to 10000. Zeroing lastPlayTimeGlobal drops the wall-clock
                            // addition after the jump.
                            if (repeatStart > mMediaPlayer.getTime() + 2000) {
                                mMediaPlayer.setTime(repeatStart);
                                lastPlayTimeGlobal = 0;
                            } else {
                                if (repeatEnd < mMediaPlayer.getTime()) {
                                    mMediaPlayer.setTime(repeatStart);
                                    lastPlayTimeGlobal = 0;
                                }
                            }
                        }
                        txtNowTime.setText(CommonUtils.longToFormattedString("%02d:%02d:%02d", getCurrentTime()));
                        seekBar.setProgress((int) getCurrentTime());
                    }
                });
            }
        }, 50, 50, TimeUnit.MILLISECONDS);   // 50msec
    }

    /**
     * Undoes onCreate's registrations, releases the player before closing the descriptors it may
     * read, and removes pending hide callbacks.
     */
    @Override
    protected void onDestroy() {
        ProgressDialogUtils.hideLoading();
        EventBus.getInstance().unregister(this);
        unregisterReceiver(noisyReceiver);
        FocusChangeCheckUtils.unRequestFocus();
        playerRelease();
        closeFileDescriptors();
        if (controlHandler != null)
            controlHandler.removeCallbacks(controllerRunnable);
        if (viewHandler != null)
            viewHandler.removeCallbacks(hideCenterView);
        OneGramAnalytics.getInstance().trackingType("VideoPlayer", "close");
        super.onDestroy();
    }

    /**
     * Releases playback and, for non-URL items not at the end, saves the seek-bar position as the
     * resume point before finishing. A bar at its max counts as finished and saves nothing.
     */
    private void finishProcess() {
        playerRelease();
        stopPlayerThread();
        stopSubTitleThread();
        if (fileType != TYPE_VIDEO_URL) {
            if (seekBar.getProgress() != seekBar.getMax()) {
                if (mediaInfoArray != null && nowPlayPos < mediaInfoArray.size())
                    RealmHelper.getInstance().insertOrUpdateVideoPlayInfo(mediaInfoArray.get(nowPlayPos).path, seekBar.getProgress());
            }
        }
        finish();
    }

    /**
     * Back does nothing while the screen is locked.
     */
    @Override
    public void onBackPressed() {
        if (isLock) {
            return;
        } else {
            finishProcess();
        }
    }

    /**
     * isActive is set first in every case; resuming needs the keyguard gone, storage permission,
     * no call in progress, no user pause, and something loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return;
        }

        if (!PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            CommonUtils.moveToPermissionSetView(this, getString(R.string.activity_player_dialog_msg));
            finish();
            return;
        }

        if (isCallEvent)
            return;

        if (!isPlaying)
            return;

        if (mediaInfoArray == null && TextUtils.isEmpty(mUrlPath)) {
            return;
        }
        playerResume();
    }

    /**
     * true shows the pause button, meaning playback is running.
     */
    private void setPlayBtn(boolean isPause) {
        if (isPause) {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * A notification tap only brings the player forward; any other new intent releases the player
     * and its descriptors and loads a new playlist.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("notiClick", false))
            return;
        playerRelease();
        closeFileDescriptors();
        setFileInfo(intent);
    }

    /**
     * Closes the descriptors that setFileInfo opened for content without a file path, once no
     * player reads them.
     */
    private void closeFileDescriptors() {
        if (mediaInfoArray == null)
            return;
        for (MediaItem item : mediaInfoArray) {
            if (item.parcelFileDescriptor == null)
                continue;
            try {
                item.parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showVolumeControlLayout() {
        volumeLayout.setVisibility(View.VISIBLE);
        volumeCenterLayout.setVisibility(View.VISIBLE);
        hideController();
    }

    /**
     * Reschedules hideCenterView; 0 hides the panels on the next pass of the main loop.
     */
    private void delayedHideAllLayout(int time) {
        viewHandler.removeCallbacks(hideCenterView);
        viewHandler.postDelayed(hideCenterView, time);
    }

    /**
     * Hides the lock hint, the unlock button and both slider panels; the controller is separate.
     */
    private Runnable hideCenterView = new Runnable() {
        @Override
        public void run() {
            btnUnLock.setVisibility(View.GONE);
            txtPlayerState.setVisibility(View.GONE);
            brightnessCenterLayout.setVisibility(View.GONE);
            brightnessLayout.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);
            volumeCenterLayout.setVisibility(View.GONE);
        }
    };

    private void volumeImageChange(int desVolume) {
        // The icon shows off only at 0.
        if (desVolume < 1) {
            ivVolume.setImageResource(R.drawable.icon_off_volume);
        } else if (desVolume >= 1) {
            ivVolume.setImageResource(R.drawable.icon_on_volume);
        }
    }

    /**
     * Back is handled here on release. Volume keys step the music stream once per release and show
     * the volume panel with the new level.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int currentVolume = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return false;
            case KeyEvent.KEYCODE_VOLUME_UP:
                delayedHideAllLayout(HIDEVIEWTIME);
                showVolumeControlLayout();
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                txtVolume.setText(currentVolume + "");
                volumeBar.setProgress(currentVolume);
                volumeImageChange(currentVolume);
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                delayedHideAllLayout(HIDEVIEWTIME);
                showVolumeControlLayout();
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                txtVolume.setText(currentVolume + "");
                volumeBar.setProgress(currentVolume);
                volumeImageChange(currentVolume);
                return false;
        }
        return false;
    }

    /**
     * Volume presses are consumed so the system does not change the volume on key-down;
     * ADJUST_SAME with no flags changes nothing. A held key repeats only key-downs, so a long
     * press still moves one step, on release.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                delayedHideAllLayout(0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                delayedHideAllLayout(0);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
                return true;
        }
        return false;
    }

    /**
     * Keeps the current position for a later re-create unless the keyguard is up or the player has
     * no position yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return;
        }

        if (mMediaPlayer != null && !mMediaPlayer.isReleased() && mMediaPlayer.getTime() > 0) {
            nowSeekPos = mMediaPlayer.getTime();
        }
    }

    /**
     * Releases the player on leaving the screen unless background play is on, a call is in
     * progress, or playback was already paused.
     */
    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
        if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false)) {
            return;
        }

        if (isCallEvent)
            return;

        if (!isPlaying)
            return;
        playerRelease();
    }

    /**
     * Ducking halves the stream volume and regaining focus doubles it: 10 goes to 5 and back to
     * 10, while 7 goes to 3 and returns as 6. A loss pauses and records whether it was playing; a
     * gain resumes only then, and both need background play or a visible activity.
     */
    @Subscribe
    public void focusEvent(FocusChangeEvent event) {
        switch (event.focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer == null)
                    return;

                if (isDucking) {
                    int duckedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckedVolume * 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    isDucking = false;
                } else {
                    if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false) || isActive) {
                        if (playedBeforeFocusLoss)
                            startPlayer(true);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false) || isActive) {
                    if (playedBeforeFocusLoss)
                        startPlayer(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (mMediaPlayer == null)
                    return;

                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setVolume(currentVolume * 2);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer == null)
                    return;

                isDucking = true;
                int volumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeDuck / 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false) || isActive) {
                    playedBeforeFocusLoss = isPlaying;
                    startPlayer(false);
                }
                break;
        }
    }

    /**
     * With background play, the notification service also gets the play state and title. isPlaying
     * changes only when an existing player really plays or pauses. onResume and onStop read it as
     * the user's choice; the focus and call handlers keep what it was before their pause.
     */
    private void startPlayer(boolean start) {
        // The notification is updated even when no player exists, so it follows the requested
        // state.
        if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false)) {
            if (videoNotiIntent != null) {
                videoNotiIntent.putExtra("playState", start);
                if (mediaInfoArray != null && mediaInfoArray.size() > 0) {
                    videoNotiIntent.putExtra("changeTitle", mediaInfoArray.get(nowPlayPos).title);
                }
                videoNotiIntent.putExtra("notiMedia", MEDIA_VIDEO);
                startService(videoNotiIntent);
            }
        }

        // Start also restarts both tickers and re-marks video as the current media; stop halts the
        // tickers even if the player was already paused.
        if (start) {
            PreferenceValue.setIntType(this, "separateMedia", MEDIA_VIDEO);

            if (mMediaPlayer != null) {
                mMediaPlayer.play();
                isPlaying = true;
                setPlayBtn(true);
            }
            startPlayerThread();
            startSubTitleThread();
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                isPlaying = false;
                setPlayBtn(false);
            }
            stopPlayerThread();
            stopSubTitleThread();
        }
    }

    /**
     * Fills in between player time updates: while getTime repeats the previous value, the
     * wall-clock time since that value was first seen is added. 5000 at one call and still 5000 50
     * ms later returns 5050; a new value re-bases. It is called from the UI and subtitle threads,
     * hence synchronized.
     */
    public synchronized long getCurrentTime() {
        if (mMediaPlayer == null)
            return 0;

        long curTime = mMediaPlayer.getTime();

        // Setting lastPlayTimeGlobal to 0 turns the wall-clock addition off until the next re-base.
        if (lastPlayTime == curTime && lastPlayTimeGlobal != 0) {
            curTime += (System.currentTimeMillis() - lastPlayTimeGlobal);
        } else {
            lastPlayTime = curTime;
            lastPlayTimeGlobal = System.currentTimeMillis();
        }

        return curTime;
    }

    /**
     * Headphones unplugged: video pauses, and resuming is left to the user.
     */
    @Subscribe
    public void noisyStateChange(BecomingNoisyEvent event) {
        if (event.mediaType == MEDIA_VIDEO) {
            startPlayer(false);
        }
    }

    /**
     * isCallEvent stays true from ringing through any other state until IDLE, so onResume and
     * onStop leave the player alone during a call. IDLE resumes only if it was playing at ringing
     * and background play or a visible activity allows it.
     */
    @Subscribe
    public void callStateChange(CallEvent event) {
        if (event.mediaType == MEDIA_VIDEO) {
            isCallEvent = true;
            switch (event.callState) {
                case CALL_STATE_IDLE: {
                    if (PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false) || isActive) {
                        if (playedBeforeCall)
                            startPlayer(true);
                    }
                    isCallEvent = false;
                    break;
                }
                case CALL_STATE_RINGING: {
                    playedBeforeCall = isPlaying;
                    startPlayer(false);
                    break;
                }
            }
        }
    }

    /**
     * Notification buttons: play, pause, or stop, which saves the resume point and closes the
     * activity.
     */
    @Subscribe
    public void getNotiEvent(VideoNotiEvent event) {
        switch (event.notiEvent) {
            case "com.onegram.video.action.play":
                startPlayer(true);
                break;
            case "com.onegram.video.action.pause":
                startPlayer(false);
                break;
            case "com.onegram.video.action.stop":
                finishProcess();
                break;
        }
    }
}
