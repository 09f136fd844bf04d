/*
 * Tests the launch path through IntroActivity. Each test sets a version document or preferences,
 * taps the launcher icon through the driver, lets the intro settle, and then checks the dialog,
 * the stored preferences and where control went next. doc builds the version JSON that
 * StandInServer serves. settle caps the wait at 60 runs of 100 ms (about 6 s) and stops early once
 * the intro is destroyed or a dialog shows. tearDown sets the document back to null so the next
 * test gets the server's default answer.
 */
package com.neo.mobile.onegram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.tutorial.TutorialActivity;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import standin.server.StandInServer;

/** The start path: IntroActivity (J1-J4). */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * A fresh driver for each test, so activity stacks, toasts and the external intents it records
     * do not carry over.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        StandIns.setUp();
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // The server lives for the whole JVM, so one test's document would otherwise leak into the
        // next.
        StandInServer.setVersionDocument(null);
    }

    private static String doc(int updateType, String lastVersion, String more) {
        // All three update codes are 0 and the English message is "Update now?". more goes in just
        // before the closing brace, so it must start with a comma, as in the notice test.
        return "{\"UpdateType\":" + updateType + ",\"Message\":\"KR\",\"USMessage\":\"Update now?\",\"LastVersion\":\""
                + lastVersion + "\",\"UpdateCode1\":0,\"UpdateCode2\":0,\"UpdateCode3\":0" + more + "}";
    }

    /** Taps the icon and runs until the intro has gone or shows a dialog. */
    private Activity launch() {
        return settle(driver.launch());
    }

    private Activity settle(Activity intro) {
        for (int i = 0; i < 60 && !intro.isDestroyed() && driver.dialog() == null; i++)
            driver.run(100);
        // The extra 100 ms after the loop lets a dialog finish showing or the next screen start.
        driver.run(100);
        return intro;
    }

    private View button(int which) {
        // Expects the current dialog to be an AppCompat AlertDialog; any other kind fails the
        // cast.
        return ((AlertDialog) driver.dialog()).getButton(which);
    }

    private String installed() throws Exception {
        // The versionName installed for the test app is what the intro is expected to store under
        // VERSION.
        return driver.app.getPackageManager().getPackageInfo(driver.app.getPackageName(), 0).versionName;
    }

    // J1: installer and version recorded, the upgrade logged, both permissions asked; a refusal still goes on.
    @Test
    public void launchRecordsInstallerAndVersionAndGoesOnAfterRefusedPermissions() throws Exception {
        driver.app.getPackageManager().setInstallerPackageName(driver.app.getPackageName(), "com.android.vending");
        // An older stored version makes this launch count as an upgrade.
        PreferenceValue.setStringType(driver.app, "VERSION", "0.1.0");
        driver.allowPermissions = false;
        // Uses launch without settle, so the permission request can be read before the intro moves
        // on.
        Activity intro = driver.launch();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions));
        assertEquals("com.android.vending", PreferenceValue.getStringType(driver.app, "installerName", null));
        assertEquals(installed(), PreferenceValue.getStringType(driver.app, "VERSION", null));
        boolean upgradeLogged = false;
        // Looks for a log line that starts with APP_U and names the old and new version, for
        // example 0.1.0->the installed name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            upgradeLogged |= item.msg.startsWith("APP_U") && item.msg.contains("0.1.0->" + installed());
        assertTrue(upgradeLogged);
        // Even with both permissions refused, the intro ends at the tutorial.
        settle(intro);
        assertTrue(intro.isDestroyed());
        assertTrue(driver.top() instanceof TutorialActivity);
    }

    // J2: a newer version with UpdateType 1 asks, and Cancel goes on.
    @Test
    public void newerVersionOffersAnOptionalUpdate() {
        // LastVersion 99.0 is above the installed version, and type 1 makes the update optional.
        StandInServer.setVersionDocument(doc(1, "99.0", ""));
        launch();
        assertTrue(driver.texts().containsAll(Arrays.asList(driver.app.getString(R.string.util_dialog_update), "Update now?")));
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The intro also waits for its 1 s timer.
        assertTrue(driver.runUntil(3000, () -> driver.top() instanceof TutorialActivity));
    }

    // J2: any other type forces it: no Cancel, and OK opens the store page and ends the app.
    @Test
    public void otherUpdateTypesForceTheUpdateWhoseOkOpensTheStore() {
        StandInServer.setVersionDocument(doc(2, "99.0", ""));
        Activity intro = launch();
        // For a forced update the Cancel button is hidden instead of removed.
        assertEquals(View.GONE, button(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(300);
        assertTrue(intro.isDestroyed());
        // No screen remains after OK; the only trace is the store intent handed out.
        assertNull(driver.top());
        Intent store = driver.external.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + driver.app.getPackageName(), store.getDataString());
    }

    // J2: an answer that is no version document, or no answer at all, goes straight on.
    @Test
    public void badOrMissingVersionDocumentGoesOn() {
        StandInServer.setVersionDocument("<html>busy</html>");
        // An HTML body is treated as no document.
        launch();
        Activity first = driver.top();
        assertTrue(first instanceof TutorialActivity);
        StandInServer.setVersionDocument("");
        // An empty body is treated the same way. The second launch makes a fresh tutorial, which
        // is checked by identity.
        launch();
        assertTrue(driver.top() instanceof TutorialActivity);
        assertNotSame(first, driver.top());
    }

    // J3: the notice for all builds shows once a day; "code" is kept with a key chosen for the day.
    @Test
    public void noticeShowsOnceADayAndKeysAreKept() throws Exception {
        // Type 0 asks for no update; the notice with type -1 and the three-key code array are what
        // this test looks at.
        StandInServer.setVersionDocument(doc(0, "99.0", ",\"code\":[\"k1\",\"k2\",\"k3\"],\"notice\":"
                + "{\"type\":-1,\"title\":\"Plus\",\"message\":\"Try it\",\"okText\":\"Go\",\"cancelText\":\"Later\"}"));
        Activity intro = launch();
        assertTrue(driver.texts().containsAll(Arrays.asList("Plus", "Try it", "Go", "Later")));
        assertEquals("[\"k1\",\"k2\",\"k3\"]", PreferenceValue.getJSonArrayType(driver.app, "keyCodeArray").toString());
        // The save date is today's date in yyMMdd form.
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), PreferenceValue.getStringType(driver.app, "keySaveDate", ""));
        int pos = PreferenceValue.getIntType(driver.app, "keyCodePosition", -1);
        // One of the three keys is picked, so its position lies in 0 to 2.
        assertTrue(pos >= 0 && pos < 3);
        driver.click("dialog_notice_btn_ok");
        assertTrue(intro.isDestroyed());
        assertEquals("onestore://common/product/0000722400", driver.external.get(0).getDataString());

        // A second launch on the same day shows no notice and keeps the same key position.
        launch();
        assertNull(driver.dialog());
        assertTrue(driver.top() instanceof TutorialActivity);
        assertEquals(pos, PreferenceValue.getIntType(driver.app, "keyCodePosition", -1));
    }

    // J4: a referrer start opens nothing; the first run opens the tutorial, later runs the Finder.
    @Test
    public void routesByReferrerAndTutorialPrefs() {
        PreferenceValue.setBooleanType(driver.app, "canReferrerMove", true);
        // With canReferrerMove set, the intro closes and opens neither a screen of its own nor an
        // outside intent.
        Activity intro = launch();
        assertTrue(intro.isDestroyed());
        assertNull(driver.top());
        assertTrue(driver.external.isEmpty());

        PreferenceValue.setBooleanType(driver.app, "canReferrerMove", false);
        launch();
        assertNull(driver.dialog());
        assertTrue(driver.top() instanceof TutorialActivity);

        // Once the tutorial pref is off, launch goes to the Finder, which must be alive and built.
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
        launch();
        assertTrue(driver.top() instanceof FinderActivity);
        assertFalse(driver.top().isFinishing());
        assertNotNull(driver.top().findViewById(R.id.finder_tabLayout));
    }
}
