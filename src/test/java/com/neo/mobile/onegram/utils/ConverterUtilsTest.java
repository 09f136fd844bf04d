/*
 * Runs ConverterUtils against real ffmpeg and ffprobe executables on the host, using media files
 * generated into a TemporaryFolder, and records the callbacks in Recorder. The tests wait for
 * callbacks by polling idle(), which sleeps and then drains the Robolectric main looper so posted
 * callbacks get delivered. The cases cover each format in the array_file_convert_ext resource, an
 * output that already exists, a source ffmpeg cannot read, and cancelling by deleting the output
 * and killing ffmpeg. The @After hook kills any ffmpeg process still running so one test cannot
 * leak into the next.
 */
package com.neo.mobile.onegram.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.neo.mobile.onegram.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConverterUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Records the callbacks as ExtractorUtils receives them. */
    private static class Recorder implements ConverterUtils.ConvertCallback {
        /**
         * Only start, success, failure and finish are logged, in order; onProgress just keeps its
         * latest values, so the list stays a fixed sequence.
         */
        final List<String> calls = new ArrayList<String>();
        int progress = -1;
        /**
         * Null until the first onProgress; cancelStopsFfmpeg polls on this to know ffmpeg has
         * begun writing.
         */
        String path;

        public void onStart() {
            calls.add("start");
        }

        public void onProgress(int progress, String outputPath) {
            this.progress = progress;
            path = outputPath;
        }

        public void onSuccess(File convertedFile) {
            // Only the name is kept, so the expected entry does not depend on the temporary folder
            // path.
            calls.add("success " + convertedFile.getName());
        }

        public void onFailure(Exception error) {
            calls.add("failure");
        }

        public void onFinish(int result) {
            calls.add("finish " + result);
        }
    }

    @After
    public void stopFfmpeg() {
        FFmpeg.getInstance(ctx).killRunningProcesses();
    }

    // J24, J75: each format offered in Settings is produced beside the source, with progress in
    // hundredths of a second.
    @Test
    public void convertsToEachChosenFormat() throws Exception {
        // A one-second 64x48 test video plus a one-second sine track; -shortest ends the file with
        // the shorter input.
        File clip = ffmpegSource("clip.mp4", "-f", "lavfi", "-i", "testsrc=d=1:s=64x48", "-f", "lavfi", "-i", "sine=d=1", "-shortest");
        for (String ext : ctx.getResources().getStringArray(R.array.array_file_convert_ext)) {
            Recorder rec = convert(clip, ext);
            // waitUntil gives up quietly, so the assertion on calls below is what fails if finish
            // 1 never arrives.
            waitUntil(rec, "finish 1");
            File out = new File(clip.getParent(), "clip." + ext);
            assertEquals(Arrays.asList("start", "success clip." + ext, "finish 1"), rec.calls);
            assertEquals(out.getPath(), rec.path);
            // A final progress of 98 passes, since the distance from 100 is 2, within the allowed
            // 5.
            assertTrue(ext + " " + rec.progress, Math.abs(rec.progress - 100) <= 5);
            // ffprobe names the whole MP4 family for an m4a file; every other extension is its own
            // format name.
            String format = ext.equals("m4a") ? "mov,mp4,m4a,3gp,3g2,mj2" : ext;
            String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=format_name,duration", "-of", "default=nw=1", out.getPath());
            // Because format_name directly follows a single codec_type line, the output holds
            // exactly one stream, an audio one, lasting about one second.
            assertTrue(probe, probe.startsWith("codec_type=audio\nformat_name=" + format + "\nduration=1.0"));
        }
    }

    @Test
    public void existingTargetIsReported() throws Exception {
        File clip = textFile("clip.mp4", "video");
        File target = textFile("clip.mp3", "kept");
        Recorder rec = convert(clip, "mp3");
        // Only finish 0 arrives, without waiting and without start, and the existing 4-byte file
        // is left untouched.
        assertEquals(Arrays.asList("finish 0"), rec.calls);
        assertEquals(4, target.length());
    }

    @Test
    public void unreadableSourceFails() throws Exception {
        File bad = textFile("bad.mp4", "not a media file");
        Recorder rec = convert(bad, "mp3");
        waitUntil(rec, "finish -1");
        assertEquals(Arrays.asList("start", "failure", "finish -1"), rec.calls);
        // A failed run leaves no partial output beside the source.
        assertFalse(new File(bad.getParent(), "bad.mp3").exists());
    }

    // J83: the notification's Cancel deletes the output and kills ffmpeg; nothing is reported after.
    @Test
    public void cancelStopsFfmpeg() throws Exception {
        // Ten minutes of silence keeps ffmpeg busy long enough to cancel it mid-run.
        File clip = ffmpegSource("long.flac", "-f", "lavfi", "-i", "anullsrc", "-t", "600");
        Recorder rec = convert(clip, "mp3");
        for (int i = 0; i < 200 && rec.path == null; i++) {
            idle(20);
        }
        // The output is deleted before ffmpeg is killed, the same order the notification's Cancel
        // uses.
        new File(rec.path).delete();
        assertTrue(FFmpeg.getInstance(ctx).killRunningProcesses());
        for (int i = 0; i < 50 && ffmpegWrites(rec.path); i++) {
            idle(20);
        }
        assertFalse(ffmpegWrites(rec.path));
        // The extra idle gives any late callback a chance to be delivered before checking that
        // only start was recorded.
        idle(200);
        assertEquals(Arrays.asList("start"), rec.calls);
        assertFalse(new File(rec.path).exists());
    }

    private Recorder convert(File file, String ext) {
        Recorder rec = new Recorder();
        ConverterUtils.with(ctx).setFile(file).setFormat(ext).setCallback(rec).convert();
        return rec;
    }

    private void waitUntil(Recorder rec, String call) throws InterruptedException {
        // At most 500 polls of 20 ms sleep each, about ten seconds plus looper time.
        for (int i = 0; i < 500 && !rec.calls.contains(call); i++) {
            idle(20);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Callbacks posted to the main looper run only when the test idles it, so sleeping alone
        // would never deliver them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean ffmpegWrites(String path) {
        Iterator<ProcessHandle> it = ProcessHandle.allProcesses().iterator();
        while (it.hasNext()) {
            // Any process whose command line contains the path counts; an unavailable command line
            // becomes an empty string and never matches.
            if (it.next().info().commandLine().orElse("").contains(path))
                return true;
        }
        return false;
    }

    private File textFile(String name, String text) throws IOException {
        File file = tmp.newFile(name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    private File ffmpegSource(String name, String... input) throws Exception {
        File file = new File(tmp.getRoot(), name);
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error"));
        cmd.addAll(Arrays.asList(input));
        // ffmpeg takes the output path as its last argument.
        cmd.add(file.getPath());
        run(cmd.toArray(new String[0]));
        return file;
    }

    private static String run(String... cmd) throws Exception {
        // Stderr is merged into the output read below, and stdin comes from /dev/null, so ffmpeg
        // cannot wait on console input.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes(), "UTF-8");
        // A nonzero exit fails the test with the tool's own output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
