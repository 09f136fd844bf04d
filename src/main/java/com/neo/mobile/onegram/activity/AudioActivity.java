/*
 * Full-screen audio player screen that shows and controls playback run by AudioServiceManager and
 * reads the shared AudioServiceVlc player to draw progress. setFileInfo builds mediaInfoArray,
 * either from an opened file (ACTION_VIEW) or from DataHolder, plus pagerMediaArray, which is the
 * same list with the last item copied to the front and the first copied to the end so the pager
 * can wrap around. initPlayer then fills the title, time labels, pager and blurred background for
 * one position, and it runs again whenever an AudioEvent arrives or a new intent comes in. Buttons
 * and page swipes only send commands to the service; the screen changes when the resulting
 * AudioEvent calls initPlayer. setFileInfo must run before initPlayer, because both the adapter
 * and initPlayer read the lists and nowPlayPos it sets.
 */
package com.neo.mobile.onegram.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.neo.mobile.onegram.AudioServiceManager;
import com.neo.mobile.onegram.AudioServiceVlc;
import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.event.AudioEvent;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.DataHolder;
import com.neo.mobile.onegram.utils.MediaManager;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.RealPathUtil;
import com.neo.mobile.onegram.utils.ui.CustomImageView;
import com.neo.mobile.onegram.utils.ui.CustomPager;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;
import com.neo.mobile.onegram.utils.ui.VerticalSeekBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation;

import org.videolan.libvlc.MediaPlayer;

public class AudioActivity extends AppCompatActivity implements Protocol1Gram {

	private CustomPager mPager;
	private AudioPagerAdapter mPagerAdapter;
	private ImageView audioBackground;
	private TextView txtName, txtTitle, txtCurrentTime, txtTotalTime;
	public RequestManager mGlideRequestManager;
	private AudioManager audioManager;
	private MediaPlayer mMediaPlayer;
	private CustomImageView btnPlay, btnPause, btnNext, btnRepeat, btnPrev, btnClose, btnRandomOn, btnRandomOff;

	private SeekBar seekBar;
	private ImageView btnVolumeControl, audioVolumePlus, audioVolumeMinus;
	private VerticalSeekBar volumeSeekbar;
	private RelativeLayout volumeLayout;

	/**
	 * Holds the value last returned by changeRepeatType, which is one of the
	 * AUDIO_REPEAT_TYPE_LIST entries.
	 */
	private int nowRepeatType;

	private int nCurrentVolume;

	/**
	 * Index into mediaInfoArray of the track shown; the matching pager page is nowPlayPos + 1
	 * because of the leading wrap copy.
	 */
	private int nowPlayPos = 0;
	private ArrayList<Integer> mListArray;
	private ArrayList<MediaItem> mediaInfoArray;

	/**
	 * Pager source list, two items longer than mediaInfoArray; for items A,B,C it is [C,A,B,C,A].
	 */
	private ArrayList<MediaItem> pagerMediaArray;

	/**
	 * Set after a delete so pressedBackBtn tells FinderActivity to reload its list; filePlayFlag
	 * marks the ACTION_VIEW mode, in which the service is stopped on exit.
	 */
	private boolean deleteFlag = false;
	private boolean filePlayFlag = false;
	private boolean notiClick = false;
	Handler mainHandler;

	private Context mCtx;


	/**
	 * Refresh loop on mainHandler. It reposts itself every 100 ms only while the player reports a
	 * length above 0, so the loop stops if the length is 0 and must be restarted by initPlayer or
	 * a seek. Seek bar units are milliseconds: a 215000 ms track gives setMax(215000).
	 */
	private Runnable updatePlayer = new Runnable() {

		@Override
		public void run() {
			if (mMediaPlayer == null) {
				return;
			}
			if (mMediaPlayer.getLength() > 0) {
				String nowTime;
				String totalTime;
				// The total label and the seek bar max are updated only when the formatted length
				// differs from the label, so the work is done once per track, not on every tick.
				if (!txtTotalTime.getText().equals(CommonUtils.longToFormatTimeString(mMediaPlayer.getLength()))) {
					totalTime = CommonUtils.longToFormatTimeString(mMediaPlayer.getLength());
					txtTotalTime.setText(totalTime);
					seekBar.setMax((int) mMediaPlayer.getLength());
				}

				nowTime = CommonUtils.longToFormatTimeString(mMediaPlayer.getTime());
				txtCurrentTime.setText(nowTime);
				seekBar.setProgress((int) mMediaPlayer.getTime());
				mainHandler.postDelayed(updatePlayer, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView so the layout is first measured without
		// the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_audio);

		OneGramAnalytics.getInstance().trackingType("AudioPlayer", "view");

		mGlideRequestManager = Glide.with(this);
		mCtx = this;
		mediaInfoArray = new ArrayList<MediaItem>();
		pagerMediaArray = new ArrayList<MediaItem>();
		btnClose = (CustomImageView) findViewById(R.id.audio_slide);
		btnPlay = (CustomImageView) findViewById(R.id.audio_play);
		btnPause = (CustomImageView) findViewById(R.id.audio_pause);
		btnRepeat = (CustomImageView) findViewById(R.id.audio_repeat);
		btnNext = (CustomImageView) findViewById(R.id.audio_next);
		btnPrev = (CustomImageView) findViewById(R.id.audio_previous);
		btnRandomOn = (CustomImageView) findViewById(R.id.audio_random_on);
		btnRandomOff = (CustomImageView) findViewById(R.id.audio_random_off);
		btnVolumeControl = (ImageView) findViewById(R.id.audio_speaker_btn);
		txtName = (TextView) findViewById(R.id.audio_name);
		txtTitle = (TextView) findViewById(R.id.audio_title);
		mPager = (CustomPager) findViewById(R.id.audio_image);

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// The first and last pages are wrap-around copies; jump to the real page
				if(pos == 0)
				{
					// For the items [C,A,B,C,A], landing on page 0 (copy of C) jumps without
					// animation to page 3, the real C; page 4 (copy of A) jumps to page 1. The
					// jump selects a real page, which then goes through the else branch.
					mPager.setCurrentItem(pagerMediaArray.size()-2, false);
				}
				else if(pos == pagerMediaArray.size()-1)
				{
					mPager.setCurrentItem(1,false);
				}
				else{

					// pos - 1 is the mediaInfoArray index of the page. The swipe distance is
					// mapped through the saved playList order by getSelectPosition, so in random
					// mode a swipe to the next page plays the next entry of the shuffled list, not
					// the next file.
					if(nowPlayPos != pos-1) {

						int nRealPos = pos-1;
						int position = getSelectPosition(nRealPos-nowPlayPos);
						AudioServiceManager.getInstance().changeMusic(mCtx, position);
						AudioServiceManager.getInstance().setAction(mCtx, START_EVENT);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		audioBackground = (ImageView) findViewById(R.id.audio_background);
		audioVolumePlus = (ImageView) findViewById(R.id.volume_plus);
		audioVolumeMinus = (ImageView) findViewById(R.id.volume_minus);

		txtCurrentTime = (TextView) findViewById(R.id.audio_txt_currentTime);
		txtTotalTime = (TextView) findViewById(R.id.audio_txt_totalDuration);

		seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
		volumeSeekbar = (VerticalSeekBar) findViewById(R.id.audio_volume_slider);
		volumeLayout = (RelativeLayout) findViewById(R.id.audio_volume_layout);


		// 리스트에서 이동한 음악 TITLE 글자 옆으로 움직이게 하는 함수
		txtName.setSelected(true);
		txtTitle.setSelected(true);

		// Registered before initPlayer so AudioEvents posted while the screen starts reach
		// FinishLoad; unregistered in onDestroy.
		EventBus.getInstance().register(this);

		// setFileInfo may call finish() on an empty list; initPlayer then sees the empty list and
		// returns without a second toast.
		setFileInfo(getIntent());
		initPlayer(nowPlayPos);

		if (!PreferenceValue.getBooleanType(getApplicationContext(), "random", false)) {
			setRandomBtn(false);
		} else
			setRandomBtn(true);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Restarts the refresh loop that onStartTrackingTouch removed, so the loop does
				// not pull the thumb back while the user drags; the progress is the target time in
				// milliseconds.
				if (mMediaPlayer != null && seekBar != null) {
					mainHandler.postDelayed(updatePlayer, 20);
					mMediaPlayer.setTime(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mainHandler.removeCallbacks(updatePlayer);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
		// Restores the saved position from the "audioSeekPos" preference; initPlayer has already
		// set the max, so the value is not clipped to the default range.
		seekBar.setProgress((int) PreferenceValue.getAudioSeekPosition(mCtx, "audioSeekPos", 0));

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Progress maps one to one onto the STREAM_MUSIC volume index (0 to the max set below).
		// Calls to setProgress from the volume buttons and keys also land here and set the stream
		// to the value it already has.
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				volumeImageChange(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		nCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekbar.setMax(maxVolume);
		volumeSeekbar.setProgress(nCurrentVolume);
		volumeImageChange(nCurrentVolume);
	}

	/**
	 * Every call makes a new Handler and posts the refresh loop, and it rebuilds the pager
	 * adapter. An empty list shows a toast (unless setFileInfo already finished with its own) and
	 * finishes. A position past the end falls back to 0.
	 */
	private void initPlayer(int pos) {
		if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
			if (!isFinishing())
				ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_player_not_found_path));
			finish();
			return;
		}

		// A stale position, for example after the list got shorter, falls back to the first track
		// rather than going past the end.
		if(pos >= mediaInfoArray.size())
			pos = 0;

		// Keeps a reference to the static player owned by the service; the refresh loop reads time
		// and length from it.
		mMediaPlayer = AudioServiceVlc.mMediaPlayer;
		mainHandler = new Handler();
		mainHandler.postDelayed(updatePlayer, 20);

		txtTitle.setText(mediaInfoArray.get(pos).title);
		txtName.setText(mediaInfoArray.get(pos).type);

		String totalDuration = CommonUtils.longToFormatTimeString(mediaInfoArray.get(pos).duration);
		txtTotalTime.setText(totalDuration);

		String lastDuration = CommonUtils.longToFormatTimeString(PreferenceValue.getAudioSeekPosition(mCtx, "audioSeekPos", 0));
		txtCurrentTime.setText(lastDuration);

		seekBar.setMax((int) mediaInfoArray.get(pos).duration);


		mPagerAdapter = new AudioPagerAdapter(this);
		mPager.setAdapter(mPagerAdapter);
		// Page pos + 1 is the real page for mediaInfoArray index pos, since page 0 is the wrap
		// copy of the last item.
		mPager.setCurrentItem(pos+1);

		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		// The album art URI is the MediaStore albumart URI with the item's id appended; the same
		// id is used for the pager images.
		Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mediaInfoArray.get(pos).id);

		// Glide must not start a load for an activity that is finishing, so the background load
		// and the button refresh are skipped then.
		if (isFinishing())
			return;
		mGlideRequestManager.load(albumArtUri)
				.transform(new BlurTransformation(90), new BrightnessFilterTransformation(-0.4f))
				.into(audioBackground);

		changePlayButton();
		// Passing false reads the stored repeat setting without advancing it, so the button shows
		// the current mode.
		setRepeatBtnBg(changeRepeatType(false));
	}

	private void setFileInfo(Intent intent) {
		if (intent != null || intent.getExtras() != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				// A file opened from outside becomes a new list that starts at index 0 and
				// replaces any earlier list.
				nowPlayPos = 0;
				if (mediaInfoArray != null) {
					mediaInfoArray.clear();
				}

				String realPath = RealPathUtil.getRealPath(mCtx, intent.getData());
				// When no file path can be resolved, the content URI is opened read-only and a
				// single item is built from its descriptor. If opening fails, the list stays empty
				// and the check below shows a toast and finishes.
				if (realPath == null) {

					MediaItem mi = new MediaItem();
					ContentResolver cr = this.getContentResolver();

					try {
						mi.parcelFileDescriptor = cr.openFileDescriptor(intent.getData(), "r");
						mi.fileDescriptor = mi.parcelFileDescriptor.getFileDescriptor();
						mi.path = intent.getData().getPath();
						mi.desc = mi.parcelFileDescriptor.getStatSize();

						mi.title = CommonUtils.trimToFileTitle(intent.getData().getPath());
						mediaInfoArray.add(mi);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					mediaInfoArray = MediaManager.getInstance().getAudioFileFromPath(realPath);
				}

				if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
					ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_audio_not_found_info));
					finish();
					return;
				}
				// The clone is shallow, so both lists share the same MediaItem objects; only the
				// two wrap copies are added.
				pagerMediaArray = (ArrayList<MediaItem>) mediaInfoArray.clone();
				pagerMediaArray.add(0, mediaInfoArray.get(mediaInfoArray.size()-1));
				pagerMediaArray.add(mediaInfoArray.get(0));

				filePlayFlag = true;

				if (mediaInfoArray != null && mediaInfoArray.size() > 0) {
					// Hands the new list to the service and starts playback from index 0.
					AudioServiceManager.getInstance().changeMusicInfo(mCtx, nowPlayPos, mediaInfoArray);
					AudioServiceManager.getInstance().setAction(mCtx, START_EVENT);
				}
			} else {
				notiClick = intent.getBooleanExtra("notiClick", false);
				mediaInfoArray = (ArrayList<MediaItem>)DataHolder.getAudioDataHolder();

				if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
					ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_audio_not_found_info));
					finish();
					return;
				}

				pagerMediaArray = (ArrayList<MediaItem>) mediaInfoArray.clone();
				if(mediaInfoArray.size() > 0){
					pagerMediaArray.add(0, mediaInfoArray.get(mediaInfoArray.size()-1));
					pagerMediaArray.add(mediaInfoArray.get(0));
				}
				// The service's position is the default; a list entry whose path equals the saved
				// "audioPath" preference overrides it, and with duplicate paths the last match
				// wins.
				nowPlayPos = AudioServiceManager.getInstance().getNowPosition();
				// 현재 오디오가 어느 위치에서 플레이 중인지를 찾는 부분.
				for (int num = 0; num < mediaInfoArray.size(); num++) {
					if (mediaInfoArray.get(num).path.equals(PreferenceValue.getAudioPath(mCtx, "audioPath", "")))
						nowPlayPos = num;
				}
			}
		}
	}

	/**
	 * Reads the stored repeat value, adds one when isOverRead is true, wraps to 0 when it reaches
	 * the list length, and stores the list entry found at that index. Example with a 3-entry list:
	 * a stored 2 advanced gives 3, which wraps to 0.
	 */
	private int changeRepeatType(boolean isOverRead) {
		int nowRepeatCount = PreferenceValue.getIntType(AudioActivity.this, "playAudioRepeatInfo", 0);

		if (isOverRead == true)
			nowRepeatCount += 1;

		if (nowRepeatCount >= AUDIO_REPEAT_TYPE_LIST.length)
			nowRepeatCount = 0;

		int nowRepeatInfo = AUDIO_REPEAT_TYPE_LIST[nowRepeatCount];
		PreferenceValue.setIntType(AudioActivity.this, "playAudioRepeatInfo", nowRepeatInfo);
		nowRepeatType = nowRepeatInfo;
		return nowRepeatType;
	}

	/**
	 * Stores the mode again and picks its icon; a value outside the three cases changes neither.
	 */
	private void setRepeatBtnBg(int nowRepeat) {
		switch (nowRepeat) {
		case TYPE_REPEAT_OFF:
			PreferenceValue.setIntType(AudioActivity.this, "playAudioRepeatInfo", TYPE_REPEAT_OFF);
			btnRepeat.setImageResource(R.drawable.btn_no_repeat);
			break;
		case TYPE_REPEAT_ONE:
			PreferenceValue.setIntType(AudioActivity.this, "playAudioRepeatInfo", TYPE_REPEAT_ONE);
			btnRepeat.setImageResource(R.drawable.btn_one_repeat);
			break;
		case TYPE_REPEAT_ALL:
			PreferenceValue.setIntType(AudioActivity.this, "playAudioRepeatInfo", TYPE_REPEAT_ALL);
			btnRepeat.setImageResource(R.drawable.btn_all_repeat);
			break;
		}
	}

	/**
	 * Dispatches by view id. Play, pause, next, previous and random only send service actions; the
	 * labels and pager change when the service's AudioEvent reaches FinishLoad.
	 */
	public void audioOnClick(View v) {

		switch (v.getId()) {
		case R.id.audio_play:
			// Play resends the current list and position before RESTART, so the service resumes
			// the track this screen shows.
			AudioServiceManager.getInstance().changeMusicInfo(mCtx, nowPlayPos, mediaInfoArray);
			AudioServiceManager.getInstance().setAction(mCtx, RESTART_EVENT);
			break;
		case R.id.audio_pause:
			AudioServiceManager.getInstance().setAction(mCtx, PAUSE_EVENT);
			break;
		case R.id.audio_next:
			AudioServiceManager.getInstance().setAction(mCtx, NEXT_CLICK_EVENT);
			break;
		case R.id.audio_previous:
			AudioServiceManager.getInstance().setAction(mCtx, PREV_CLICK_EVENT);
			break;
		case R.id.audio_random_off:
			setRandomBtn(true);
			PreferenceValue.setBooleanType(getApplicationContext(), "random", true);
			AudioServiceManager.getInstance().setAction(mCtx, RANDOM_LIST_EVENT);
			break;
		case R.id.audio_random_on:
			setRandomBtn(false);
			PreferenceValue.setBooleanType(getApplicationContext(), "random", false);
			AudioServiceManager.getInstance().setAction(mCtx, NOT_RANDOM_LIST_EVENT);
			break;
		case R.id.audio_setting:

			// Clamps the index before it is read, because the list may have shrunk since
			// nowPlayPos was set.
			if(nowPlayPos>= mediaInfoArray.size())
				nowPlayPos = 0;

			DialogUtils.dialogDeleteFile(AudioActivity.this, mediaInfoArray.get(nowPlayPos).title, mediaInfoArray, nowPlayPos, new DialogUtils.DialogDeleteFile() {

				@Override
				public void onDelete() {
					deleteFlag = true;
					File file = new File(mediaInfoArray.get(nowPlayPos).path);
					file.delete();

					String[] selectionArgs = new String[] { mediaInfoArray.get(nowPlayPos).path };
					String where = MediaStore.Audio.Media.DATA + " = ?";
					// The MediaStore row is removed by matching its DATA column to the file path,
					// so the library stops listing the deleted file.
					getApplicationContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);

					mediaInfoArray.remove(nowPlayPos);
					// The pager index is one higher than the list index because of the leading
					// wrap copy.
					pagerMediaArray.remove(nowPlayPos + 1);
					mPagerAdapter.notifyDataSetChanged();

					if (mMediaPlayer == null || mediaInfoArray.size() == 0) {
						AudioServiceManager.getInstance().stopService();
						finish();
					} else {
						// In file-open mode a delete stops the service and closes the screen
						// instead of moving to another track.
						if (filePlayFlag == true) {
							if (mMediaPlayer == null) {
								return;
							}
							AudioServiceManager.getInstance().stopService();
							finish();
						} else {
							// 일반 실행시
							if(nowPlayPos >= mediaInfoArray.size())
								nowPlayPos = 0;

							AudioServiceManager.getInstance().changeMusicInfo(mCtx, nowPlayPos, mediaInfoArray);
							AudioServiceManager.getInstance().setAction(mCtx, START_EVENT);
						}
					}
				}
			});

			break;
		case R.id.volume_plus:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			// Reads the volume back from the system because ADJUST_RAISE and ADJUST_LOWER stop at
			// the ends of the range.
			nCurrentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
			volumeSeekbar.setProgress(nCurrentVolume);
			volumeImageChange(nCurrentVolume);

			break;
		case R.id.volume_minus:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			nCurrentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
			volumeSeekbar.setProgress(nCurrentVolume);
			volumeImageChange(nCurrentVolume);
			break;
		case R.id.audio_speaker_btn:
			if (volumeLayout.getVisibility() == View.VISIBLE)
				volumeLayout.setVisibility(View.GONE);
			else
				volumeLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.audio_repeat:
			// Passing true advances to the next repeat mode before the icon is updated.
			setRepeatBtnBg(changeRepeatType(true));

			break;
		case R.id.audio_slide:
			pressedBackBtn();
			break;
		}
	}

	private void setRandomBtn(boolean isRandom) {
		if (isRandom == false) {
			btnRandomOn.setVisibility(View.GONE);
			btnRandomOff.setVisibility(View.VISIBLE);
		} else {
			btnRandomOn.setVisibility(View.VISIBLE);
			btnRandomOff.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		OneGramAnalytics.getInstance().trackingType("AudioPlayer", "close");
		mMediaPlayer = null;
		EventBus.getInstance().unregister(this);
		if (mainHandler != null)
			mainHandler.removeCallbacks(updatePlayer);
		super.onDestroy();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP returns to an existing FinderActivity instance in
	 * the task instead of stacking a new one. In file-open mode no finder is opened: playback
	 * stops and the screen closes.
	 */
	private void pressedBackBtn() {
		Intent intent = new Intent(AudioActivity.this, FinderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notiClick", notiClick);
		if (filePlayFlag == true) {
			AudioServiceManager.getInstance().stopService();
			finish();
			filePlayFlag = false;
		} else if (deleteFlag == true) {
			intent.putExtra("changeListFlag", deleteFlag);
			startActivity(intent);
			finish();
			deleteFlag = false;
		} else {
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Intents coming from the notification do not reload the list, so the current playback
		// view is kept.
		boolean noti_click = intent.getBooleanExtra("notiClick", false);
		if (noti_click == false) {
			setFileInfo(intent);
			initPlayer(nowPlayPos);
		}
	}

	private void changePlayButton() {

		// Shows exactly one of the play and pause buttons, based on the service's playing state
		// when this runs.
		if (AudioServiceManager.getInstance().isPlaying() == true) {
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
		} else {
			btnPause.setVisibility(View.GONE);
			btnPlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// ADJUST_SAME with no flags leaves the volume unchanged; it is followed by a read of
			// the level that onKeyDown changed, so the slider and icon follow hardware keys.
			// Returning true consumes every key-up event.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
			nCurrentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
			volumeSeekbar.setProgress(nCurrentVolume);
			volumeImageChange(nCurrentVolume);

			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
			nCurrentVolume = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
			volumeSeekbar.setProgress(nCurrentVolume);
			volumeImageChange(nCurrentVolume);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The system volume UI is shown only when the in-screen volume panel is hidden, so the
			// two never appear together.
			if (volumeLayout.getVisibility() == View.GONE)
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			else
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (volumeLayout.getVisibility() == View.GONE)
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			else
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			return true;

		case KeyEvent.KEYCODE_BACK:
			pressedBackBtn();
			// Back runs the custom navigation and returns false, leaving the event unconsumed.
			return false;
		default:
			return false;
		}
	}

	private void volumeImageChange(int volume) {
		// Index 0 shows the muted icon, and any higher index shows the speaker icon.
		if (volume < 1) {
			btnVolumeControl.setImageResource(R.drawable.audio_off_volume);
		} else if (volume >= 1) {
			btnVolumeControl.setImageResource(R.drawable.audio_on_volume);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Closes the screen if storage read permission was revoked while it was in the background,
		// or if no list was loaded.
		if (!PermissionUtils.checkPermission(AudioActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			finish();

		} else if (mediaInfoArray == null || mediaInfoArray.size() == 0) {
			ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_audio_not_found_info));
			finish();
		}
	}

	@Subscribe
	public void FinishLoad(AudioEvent event) {
		if (event.isFinish) {
			seekBar.setProgress(0);
		}
		nowPlayPos = event.getPos();
		initPlayer(nowPlayPos);
	}

	/**
	 * Finds nowPlayPos in the saved "playList" order, moves changeCnt steps, and returns the entry
	 * there. An empty saved list is first filled with 0..n-1 and saved. Stepping off either end
	 * wraps to the other end instead of wrapping modulo. Example: list [2,0,1], nowPlayPos 0 at
	 * index 1, changeCnt +1 gives index 2, so the result is 1; changeCnt -2 gives -1, which
	 * becomes index 2. If nowPlayPos is not in the list, index 0 is used.
	 */
	private int getSelectPosition(int changeCnt) {
		mListArray = PreferenceValue.getIntArrayPref(mCtx, "playList");
		if (mListArray.size() == 0) {
			for (int i = 0; i < mediaInfoArray.size(); i++) {
				mListArray.add(i);
			}
			PreferenceValue.setIntArrayPref(mCtx, "playList", mListArray);
		}
		int nowNum = 0;
		for (int idx = 0; idx < mListArray.size(); idx++) {
			if (nowPlayPos == mListArray.get(idx)) {
				nowNum = idx;

				nowNum += changeCnt;
				if (nowNum < 0) {
					nowNum = mListArray.size() - 1;
				} else if (nowNum >= mListArray.size()) {
					nowNum = 0;
				}
			}
		}
		return mListArray.get(nowNum);

	}

	/**
	 * Each page shows the album art of one track; the count includes the two wrap copies, and the
	 * item layout's root must be a LinearLayout for the casts below.
	 */
	class AudioPagerAdapter extends PagerAdapter {

		Context mContext;
		LayoutInflater mInflater;

		public AudioPagerAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return pagerMediaArray.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((LinearLayout) arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int nPos = 0;
			View itemLayout = mInflater.inflate(R.layout.fragment_audio_pager_item, container, false);
			ImageView imageView = (ImageView) itemLayout.findViewById(R.id.audio_item_image);

			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			// The real index is mapped through the play order relative to the current track, so
			// the images follow shuffled order. Example with 3 items and nowPlayPos 0: page 4
			// gives offset 3, index 0+3 wraps to 0, and the first playList entry is shown.
			nPos = position-1;
			if(nowPlayPos != nPos)
			{
				nPos = getSelectPosition(nPos - nowPlayPos);
			}

			// Keeps the index inside mediaInfoArray: a negative value becomes the last item, and a
			// value past the end becomes 0.
			if (nPos < mediaInfoArray.size()) {
				if(nPos < 0)
					nPos = mediaInfoArray.size()-1;
			}else
				nPos = 0;

			Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mediaInfoArray.get(nPos).id);

			// While finishing, the page view is returned without being added to the container and
			// without a Glide load.
			if (isFinishing())
				return itemLayout;
			mGlideRequestManager.load(albumArtUri).placeholder(R.drawable.album_basic).into(imageView);
			container.addView(itemLayout);

			return itemLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}
	}


}
