/*
 * Plays one YouTube video, or walks through a list of them, inside playerLayout. onCreate wires
 * the buttons, registers on the EventBus and for the becoming-noisy broadcast, then hands the
 * intent to setPlayInfo. setPlayInfo decides nowItem and the optional playList, and playVideo asks
 * ExtractorUtils for a stream URL and, on success, builds a SimpleVlcPlayer for it. nowItem,
 * nowPos, streamUrl and isPlaying are shared by the buttons, the bus handlers and the player's
 * callbacks. onDestroy undoes the registrations and releases the player.
 */
package com.neo.mobile.onegram.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.HeadSetBroadcast;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.event.BecomingNoisyEvent;
import com.neo.mobile.onegram.event.CallEvent;
import com.neo.mobile.onegram.utils.DownloadUtils;
import com.neo.mobile.onegram.utils.ExtractorUtils;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.SizeUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import at.huber.youtubeExtractor.YtFile;

/**
 * Plays a YouTube video's stream, found by ExtractorUtils, in a SimpleVlcPlayer; with a list
 * (favourites, charts) it offers the previous and next video and goes on at the end.
 */
public class YouTubePlayerActivity extends AppCompatActivity implements Protocol1Gram, SimpleVlcPlayer.OnEventListener {

    private FrameLayout playerLayout;
    private TextView txtTitle, txtChannel;
    private ImageView btnPrev, btnNext, btnFavorite, btnDownload;
    private ProgressBar progress;

    /**
     * Null while no stream is loaded; playVideo releases it and a new one is built for each video.
     */
    private SimpleVlcPlayer player;
    private YouTubeItem nowItem;
    /**
     * Null when the intent carried a single video; moveList and endPlay then do nothing.
     */
    private ArrayList<YouTubeItem> playList;
    private int nowPos;
    /**
     * Null until the extractor answers for the current item; download passes it to DownloadUtils.
     */
    private String streamUrl;
    /**
     * isPlaying mirrors the player's own state, because playerPauseAndPlay only toggles it.
     * pausedByCall marks a pause made by a ringing call, so that only that pause is undone when
     * the call ends.
     */
    private boolean isPlaying, pausedByCall;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 401;
    // Posts noisyStateChange while the player is up; the music service's receiver may not be running.
    private final HeadSetBroadcast noisyReceiver = new HeadSetBroadcast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        playerLayout = findViewById(R.id.youtube_player_layout);
        txtTitle = findViewById(R.id.youtube_player_txt_title);
        txtChannel = findViewById(R.id.youtube_player_txt_channel);
        btnPrev = findViewById(R.id.youtube_player_btn_prev);
        btnNext = findViewById(R.id.youtube_player_btn_next);
        btnFavorite = findViewById(R.id.youtube_player_btn_favorite);
        btnDownload = findViewById(R.id.youtube_player_btn_download);
        progress = findViewById(R.id.youtube_player_progress);

        ViewGroup.LayoutParams lp = playerLayout.getLayoutParams();
        // 16:9 box across the screen: a 1080-pixel width gives 1080 * 9 / 16 = 607, after integer
        // division. This height is read again when the player is built.
        lp.height = SizeUtils.getInstance().getDisplayWidth() * 9 / 16;

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveList(-1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveList(1);
            }
        });
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite: absent in Realm means insert, present means delete. The
                // icon is then redrawn from the stored state.
                if (RealmHelper.getInstance().selectFavoriteInfo(nowItem.videoId) == null)
                    RealmHelper.getInstance().insertOrUpdateYoutubeFavorite(nowItem);
                else
                    RealmHelper.getInstance().deleteFavoriteYoutube(nowItem.videoId);
                setFavoriteBtn();
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is already held, download starts at once; otherwise the
                // answer comes back through onRequestPermissionsResult.
                if (PermissionUtils.checkAndRequestPermission(YouTubePlayerActivity.this, ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    download();
            }
        });

        // Both registrations are undone in onDestroy.
        EventBus.getInstance().register(this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // This may finish the activity at once when the intent carries no video.
        setPlayInfo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap only brings the player to the front.
        if (intent.getBooleanExtra("notiClick", false))
            return;
        // setIntent keeps getIntent in step with the video now being shown.
        setIntent(intent);
        setPlayInfo(intent);
    }

    private void download() {
        // Characters not allowed in file names become "_", so the title "A/B: C" is saved as "A_B_
        // C.mp4".
        DownloadUtils.startDownload(YouTubePlayerActivity.this, streamUrl, nowItem.title,
                nowItem.title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp4");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refused, startDownload only toasts that the storage permission is needed.
        if (requestCode == ONEGRAM_PERMISSIONS_WRITE_EXTERNAL_STORAGE)
            download();
    }

    private void setPlayInfo(Intent intent) {
        // Reset first, so an intent for one video does not keep the previous list and position.
        playList = null;
        nowPos = 0;
        // There are two intent shapes: loose extras for a shared video, or a parcelled YouTubeItem
        // with an optional list and start position.
        if ("referrerValue".equals(intent.getAction())) {
            // The video shared before install; IntroActivity may open the app again from now on.
            PreferenceValue.setBooleanType(this, "canReferrerMove", false);
            nowItem = new YouTubeItem();
            nowItem.videoId = intent.getStringExtra("videoId");
            nowItem.title = intent.getStringExtra("title");
            nowItem.thumbnail = intent.getStringExtra("thumb");
        } else {
            nowItem = intent.getParcelableExtra("videoNowPlayInfo");
            if (intent.getBooleanExtra("videoPlayList", false)) {
                playList = intent.getParcelableArrayListExtra("videoInfoList");
                nowPos = intent.getIntExtra("videoPos", 0);
            }
        }
        if (nowItem == null) {
            finish();
            return;
        }
        // Previous and next are only shown when there are at least two items to move between.
        int listVisibility = playList != null && playList.size() > 1 ? View.VISIBLE : View.GONE;
        btnPrev.setVisibility(listVisibility);
        btnNext.setVisibility(listVisibility);
        btnDownload.setVisibility(PreferenceValue.getIntType(this, "youtubeSettingValue", NO_DOWNLOAD) == FILE_DOWNLOAD ? View.VISIBLE : View.GONE);
        playVideo();
    }

    private void moveList(int step) {
        if (playList == null || playList.isEmpty())
            return;
        // Wraps around both ends. Adding the size keeps a step of -1 non-negative: with 5 items,
        // position 0 becomes (0 - 1 + 5) % 5 = 4, and position 4 with +1 becomes 0.
        nowPos = (nowPos + step + playList.size()) % playList.size();
        nowItem = playList.get(nowPos);
        playVideo();
    }

    private void playVideo() {
        // The old player goes first, so two streams never play at once. streamUrl is cleared so a
        // download cannot pick up the previous video's stream.
        releasePlayer();
        streamUrl = null;
        txtTitle.setText(nowItem.title);
        txtChannel.setText(nowItem.channelTitle);
        setFavoriteBtn();
        progress.setVisibility(View.VISIBLE);

        // The extractor answers later. Comparing against this captured item drops an answer that
        // belongs to a video the user has already left, or that arrives after finishing.
        final YouTubeItem item = nowItem;
        new ExtractorUtils(this).getExtractorUrl(item.videoId, new ExtractorUtils.ExtractorStateListener() {
            @Override
            public void onSuccess(SparseArray<YtFile> ytFiles, String url) {
                if (isFinishing() || item != nowItem)
                    return;
                progress.setVisibility(View.GONE);
                streamUrl = url;
                // Marks YouTube as the current media; the noisy and call handlers below only act
                // on events whose mediaType is MEDIA_YOUTUBE.
                PreferenceValue.setIntType(YouTubePlayerActivity.this, "separateMedia", MEDIA_YOUTUBE);
                player = new SimpleVlcPlayer(YouTubePlayerActivity.this, url, SizeUtils.getInstance().getDisplayWidth(),
                        playerLayout.getLayoutParams().height, 0, 0, YouTubePlayerActivity.this);
                playerLayout.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // From here on isPlaying is only changed by setPlaying, pausePlayClicked, endPlay
                // and releasePlayer.
                isPlaying = true;
            }

            @Override
            public void onFailed() {
                // On failure no player is built and streamUrl stays null; only the spinner of the
                // current item is hidden.
                if (item == nowItem)
                    progress.setVisibility(View.GONE);
            }
        });
    }

    private void setFavoriteBtn() {
        boolean favorite = RealmHelper.getInstance().selectFavoriteInfo(nowItem.videoId) != null;
        btnFavorite.setImageResource(favorite ? R.drawable.youtube_btn_favorite_on : R.drawable.youtube_btn_favorite_off);
    }

    private void releasePlayer() {
        if (player != null) {
            player.releasePlayer();
            playerLayout.removeView(player);
            player = null;
        }
        // Cleared even when there was no player, so setPlaying does nothing until a new player
        // exists.
        isPlaying = false;
    }

    private void setPlaying(boolean play) {
        // Because the player call toggles, it is made only when the wanted state differs; pausing
        // an already paused player does nothing.
        if (player != null && isPlaying != play) {
            player.playerPauseAndPlay();
            isPlaying = play;
        }
    }

    @Subscribe
    public void noisyStateChange(BecomingNoisyEvent event) {
        if (event.mediaType == MEDIA_YOUTUBE)
            setPlaying(false);
    }

    @Subscribe
    public void callStateChange(CallEvent event) {
        if (event.mediaType != MEDIA_YOUTUBE)
            return;
        // A ringing call pauses only a playing video. Idle resumes only when this activity paused
        // for the call, so a video the user had paused stays paused.
        if (event.callState == CALL_STATE_RINGING && isPlaying) {
            pausedByCall = true;
            setPlaying(false);
        } else if (event.callState == CALL_STATE_IDLE && pausedByCall) {
            pausedByCall = false;
            setPlaying(true);
        }
    }

    @Override
    protected void onStop() {
        // When a call caused the pause, the flag is left set, so the end of the call still resumes
        // playback after the activity has stopped.
        if (!pausedByCall)
            setPlaying(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void pausePlayClicked() {
        // The player's own button changed its state, so the mirror flips to stay in step.
        isPlaying = !isPlaying;
    }

    @Override
    public void endPlay() {
        isPlaying = false;
        if (playList != null && playList.size() > 1) {
            // Posted so the next player is built after this callback from the current one has
            // returned. At the last item, moveList wraps to the first.
            playerLayout.post(new Runnable() {
                @Override
                public void run() {
                    moveList(1);
                }
            });
        }
    }

    @Override
    public void closeClicked() {
        finish();
    }

    /**
     * The player's other events need no action on this screen.
     */
    @Override
    public void showClicked() {
    }

    @Override
    public void downEvent() {
    }

    @Override
    public void moveEvent(float x, float y) {
    }

    @Override
    public void reSizing(int width, int height) {
    }
}
