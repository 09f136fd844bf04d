/* Host stand-in for the device's media framework behind android.media.MediaMetadataRetriever
 * (Robolectric's own knows no file): the metadata of the file behind the data source, read
 * through Debian's ffprobe. Registered for every run in robolectric.properties. */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaMetadataRetriever.class)
public class FFprobeMetadataRetriever {

    /**
     * The ffprobe JSON of the current source. It is null before any setDataSource and after
     * release, which makes extractMetadata and the frame methods return null.
     */
    private JSONObject info;
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        info = FFprobe.probe(path);
        // An unreadable source fails with IllegalArgumentException, the same exception the
        // framework's setDataSource throws for a bad source.
        if (info == null)
            throw new IllegalArgumentException("no media: " + path);
    }

    /** The descriptor's file is found through the process's /proc/self/fd link. */
    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        try {
            // FileDescriptor's private int field fd holds the OS descriptor number, and
            // /proc/self/fd/N links to the open file; e.g. fd 57 resolves through /proc/self/fd/57
            // to a path, which is then probed.
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            setDataSource(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString());
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Glide's route for a video file; the file is read whole, as its descriptors here cover it all. */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        // The offset and length are ignored, so the whole file is probed.
        setDataSource(fd);
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (info == null)
            return null;
        // Looked up once for the width, height and rotation keys, which give null when the source
        // has no video stream.
        JSONObject video = FFprobe.videoStream(info, false);
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(FFprobe.durationMs(info));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : video.optString("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : video.optString("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(rotation(video));
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                // The MIME type comes from the path's extension, not from the content; e.g.
                // /x/Clip.MP4 becomes mp4 and then video/mp4.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase()));
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return info.optJSONObject("format").optString("bit_rate", null);
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return FFprobe.tag(info, "title");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return FFprobe.tag(info, "artist");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return FFprobe.tag(info, "album");
            case MediaMetadataRetriever.METADATA_KEY_GENRE:
                return FFprobe.tag(info, "genre");
            case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER:
                return FFprobe.tag(info, "track");
            case MediaMetadataRetriever.METADATA_KEY_YEAR:
                String date = FFprobe.tag(info, "date");
                // Only the year is kept: a tag like yyyy-mm-dd gives yyyy, and tags shorter than
                // four characters pass through whole.
                return date == null || date.length() < 4 ? date : date.substring(0, 4);
            default:
                return null;
        }
    }

    /** Clockwise degrees, as Android reports them; ffprobe gives the matrix angle counter-clockwise. */
    private static int rotation(JSONObject video) {
        int r = 0;
        JSONArray sides = video.optJSONArray("side_data_list");
        for (int i = 0; sides != null && i < sides.length(); i++)
            r = sides.optJSONObject(i).optInt("rotation", r);
        // Negates the angle and folds it into 0..359: ffprobe -90 gives (90 % 360 + 360) % 360 =
        // 90, and 90 gives (-90 + 360) % 360 = 270.
        return ((-r) % 360 + 360) % 360;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option argument is ignored, and the empty suffix leaves the filter chain as null,
        // which passes the frame unchanged.
        return frame(timeUs, "");
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        // Fits the frame inside the box while keeping its aspect ratio; e.g. a 1920x1080 frame
        // scaled to 320:320 comes out 320x180.
        return frame(timeUs, ",scale=" + dstWidth + ":" + dstHeight + ":force_original_aspect_ratio=decrease");
    }

    /** A frame decoded by ffmpeg, or null for a source without video. */
    private Bitmap frame(long timeUs, String scale) {
        if (info == null || FFprobe.videoStream(info, false) == null)
            return null;
        // Microseconds become seconds, so 1500000 gives 1.5, and negative times are clamped to 0;
        // one frame is piped out as PNG on stdout.
        byte[] png = FFprobe.run("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path,
                "-frames:v", "1", "-vf", "null" + scale, "-f", "image2pipe", "-vcodec", "png", "-");
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    protected void release() {
        // Only info is dropped, so the retriever returns null until a new setDataSource call.
        info = null;
    }
}
