package com.neo.mobile.onegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: boots the app as a tap on its icon does, under Robolectric, and acts as its user.
 * It prints each screen's class and visible texts, the toasts, notifications and intents for other
 * apps, and writes a PNG of each screen into target/start/. Run by the README's start command.
 *
 * System properties:
 *   media=DIR   files copied into the emulated external storage first (subfolders kept)
 *   steps=S     user actions, separated by ';' (see act(); "a>b" does b at once after a); by
 *               default the first-run tutorial is paged to its end and started
 *   fresh=true  forget the app's saved data (prefs, database) and storage of earlier starts
 *   apps=none   a device without other apps: an intent for another app throws ActivityNotFoundException
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final String DEFAULT_STEPS = "page:tutorial_pager:last;click:tutorial_start";
    private final File outDir = new File("target/start");
    private final File saved = new File("target/start-data");
    private AppDriver driver;
    private int shot;
    private final List<String> notiSeen = new ArrayList<>();
    private int downloads;

    @Test
    public void start() throws Exception {
        driver = new AppDriver();
        StandIns.setUp();
        if ("none".equals(System.getProperty("apps")))
            noOtherApps();
        File dataDir = driver.app.getDataDir();
        if (Boolean.getBoolean("fresh"))
            delete(saved);
        copy(new File(saved, "data"), dataDir);
        // The emulated external storage stays at one place from start to start, as a device's does,
        // so saved paths (resume points, the music position, the download folder) still hold.
        ShadowEnvironment.setExternalStorageDirectory(new File(saved, "sdcard").getAbsoluteFile().toPath());
        String media = System.getProperty("media", "");
        if (!media.isEmpty())
            copy(new File(media), Environment.getExternalStorageDirectory());
        outDir.mkdirs();

        String[] steps = System.getProperty("steps", DEFAULT_STEPS).split(";");
        int first = 0;
        // Leading refuse/allow steps hold from the app's start on, for its first requests.
        for (; first < steps.length && steps[first].trim().matches("refuse|allow"); first++)
            perform(steps[first]);
        driver.launch();
        settle();
        for (int i = first; i < steps.length; i++) {
            if (steps[i].trim().isEmpty())
                continue;
            perform(steps[i]);
            settle();
        }
        delete(new File(saved, "data"));
        copy(dataDir, new File(saved, "data"));
    }

    private void perform(String step) {
        System.out.println("\n>> " + step.trim());
        try {
            // "a>b": b follows a at once, before anything settles (e.g. a control that hides).
            for (String part : step.split(">")) {
                act(part.trim());
                driver.run(300);
            }
        } catch (RuntimeException e) {
            System.out.println("   (step failed: " + e + ")");
        }
    }

    /** Only the system's permission dialog besides the app: other intents throw ActivityNotFoundException. */
    private void noOtherApps() throws Exception {
        PackageManager pm = driver.app.getPackageManager();
        ComponentName perm = new ComponentName(pm.getPermissionControllerPackageName(), "GrantPermissionsActivity");
        IntentFilter filter = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(perm);
        shadowOf(pm).addIntentFilterForActivity(perm, filter);
        shadowOf(driver.app).checkActivities(true);
    }

    /**
     * Runs until the screen stays the same for 2 s (at most 20 s), reporting each screen that
     * stays for 0.6 s on the way. The screen is drawn as it runs, as a device draws its frames:
     * scrolls and page moves go on in drawing, so the texts are those of the screen as pictured.
     */
    private void settle() throws IOException {
        Activity last = driver.top(), reported = null;
        int still = 0;
        for (int i = 0; i < 100 && still < 10; i++) {
            driver.run(200);
            View screen = driver.top() == null ? null : driver.top().getWindow().getDecorView();
            if (screen != null && screen.getWidth() > 0)
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            still = driver.top() == last ? still + 1 : 0;
            last = driver.top();
            if (still == 3 && last != reported) {
                report(last);
                reported = last;
            }
        }
        if (last != reported || last == null)
            report(last);
    }

    private void act(String step) {
        String[] p = step.split(":", 3);
        switch (p[0]) {
            case "click":
                driver.click(p[1]);
                break;
            case "tap":
                tap(driver.view(p[1]));
                break;
            case "pick": {
                // The view showing that text (rows built in code have no id), in the dialog if one shows.
                String text = step.substring("pick:".length());
                View v = withText(driver.dialog() != null ? driver.dialog().getWindow().getDecorView() : driver.top().getWindow().getDecorView(), text);
                if (v == null)
                    throw new IllegalStateException("no view shows " + text);
                tap(v);
                break;
            }
            case "scroll":
                scrollToEnd(driver.view(p[1]));
                break;
            case "drag":
                drag(driver.view(p[1]), p[2]);
                break;
            case "refuse":
            case "allow":
                // The user's answer to the permission requests that follow.
                driver.allowPermissions = p[0].equals("allow");
                break;
            case "focus": {
                // Another app takes the audio focus or gives it back: the system hands the change
                // to the app's current focus listener (that of its last request).
                AudioManager am = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
                ShadowAudioManager.AudioFocusRequest r = shadowOf(am).getLastAudioFocusRequest();
                if (r == null || r.listener == null)
                    throw new IllegalStateException("the app asked for no audio focus");
                r.listener.onAudioFocusChange(focusChange(p[1]));
                break;
            }
            case "open": {
                // Another app opens an address in this one: ACTION_VIEW with the address and its type,
                // else the type its name's extension gives.
                String what = step.substring("open:".length());
                int comma = what.lastIndexOf(',');
                Uri uri = Uri.parse(comma < 0 ? what : what.substring(0, comma));
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                        comma < 0 ? URLConnection.guessContentTypeFromName(what) : what.substring(comma + 1));
                if (driver.app.getPackageManager().resolveActivity(intent, 0) == null)
                    throw new IllegalStateException("no activity of the app opens " + intent);
                driver.start(intent);
                break;
            }
            case "overlay": {
                // The user allows drawing over other apps in the system's screen, which covers the
                // app (paused, stopped), and comes back.
                ShadowSettings.setCanDrawOverlays(true);
                Activity top = driver.top();
                ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
                if (r != null) {
                    driver.home();
                    shadowOf(top).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case "longclick":
                driver.view(p[1]).performLongClick();
                break;
            case "text":
                ((TextView) driver.view(p[1].split("=", 2)[0])).setText(step.substring(step.indexOf('=') + 1));
                break;
            case "page": {
                if (driver.view(p[1]) instanceof TabLayout) {
                    ((TabLayout) driver.view(p[1])).getTabAt(Integer.parseInt(p[2])).select();
                    break;
                }
                ViewPager pager = (ViewPager) driver.view(p[1]);
                int n = "last".equals(p[2]) ? pager.getAdapter().getCount() - 1 : Integer.parseInt(p[2]);
                pager.setCurrentItem(n, false);
                break;
            }
            case "item":
            case "longitem": {
                AdapterView<?> list = (AdapterView<?>) driver.view(p[1]);
                int pos = Integer.parseInt(p[2]);
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                if (p[0].equals("item"))
                    list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                else
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            case "menu":
                shadowOf(driver.top()).clickMenuItem(driver.app.getResources().getIdentifier(p[1], "id", driver.app.getPackageName()));
                break;
            case "ok":
            case "cancel":
                dialogButton(p[0].equals("ok"));
                break;
            case "back":
                driver.back();
                break;
            case "home":
                driver.home();
                break;
            case "key": {
                int code = Integer.parseInt(p[1]);
                driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                driver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "wait":
                driver.run(Long.parseLong(p[1]));
                break;
            case "rotate":
                // The device turns: the top screen is made again in the other orientation.
                RuntimeEnvironment.setQualifiers(driver.app.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? "+port" : "+land");
                driver.stack.get(driver.stack.size() - 1).recreate();
                break;
            case "broadcast": {
                String[] parts = step.substring("broadcast:".length()).split(",");
                Intent intent = new Intent(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    // A whole number goes in as an int extra (e.g. HEADSET_PLUG's state).
                    if (kv[1].matches("-?\\d+"))
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    else
                        intent.putExtra(kv[0], kv[1]);
                }
                driver.app.sendBroadcast(intent);
                break;
            }
            case "noti": {
                Notification n = notification(Integer.parseInt(p[1]));
                if (p.length < 3) {
                    send(n.contentIntent);
                } else if (n.contentView == null) {
                    // A standard notification: the action with that title
                    for (Notification.Action a : n.actions)
                        if (a.title.toString().equals(p[2]))
                            send(a.actionIntent);
                } else {
                    View v = n.contentView.apply(driver.app, new FrameLayout(driver.app));
                    v.findViewById(driver.app.getResources().getIdentifier(p[2], "id", driver.app.getPackageName())).performClick();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static void send(android.app.PendingIntent pi) {
        try {
            pi.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private void dialogButton(boolean ok) {
        Dialog d = driver.dialog();
        int which = ok ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which) : null;
        // A button the dialog does not show (none given, or the dialog's own layout) cannot be pressed.
        if (b == null || !b.isShown())
            throw new IllegalStateException("no " + (ok ? "OK" : "Cancel") + " button shown");
        b.performClick();
    }

    /** A finger down and up on the view's centre, through the window. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** AudioManager's AUDIOFOCUS_ constant of that name, the LOSS_TRANSIENT_ prefix optional (CAN_DUCK). */
    private static int focusChange(String name) {
        for (String n : new String[]{"AUDIOFOCUS_" + name, "AUDIOFOCUS_LOSS_TRANSIENT_" + name}) {
            try {
                return AudioManager.class.getField(n).getInt(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalArgumentException("no focus change " + name);
    }

    /**
     * A finger pressed at one point of the view, moved in ten steps of 30 ms to another and lifted;
     * the points "x,y:x,y" are fractions of the view's width and height.
     */
    private static void drag(View v, String points) {
        String[] from = points.split(":")[0].split(","), to = points.split(":")[1].split(",");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        stroke(v.getRootView(), at[0] + v.getWidth() * Float.parseFloat(from[0]), at[1] + v.getHeight() * Float.parseFloat(from[1]),
                at[0] + v.getWidth() * Float.parseFloat(to[0]), at[1] + v.getHeight() * Float.parseFloat(to[1]), 30, 0);
    }

    /**
     * A finger pressed at (x0,y0) of the window, moved in ten steps of stepMs to (x1,y1), resting
     * there restMs, and lifted (the events carry those times).
     */
    private static void stroke(View root, float x0, float y0, float x1, float y1, long stepMs, long restMs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.min(i, 10) * stepMs + (i == 11 ? restMs : 0), action,
                    x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
    }

    /** The first shown view (depth first) whose text is that one. */
    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().replace('\n', ' ').equals(text))
            return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Slow drags of a finger up the view (no fling), one after another until it can scroll no
     * further: its end shows and the list's scrolling stops there (where an endless list loads more).
     */
    private static void scrollToEnd(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, from = at[1] + v.getHeight() * 0.8f, to = at[1] + v.getHeight() * 0.2f;
        // 60 ms a move, and the finger rests 500 ms before it lifts.
        for (int n = 0; n < 50 && v.canScrollVertically(1); n++)
            stroke(v.getRootView(), x, from, x, to, 60, 500);
    }

    private void report(Activity top) throws IOException {
        System.out.println("== screen: " + (top == null ? "(none)" : top.getClass().getName())
                + (driver.dialog() != null ? " + dialog" : ""));
        for (String text : driver.texts())
            System.out.println("   | " + text.replace('\n', ' '));
        for (String toast : driver.newToasts())
            System.out.println("   toast: " + toast);
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String line = "notification: " + n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + (n.contentView != null ? texts(n.contentView.apply(driver.app, new FrameLayout(driver.app))) : "");
            if (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0)
                line += " progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                line += " [" + n.actions[i].title + "]";
            if (!notiSeen.contains(line)) {
                notiSeen.add(line);
                System.out.println("   " + line);
            }
        }
        // The system's download service: each request the app queued is fetched to its destination.
        DownloadManager dm = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (; downloads < shadowOf(dm).getRequestCount(); downloads++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(downloads));
            File to = new File(r.getDestination().getPath());
            try (java.io.InputStream in = new java.net.URL(r.getUri().toString()).openStream()) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("   downloaded: " + to + " (" + to.length() + " bytes)");
        }
        for (Intent intent : driver.external)
            System.out.println("   opens another app: " + intent);
        driver.external.clear();
        if (!driver.services.isEmpty())
            System.out.println("   services: " + driver.services.keySet());
        if (top != null)
            snapshot(top);
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(driver.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (w.getLayoutParams() instanceof WindowManager.LayoutParams && w.getWidth() > 0
                    && ((WindowManager.LayoutParams) w.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("== window over other apps: " + w.getClass().getName() + " " + texts(w));
                snapshot(w, null, w.getClass().getSimpleName());
            }
        }
    }

    private static String texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                out.add(texts(g.getChildAt(i)));
        } else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        return String.join(" ", out).trim();
    }

    private void snapshot(Activity activity) throws IOException {
        snapshot(activity.getWindow().getDecorView(), driver.dialog(), activity.getClass().getSimpleName());
    }

    private void snapshot(View root, Dialog d, String name) throws IOException {
        if (root.getWidth() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // No frame reaches a TextureView here (software drawing paints it white), so it is left out.
        List<View> textures = new ArrayList<>();
        textures(root, textures);
        for (View t : textures)
            t.setVisibility(View.INVISIBLE);
        root.draw(canvas);
        for (View t : textures)
            t.setVisibility(View.VISIBLE);
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File(outDir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void textures(View v, List<View> out) {
        if (v instanceof TextureView && v.getVisibility() == View.VISIBLE)
            out.add(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            textures(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Copies a file or a folder with what it holds. */
    public static void copy(File from, File to) throws IOException {
        if (!from.exists())
            return;
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles())
                copy(f, new File(to, f.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
