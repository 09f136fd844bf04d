/*
 * Shows and edits the app's settings screen. onCreate reads each option from PreferenceValue and
 * shows it as an on/off image, a text label or a checkbox state. Click and check handlers then
 * write changes back under the same preference keys. Toggles keep a boolean field in step with its
 * stored key, and list and folder choices save and relabel from dialog callbacks. A version check
 * runs a DataHandler request whose listener either offers an update dialog or reports that the app
 * is current. On close or back, the tab flags captured at start decide whether to simply finish or
 * to reopen FinderActivity.
 */
package com.neo.mobile.onegram.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.intro.DataHandler;
import com.neo.mobile.onegram.tutorial.TutorialActivity;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.DialogUtils;
import com.neo.mobile.onegram.utils.ui.FileDirectoryChooser;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own checkbox listener, so onCheckedChanged receives all three tab checkboxes and
 * tells them apart by view id.
 */
public class SettingActivity extends Activity implements Protocol1Gram, CompoundButton.OnCheckedChangeListener {
	
	private ImageView mBtnSetVideoChange;
	private ImageView mBtnSetVideoBackgroundPlay;
	private ImageView mBtnSetBrightness;
	private ImageView mBtnSetVolume;
	private ImageView mBtnSetGesture;
	
	private LinearLayout videoBackgroundPlayCheckbox;

	private TextView mTxtLoadPlay;
	private TextView mTxtSkipTime;
	private TextView mTxtDownloadPath;
	private TextView mTxtConvertExt;
	private TextView mTxtVersion;
	
	private CheckBox mChkVideo;
	private CheckBox mChkAudio;
	private CheckBox mChkYoutube;

	/**
	 * Each flag mirrors one stored preference and is flipped in place by its row's click case, so
	 * the field and the stored value stay equal while the screen is open.
	 */
	boolean canVideoChange;
	boolean canViewBackgroundPlay;
	boolean canSetBrightness;
	boolean canSetVolume;
	boolean canSetGestureControl;
	
	/**
	 * Snapshot of the tab preferences taken once in onCreate; onCheckedChanged never updates
	 * these, so finishProcess can compare them with the stored values to see whether any tab
	 * changed.
	 */
	private boolean isVideoTab;
	private boolean isAudioTab;
	private boolean isYoutubeTab;

	private String mStrSecond;
	private String mStrSkipTime;
	private String mStrNewestVersion;
	/**
	 * Filled from CommonUtils.getAppVersion in onCreate; it is both displayed and used as the
	 * local side of the server version comparison.
	 */
	private String version = "";
	
	private DataHandler dataHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		videoBackgroundPlayCheckbox = findViewById(R.id.setting_layout_youtube_bakkground_play);
		mBtnSetVideoChange = findViewById(R.id.setting_btn_video_change);
		mBtnSetVideoBackgroundPlay = findViewById(R.id.setting_btn_video_bakkground_play);
		mBtnSetBrightness = findViewById(R.id.setting_btn_brightness);
		mBtnSetVolume = findViewById(R.id.setting_btn_volume);
		mBtnSetGesture = findViewById(R.id.setting_btn_play_gesture);
		
		mTxtLoadPlay = findViewById(R.id.setting_txt_load_play);
		mTxtSkipTime = findViewById(R.id.setting_txt_skip_time);
		mTxtDownloadPath = findViewById(R.id.setting_txt_download_path);
		mTxtConvertExt = findViewById(R.id.setting_txt_file_convert);
		mTxtVersion = findViewById(R.id.setting_txt_version);
		
		mChkVideo = findViewById(R.id.setting_chk_video);
		mChkAudio = findViewById(R.id.setting_chk_audio);
		mChkYoutube = findViewById(R.id.setting_chk_youtube);
		
		canVideoChange = PreferenceValue.getBooleanType(this, "showVideoChangeBtn", false);
		canViewBackgroundPlay = PreferenceValue.getBooleanType(this, "videoBackGroundPlay", false);
		canSetBrightness = PreferenceValue.getBooleanType(this, "setBrightness", true);
		canSetVolume = PreferenceValue.getBooleanType(this, "setVolume", true);
		canSetGestureControl = PreferenceValue.getBooleanType(this, "setGestureControl", true);
		
		mStrSecond = getString(R.string.str_second);
		mStrSkipTime = getString(R.string.str_set_skip_time);
		mStrNewestVersion = getString(R.string.str_now_newest_version);
		
		version = CommonUtils.getAppVersion(this);
		
		mTxtVersion.setText("v " + version);
		
		/* 건너뛰기 시간 설정 Value를 가져와 텍스트뷰에 표시 */
		int skipTimeValue = PreferenceValue.getIntType(this, "skipTimeValue", BASE_SKIP_TIME_VALUE);
		// The stored skip time is shown with the localized seconds suffix; with a stored value of
		// 10 the label reads 10 followed by that suffix.
		mTxtSkipTime.setText(skipTimeValue + mStrSecond);
		
		/* 첫 재생화면 설정에 대한 설정 Value를 가져와 텍스트뷰에 표시 */
		String[] playOptionArray = getResources().getStringArray(R.array.array_load_play_setting);
		int loadPlaySetting = PreferenceValue.getIntType(this, "setPlayOption", 0);
		// The stored option is used directly as an array index, so it must stay within the bounds
		// of the string array.
		mTxtLoadPlay.setText(playOptionArray[loadPlaySetting]);
		
		String[] convertFileArray = getResources().getStringArray(R.array.array_file_convert_ext);
		int fileConvertExt = PreferenceValue.getIntType(this, "conversionFileExt", 0);
		mTxtConvertExt.setText(convertFileArray[fileConvertExt]);
		
		String downloadPath = PreferenceValue.getStringType(this, "downloadPath", Protocol1Gram.ROOT_PATH + Environment.DIRECTORY_DOWNLOADS);
		// Only the last path segment is shown; for a path ending in /Download the label is
		// Download, and a path with no slash makes lastIndexOf return -1, so the whole string is
		// shown.
		String dirName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1, downloadPath.length());
		
		mTxtDownloadPath.setText(dirName);
		
		
		/* 각 옵션 버튼 이미지를 저장된 설정값에 맞게 표시 */
		setButtonBg(mBtnSetVideoChange, canVideoChange);
		setButtonBg(mBtnSetVideoBackgroundPlay, canViewBackgroundPlay);
		setButtonBg(mBtnSetBrightness, canSetBrightness);
		setButtonBg(mBtnSetVolume, canSetVolume);
		setButtonBg(mBtnSetGesture, canSetGestureControl);
	
		isVideoTab = PreferenceValue.getBooleanType(this, "videoTab", true);
		isAudioTab = PreferenceValue.getBooleanType(this, "audioTab", true);
		isYoutubeTab = PreferenceValue.getBooleanType(this, "youtubeTab", true);
		
		mChkVideo.setChecked(isVideoTab);
		mChkAudio.setChecked(isAudioTab);
		mChkYoutube.setChecked(isYoutubeTab);
		
		// Listeners are attached only after setChecked has restored the saved states, so the
		// restore does not trigger onCheckedChanged and rewrite the preferences.
		mChkVideo.setOnCheckedChangeListener(this);
		mChkAudio.setOnCheckedChangeListener(this);
		mChkYoutube.setOnCheckedChangeListener(this);

		// The background-play row stays visible only when the package name equals the one checked
		// here; every other build hides it.
		if (!getPackageName().equals("com.neo.mobile.onegram.ps")){
			videoBackgroundPlayCheckbox.setVisibility(View.GONE);
		}
	}

	/* 설정 화면 항목 클릭 처리 */
	public void settingActivityOnClick(View v){
		switch(v.getId()){
		case R.id.setting_layout_video_bakkground_play:
			// The assignment inside the call flips the field and stores its new value in one step;
			// for example, false becomes true, true is saved, and the button switches to the on
			// image.
			PreferenceValue.setBooleanType(this, "videoBackGroundPlay", canViewBackgroundPlay = !canViewBackgroundPlay);
			setButtonBg(mBtnSetVideoBackgroundPlay, canViewBackgroundPlay);
			OneGramAnalytics.getInstance().trackingType("BackGroundPlay", "" + canViewBackgroundPlay);
			break;
		case R.id.setting_btn_close : 
			finishProcess();
			break;
		case R.id.setting_layout_file_convert :
			final String[] convertFileArr = getResources().getStringArray(R.array.array_file_convert_ext);
			int index = PreferenceValue.getIntType(this, "conversionFileExt", 0);
			// The saved index preselects the radio item; the callback saves the picked position,
			// relabels the row and reports the choice.
			DialogUtils.showRadioListDialog(this, convertFileArr, index, new DialogUtils.OnItemClickListener() {
				
				@Override
				public void onItemClicked(int pos) {
					PreferenceValue.setIntType(SettingActivity.this, "conversionFileExt", pos);
					mTxtConvertExt.setText(convertFileArr[pos]);
					OneGramAnalytics.getInstance().trackingType("ConversionFileExt", convertFileArr[pos]);					
				}
			});
			
			break;
		case R.id.setting_layout_download_path :
			FileDirectoryChooser fileDialog = new FileDirectoryChooser();			
			fileDialog.show(this, new FileDirectoryChooser.OnClickListener() {
				
				@Override
				public void onOkClicked(String path) {					
					// The label uses the same last-segment rule as onCreate, while the full chosen
					// path is what gets saved.
					String dirName = path.substring(path.lastIndexOf("/") + 1, path.length());					
					mTxtDownloadPath.setText(dirName);					
					PreferenceValue.setStringType(SettingActivity.this, "downloadPath", path);
				}
			});
			break;
		case R.id.setting_layout_video_change:
			PreferenceValue.setBooleanType(this, "showVideoChangeBtn", canVideoChange = !canVideoChange);
			setButtonBg(mBtnSetVideoChange, canVideoChange);
			OneGramAnalytics.getInstance().trackingType("NextPrevOption", "" + canVideoChange);
			break;
		case R.id.setting_layout_brightness:
			PreferenceValue.setBooleanType(this, "setBrightness", canSetBrightness = !canSetBrightness);
			setButtonBg(mBtnSetBrightness, canSetBrightness);
			OneGramAnalytics.getInstance().trackingType("CanBrightNess", "" + canSetBrightness);
			break;
		case R.id.setting_layout_volume:
			PreferenceValue.setBooleanType(this, "setVolume", canSetVolume = !canSetVolume);
			setButtonBg(mBtnSetVolume, canSetVolume);
			OneGramAnalytics.getInstance().trackingType("CanVolume", "" + canSetVolume);
			break;
		case R.id.setting_layout_play_gesture:
			PreferenceValue.setBooleanType(this, "setGestureControl", canSetGestureControl = !canSetGestureControl);
			setButtonBg(mBtnSetGesture, canSetGestureControl);
			OneGramAnalytics.getInstance().trackingType("CanGestureControl", "" + canSetGestureControl);
			break;
			
		case R.id.setting_layout_skip_time : 
			// The stored value only sets where the seek bar starts; this callback updates the
			// label and analytics and does not write the preference itself.
			int value = PreferenceValue.getIntType(this, "skipTimeValue", BASE_SKIP_TIME_VALUE);
			DialogUtils.showSeekBarDialog(this, mStrSkipTime, value, new DialogUtils.OnChangeListener() {
				
				@Override
				public void onProgressChange(int value) {
					mTxtSkipTime.setText(value + mStrSecond);
					OneGramAnalytics.getInstance().trackingType("SkipTime", value + mStrSecond);
				}
			});
			break;
			
		case R.id.setting_layout_load_play:
			final String[] playOptionArr = getResources().getStringArray(R.array.array_load_play_setting);
			int loadPlaySetting = PreferenceValue.getIntType(SettingActivity.this, "setPlayOption", 0);
			DialogUtils.showRadioListDialog(this, playOptionArr, loadPlaySetting, new DialogUtils.OnItemClickListener() {
				@Override
				public void onItemClicked(int pos) {
					PreferenceValue.setIntType(SettingActivity.this, "setPlayOption", pos);
					mTxtLoadPlay.setText(playOptionArr[pos]);
					OneGramAnalytics.getInstance().trackingType("LoadPlay", playOptionArr[pos]);					
				}
			});
			break;
		case R.id.setting_layout_send_mail :
			Uri uri = Uri.parse("mailto:help@support.example");
			// ACTION_SENDTO with a mailto URI targets mail apps only; if none is installed,
			// startActivity throws ActivityNotFoundException and a toast is shown instead.
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);			
			try{
				startActivity(it);
			}catch (ActivityNotFoundException e) {				
				ToastUtils.getInstance().showToast(getResources().getString(R.string.activity_setting_not_handle));
			}			
			break;
		case R.id.setting_layout_version :
			versionCheck();
			break;
			
		/* 이용방법 화면 */
		case R.id.setting_layout_help:
			Intent intent = new Intent(this, TutorialActivity.class);
			// The helpClick extra marks the tutorial as opened from settings.
			intent.putExtra("helpClick", true);
			startActivity(intent);
			break;
		}		
	}
	
	/* 각 항목의 설정값에 따라 버튼 이미지 변경
	 *  파라미터 1 : 각 항목에 대한 버튼 Imageview
	 *  파라미터 2 : 각 항목에 대한 버튼 Boolean값
	 *  */
	private void setButtonBg(ImageView button, boolean option){
		// true selects the on image and false the off image; no other state is changed.
		if (option){
			button.setImageResource(R.drawable.setting_btn_on);
		}else{
			button.setImageResource(R.drawable.setting_btn_off);
		}
		
	}

	/* 버전체크 요청 */
	private void versionCheck() {
		// The loading dialog is shown before the request starts and is hidden by the listener on
		// response or error, or by onDestroy.
		ProgressDialogUtils.showLoading(this);
		dataHandler = new DataHandler(SettingActivity.this, versionCheckListener,
				"http://api.example/1gram_version_check_v2.php");
			dataHandler.onDestroy();
		dataHandler.start();
	}
	
	@Override
	protected void onDestroy() {
		// Hides any loading dialog still showing and stops the request if one was started, so a
		// close during a version check does not leave either behind.
		ProgressDialogUtils.hideLoading();
		if(dataHandler != null){
			dataHandler.onDestroy();
		}
		super.onDestroy();
	}
	DataHandler.OnDataHandlerListener versionCheckListener = new DataHandler.OnDataHandlerListener() {
		
		@Override
		public void responseData(String data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				String serverAddr = jsonObj.getString("Message");
				String newestVersion = jsonObj.getString("LastVersion");
				// A positive result is treated as the server's version being newer than the
				// installed one; zero or negative means the installed version is current.
				int versionCompare = CommonUtils.versionCompare(newestVersion, version);
				/* 버전 비교 결과에 따라 업데이트를 요청하는 팝업창을 호출할지 결정 */
				if (versionCompare > 0){
					// The Message value is handed to the dialog as its server address, and a
					// confirm goes through dialogBtnClickListener.
					DialogUtils.showVersionCheckDialog(SettingActivity.this, false, serverAddr, dialogBtnClickListener);
				}else{
					ToastUtils.getInstance().showToast(mStrNewestVersion);
				}
				
				ProgressDialogUtils.hideLoading();
				
			} catch (JSONException e) {
				// A missing Message or LastVersion key, or a body that is not JSON, ends here, so
				// only the loading dialog is hidden and nothing else is shown.
				e.printStackTrace();
				ProgressDialogUtils.hideLoading();
			}		
			
		}
		
		@Override
		public void errorData() {
			Log.e("error", "error");
			ProgressDialogUtils.hideLoading();
		}
	};
	
	/* 팝업창에서 확인버튼 클릭했을때 스토어로 이동 */
	DialogUtils.ButtonClickListener dialogBtnClickListener = new DialogUtils.ButtonClickListener() {
		
		@Override
		public void onOkClicked() {			
			// The store helper is chosen by package name, and the activity finishes after it is
			// opened.
			if (getPackageName().equals("com.neo.mobile.onegram.ps")){
				CommonUtils.moveOneStore(SettingActivity.this, "YOUR_ONESTORE_APP_ID");
			}else{
				CommonUtils.movePlayStore(SettingActivity.this, getPackageName());
			}
			finish();
			
		}
		
		@Override
		public void onCancelClicked() {
		}
	};

	/* 모든 탭이 해제되지 않도록 막고, 탭 표시 설정 저장 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener fires after the state change, so this counts the unchecked boxes including
		// the one just changed; unchecking the last checked tab makes the count 3.
		int checkedCounter = 0;
		if (!mChkVideo.isChecked()) ++checkedCounter;
		if (!mChkAudio.isChecked()) ++checkedCounter;
		if (!mChkYoutube.isChecked()) ++checkedCounter;
		
		if (!isChecked && checkedCounter >= 3){
			ToastUtils.getInstance().showToast(getString(R.string.str_not_disable_all_tab));
			// Re-checking fires this listener again with isChecked true; the count is then 2, so
			// that pass saves true for the tab and the stored value is unchanged.
			buttonView.setChecked(true);
			return;
		}
		switch(buttonView.getId()){
		case R.id.setting_chk_video :
			PreferenceValue.setBooleanType(this, "videoTab", isChecked);
			break;
		case R.id.setting_chk_audio :
			PreferenceValue.setBooleanType(this, "audioTab", isChecked);
			break;
		case R.id.setting_chk_youtube :
			PreferenceValue.setBooleanType(this, "youtubeTab", isChecked);
			break;		
		}
	}
	
	private void finishProcess(){
		// If all three stored tab flags still match the snapshot from onCreate, the screen simply
		// closes; otherwise FinderActivity is brought forward with CLEAR_TOP and SINGLE_TOP and a
		// changeTab extra so the tab change is passed along.
		if (isVideoTab == PreferenceValue.getBooleanType(this, "videoTab", true) &&
				isAudioTab == PreferenceValue.getBooleanType(this, "audioTab", true) &&
				isYoutubeTab == PreferenceValue.getBooleanType(this, "youtubeTab", true)){
			finish();
		}else{
			Intent intent = new Intent(this, FinderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("changeTab", true);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is routed through finishProcess so that it behaves the same as the close button.
		finishProcess();
	}
}
