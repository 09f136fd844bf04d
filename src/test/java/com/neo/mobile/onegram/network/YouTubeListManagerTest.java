/*
 * Calls YouTubeListManager directly against the StandInServer and checks the answers its listeners
 * receive. setUp starts the server, stores one accepted key under keyCodeArray and builds a
 * manager. The shared listener records each answer in success and value and asserts that it runs
 * on the main looper; await() pumps that looper until an answer lands. issuePage() chains these
 * steps for the popular chart and returns the parsed page. The tests cover paging by token, the
 * saved region, key refusal and wrap-around, search order, the music chart, favourites and stop().
 */
package com.neo.mobile.onegram.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeListManagerTest {

    // One of the keys the stand-in's default version document hands out.
    private static final String KEY = "AIzaStandInKey-0002";

    private Context ctx;
    private YouTubeListManager manager;
    /**
     * Kept as a Boolean so that null can mean that no answer has come yet; await() relies on this.
     */
    private Boolean success;
    private String value;

    private final YouTubeListManager.DataListener listener = new YouTubeListManager.DataListener() {
        @Override
        public void didWork(Boolean ok, String data) {
            // An assertion failure here is thrown from idle() inside await(), so it fails the
            // test.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            success = ok;
            value = data;
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // Holds one key; single tests replace the array.
        PreferenceValue.setJSonArrayType(ctx, "keyCodeArray", new JSONArray().put(KEY));
        manager = new YouTubeListManager(ctx);
    }

    /** Runs the main looper until the listener has been called (or 10 s passed). */
    private void await() throws InterruptedException {
        // Sleeping lets the manager's background work finish, and idle() runs the callbacks posted
        // to the main thread; the limit is 1000 × 10 ms.
        for (int i = 0; i < 1000 && success == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", success);
    }

    private JSONObject issuePage(String token) throws Exception {
        // Resets success so that await() waits for this call and not the previous answer.
        success = null;
        manager.getIssueMovie(listener, token);
        await();
        assertTrue(success);
        return new JSONObject(value);
    }

    @Test
    public void popularChartIsSortedByViewsAndPagedByNextPageToken() throws Exception {
        JSONObject first = issuePage("first");
        // The token taken from the first page asks for the page after it.
        JSONObject second = issuePage(first.getString("nextPageToken"));
        JSONArray items = new JSONArray();
        for (JSONObject page : new JSONObject[]{first, second})
            for (int i = 0; i < page.getJSONArray("items").length(); i++)
                items.put(page.getJSONArray("items").get(i));
        assertEquals(10, first.getJSONArray("items").length());
        assertTrue(second.getJSONArray("items").length() > 0);
        // The catalogue's view counts differ, so strictly falling counts also mean no repeats.
        for (int i = 1; i < items.length(); i++) {
            // The comparison runs across the page boundary too, so the second page continues below
            // the first page's last count.
            long before = items.getJSONObject(i - 1).getJSONObject("statistics").getLong("viewCount");
            assertTrue(before > items.getJSONObject(i).getJSONObject("statistics").getLong("viewCount"));
        }
    }

    @Test
    public void popularChartFollowsTheSavedRegion() throws Exception {
        String kr = "sTdMusic006"; // only charted in KR
        assertFalse(issuePage("first").toString().contains(kr));
        // Region position 1; the first call used whatever the default position gives.
        PreferenceValue.setIntType(ctx, "selectRegionCodePos", 1);
        assertTrue(issuePage("first").toString().contains(kr));
    }

    @Test
    public void refusedKeyGivesApiFailedAndTheNextKeyWorks() throws Exception {
        PreferenceValue.setJSonArrayType(ctx, "keyCodeArray", new JSONArray().put(KEY).put("refused-key"));
        // Position 1 points at "refused-key", so this request fails.
        PreferenceValue.setIntType(ctx, "keyCodePosition", 1);
        manager.getIssueMovie(listener, "first");
        await();
        assertFalse(success);
        assertEquals("youtube api failed", value);

        // The fragment moves past the end of the array; the position wraps to the first key.
        PreferenceValue.setIntType(ctx, "keyCodePosition", 2);
        assertEquals(10, issuePage("first").getJSONArray("items").length());
    }

    @Test
    public void everyKeyRefusedEndsInAPlainFailure() throws Exception {
        // No stored keys: DeveloperKey is used and refused; a retry could only loop.
        PreferenceValue.setJSonArrayType(ctx, "keyCodeArray", new JSONArray());
        manager.getIssueMovie(listener, "first");
        await();
        assertFalse(success);
        // A null value sets this failure apart from a refused key's "youtube api failed".
        assertNull(value);
    }

    @Test
    public void searchReturnsOnlyMatchingVideosInTheSavedOrder() throws Exception {
        // Sort position 1 orders by date; the check below allows equal dates with >=.
        PreferenceValue.setIntType(ctx, "selectSortPos", 1); // date
        manager.getSearchMovie(listener, "Trailer", 1);
        await();
        JSONArray result = new JSONObject(value).getJSONArray("searchResult");
        assertEquals(5, result.length());
        for (int i = 0; i < result.length(); i++) {
            // The title is lowercased, so "Trailer" matches any case.
            assertTrue(result.getJSONObject(i).getString("title").toLowerCase().contains("trailer"));
            if (i > 0)
                assertTrue(result.getJSONObject(i - 1).getLong("datei") >= result.getJSONObject(i).getLong("datei"));
        }
    }

    @Test
    public void musicChartIsRankedByViews() throws Exception {
        manager.getMusicChart(listener);
        await();
        // The chart comes back as a JSON array, unlike the popular chart's object pages.
        JSONArray chart = new JSONArray(value);
        assertEquals(7, chart.length());
        assertEquals("1", chart.getJSONObject(0).getString("rank"));
        assertEquals("Sol & Sea", chart.getJSONObject(0).getString("artist"));
        assertEquals("sTdMusic005", chart.getJSONObject(0).getJSONArray("video").getJSONObject(0).getString("id"));
        assertEquals("7", chart.getJSONObject(6).getString("rank"));
    }

    @Test
    public void favouritesAreNeverNull() throws Exception {
        final ArrayList<ArrayList<YouTubeItem>> got = new ArrayList<>();
        manager.getFavoriteVideo(new YouTubeListManager.FavoriteDataListener() {
            @Override
            public void favoriteList(ArrayList<YouTubeItem> ids) {
                got.add(ids);
            }
        });
        // One idle() with no sleep: the test expects the answer to be posted by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertNotNull(got.get(0));
    }

    @Test
    public void stopDropsAnswersOnTheirWay() throws Exception {
        manager.getMusicChart(listener);
        manager.stop();
        // Gives the request time to finish; after stop() its answer must not reach the listener.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(success);
    }
}
