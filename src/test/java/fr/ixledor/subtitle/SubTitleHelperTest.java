package fr.ixledor.subtitle;

import android.os.Looper;
import android.util.Pair;

import com.neo.mobile.onegram.adapter.SubTitleData;
import com.neo.mobile.onegram.utils.SubTitleUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubTitleHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, String text, String charset) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(charset));
        return f.getPath();
    }

    // Runs the helper's parse on its worker thread and waits for the items.
    private ArrayList<SubTitleItem> items(String path) throws Exception {
        final ArrayList<SubTitleItem> got = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        SubTitleHelper.getSubTitleData(RuntimeEnvironment.getApplication(), path, new SubTitleHelper.SubTitleListener() {
            @Override
            public void onSuccess(ArrayList<SubTitleItem> arr) {
                got.addAll(arr);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    private static String str(SubTitleItem i) {
        return i.stTime + "-" + i.edTime + " " + i.text;
    }

    // J61: the SAMI file next to the video (MS949, Korean) reaches the players as times and text;
    // each cue ends where the next SYNC starts and a &nbsp; cue clears the text.
    @Test
    public void samiNextToVideoReachesPlayer() throws Exception {
        file("movie.smi", "<SAMI><HEAD><STYLE><!-- .KRCC {Name:한국어; lang:ko-KR;} --></STYLE></HEAD><BODY>\r\n"
                + "<SYNC Start=1000><P Class=KRCC>안녕하세요, 반갑습니다.<br>\r\n<font color=\"#ffff00\">오늘 날씨가 좋네요</font>\r\n"
                + "<SYNC Start=2500><P Class=KRCC>&nbsp;\r\n"
                + "<SYNC Start=3000><P Class=KRCC>다음에 또 만나요\r\n</BODY></SAMI>\r\n", "MS949");
        final ArrayList<Pair<Long, Long>> idx = new ArrayList<>();
        final ArrayList<SubTitleData> data = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        String video = new File(tmp.getRoot(), "movie.mp4").getPath();
        SubTitleHelper.getSubTitleInfo(RuntimeEnvironment.getApplication(), SubTitleUtils.getSubTitlePath(video), new SubTitleHelper.GetSubTitleListener() {
            @Override
            public void onSuccess(ArrayList<Pair<Long, Long>> arrIdx, ArrayList<SubTitleData> arrData) {
                idx.addAll(arrIdx);
                data.addAll(arrData);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(3, data.size());
        assertEquals(Pair.create(1000L, 2500L), idx.get(0));
        assertEquals(Pair.create(2500L, 3000L), idx.get(1));
        assertEquals(Pair.create(3000L, Long.MAX_VALUE), idx.get(2));
        assertEquals("안녕하세요, 반갑습니다.\n오늘 날씨가 좋네요", data.get(0).getText());
        assertEquals("", data.get(1).getText());
        assertEquals("다음에 또 만나요", data.get(2).getText());
    }

    // Multi-line cue joined by line breaks, hours in times, <i> kept for Html.fromHtml, {\an8} dropped.
    @Test
    public void srtCues() throws Exception {
        ArrayList<SubTitleItem> got = items(file("a.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\n"
                + "{\\an8}<i>First</i> line\r\nsecond line\r\n\r\n2\r\n01:02:03,004 --> 01:02:04,000\r\nLast\r\n", "UTF-8"));
        assertEquals(2, got.size());
        assertEquals("1000-2500 <i>First</i> line\nsecond line", str(got.get(0)));
        assertEquals("3723004-3724000 Last", str(got.get(1)));
    }

    // BOM and text after WEBVTT, a NOTE block, times without hours, cue settings, voice/class tags.
    @Test
    public void vttCues() throws Exception {
        ArrayList<SubTitleItem> got = items(file("a.vtt", "\uFEFFWEBVTT - demo\n\nNOTE a comment\nover two lines\n\n"
                + "intro\n00:01.000 --> 00:02.000 align:start line:0\n<v Bob>Hello <c.loud>there</c></v>\n\n"
                + "01:00:00.000 --> 01:00:01.500\nBye &amp; <b>thanks</b>\n", "UTF-8"));
        assertEquals(2, got.size());
        assertEquals("1000-2000 Hello there", str(got.get(0)));
        assertEquals("3600000-3601500 Bye &amp; <b>thanks</b>", str(got.get(1)));
    }

    // A malformed file ends in the helper's catch: logged, no cues, nothing thrown at the player.
    @Test
    public void malformedFileIsReported() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(0, items(file("bad.srt", "1\n00:00:01 --> 00:00:02\nText\n", "UTF-8")).size());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("SubtitleParsingException"));
    }

    // The encoding check closes the subtitle file it read: no descriptor stays open on it.
    @Test
    public void subtitleFileIsClosedAfterParse() throws Exception {
        String path = new File(file("c.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n", "UTF-8")).getCanonicalPath();
        assertEquals(1, items(path).size());
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(path, fd.getCanonicalPath());
    }

    // S15: the unsupported-format toast is shown although the helper runs off the main looper.
    @Test
    public void unsupportedFormatToast() throws Exception {
        assertEquals(0, items(file("a.ass", "[Script Info]\n", "UTF-8")).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This subtitle format is not supported.", ShadowToast.getTextOfLatestToast());
    }
}
