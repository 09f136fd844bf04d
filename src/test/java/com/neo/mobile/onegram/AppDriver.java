package com.neo.mobile.onegram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.neo.mobile.onegram.helper.AudioManagerHelper;
import com.neo.mobile.onegram.utils.DataHolder;
import com.neo.mobile.onegram.utils.ui.ToastUtils;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for the app under Robolectric: it starts the activities
 * and services the app asks for (explicitly or by an intent filter of its manifest), runs their
 * lifecycles, answers permission requests as a user who allows (or refuses) them, and moves the
 * main looper and the clock on together with real time, so the app's timers and worker threads
 * both progress. Intents for other apps are recorded in {@link #external}.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** How permission requests are answered. */
    public boolean allowPermissions = true;
    private ShadowActivity.PermissionsRequest lastAnswered;
    private int toastsSeen;
    private final List<String> toastTexts = new ArrayList<>();
    private int startId;
    private static AppDriver last;

    /**
     * A new app process: what the previous test's app left running is ended, and the app's
     * process-wide singletons that hold that app's context are dropped (Robolectric keeps static
     * state from test to test; a device starts a new process).
     */
    public AppDriver() {
        if (last != null)
            last.shutdown();
        last = this;
        ReflectionHelpers.setStaticField(AudioManagerHelper.class, "instance", null);
        ReflectionHelpers.setField(ToastUtils.getInstance(), "m_Toast", null);
        DataHolder.clearHolder();
        AudioServiceVlc.instance = null;
        AudioServiceVlc.mMediaPlayer = null;
        OneGramApplication.headSetState = 0;
        OneGramApplication.clickTime = 0;
        ReflectionHelpers.setStaticField(CallBroadcastReceiver.class, "canRestart", false);
        ReflectionHelpers.setStaticField(CallBroadcastReceiver.class, "mLastState", null);
    }

    private void shutdown() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // Its application is gone already.
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Stopped or destroyed already.
            }
        }
    }
    /** The top activity is stopped by the Home key. */
    private boolean home;
    private final Map<TextureView, Boolean> surfaced = new java.util.WeakHashMap<>();

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Runs the app for ms of real time, the main looper's clock moving along. */
    public void run(long ms) {
        toasts();
        long step = 20;
        for (long t = 0; t <= ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Runs the app until check holds, for at most ms; returns whether it held. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier check) {
        for (long t = 0; t < ms; t += 100) {
            run(100);
            if (check.getAsBoolean())
                return true;
        }
        return check.getAsBoolean();
    }

    /** Carries out what the app asked of the system since the last call. */
    public void follow() {
        toasts();
        for (boolean again = true; again; ) {
            again = false;
            Activity top = top();
            if (top != null) {
                ShadowActivity.PermissionsRequest req = shadowOf(top).getLastRequestedPermission();
                if (req != null && req != lastAnswered) {
                    lastAnswered = req;
                    answerPermissions(top, req);
                    again = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                start(intent);
                again = true;
            }
            // Stops first: an app that stops and starts a service in one go (a restart) has it running.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stopService(intent.getComponent().getClassName());
                again = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                again = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    again = true;
                }
            }
            if (surfaces())
                again = true;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i, true);
                    again = true;
                }
            }
        }
    }

    /**
     * Tells each laid-out TextureView's listener that its surface exists, as the device's
     * compositor does (Robolectric draws no hardware layers, so no surface comes by itself).
     */
    private boolean surfaces() {
        List<View> roots = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack)
            roots.add(c.get().getWindow().getDecorView());
        roots.addAll(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        boolean found = false;
        for (View root : roots)
            found |= surfaces(root);
        return found;
    }

    private boolean surfaces(View v) {
        if (v instanceof TextureView) {
            TextureView tv = (TextureView) v;
            if (tv.getSurfaceTextureListener() != null && tv.getWidth() > 0 && tv.isAttachedToWindow() && !surfaced.containsKey(tv)) {
                surfaced.put(tv, true);
                // Attached to the view as the compositor's is, so getBitmap() gives a frame (blank: no layer draws here).
                SurfaceTexture surface = new SurfaceTexture(false);
                tv.setSurfaceTexture(surface);
                tv.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, tv.getWidth(), tv.getHeight());
                return true;
            }
        }
        boolean found = false;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found |= surfaces(((ViewGroup) v).getChildAt(i));
        return found;
    }

    /** The system's prompt covers the activity (paused) until answered; the answer comes before it resumes. */
    private void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest req) {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause();
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allowPermissions)
            shadowOf(app).grantPermissions(req.requestedPermissions);
        // Answered: the activity may ask again (a request while one is open is refused at once).
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        if (!activity.isFinishing())
            c.resume();
    }

    /** Resolves an activity intent to one of the app's activities, or records it as external. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        // Permission requests are answered in follow().
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return;
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName))
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            external.add(intent);
            return;
        }
        int flags = intent.getFlags();
        boolean singleTop = false;
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
            singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().getClass().getName().equals(cn.getClassName()))
                continue;
            boolean onTop = i == stack.size() - 1;
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean reorder = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
            if (!(clearTop || reorder || ((singleTop || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) && onTop)))
                break;
            if (onTop) {
                c.newIntent(intent);
                if (home)
                    c.restart().resume().windowFocusChanged(true);
                home = false;
            } else {
                if (clearTop) {
                    while (stack.size() - 1 > i)
                        finish(stack.size() - 1, false);
                } else {
                    pauseTop();
                    stack.remove(i);
                    stack.add(c);
                }
                c.newIntent(intent).restart().resume().windowFocusChanged(true);
            }
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            pauseTop();
            intent.setComponent(cn);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            // As on a device, an activity that finishes in onCreate is neither started nor resumed.
            if (!c.create().get().isFinishing())
                c.start().postCreate(null).resume().visible().windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class for " + intent, e);
        }
    }

    private void pauseTop() {
        if (!stack.isEmpty() && !home) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            c.pause().stop();
        }
        home = false;
    }

    /** The Home key: the top activity goes to the background until something starts it again. */
    public void home() {
        pauseTop();
        home = true;
        run(200);
    }

    private void finish(int i, boolean resumeBelow) {
        ActivityController<? extends Activity> c = stack.remove(i);
        boolean wasTop = i == stack.size();
        if (wasTop)
            c.pause().stop();
        c.destroy();
        if (wasTop && resumeBelow && !stack.isEmpty())
            stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no class for " + intent, e);
            }
            services.put(name, c);
        }
        if (shadowOf(c.get()).isStoppedBySelf())
            return;
        c.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null)
            c.destroy();
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, a new instance for each
     * broadcast as on a device (Robolectric keeps one instance of each).
     */
    public void manifestBroadcast(Intent intent) {
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        run(300);
    }

    /**
     * The Back key, as the system hands it to the showing dialog (a cancelable one closes), else to
     * the top activity: a key press, then its release.
     */
    public void back() {
        android.view.Window.Callback to = dialog() != null ? dialog() : top();
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(200);
    }

    /** The showing dialog on top of the screen, if any (a dialog closed over another one uncovers it). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** The on-screen view with that id name in the top dialog, else in the top activity, else over other apps. */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = null;
        Dialog d = dialog();
        if (d != null && d.getWindow() != null)
            v = find(d.getWindow().getDecorView(), id);
        if (v == null && top() != null)
            v = find(top().getWindow().getDecorView(), id);
        // Then windows a service shows over other apps.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v == null && root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                v = find(root, id);
        return v;
    }

    /** Among views with that id, the first shown on screen (pager pages off screen are skipped). */
    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE || (v.getId() == id && !v.getGlobalVisibleRect(new android.graphics.Rect())))
            return null;
        if (v.getId() == id)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    public void click(String idName) {
        View v = view(idName);
        View below = v == null && top() != null ? top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())) : null;
        if (below != null && below.isShown()) {
            // Off screen in a scrolling screen: scrolled into view first, as the user does.
            below.requestRectangleOnScreen(new android.graphics.Rect(0, 0, below.getWidth(), below.getHeight()), true);
            run(100);
            v = view(idName);
        }
        if (v == null)
            throw new IllegalStateException("no view " + idName + " on " + top());
        v.performClick();
        run(300);
    }

    /** Every visible text of the top screen (activity, then the dialog over it). */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (top() != null)
            collect(top().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null)
            collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out);
        }
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        toasts();
        List<String> out = new ArrayList<>(toastTexts.subList(toastsSeen, toastTexts.size()));
        toastsSeen = toastTexts.size();
        return out;
    }

    /** Keeps the text of each toast shown since the last look (the app reuses one Toast and changes its text). */
    private void toasts() {
        for (int i = toastTexts.size(); i < shadowOf(app).getShownToasts().size(); i++)
            toastTexts.add(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
