/*
 * A floating video view that plays a media path through LibVLC on a TextureView, with its own tap
 * controls, drag and pinch gestures, and subtitles taken from supplied timing lists. The
 * constructor inflates the layout and registers for surface events. When the surface becomes
 * available, initPlayer builds LibVLC and the MediaPlayer, seeks to the stored time and starts a
 * scheduled executor that polls playback time and posts subtitle text to a Handler. The view does
 * not move or resize itself: gestures report offsets and sizes to the OnEventListener. That
 * listener is required, because touch and end-of-media events call it without a null check. When
 * the surface is destroyed, the player is released and its time is kept, so a new surface resumes
 * from that point.
 */
package com.neo.mobile.onegram.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.SubTitleData;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.neo.mobile.onegram.utils.ui.CustomImageView;
import com.neo.mobile.onegram.utils.ui.StrokeTextView;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/****************************
 ** SIMPLE FLOATING PLAYER **
 ****************************/

public class SimpleVlcPlayer extends RelativeLayout implements IVLCVout.OnNewVideoLayoutListener,
        IVLCVout.Callback, TextureView.SurfaceTextureListener,
        View.OnClickListener, Protocol1Gram {

    // View
    private View mainView;
    /**
     * Controller overlay. showController makes it visible, and controllerRunnable hides it again
     * after 2 seconds.
     */
    View mControlView;
    CustomImageView btnPlayPause;

    /**
     * Both handlers use the default constructor, so they bind to the Looper of the thread that
     * builds this view. subTitleHandler is how text computed on the executor thread reaches
     * txtSubtitle.
     */
    Handler controlHandler, subTitleHandler;
    private Runnable controllerRunnable;
    /**
     * Set on each touch down and cleared once a drag passes the threshold or a second finger
     * arrives. On touch up, true shows the controller, while false only resets the flag for the
     * next gesture.
     */
    boolean showControlState;

    // Touch mode
    double oldDist;
    /**
     * The first finger sets DRAG, and a second finger during DRAG sets ZOOM. Lifting any pointer
     * returns to NONE, and moves are then ignored until the next down.
     */
    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    int touchMode;

    /**
     * touchX/touchY are raw screen coordinates of the down, used for drag offsets. startX/startY
     * are view-local coordinates of the down, used as the first finger's position for oldDist.
     */
    float startX, startY, touchX, touchY;

    // Event listener
    OnEventListener onClickEvent;

    private Context mCtx;

    //Subtitle Manager
    private StrokeTextView txtSubtitle;
    /**
     * The index pairs hold start and end times in ms and are read only by setSubTitleIdx to pick
     * stIdx. The data list holds the text and times scanned by the poller on every tick.
     */
    ArrayList<Pair<Long, Long>> arrSubtitleIdx = new ArrayList<>();
    ArrayList<SubTitleData> arrSubtitleData = new ArrayList<>();
    /**
     * Replaced on each start, because an executor cannot be reused after shutdownNow.
     */
    private ScheduledExecutorService subtitleThread = Executors.newSingleThreadScheduledExecutor();

    // Other Info
    int width;
    int height;
    /**
     * Start position in ms, applied with setTime after play. It is updated when the surface is
     * destroyed.
     */
    long time;
    /**
     * getCurrentTime uses this pair to extrapolate while the player's reported time stays the
     * same.
     */
    private long lastPlayTime = 0;
    private long lastPlayTimeGlobal = 0;

    /**
     * Entry where the poller starts its scan. Only the poller and setSubTitleIdx change it.
     */
    private int stIdx = 0;
    /**
     * Offset in ms added to playback time before it is matched against subtitle times.
     */
    private long syncTime = 0;
    /**
     * Display size captured at construction. It is swapped during zoom so it matches the current
     * orientation.
     */
    int mPhoneWidth, mPhoneheight;

    // Simple Player View
    private TextureView mTexture;

    // LibVLC
    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;

    //Progress Bar
    private ProgressBar mProgress;

    /**
     * An empty path makes initPlayer return without building a player.
     */
    String path;

    private void showController() {
        // Removing the pending hide first means repeated taps restart the 2 second timer instead
        // of an earlier hide firing early.
        controlHandler.removeCallbacks(controllerRunnable);
        mControlView.setVisibility(View.VISIBLE);
        controlHandler.postDelayed(controllerRunnable, 2000);
    }

    private void hideController() {
        mControlView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing at all, including showing the controller.
        if (onClickEvent == null) {
            Log.e("1Gram", "not connected listener");
            return;
        }
        showController();

        switch (v.getId()) {
            case R.id.popup_video_btn_show:
                onClickEvent.showClicked();
                break;
            case R.id.popup_video_btn_play_pause:
                // The player is toggled before the listener is notified, so the listener sees the
                // new state.
                playerPauseAndPlay();
                onClickEvent.pausePlayClicked();
                break;
            case R.id.popup_video_btn_close:
                onClickEvent.closeClicked();
                break;
        }
    }

    private void initSimplePlayerView() {
        mainView = LayoutInflater.from(mCtx).inflate(R.layout.popup_player, null);
        addView(mainView);

        mTexture = mainView.findViewById(R.id.popup_player_view);
        mTexture.setSurfaceTextureListener(this);

        // Looked up on this view rather than on mainView; this works because mainView was already
        // added as a child.
        mControlView = findViewById(R.id.popup_controller);
        controlHandler = new Handler();

        CustomImageView btnClose = mainView.findViewById(R.id.popup_video_btn_close);
        CustomImageView btnShow = mainView.findViewById(R.id.popup_video_btn_show);
        btnPlayPause = mainView.findViewById(R.id.popup_video_btn_play_pause);
        txtSubtitle = mainView.findViewById(R.id.popup_video_txt_subtitle);
        mProgress = mainView.findViewById(R.id.popup_video_progress);

        btnClose.setOnClickListener(this);
        btnShow.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);

        mTexture.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking removes the pointer index bits, so the POINTER_DOWN and POINTER_UP cases
                // match for any finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchMode = DRAG;

                        showControlState = true;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        startX = event.getX();
                        startY = event.getY();

                        onClickEvent.downEvent();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (touchMode == DRAG) {
                            touchMode = ZOOM;
                            showControlState = false;
                            // Distance from the first finger's down point to the second finger's
                            // current point. For example, a start of (100,100) and a second finger
                            // at (400,500) give sqrt(300²+400²) = 500.
                            oldDist = Math.sqrt((startX - event.getX(1)) * (startX - event.getX(1))
                                    + (startY - event.getY(1)) * (startY - event.getY(1)));
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == DRAG) {
                            // Moves within 100 px on both axes are swallowed, so a tap with slight
                            // jitter still shows the controller. Offsets sent to moveEvent are
                            // totals from the down point, not per-move deltas.
                            if (100 > Math.abs(touchX - event.getRawX()) && 100 > Math.abs(touchY - event.getRawY())) {
                                return true;
                            }
                            showControlState = false;
                            onClickEvent.moveEvent(
                                    event.getRawX() - touchX,
                                    event.getRawY() - touchY
                            );

                        } else if (touchMode == ZOOM) {

                            int orientation = getResources().getConfiguration().orientation;

                            // Keep the stored screen size in line with the current orientation
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE && mPhoneheight > mPhoneWidth ||
                                    orientation == Configuration.ORIENTATION_PORTRAIT && mPhoneheight < mPhoneWidth) {
                                int tmp = mPhoneWidth;
                                mPhoneWidth = mPhoneheight;
                                mPhoneheight = tmp;
                            }

                            int distX = (int) (event.getX(1) - event.getX(0));
                            int distY = (int) (event.getY(1) - event.getY(0));
                            // Current distance between pointers 0 and 1, divided by oldDist.
                            // Values below 1 are clamped, so pinching in never goes below
                            // width×height. With a 320×180 base, oldDist 500 and a distance of
                            // 750, scaling is 1.5 and the result is 480×270.
                            double scaling = Math.sqrt(distX * distX + distY * distY) / oldDist;

                            if (scaling < 1) {
                                scaling = 1;
                            }
                            // The width and height fields are never changed here, so every move
                            // scales from the size given at construction rather than from the last
                            // size.
                            int newWidth = (int) (width * scaling);
                            int newHeight = (int) (height * scaling);

                            // If the width overflows the display, it is capped to mPhoneWidth and
                            // the height is recomputed from the aspect ratio. Otherwise, a height
                            // reaching the display height is capped to mPhoneheight and the width
                            // is derived from it.
                            if (newWidth > SizeUtils.getInstance().getDisplayWidth()) {
                                newWidth = mPhoneWidth;
                                newHeight = SizeUtils.getInstance().getRatioHeight(width, height, newWidth);
                            } else if (newHeight >= SizeUtils.getInstance().getDisplayHeight()) {
                                newHeight = mPhoneheight;
                                newWidth = SizeUtils.getInstance().getRatioWidth(width, height, newHeight);
                            }

                            onClickEvent.reSizing(newWidth, newHeight);
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        if (showControlState) {
                            showController();
                        } else {
                            showControlState = true;
                        }
                        break;
                }
                return true;
            }
        });
    }

    public long getTime() {
        // Returns 0 before any player exists.
        return (mMediaPlayer == null ? 0L : mMediaPlayer.getTime());
    }

    public void updatePlayerScreenSize(int width, int height) {
        if (mMediaPlayer != null) {
            // Tells only the VLC output the new size; the width and height fields used by
            // initPlayer and zoom stay unchanged.
            mMediaPlayer.getVLCVout().setWindowSize(width, height);
        }
    }

    /**
     * Rebuilds everything from scratch; any earlier player is released first. It is called when
     * the surface becomes available, so mTexture is ready for setVideoView.
     */
    public void initPlayer() {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        releasePlayer();

        try {
            final ArrayList<String> options = new ArrayList<>();

            options.add("--aout=opensles");

            options.add("-vvv");

            libvlc = new LibVLC(mCtx, options);

            mMediaPlayer = new MediaPlayer(libvlc);

            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mTexture);
            vlcVout.addCallback(this);
            // attachViews registers this view as the OnNewVideoLayoutListener.
            vlcVout.attachViews(this);

            mMediaPlayer.getVLCVout().setWindowSize(width, height);

            final Media media = new Media(libvlc, path);
            media.setHWDecoderEnabled(true, true);

            mMediaPlayer.setMedia(media);
            // The player has been given the media, so the local Media handle is released here.
            media.release();

            //Check Play Progress
            mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    // The spinner shows while opening or buffering and hides on Playing and on
                    // every other event type. EndReached is forwarded to the listener without a
                    // null check.
                    switch (event.type) {
                        case MediaPlayer.Event.Playing:
                            mProgress.setVisibility(GONE);
                            break;
                        case MediaPlayer.Event.Opening:
                            mProgress.setVisibility(VISIBLE);
                            break;
                        case MediaPlayer.Event.Buffering:
                            mProgress.setVisibility(VISIBLE);
                            break;
                        case MediaPlayer.Event.EndReached:
                            onClickEvent.endPlay();
                            break;
                        default:
                            mProgress.setVisibility(GONE);
                            break;
                    }

                }
            });

            mMediaPlayer.play();

            // The seek to the stored start position is issued after play has been requested.
            mMediaPlayer.setTime(time);

            // stIdx is positioned from the current time before the poller starts, because the
            // poller only scans forward from it.
            setSubTitleIdx();
            startSubTitleThread();

        } catch (final Exception e) {
            // The player may be left partly built; the user is told that the video cannot play.
            Log.e("TAG", "error : " + e);
            ToastUtils.getInstance().showToast(mCtx.getString(R.string.activity_player_not_play));
        }
    }

    /**
     * Stops playback if the player is not yet released, removes the callback, detaches views,
     * releases and clears LibVLC, and cancels any pending controller hide. The mMediaPlayer field
     * itself stays set.
     */
    public void releasePlayer() {
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            mMediaPlayer.stop();
        }
        if (mMediaPlayer != null) {
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
        }
        if (libvlc != null) {
            libvlc.release();
            libvlc = null;
        }
        if (controlHandler != null) {
            controlHandler.removeCallbacks(controllerRunnable);
        }
    }

    /**
     * sWidth/sHeight are the base size for both the VLC window and zoom scaling. time is the start
     * position and syncTime is the subtitle offset, both in ms. This must run on a thread with a
     * Looper, because both Handlers bind to it.
     */
    public SimpleVlcPlayer(Context context, String path, int sWidth, int sHeight, long time, long syncTime, OnEventListener eListener) {
        super(context);

        controllerRunnable = new Runnable() {
            @Override
            public void run() {
                hideController();
            }
        };
        subTitleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only Strings are posted to this handler, so toString yields the subtitle text.
                changeSubTitle(msg.obj.toString());
            }
        };

        mPhoneWidth = SizeUtils.getInstance().getDisplayWidth();
        mPhoneheight = SizeUtils.getInstance().getDisplayHeight();

        this.path = path;
        width = sWidth;
        height = sHeight;
        this.time = time;
        this.mCtx = context;

        this.syncTime = syncTime;
        this.onClickEvent = eListener;

        initSimplePlayerView();
    }

    /**
     * Pausing stops the subtitle poller and resuming restarts it, so the text is frozen while
     * paused. The poller resumes scanning from the current stIdx.
     */
    public void playerPauseAndPlay() {
        if (mMediaPlayer == null)
            return;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            btnPlayPause.setImageResource(R.drawable.btn_play);
            stopSubTitleThread();
        } else if (mMediaPlayer.isPlaying() == false) {
            mMediaPlayer.play();
            btnPlayPause.setImageResource(R.drawable.btn_pause);
            startSubTitleThread();
        }
    }

    /**
     * The lists are stored as given. A running poller reads the new data list on its next tick,
     * while the index list is only consulted by setSubTitleIdx inside initPlayer.
     */
    public void setSubTitleInfo(ArrayList<Pair<Long, Long>> idx, ArrayList<SubTitleData> data) {
        arrSubtitleIdx = idx;
        arrSubtitleData = data;
    }

    /**
     * Picks stIdx from the current time. It is 0 when the list is empty or the time is before the
     * first entry. Past the last end, the poller is stopped and stIdx is 0. Inside entry i, or in
     * the gap just after it, stIdx is i. With (1000,2000),(3000,4000), a time of 2500 gives 0 and
     * a time of 3500 gives 1.
     */
    private void setSubTitleIdx() {
        if (arrSubtitleIdx == null || mMediaPlayer == null) {
            return;
        }
        long stTime = mMediaPlayer.getTime();
        if (arrSubtitleIdx.size() == 0 || (arrSubtitleIdx.size() > 0 && arrSubtitleIdx.get(0).first > stTime)) {
            stIdx = 0;
            return;
        }
        if (arrSubtitleIdx.get(arrSubtitleIdx.size() - 1).second <= stTime) {
            stopSubTitleThread();
            stIdx = 0;
            return;
        }

        for (int i = 0; i < arrSubtitleIdx.size(); i++) {
            if (arrSubtitleIdx.get(i).first <= stTime && stTime < arrSubtitleIdx.get(i).second) {
                stIdx = i;
                break;
            }

            if (arrSubtitleIdx.get(i).second <= stTime && i + 1 < arrSubtitleIdx.size() && arrSubtitleIdx.get(i + 1).first > stTime) {
                stIdx = i;
                break;
            }
        }
    }

    private void stopSubTitleThread() {
        if (subtitleThread != null) {
            // shutdownNow interrupts the running tick and leaves this executor unusable;
            // startSubTitleThread creates a new one.
            subtitleThread.shutdownNow();
        }
    }

    /**
     * Implemented by the host. moveEvent gets total raw-pixel offsets from the down point,
     * reSizing gets the target size, and endPlay fires on EndReached.
     */
    public interface OnEventListener {
        void showClicked();

        void pausePlayClicked();

        void closeClicked();

        void downEvent();

        void moveEvent(float x, float y);

        void reSizing(int width, int height);

        void endPlay();
    }

    public long getCurrentTime() {
        // Dereferences the player without a null check; the poller checks for a null player before
        // calling this. If getTime is 10000 at wall time 5000 and still 10000 on a poll 50 ms
        // later, the result is 10050. Any change in player time resets both stored values.
        long currTime = mMediaPlayer.getTime();
        if (lastPlayTime == currTime && lastPlayTimeGlobal != 0) {
            // Player time has not advanced yet; extrapolate from the wall clock
            currTime += System.currentTimeMillis() - lastPlayTimeGlobal;
        } else {
            lastPlayTime = currTime;
            lastPlayTimeGlobal = System.currentTimeMillis();
        }
        return currTime;
    }

    private void startSubTitleThread() {
        // setSpuTrack(-1) turns off LibVLC's own subtitle track, with the delay set before it, so
        // only the text view shows subtitles. Both calls run on every start, even when there is no
        // subtitle data.
        mMediaPlayer.setSpuDelay(Integer.MIN_VALUE + 1);
        mMediaPlayer.setSpuTrack(-1);

        if (arrSubtitleData == null || arrSubtitleData.size() == 0) {
            return;
        }

        if (subtitleThread != null) {
            subtitleThread.shutdownNow();
        }
        subtitleThread = Executors.newSingleThreadScheduledExecutor();
        // Polls every 50 ms, starting after 50 ms. The search starts at stIdx, so a backward seek
        // needs setSubTitleIdx first. In a gap between entries the text is cleared.
        subtitleThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer == null) {
                    return;
                }
                // A length of 0 skips the tick, so nothing is sent until the media length is
                // known.
                if (mMediaPlayer.getLength() == 0) {
                    return;
                }
                long progressTime = getCurrentTime();
                progressTime += syncTime;
                String strSub = "";
                for (int i = stIdx; i < arrSubtitleData.size(); i++) {
                    if (arrSubtitleData.get(i).getStTime() <= progressTime && progressTime < arrSubtitleData.get(i).getEdTime()) {
                        stIdx = i;
                        strSub = arrSubtitleData.get(i).getText();
                        // Newlines become <br> because the text is rendered through Html.fromHtml,
                        // where a plain newline counts as whitespace.
                        strSub = strSub.replaceAll("\n", "<br>");
                        break;
                    }
                }
                // A message is sent on every tick, even when the text is unchanged; changeSubTitle
                // filters out repeats.
                Message msg = subTitleHandler.obtainMessage();
                msg.obj = strSub;
                subTitleHandler.sendMessage(msg);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    private void changeSubTitle(String strSub) {
        // Compared with the rendered text, so the update is skipped only when the string renders
        // to itself, such as plain text or the empty string that keeps the view cleared.
        if (strSub.equals(txtSubtitle.getText().toString())) {
            return;
        }

        txtSubtitle.setText(Html.fromHtml(strSub));
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth,
                                 int visibleHeight, int sarNum, int sarDen) {
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Runs on the first attach and again after each destroy, so the player is rebuilt from the
        // saved time.
        initPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Polling stops with the player. A new surface rebuilds it from the time reached; a time
        // of 0 or less keeps the previous value.
        stopSubTitleThread();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.getTime() > 0)
                time = mMediaPlayer.getTime();
            mMediaPlayer.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
