/*
 * Splash screen that records installer and app-version info, then waits at least one second while
 * it asks a server for version and notice data before moving on to the tutorial or the finder
 * screen. The timer sets viewTimerComplete and the version-check path sets versionCheckComplete.
 * Both paths call startFinderActivity, which only navigates once both flags are true. The server
 * answer may instead raise an update dialog or a notice dialog, whose buttons either open a store
 * and finish, or set the version flag and continue. The timer and the check start once permissions
 * are already held or after the permission request returns.
 */
package com.neo.mobile.onegram.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.analytics.OneGramAnalytics;
import com.neo.mobile.onegram.intro.DataHandler;
import com.neo.mobile.onegram.tutorial.TutorialActivity;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.JsonParser;
import com.neo.mobile.onegram.utils.PermissionUtils;
import com.neo.mobile.onegram.utils.PreferenceValue;
import com.neo.mobile.onegram.utils.ui.DialogUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity implements Protocol1Gram{

    /**
     * Codes matched against the server notice "type"; NOMAL_GOOGLE_ONLY and NOMAL_ONESTORE_ONLY
     * have no case in checkNoticeValue, so they fall to its default and skip the notice.
     */
    final int ALL = -1;
    final int NOMAL_GOOGLE_ONLY = 0;
    final int NOMAL_ONESTORE_ONLY = 1;
    final int NOMAL_ALL = 2;
    final int PLUS_ONLY = 3;
    private int noticeType;
    private String noticeTitle, noticeMsg, noticeOkText, noticeCancelText, saveVersion;

    private DataHandler dataHandler;
    /**
     * Replaced on each viewTimer call and shut down in onDestroy.
     */
    private ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    /**
     * Both must be true before startFinderActivity leaves this screen.
     */
    private boolean versionCheckComplete = false;
    private boolean viewTimerComplete = false;
    private JSONObject noticeJsonObj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setTheme(R.style.AppCompatAlertDialogStyle);

        OneGramAnalytics.getInstance().trackingType("APP_A","");

        // An empty string is stored when the package manager reports no installer, so the
        // preference never holds null.
        String installerName = getPackageManager().getInstallerPackageName(getPackageName());
        if(installerName == null)
            PreferenceValue.setStringType(IntroActivity.this, "installerName", "");
        else
            PreferenceValue.setStringType(IntroActivity.this, "installerName", installerName);

        saveVersion = PreferenceValue.getStringType(IntroActivity.this, "VERSION", "");
        String deviceVersion = CommonUtils.getAppVersion(IntroActivity.this);
        // For example, a saved "1.2.0" and a device "1.3.0" track APP_U with "1.2.0->1.3.0"; an
        // empty saved value, as on first run, tracks nothing but still stores the version.
        if(!deviceVersion.equals(saveVersion)){
            if(!TextUtils.isEmpty(saveVersion)){
                OneGramAnalytics.getInstance().trackingType("APP_U",(saveVersion+"->"+deviceVersion));
            }
            saveVersion = deviceVersion;
            PreferenceValue.setStringType(IntroActivity.this, "VERSION", deviceVersion);
        }

        // Request code 1; when this returns false, the timer and version check wait for
        // onRequestPermissionsResult.
        if(PermissionUtils.checkAndRequestPermission(IntroActivity.this, 1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)){
            viewTimer();
            versionCheck();
        }
    }

    private void versionCheck(){
        dataHandler = new DataHandler(IntroActivity.this, versionCheckListener, "http://appapi.vendor.example/1gram_version_check_v2.php");
        dataHandler.onDestroy();
        dataHandler.start();
    }

    /**
     * Parses the version-check answer, stores the code list and notice data, then either shows an
     * update dialog or goes on to checkNoticeValue.
     */
    DataHandler.OnDataHandlerListener versionCheckListener = new DataHandler.OnDataHandlerListener() {
        @Override
        public void responseData(String jsonData) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                Locale locale = getResources().getConfiguration().locale;

                int updateType = jsonObject.getInt("UpdateType");
                // A "KR" country picks "Message" and every other country picks "USMessage".
                String message = JsonParser.getString(jsonObject, locale.getCountry().equalsIgnoreCase("KR") ? "Message" : "USMessage");
                String lastVersion = jsonObject.getString("LastVersion");
                // The values are discarded, but getInt throws when a field is missing or not
                // numeric, which sends the whole answer to the catch fallback.
                jsonObject.getInt("UpdateCode1");
                jsonObject.getInt("UpdateCode2");
                jsonObject.getInt("UpdateCode3");

                int codePosition;

                if (!jsonObject.isNull("code")) {
                    JSONArray codeArray = jsonObject.getJSONArray("code");

                    if (codeArray.length() > 0) {
                        long currentTime = System.currentTimeMillis();

                        String saveDate = PreferenceValue.getStringType(IntroActivity.this, "keySaveDate", "");
                        String currentDate = CommonUtils.dateToFormattedString("yyMMdd", new Date(currentTime));
                        // The key is the day in yyMMdd form, so a new position is drawn at most
                        // once per calendar day and later launches that day keep it.
                        if(!currentDate.equals(saveDate)){
                            PreferenceValue.setStringType(IntroActivity.this, "keySaveDate", currentDate);
                            // Picks an index between 0 and length minus 1.
                            codePosition = CommonUtils.randomNumber(0, codeArray.length()-1);
                            PreferenceValue.setIntType(IntroActivity.this, "keyCodePosition", codePosition);
                        }

                        // The array is saved on every answer, even on days when the position is
                        // kept.
                        PreferenceValue.setJSonArrayType(IntroActivity.this, "keyCodeArray", jsonObject.getJSONArray("code"));
                    }
                }

                if(!jsonObject.isNull("notice")){
                    // Kept in fields so checkNoticeValue and showNoticeDialog can read them later.
                    noticeJsonObj = jsonObject.getJSONObject("notice");
                    noticeType = JsonParser.getInteger(noticeJsonObj, "type");
                    noticeTitle = JsonParser.getString(noticeJsonObj, "title");
                    noticeMsg = JsonParser.getString(noticeJsonObj, "message");
                    noticeOkText = JsonParser.getString(noticeJsonObj, "okText");
                    noticeCancelText = JsonParser.getString(noticeJsonObj, "cancelText");
                }

                // Type 0 skips the version comparison; otherwise a dialog appears only when
                // lastVersion compares above the current version, e.g. "2.0.1" against "2.0.0",
                // with false passed for type 1 and true for any other nonzero type.
                if(updateType == 0){
                    checkNoticeValue();
                } else {
                    if (CommonUtils.versionCompare(lastVersion, saveVersion) > 0) {
                        if (updateType == 1) {
                            DialogUtils.showVersionCheckDialog(IntroActivity.this, false, message, clickListener);
                        } else {
                            DialogUtils.showVersionCheckDialog(IntroActivity.this, true, message, clickListener);
                        }
                    } else {
                        checkNoticeValue();
                    }
                }
            } catch (JSONException jse) {
                jse.printStackTrace();
                // Any JSON error still runs the notice check, so the intro keeps advancing.
                checkNoticeValue();
            }
        }

        @Override
        public void errorData() {
            Log.e("error", "error");
            // A failed request takes the same path as an answer without an update.
            checkNoticeValue();
        }
    };

    private void checkNoticeValue(){
        // A notice is considered only when one was received and todayFirstStartCheck returns true;
        // every other path sets the version flag and tries to move on.
        if(noticeJsonObj != null && CommonUtils.todayFirstStartCheck(IntroActivity.this)){
            switch(noticeType){
                case ALL:
                    showNoticeDialog();
                    break;
                case NOMAL_ALL:
                    // NOMAL_ALL shows only in the "com.neo.mobile.onegram" package, PLUS_ONLY only
                    // in the ".ps" package.
                    if(getPackageName().equals("com.neo.mobile.onegram"))
                        showNoticeDialog();
                    else {
                        versionCheckComplete = true;
                        startFinderActivity();
                    }
                    break;
                case PLUS_ONLY:
                    if(getPackageName().equals("com.neo.mobile.onegram.ps"))
                        showNoticeDialog();
                    else {
                        versionCheckComplete = true;
                        startFinderActivity();
                    }
                    break;
                default:
                    versionCheckComplete = true;
                    startFinderActivity();
                    break;
            }
        } else {
            versionCheckComplete = true;
            startFinderActivity();
        }
    }

    /**
     * Posts the notice dialog to the UI thread; cancel continues as if no notice existed, while OK
     * opens a store page and finishes without starting the next screen.
     */
    synchronized private void showNoticeDialog(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showNoticeDialog(IntroActivity.this, noticeTitle, noticeMsg, noticeOkText, noticeCancelText, false, new DialogUtils.ButtonClickListener() {
                    @Override
                    public void onCancelClicked() {
                        versionCheckComplete = true;
                        startFinderActivity();
                    }

                    @Override
                    public void onOkClicked() {
                        CommonUtils.moveOneStore(IntroActivity.this, "0000722400");
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Update dialog buttons: OK opens OneStore for the ".ps" package and the Play Store for any
     * other, then finishes; cancel continues into the app.
     */
    DialogUtils.ButtonClickListener clickListener = new DialogUtils.ButtonClickListener() {
        @Override
        public void onCancelClicked() {
            versionCheckComplete = true;
            startFinderActivity();
        }

        @Override
        public void onOkClicked() {
            if(getPackageName().equals("com.neo.mobile.onegram.ps"))
                CommonUtils.moveOneStore(IntroActivity.this, "0000722400");
            else
                CommonUtils.movePlayStore(IntroActivity.this, getPackageName());
            finish();
        }
    };

    private void startFinderActivity(){
        // Runs from both the timer and the version path, but only the later of the two finds both
        // flags true and navigates.
        if(viewTimerComplete && versionCheckComplete) {
            // With canReferrerMove set, the screen just finishes; otherwise the tutorial shows
            // while canTutorialView is true, which is its default.
            if (PreferenceValue.getBooleanType(IntroActivity.this, "canReferrerMove", false)) {
                finish();
            } else if (PreferenceValue.getBooleanType(getApplicationContext(), "canTutorialView", true)) {
                startActivity(new Intent(IntroActivity.this, TutorialActivity.class));
                finish();
            } else {
                startActivity(new Intent(IntroActivity.this, FinderActivity.class));
                finish();
            }
        }
    }

    private void viewTimer(){
        // Stopping the previous executor leaves only one pending timer when viewTimer is called
        // again.
        exec.shutdownNow();
        exec = Executors.newSingleThreadScheduledExecutor();
        exec.schedule(new Runnable() {
            @Override
            public void run() {
                // On the main thread, as the version check's answer, so only the later of the two
                // sees both flags set and moves on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewTimerComplete = true;
                        startFinderActivity();
                    }
                });
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes 1 and 2 both start the timer and check whatever grantResults hold.
        switch(requestCode){
            case 1:
                viewTimer();
                versionCheck();
                break;
            case 2:
                viewTimer();
                versionCheck();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow cancels a timer that has not fired yet, so it cannot call
        // startFinderActivity after the activity is gone.
        exec.shutdownNow();
        if(dataHandler != null)
            dataHandler.onDestroy();
        super.onDestroy();
    }
}
