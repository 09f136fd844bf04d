package com.neo.mobile.onegram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.adapter.MediaItem;
import com.neo.mobile.onegram.adapter.YouTubeAutoCompleteItem;
import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.fragment.AudioListFragment;
import com.neo.mobile.onegram.fragment.VideoListFragment;
import com.neo.mobile.onegram.fragment.YouTubeListFragment;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The main screen (J6-J17) and the YouTube suggestions (J8). */
@RunWith(RobolectricTestRunner.class)
public class FinderActivityTest {

    /**
     * Rebuilt in setUp for each test; every helper below works through it, its app and its
     * activity stack.
     */
    private AppDriver driver;

    @Before
    public void setUp() {
        // Runs before any activity starts, so the media provider and the downloads package are
        // already there when the screen first queries them.
        StandIns.setUp();
        driver = new AppDriver();
    }

    /** Opens the Finder as the intro and the tutorial do. */
    private FinderActivity start() {
        // The 300 ms run lets the pager and tabs get built before the caller reads them; the cast
        // expects the new Finder to be on top of the driver's stack.
        driver.start(new Intent(driver.app, FinderActivity.class));
        driver.run(300);
        return (FinderActivity) driver.top();
    }

    private void grantStorage() {
        // Only read access is granted. Tests that skip this call on a local tab get the storage
        // reason dialog instead of lists, as the J16 test checks.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static TabLayout tabs(FinderActivity f) {
        return f.findViewById(R.id.finder_tabLayout);
    }

    /**
     * The pager position is checked apart from the tab selection, so a test can see that both
     * moved.
     */
    private static int page(FinderActivity f) {
        return ((ViewPager) f.findViewById(R.id.finder_customPager)).getCurrentItem();
    }

    private void selectTab(FinderActivity f, int pos) {
        // Selecting through the TabLayout fires the same tab listener a tap would, and the 300 ms
        // run lets the pager and the menu catch up.
        tabs(f).getTabAt(pos).select();
        driver.run(300);
    }

    /**
     * Opens the action bar field, types the word and presses search. It does not run the looper,
     * so callers read the results through rows, which polls.
     */
    private void search(String word) {
        driver.click("actionbar_btn_show_searchview");
        ((EditText) driver.view("actionbar_edt_search")).setText(word);
        driver.click("actionbar_btn_search");
    }

    private void menu(int id) {
        // The menu click goes to the top activity through its shadow. The 300 ms run gives any
        // dialog or new screen time to appear.
        shadowOf(driver.top()).clickMenuItem(id);
        driver.run(300);
    }

    private static <T extends Fragment> T fragment(FinderActivity f, Class<T> cls) {
        // Returns the first fragment of that class that the manager holds, or null. Callers
        // dereference the result straight away, so the page must already be attached.
        for (Fragment fr : f.getSupportFragmentManager().getFragments())
            if (cls.isInstance(fr))
                return cls.cast(fr);
        return null;
    }

    private static List<String> titles(Adapter adapter) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // An item that is neither a MediaItem nor a YouTubeItem is cast to
            // YouTubeAutoCompleteItem, so the same helper reads both the pages and the suggestion
            // list.
            out.add(o instanceof MediaItem ? ((MediaItem) o).title
                    : o instanceof YouTubeItem ? ((YouTubeItem) o).title : ((YouTubeAutoCompleteItem) o).title);
        }
        return out;
    }

    /** The titles listed by a page once they come to count rows (any number of rows when count is -1). */
    private List<String> rows(FinderActivity f, Class<? extends Fragment> page, int count) {
        // Polls up to 100 times with 100 ms runs in between, about 10 s in all. If the count is
        // never reached it returns the last titles seen, so the caller's assertEquals shows what
        // was listed. For example, count 1 stops at the first poll holding exactly one title, and
        // -1 stops at any non-empty list.
        List<String> out = Collections.emptyList();
        for (int i = 0; i < 100; i++) {
            // Looked up on each pass rather than once, so a page rebuilt in the meantime is still
            // the one being read.
            ListView list = fragment(f, page).getView().findViewById(R.id.fragment_listview);
            out = titles(list.getAdapter());
            if (count < 0 ? !out.isEmpty() : out.size() == count)
                break;
            driver.run(100);
        }
        return out;
    }

    private List<String> suggestions(FinderActivity f) {
        List<String> out = Collections.emptyList();
        // Runs the looper before each read, up to 30 times (about 3 s), and stops at the first
        // non-empty suggestion list. An empty result means none arrived in time.
        for (int i = 0; i < 30 && out.isEmpty(); i++) {
            driver.run(100);
            out = titles(((ListView) f.findViewById(R.id.finder_listview)).getAdapter());
        }
        return out;
    }

    /**
     * Makes a clip from ffmpeg's lavfi generator at the given path under the external storage
     * directory. It overwrites any old file (-y), prints only errors and puts the output path
     * last. The caller's args give the -i source and any metadata, and a non-zero exit fails the
     * test.
     */
    private static void ffmpeg(String path, String... args) throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), path);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    // J6: the tabs follow the prefs, a change closes the search bar and swaps the menu, the tab
    // chosen last comes back on the next start; the device country is stored.
    @Test
    @Config(qualifiers = "ja-rJP")
    public void tabsFollowPrefsAndTheLastTabComesBack() {
        grantStorage();
        FinderActivity f = start();
        // With the ja-rJP qualifiers and default prefs there are three tabs and the third page
        // opens; the stored region position is expected to be 2.
        assertEquals(3, tabs(f).getTabCount());
        assertEquals(2, page(f));
        assertEquals(2, PreferenceValue.getIntType(driver.app, "selectRegionCodePos", 0));
        // On this first page, no menu item from either group is visible.
        assertFalse(f.urlMenuItem.isVisible() || f.editMenuItem.isVisible() || f.sortMenuItem.isVisible());
        assertFalse(f.youtubeMenuItem.isVisible() || f.youtubeHelpMenuItem.isVisible());

        driver.click("actionbar_btn_show_searchview");
        assertNotNull(driver.view("actionbar_layout_search"));
        selectTab(f, 1);
        // Changing tab closes the open search bar, so its layout is no longer found.
        assertNull(driver.view("actionbar_layout_search"));
        assertTrue(f.urlMenuItem.isVisible() && f.editMenuItem.isVisible() && f.sortMenuItem.isVisible());
        // Finishing and running lets the activity store tab 1 before the next start reads it back.
        f.finish();
        driver.run(300);

        PreferenceValue.setBooleanType(driver.app, "youtubeTab", false);
        f = start();
        // With the YouTube tab off, two tabs remain, and the saved position 1 is restored on both
        // the tabs and the pager.
        assertEquals(2, tabs(f).getTabCount());
        assertEquals(1, tabs(f).getSelectedTabPosition());
        assertEquals(1, page(f));
    }

    // J7: a search looks in the current tab only; an empty one brings the whole list back, also
    // after a rotation.
    @Test
    public void searchLooksInTheCurrentTab() throws Exception {
        ffmpeg("Movies/alpha.mp4", "-i", "testsrc=d=1:s=64x48");
        ffmpeg("Movies/beach.mp4", "-i", "testsrc=d=1:s=64x48");
        // The audio search for band 2 is expected to find Song 2, which only its artist tag links
        // to that word.
        ffmpeg("Music/one.mp3", "-i", "sine=d=1", "-metadata", "title=Song 1", "-metadata", "artist=Band 1");
        ffmpeg("Music/two.mp3", "-i", "sine=d=1", "-metadata", "title=Song 2", "-metadata", "artist=Band 2");
        grantStorage();
        // Starts on page 0, the video list.
        PreferenceValue.setIntType(driver.app, "FinderLastPos", 0);
        FinderActivity f = start();
        assertEquals(2, rows(f, VideoListFragment.class, 2).size());

        search("alp");
        assertNull(driver.view("actionbar_layout_search"));
        // A search closes the bar and keeps only the matching title.
        assertEquals(Arrays.asList("alpha"), rows(f, VideoListFragment.class, 1));
        search("");
        // An empty search brings back the full list.
        assertEquals(2, rows(f, VideoListFragment.class, 2).size());

        selectTab(f, 1);
        search("band 2");
        assertEquals(Arrays.asList("Song 2"), rows(f, AudioListFragment.class, 1));
        // The audio search leaves the video page's two rows as they were.
        assertEquals(2, rows(f, VideoListFragment.class, 2).size());

        selectTab(f, 2);
        search("guitar");
        // The -1 waits for any non-empty result, and the list is then compared with the single
        // expected title.
        assertEquals(Arrays.asList("Learn Guitar Chords for Beginners"), rows(f, YouTubeListFragment.class, -1));

        // A rotation: the pager shows the pages it kept, and the search still reaches them.
        driver.stack.get(0).recreate();
        // recreate runs a full destroy and create, so f is fetched again from the driver
        // afterwards.
        driver.run(1000);
        f = (FinderActivity) driver.top();
        search("cucumber");
        assertEquals(Arrays.asList("Cat Meets Cucumber"), rows(f, YouTubeListFragment.class, 1));
    }

    // J8: suggestions for what is typed on the YouTube tab; an empty field clears them; a tap searches.
    @Test
    public void suggestionsFollowTheTypingAndATapSearches() {
        FinderActivity f = start();
        driver.click("actionbar_btn_show_searchview");
        EditText edit = (EditText) driver.view("actionbar_edt_search");
        // Typing alone, without pressing search, is expected to bring suggestions, and each one
        // must contain the typed text.
        edit.setText("gui");
        List<String> found = suggestions(f);
        assertFalse(found.isEmpty());
        for (String s : found)
            assertTrue(s, s.contains("gui"));

        edit.setText("");
        driver.run(500);
        // Clearing the field empties the suggestion adapter within the 500 ms run.
        assertEquals(0, ((ListView) f.findViewById(R.id.finder_listview)).getAdapter().getCount());

        edit.setText("cucu");
        // The suggestion comes in lower case, while the search it starts lists the title in its
        // own case.
        assertEquals(Arrays.asList("cat meets cucumber"), suggestions(f));
        ListView list = f.findViewById(R.id.finder_listview);
        // A click on position 0 is what a tap on the first row sends. It starts the search and
        // closes the bar.
        list.performItemClick(list.getChildAt(0), 0, 0);
        driver.run(300);
        assertNull(driver.view("actionbar_layout_search"));
        assertEquals(Arrays.asList("Cat Meets Cucumber"), rows(f, YouTubeListFragment.class, -1));
    }

    // J9-J12: the menu on a local tab: play a URL (an empty one is refused), edit mode, sort, Settings.
    @Test
    public void menuOnALocalTab() {
        grantStorage();
        PreferenceValue.setIntType(driver.app, "FinderLastPos", 0);
        FinderActivity f = start();

        menu(R.id.actionbar_menu_url);
        // Drains earlier toasts, so the next call returns only the toast from this OK click.
        driver.newToasts();
        driver.click("dialog_basic_edit_btn_ok");
        // OK on an empty field is refused with the input-URL toast, and the dialog stays open.
        assertEquals(Arrays.asList(driver.app.getString(R.string.util_dialog_input_url)), driver.newToasts());
        Dialog urlDialog = driver.dialog();
        assertNotNull(urlDialog);
        ((EditText) driver.view("dialog_basic_edit_edt_value")).setText("http://127.0.0.1/live.mp4");
        driver.view("dialog_basic_edit_btn_ok").performClick();
        // getNextStartedActivity reads the intent handed to the system. The player is therefore
        // checked by its class and extras: fileType 12 and the typed URL.
        Intent play = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(12, play.getIntExtra("fileType", 0));
        assertEquals("http://127.0.0.1/live.mp4", play.getStringExtra("urlAddr"));
        assertFalse(urlDialog.isShowing());

        menu(R.id.actionbar_menu_editmode);
        // Edit mode shows the second top bar of the video page.
        assertTrue(fragment(f, VideoListFragment.class).getView().findViewById(R.id.fragment_top_layout2).isShown());

        menu(R.id.actionbar_menu_sort);
        ((RadioButton) driver.dialog().findViewById(1)).setChecked(true);
        driver.click("dialog_basic_radio_btn_ok");
        assertEquals(1, PreferenceValue.getIntType(driver.app, "fileSort", 0));
        assertNull(driver.dialog());

        menu(R.id.actionbar_menu_setting);
        // Settings opens as a new screen on top of the Finder.
        assertTrue(driver.top() instanceof SettingActivity);
    }

    // J15: Back asks; OK works once the ad place has answered, then ends and opens the farewell page.
    @Test
    public void backAsksAndOkOpensTheFarewellPage() {
        FinderActivity f = start();
        // Back shows the exit dialog, whose OK has no listener until 100 ms of posted work has
        // run.
        f.onBackPressed();
        View ok = driver.dialog().findViewById(R.id.eding_btn_ok);
        assertFalse(ok.hasOnClickListeners());
        driver.run(100);
        assertTrue(ok.hasOnClickListeners());
        ok.performClick();
        driver.run(300);
        assertTrue(f.isDestroyed());
        // driver.external gathers intents meant for other apps; the first one here is the farewell
        // page's view intent.
        Intent page = driver.external.get(0);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://ending.example/sw_ending/1gram_m.asp", page.getDataString());
    }

    // J16: on a local tab without storage access: the reason, then the request; refused: a toast;
    // allowed on a later return: the pages are built again.
    @Test
    public void storageAccessIsAskedAgainOnALocalTab() {
        // No storage grant and a local first page, so the reason dialog shows at start.
        PreferenceValue.setIntType(driver.app, "FinderLastPos", 0);
        FinderActivity f = start();
        Dialog reason = driver.dialog();
        assertEquals(driver.app.getString(R.string.activity_app_access_dialog_msg),
                ((TextView) reason.findViewById(R.id.dialog_basic_txt_title)).getText().toString());
        assertEquals(driver.app.getString(R.string.activity_finder_dialog_msg),
                ((TextView) reason.findViewById(R.id.dialog_basic_txt_content)).getText().toString());
        driver.allowPermissions = false;
        driver.newToasts();
        // With permissions refused, OK on the reason dialog ends in the cancel toast.
        driver.click("dialog_ok_btn");
        assertEquals(Arrays.asList(driver.app.getString(R.string.activity_finder_dialog_cancel_msg)), driver.newToasts());
        // The system prompt paused the screen; its closing resume showed nothing, the next return asks again.
        assertNull(driver.dialog());
        // A pause and resume acts as a return to the screen, and the reason dialog shows again.
        driver.stack.get(0).pause().resume();
        driver.run(100);
        ViewPager pager = f.findViewById(R.id.finder_customPager);
        // The old adapter is kept so that a rebuilt pager can be told apart by identity once
        // access is allowed.
        Object pages = pager.getAdapter();
        driver.allowPermissions = true;
        driver.click("dialog_ok_btn");
        assertNotSame(pages, pager.getAdapter());
        assertEquals(3, tabs(f).getTabCount());
    }

    // J17: Settings' changeTab rebuilds the tabs; the audio screen's changeListFlag and the
    // notification's notiClick turn to the Audio tab.
    @Test
    public void reentryIntents() {
        grantStorage();
        // A cold start with notiClick opens page 1, the Audio page.
        driver.start(new Intent(driver.app, FinderActivity.class).putExtra("notiClick", true));
        driver.run(300);
        FinderActivity f = (FinderActivity) driver.top();
        assertEquals(1, page(f));

        selectTab(f, 2);
        // CLEAR_TOP together with SINGLE_TOP delivers these intents to the existing activity as
        // new intents, so f stays the instance being checked.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        driver.start(new Intent(driver.app, FinderActivity.class).putExtra("changeListFlag", true).addFlags(flags));
        driver.run(300);
        assertEquals(1, page(f));

        PreferenceValue.setBooleanType(driver.app, "videoTab", false);
        // With the video tab off, changeTab rebuilds the same activity down to two tabs.
        driver.start(new Intent(driver.app, FinderActivity.class).putExtra("changeTab", true).addFlags(flags));
        driver.run(300);
        assertSame(f, driver.top());
        assertEquals(2, tabs(f).getTabCount());
    }
}
