/*
 * Parses a subtitle file on a single-thread background executor and hands the cues back through
 * listener callbacks. getSubTitleInfo wraps getSubTitleData. getSubTitleData replaces the shared
 * static executor and schedules parseSubTitle. parseSubTitle picks a parser by file extension,
 * detects the charset and turns each cue into a SubTitleItem. getSubTitleInfo then splits the
 * items into parallel lists of time pairs and SubTitleData. All callbacks run on the executor
 * thread, not on the caller's thread.
 */
package fr.ixledor.subtitle;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.SubTitleData;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.EncodingCheckUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import fr.ixledor.subtitle.base.BaseSubtitleObject;
import fr.ixledor.subtitle.model.SubtitleCue;
import fr.ixledor.subtitle.model.SubtitleParsingException;
import fr.ixledor.subtitle.sami.SamiParser;
import fr.ixledor.subtitle.srt.SrtParser;
import fr.ixledor.subtitle.vtt.VttParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SubTitleHelper implements Protocol1Gram {
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * An empty or null path returns without calling listener. The listener is also skipped when
     * parsing yields no items, so the caller gets no signal for either case.
     */
    public static void getSubTitleInfo(Context context, String subTitlePath, GetSubTitleListener listener) {
        if (TextUtils.isEmpty(subTitlePath))
            return;

        // Both lists are filled in the same order, so index i of the time pairs matches index i of
        // the data list.
        final ArrayList<Pair<Long, Long>> arrSubtitleIdx = new ArrayList<>();
        final ArrayList<SubTitleData> arrSubtitleData = new ArrayList<>();

        getSubTitleData(context, subTitlePath, new SubTitleListener() {
            @Override
            public void onSuccess(ArrayList<SubTitleItem> arrSubTitleItems) {
                if (arrSubTitleItems != null && arrSubTitleItems.size() != 0) {
                    for (SubTitleItem item : arrSubTitleItems) {
                        arrSubtitleIdx.add(new Pair<>(item.stTime, item.edTime));
                        arrSubtitleData.add(new SubTitleData(item.stTime, item.edTime, item.text));
                    }
                    listener.onSuccess(arrSubtitleIdx, arrSubtitleData);
                }
            }
        });
    }

    /**
     * Only the latest request is meant to be kept: each call discards the previous executor before
     * scheduling on a new one. listener.onSuccess runs on that executor's thread and gets the list
     * that parseSubTitle returns, which is never null.
     */
    public static void getSubTitleData(final Context ctx, final String subTitlePath, final SubTitleListener listener) {
        if (executor != null) {
            // Cancels a parse that has not started yet. One already running is interrupted, but
            // parseSubTitle never checks for interruption, so it may still reach its listener.
            executor.shutdownNow();
        }

        // The static field is replaced before scheduling, so the next call shuts down this
        // executor rather than one already discarded.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            public void run() {
                ArrayList<SubTitleItem> arrSubTitleItems = parseSubTitle(ctx, subTitlePath);
                listener.onSuccess(arrSubTitleItems);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Every path returns the same list object. Unsupported extensions and parse failures give an
     * empty list, and an exception partway through the cue loop keeps the items added so far.
     */
    private static ArrayList<SubTitleItem> parseSubTitle(Context context, String subTitlePath) {

        ArrayList<SubTitleItem> retArr = new ArrayList<>();

        if (subTitlePath == null) {
            ToastUtils.getInstance().showToast(context.getString(R.string.activity_player_not_found_path));
            return retArr;
        }

        BaseSubtitleObject baseSubtitle = null;
        try {
            String ext = CommonUtils.trimToFileExt(subTitlePath);

            // The case labels are lowercase and are compared exactly with whatever trimToFileExt
            // returns.
            switch (ext) {
                case "srt": {
                    // checkEncoding runs twice, once for the null test and once for the value; a
                    // null result falls back to UTF-8.
                    baseSubtitle = new SrtParser(EncodingCheckUtils.checkEncoding(subTitlePath) == null ? "utf-8" : EncodingCheckUtils.checkEncoding(subTitlePath)).parse(new FileInputStream(subTitlePath));
                }
                break;

                case "vtt": {
                    baseSubtitle = new VttParser(EncodingCheckUtils.checkEncoding(subTitlePath) == null ? "utf-8" : EncodingCheckUtils.checkEncoding(subTitlePath)).parse(new FileInputStream(subTitlePath));
                }
                break;

                case "smi": // interpret as Sami
                {

                    // When detection returns null, SAMI files fall back to the MS949 charset
                    // instead of UTF-8.
                    baseSubtitle = new SamiParser(EncodingCheckUtils.checkEncoding(subTitlePath) == null ? "MS949" : EncodingCheckUtils.checkEncoding(subTitlePath)).parse(new FileInputStream(subTitlePath));
                }
                break;

                default: {
                    // baseSubtitle stays null here, so the check below returns the empty list.
                    ToastUtils.getInstance().showToast(context.getResources().getString(R.string.activity_player_not_support_subtitle));
                }
            }

            if (baseSubtitle == null)
                return retArr;

            {
                List<SubtitleCue> cues = baseSubtitle.getCues();
                // convert the parsed cues into subtitle items
                for (SubtitleCue cue : cues) {
                    SubTitleItem item = new SubTitleItem();
                    item.edTime = cue.getEndTime().getTime();
                    item.stTime = cue.getStartTime().getTime();
                    // A cue with a null or empty line list gets an empty string, and getText is
                    // not called for it.
                    if (cue.getLines() == null || cue.getLines().size() == 0) {
                        item.text = "";
                    } else {
                        item.text = cue.getText();
                    }
                    retArr.add(item);
                }
            }

        } catch (SubtitleParsingException e) {
            // Every failure is only printed, so callers see a shorter or an empty list and no
            // error.
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retArr;
    }

    public interface GetSubTitleListener {
        public void onSuccess(ArrayList<Pair<Long, Long>> arrPairSubTitleTime, ArrayList<SubTitleData> arrSubTitleData);
    }

    public interface SubTitleListener {
        public void onSuccess(ArrayList<SubTitleItem> arrSubTitleItems);
    }
}
