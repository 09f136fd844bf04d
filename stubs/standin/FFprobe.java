/* Host helper for the stand-ins (no Android API): reads a media file's format, streams and tags
 * through Debian's ffprobe, and runs ffmpeg/ffprobe commands. */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

public final class FFprobe {

    private FFprobe() {
    }

    /** Runs a command; its standard output, or null when it cannot start or exits non-zero. */
    public static byte[] run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return p.waitFor() == 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** ffprobe's "format" and "streams" for the file, or null when it is no media ffprobe reads. */
    public static JSONObject probe(String path) {
        byte[] out = run("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json", path);
        try {
            JSONObject info = out == null ? null : new JSONObject(new String(out, "UTF-8"));
            return info != null && info.has("format") ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static long durationMs(JSONObject info) {
        return Math.round(info.optJSONObject("format").optDouble("duration", 0) * 1000);
    }

    /** A tag of the format, else of the first stream having it (names compared ignoring case). */
    public static String tag(JSONObject info, String name) {
        String v = tagOf(info.optJSONObject("format"), name);
        JSONArray streams = info.optJSONArray("streams");
        for (int i = 0; v == null && streams != null && i < streams.length(); i++)
            v = tagOf(streams.optJSONObject(i), name);
        return v;
    }

    private static String tagOf(JSONObject o, String name) {
        JSONObject tags = o == null ? null : o.optJSONObject("tags");
        if (tags == null)
            return null;
        for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(name) && !tags.optString(k).trim().isEmpty())
                return tags.optString(k).trim();
        }
        return null;
    }

    /** The first video stream that is (cover true) or is not an attached picture, or null. */
    public static JSONObject videoStream(JSONObject info, boolean cover) {
        JSONArray streams = info.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            JSONObject d = s.optJSONObject("disposition");
            boolean pic = d != null && d.optInt("attached_pic") == 1;
            if ("video".equals(s.optString("codec_type")) && pic == cover)
                return s;
        }
        return null;
    }
}
