/* Stand-in for libVLC's org.videolan.libvlc.Media (its native libraries cannot load here). It
 * produces no picture or sound: it only reads the length and the video track of the file itself
 * through Debian's ffprobe when a player opens it. */
package org.videolan.libvlc;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Media {

    public static class VideoTrack {

        public static final class Orientation {
            public static final int TopLeft = 0;
            public static final int BottomRight = 3;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public final int width, height, sarNum, sarDen, orientation;

        VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    private final String input;
    private final FileDescriptor fd;
    private boolean probed, readable;
    long length;
    VideoTrack videoTrack;

    public Media(LibVLC libVLC, String path) {
        this(path.contains("://") ? path : "file:" + path, null);
    }

    public Media(LibVLC libVLC, Uri uri) {
        this("file".equals(uri.getScheme()) ? "file:" + uri.getPath() : uri.toString(), null);
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this("pipe:0", fd);
    }

    private Media(String input, FileDescriptor fd) {
        this.input = input;
        this.fd = fd;
    }

    public void release() {
        // The player keeps its own hold on the media; nothing native is held here.
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // Nothing is decoded.
    }

    /** Runs ffprobe once (off the main thread); false when the media cannot be read. */
    synchronized boolean probe() {
        if (probed)
            return readable;
        probed = true;
        try {
            // An address is read by this JVM, whose host settings point at the stand-in servers.
            boolean web = input.startsWith("http:") || input.startsWith("https:");
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-of", "json", "-show_entries",
                    "format=duration:stream=width,height,sample_aspect_ratio:stream_side_data=rotation"
                            + ":stream_disposition=attached_pic", web ? "pipe:0" : input).redirectErrorStream(true).start();
            if (web) {
                try (InputStream in = new java.net.URL(input).openStream()) {
                    copy(in, p.getOutputStream());
                } catch (IOException e) {
                    // ffprobe may stop reading once it knows enough.
                }
            } else if (fd != null) {
                // Not closed: closing the stream would close the caller's descriptor.
                FileInputStream in = new FileInputStream(fd);
                try {
                    in.getChannel().position(0);
                } catch (IOException e) {
                    // A pipe cannot rewind.
                }
                try {
                    copy(in, p.getOutputStream());
                } catch (IOException e) {
                    // ffprobe may stop reading once it knows enough.
                }
            }
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(p.getInputStream(), out);
            if (p.waitFor() != 0)
                return false;
            parse(new JSONObject(out.toString("UTF-8")));
            readable = true;
        } catch (Exception e) {
            // No ffprobe, or output that is not what it prints for a readable file.
        }
        return readable;
    }

    private void parse(JSONObject o) throws Exception {
        length = Math.round(o.getJSONObject("format").optDouble("duration", 0) * 1000);
        JSONArray streams = o.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length() && videoTrack == null; i++) {
            JSONObject s = streams.getJSONObject(i);
            JSONObject d = s.optJSONObject("disposition");
            // Cover art of an audio file is no video track.
            if (s.optInt("width") <= 0 || (d != null && d.optInt("attached_pic") == 1))
                continue;
            int sarNum = 1, sarDen = 1;
            String[] sar = s.optString("sample_aspect_ratio").split(":");
            if (sar.length == 2 && sar[0].matches("[1-9]\\d*") && sar[1].matches("[1-9]\\d*")) {
                sarNum = Integer.parseInt(sar[0]);
                sarDen = Integer.parseInt(sar[1]);
            }
            int rotation = 0;
            JSONArray sides = s.optJSONArray("side_data_list");
            for (int j = 0; sides != null && j < sides.length(); j++)
                rotation = sides.getJSONObject(j).optInt("rotation", rotation);
            // ffprobe gives the display matrix angle counter-clockwise; libVLC names the clockwise turn.
            int cw = ((-rotation) % 360 + 360) % 360;
            int orientation = cw == 90 ? VideoTrack.Orientation.RightTop : cw == 180 ? VideoTrack.Orientation.BottomRight
                    : cw == 270 ? VideoTrack.Orientation.LeftBottom : VideoTrack.Orientation.TopLeft;
            videoTrack = new VideoTrack(s.getInt("width"), s.getInt("height"), sarNum, sarDen, orientation);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }
}
