package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the extractor library's YouTubeExtractor (served only from JitPack, and it needs
 * YouTube). extract() reads the watch page it is given on a worker thread, takes the streams by
 * itag from the page's player response, and hands them to onExtractionComplete on the main
 * thread; null when the page cannot be read or the video is not playable.
 */
public abstract class YouTubeExtractor {

    private static final String PLAYER = "ytInitialPlayerResponse = ";

    /**
     * The context is ignored in this stub, unlike the library, which keeps it.
     */
    public YouTubeExtractor(Context con) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    /**
     * Both flags are ignored here, so every stream in the page is returned, WebM ones included;
     * the library leaves WebM out when includeWebM is false.
     */
    public void extract(final String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SparseArray<YtFile> files = null;
                VideoMeta meta = null;
                try {
                    String page = read(youtubeLink);
                    JSONObject player = (JSONObject) new JSONTokener(page.substring(page.indexOf(PLAYER) + PLAYER.length())).nextValue();
                    JSONObject details = player.optJSONObject("videoDetails");
                    JSONObject streaming = player.optJSONObject("streamingData");
                    if (details != null && streaming != null) {
                        meta = new VideoMeta(details.getString("videoId"), details.optString("title"), details.optString("author"));
                        files = new SparseArray<>();
                        for (String group : new String[]{"formats", "adaptiveFormats"}) {
                            JSONArray formats = streaming.optJSONArray(group);
                            for (int i = 0; formats != null && i < formats.length(); i++) {
                                JSONObject f = formats.getJSONObject(i);
                                files.put(f.getInt("itag"), new YtFile(f.getString("url")));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SparseArray<YtFile> result = files;
                final VideoMeta resultMeta = meta;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onExtractionComplete(result, resultMeta);
                    }
                });
            }
        }).start();
    }

    private static String read(String link) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
