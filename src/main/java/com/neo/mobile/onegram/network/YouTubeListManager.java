package com.neo.mobile.onegram.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.YouTubeItem;
import com.neo.mobile.onegram.db.RealmHelper;
import com.neo.mobile.onegram.utils.DeveloperKey;
import com.neo.mobile.onegram.utils.PreferenceValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import io.realm.RealmResults;

/**
 * Loads the lists of the YouTube tab: the popular chart and view counts from the YouTube Data
 * API, the music and movie charts and the search from the app's own servers (search falls back
 * to the API), favourites from Realm. Answers reach the listeners on the main thread; stop() drops those still on their way.
 */
public class YouTubeListManager implements Protocol1Gram {

    private static final String API_URL = "https://www.googleapis.com/youtube/v3/";
    private static final String APP_URL = "http://appapi.vendor.example/";
    private static final String[] SEARCH_ORDER = {"relevance", "date", "viewCount"};
    private static final int PAGE_SIZE = 10;

    private final Context mCtx;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Raised by stop(); an answer started under an older value is dropped.
    private int mGeneration = 0;
    // API answers in a row that refused the key; once every stored key was refused, the
    // failure is reported plainly so the fragment stops moving to the next key.
    private int mRefused = 0;

    public interface DataListener {
        public void didWork(Boolean success, String value);
    }

    public interface FavoriteDataListener {
        public void favoriteList(ArrayList<YouTubeItem> ids);
    }

    public YouTubeListManager(Context ctx) {
        mCtx = ctx;
    }

    /**
     * The popular videos of the region saved as "selectRegionCodePos", most viewed first.
     * pageToken "first" asks for the first page, otherwise the answer's "nextPageToken".
     */
    public void getIssueMovie(DataListener listener, String pageToken) {
        String url = API_URL + "videos?part=snippet,statistics&chart=mostPopular&maxResults=" + PAGE_SIZE
                + "&regionCode=" + regionCode();
        if (pageToken != null && !STR_FIRST.equals(pageToken))
            url += "&pageToken=" + encode(pageToken);
        request(null, url, listener);
    }

    public void getMusicChart(DataListener listener) {
        request(APP_URL + "1gram_music_chart.php", null, listener);
    }

    public void getMovieChart(DataListener listener) {
        request(APP_URL + "1gram_movie_chart.php", null, listener);
    }

    /**
     * One page (from 1) of the app's own search (its "searchResult" shape), in the order saved
     * as "selectSortPos".
     */
    public void getSearchMovie(DataListener listener, String keyword, int page) {
        int sort = PreferenceValue.getIntType(mCtx, PV_KEY_SELECT_SORT_POS, 0);
        String order = SEARCH_ORDER[sort >= 0 && sort < SEARCH_ORDER.length ? sort : 0];
        // The first page comes from the YouTube Data API when the app's server gives no answer.
        String api = page != 1 ? null : API_URL + "search?part=snippet&type=video&maxResults=" + PAGE_SIZE
                + "&q=" + encode(keyword) + "&order=" + order + "&regionCode=" + regionCode();
        request(APP_URL + "1gram_search.php?q=" + encode(keyword) + "&page=" + page + "&order=" + order, api, listener);
    }

    /**
     * View counts for comma-separated video ids, in the order of the ids.
     */
    public void getViewCountData(DataListener listener, String ids) {
        request(null, API_URL + "videos?part=statistics&id=" + encode(ids), listener);
    }

    /**
     * The saved favourites, newest first; an empty list when there are none.
     */
    public void getFavoriteVideo(final FavoriteDataListener listener) {
        final ArrayList<YouTubeItem> list = new ArrayList<>();
        RealmResults<YouTubeItem> results = RealmHelper.getInstance().selectFavoriteAllData();
        if (results != null)
            list.addAll(results);
        final int generation = mGeneration;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration)
                    listener.favoriteList(list);
            }
        });
    }

    public void stop() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * GETs appUrl on a worker thread, or apiUrl with the current key when there is no appUrl or
     * it gives no answer. An API answer that refuses the key gives YOUTUBE403_ERROR_MSG.
     */
    private void request(final String appUrl, String apiUrl, final DataListener listener) {
        JSONArray keys = PreferenceValue.getJSonArrayType(mCtx, PV_KEY_CODE_ARRAY);
        final int keyCount = Math.max(1, keys.length());
        String key = DeveloperKey.DEVELOPER_KEY;
        if (keys.length() > 0) {
            int pos = PreferenceValue.getIntType(mCtx, PV_KEY_CODE_POS, 0);
            key = keys.optString(((pos % keys.length()) + keys.length()) % keys.length());
        }
        final String keyedUrl = apiUrl == null ? null : apiUrl + "&key=" + encode(key);
        final int generation = mGeneration;
        new Thread() {
            @Override
            public void run() {
                Answer answer = appUrl == null ? null : get(appUrl);
                boolean api = false;
                if ((answer == null || !answer.ok()) && keyedUrl != null) {
                    answer = get(keyedUrl);
                    api = true;
                }
                final boolean success = answer.ok();
                final boolean refused = api && answer.isKeyRefused();
                final String value = success ? answer.body : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration)
                            return;
                        if (refused && ++mRefused < keyCount) {
                            listener.didWork(false, YOUTUBE403_ERROR_MSG);
                            return;
                        }
                        mRefused = 0;
                        listener.didWork(success, value);
                    }
                });
            }
        }.start();
    }

    private static Answer get(String url) {
        Answer answer = new Answer();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            try {
                answer.code = conn.getResponseCode();
                InputStream in = answer.code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
                answer.body = in == null ? null : StringFromURL.read(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    private static class Answer {
        int code = -1;
        String body;

        boolean ok() {
            return code / 100 == 2 && body != null && body.length() >= 2;
        }

        /**
         * The API refuses a key with 403 (quota, key not allowed) or 400 with a key reason
         * ("keyInvalid", "keyExpired").
         */
        boolean isKeyRefused() {
            if (code == 403)
                return true;
            if (code != 400 || body == null)
                return false;
            try {
                JSONObject error = new JSONObject(body).getJSONObject("error");
                return error.getJSONArray("errors").getJSONObject(0).optString("reason").startsWith("key");
            } catch (Exception e) {
                return false;
            }
        }
    }

    private String regionCode() {
        String[] codes = mCtx.getResources().getStringArray(R.array.sort_by_countrycode_array);
        int pos = PreferenceValue.getIntType(mCtx, PV_KEY_SELECT_REGIONCODE_POS, UNKNOWN_REGIONCODE);
        return codes[pos >= 0 && pos < codes.length ? pos : UNKNOWN_REGIONCODE];
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, UTF8_CODE);
        } catch (Exception e) {
            return value;
        }
    }
}
