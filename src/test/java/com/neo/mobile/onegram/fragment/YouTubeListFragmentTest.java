/*
 * Drives the Finder screen's YouTube tab through an AppDriver and checks what its list shows.
 * setUp launches the app, waits for FinderActivity and selects tab 2 of finder_tabLayout. Each
 * test then uses the helpers: rows() reads the adapter's YouTubeItem objects, tab() and search()
 * act and wait 2 s for loading, scrollToEnd() drags the list with synthetic touches to trigger
 * paging. The tests check page sizes, view-count order, chart ranks, search matches, a
 * network-error toast and key rotation. tearDown undoes the version document and proxy hosts that
 * single tests set, so later tests start from the defaults.
 */
package com.neo.mobile.onegram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.neo.mobile.onegram.AppDriver;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.StandIns;
import com.neo.mobile.onegram.activity.FinderActivity;
import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.utils.PreferenceValue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/** The Finder's YouTube tab against the stand-in servers' catalogue (24 videos, 20 of them charted in the US). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeListFragmentTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        StandIns.setUp();
        // Stored before launch() so the app reads it from its first screen.
        PreferenceValue.setBooleanType(driver.app, "canTutorialView", false);
        driver.launch();
        // Polls for up to 50 × 100 ms = 5 s until FinderActivity is on top.
        for (int i = 0; i < 50 && !(driver.top() instanceof FinderActivity); i++)
            driver.run(100);
        ((TabLayout) driver.view("finder_tabLayout")).getTabAt(2).select();
        // Gives the tab's first page time to load before any test counts rows.
        driver.run(2000);
    }

    @After
    public void tearDown() {
        // Undoes the document set by refusedKeyMovesToTheNextOne and the proxy hosts set by
        // searchFromTheFinderBarListsOnlyMatches; the proxyPort properties stay set, but Java's
        // URL connections ignore a proxy port without a host.
        StandInServer.setVersionDocument(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");
    }

    private ListView list() {
        // Looked up again on each call, so a list swapped in by a tab change is still found.
        return (ListView) driver.view("fragment_listview");
    }

    private List<YouTubeItem> rows() {
        List<YouTubeItem> out = new ArrayList<>();
        // getCount() counts every adapter item, including those off screen, so after paging it
        // reads 20 even though only a few rows show.
        for (int i = 0; i < list().getCount(); i++)
            out.add((YouTubeItem) list().getItemAtPosition(i));
        return out;
    }

    private void tab(int pos) {
        ((TabLayout) driver.view("fragment_youtube_tablayout")).getTabAt(pos).select();
        driver.run(2000);
    }

    private void search(String word) {
        driver.click("actionbar_btn_show_searchview");
        ((TextView) driver.view("actionbar_edt_search")).setText(word);
        driver.click("actionbar_btn_search");
        driver.run(2000);
    }

    private String emptyText() {
        TextView empty = (TextView) driver.view("fragment_youtube_txt_empty_result");
        // Returns null when no such view is found, which tells a missing label apart from an empty
        // one.
        return empty == null ? null : empty.getText().toString();
    }

    /** Drags the list up, as a finger does, until its last row shows. */
    private void scrollToEnd() {
        ListView list = list();
        do {
            long t = SystemClock.uptimeMillis();
            // Starting from 90% of the height, each of the ten moves goes up y/12; for a 1000 px
            // list that is 900 → 150 in 75 px steps.
            float x = list.getWidth() / 2f, y = list.getHeight() * 0.9f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++)
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * y / 12, 0));
            // The finger rests 200 ms after its last move before lifting, so the list sees no
            // fling velocity.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y - 10 * y / 12, 0));
            driver.run(300);
        } while (list.getLastVisiblePosition() < list.getCount() - 1);
        // Lets the page requested on reaching the end arrive.
        driver.run(2000);
    }

    @Test
    public void popularVideosByViewsPageToTheEndAndASearchStillPagesAfterThem() {
        assertEquals(10, rows().size());
        scrollToEnd();
        List<YouTubeItem> rows = rows();
        assertEquals(20, rows.size()); // the whole US chart
        // A strict > also shows that no row repeats across pages, because the view counts differ.
        for (int i = 1; i < rows.size(); i++)
            assertTrue(rows.get(i - 1).realmGet$viewCount() > rows.get(i).realmGet$viewCount());
        // A second drag at the end leaves 20 rows, so paging stops after the last page instead of
        // fetching again.
        scrollToEnd();
        assertEquals(20, rows().size());

        // A search restarts paging from a first page of 10 and then pages to 24.
        search("e");
        assertEquals(10, rows().size());
        scrollToEnd();
        assertEquals(24, rows().size()); // every video has an "e"
    }

    @Test
    public void chartsShowTheirRanks() {
        tab(2);
        List<String> texts = driver.texts();
        // indexOf finds the first text equal to "1", the first rank label; the music tab shows
        // rank, title and artist, and the tab-3 chart shows rank and title only.
        int first = texts.indexOf("1");
        assertEquals(Arrays.asList("1", "Moonlight Drive (Official Audio)", "Sol & Sea", "2", "Summer Rain (Official Video)"),
                texts.subList(first, first + 5));
        assertEquals(7, list().getCount());
        tab(3);
        texts = driver.texts();
        first = texts.indexOf("1");
        assertEquals(Arrays.asList("1", "Paper Moon Final Trailer", "2", "Starfall Official Trailer"), texts.subList(first, first + 4));
        assertEquals(5, list().getCount());
    }

    @Test
    public void searchFromTheFinderBarListsOnlyMatches() throws Exception {
        search("trailer");
        List<YouTubeItem> rows = rows();
        assertEquals(5, rows.size());
        for (YouTubeItem item : rows)
            assertTrue(item.realmGet$title().contains("Trailer"));

        search("zzzz");
        assertEquals(0, list().getCount());
        assertEquals(driver.app.getString(R.string.str_not_found_search_result), emptyText());

        // No server answers: every request goes to a closed port.
        driver.newToasts();
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "9");
        }
        search("trailer");
        assertEquals(Arrays.asList(driver.app.getString(R.string.str_network_error)), driver.newToasts());
        // The failed search leaves no rows behind from the earlier result.
        assertEquals(0, list().getCount());

        // The app's server answers {}, neither of the two shapes: an empty result.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        // Only the http port moves here; https still points at port 9, so only plain-http requests
        // get the "{}" answer.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        search("trailer");
        // search() has already waited 2 s, so the answer came before the server stops.
        server.stop(0);
        assertEquals(driver.app.getString(R.string.str_not_found_search_result), emptyText());
    }

    @Test
    public void emptySearchOnAChartShowsThePopularListOnItsTab() {
        tab(3);
        search("");
        // An empty search on chart tab 3 switches to tab 1 and shows its first page of 10.
        assertEquals(1, ((TabLayout) driver.view("fragment_youtube_tablayout")).getSelectedTabPosition());
        assertEquals(10, rows().size());
    }

    @Test
    public void searchTabOpensTheBarOnItsSecondVisit() {
        tab(4);
        search("trailer");
        tab(2);
        tab(4);
        // On its second visit the search tab shows the search bar again but no rows.
        assertNotNull(driver.view("actionbar_layout_search"));
        assertEquals(0, list().getCount());
    }

    @Test
    public void refusedKeyMovesToTheNextOne() {
        // The server now accepts only the third key the app stored.
        StandInServer.setVersionDocument("{\"code\":[\"AIzaStandInKey-0003\"]}");
        // Starting at position 0 means the app must move past two refused keys.
        PreferenceValue.setIntType(driver.app, "keyCodePosition", 0);
        search("");
        assertEquals(10, rows().size());
        // The working key's index, 2, is what gets saved.
        assertEquals(2, PreferenceValue.getIntType(driver.app, "keyCodePosition", 0));
    }
}
