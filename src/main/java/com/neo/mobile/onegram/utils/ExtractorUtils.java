/*
 * Resolves a playable stream URL for a YouTube video id, and converts a local video into another
 * file format while showing progress in a notification with a cancel action. getExtractorUrl runs
 * the extraction library, picks one stream by tag priority, then calls the listener.
 * extractorSound hands the file to ConverterUtils and reacts to its callbacks: onStart resets the
 * notification state, and onProgress builds the notification once, then updates it. onSuccess,
 * onFailure and a non-zero onFinish can post a FINISH FileConvertEvent on the EventBus. Between
 * START and FINISH, the "convertPath" preference holds the path of the file being converted.
 */
package com.neo.mobile.onegram.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.neo.mobile.onegram.EventBus;
import com.neo.mobile.onegram.NotibarBroadcast;
import com.neo.mobile.onegram.OneGramApplication;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.event.FileConvertEvent;
import com.neo.mobile.onegram.utils.ui.ProgressDialogUtils;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class ExtractorUtils implements Protocol1Gram {

    /**
     * May be null after construction; initExtractor then substitutes the application context, used
     * afterwards for strings, preferences and system services.
     */
    private Context mCtx = null;

    private YouTubeExtractor mYoutubeExtractor = null;
    private ArrayList<Integer> youtubeTagArray = null;
    private ArrayList<String> downloadInfoArray = new ArrayList<String>();
    /**
     * Set by the first progress callback and read by convertSuccess to trigger a media scan. Null
     * means no output path has been reported yet.
     */
    private String mSavePath = null;

    /**
     * Also serves as a flag: null means the progress notification is not built for the current
     * conversion, so the next onProgress builds it.
     */
    private NotificationManager mNotifyManager = null;
    private NotificationCompat.Builder mBuilder = null;
    private PendingIntent cancelPendingIntent;

    public interface ExtractorStateListener {
        public void onSuccess(SparseArray<YtFile> ytFiles, String url);
        public void onFailed();
    }

    public ExtractorUtils(Context ctx) {
        mCtx = ctx;
    }

    /**
     * The application context is used only when none was given; an existing mCtx is kept.
     */
    public void initExtractor() {
        if (mCtx == null)
            mCtx = OneGramApplication.getAppContext();

        youtubeTagArray = new ArrayList<Integer>();
        youtubeTagArray.add(18);//360 / mp4 / video / audio
        youtubeTagArray.add(22);//720 / mp4 / video / audio
        youtubeTagArray.add(140);//m4a 128 audio
        youtubeTagArray.add(141);//m4a 256 audio

    }

    public void getExtractorUrl(String vId, final ExtractorStateListener listener) {
        if (mCtx == null) {
            initExtractor();
        }

        // A new extractor is built on every call and replaces the previous reference. The override
        // reports to the listener once, through either onSuccess or onFailed.
        mYoutubeExtractor = new YouTubeExtractor(mCtx) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                if (ytFiles == null) {
                    // A null map means extraction failed outright, so a toast is shown as well as
                    // the failure callback.
                    ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_youtube_player_load_fail));
                    listener.onFailed();
                    return;
                }

                YtFile ytFile = getStreamTag(ytFiles);
                if (ytFile != null) {
                    // The listener also receives the full map, so it can choose a different stream
                    // than the one picked here.
                    listener.onSuccess(ytFiles, ytFile.getUrl());
                } else {
                    listener.onFailed();
                }

            }
        };

        String youTubeURL = "https://www.youtube.com/watch?v=" + vId;
        mYoutubeExtractor.extract(youTubeURL, true, true);
    }

    /**
     * Checks tags in the order 140, 22, 18 and returns the first one present, so a map holding
     * only 141 and 18 yields 18. With none of the three present, the last branch looks up 140
     * again, gets null, and the caller reports onFailed.
     */
    private YtFile getStreamTag(SparseArray<YtFile> ytFiles) {
        int[] tagArray = {140, 22, 18};

        if (ytFiles.get(tagArray[0]) != null) {
            return ytFiles.get(tagArray[0]);
        } else if (ytFiles.get(tagArray[1]) != null) {
            return ytFiles.get(tagArray[1]);
        } else if (ytFiles.get(tagArray[2]) != null) {
            return ytFiles.get(tagArray[2]);
        } else {
            return ytFiles.get(tagArray[0]);
        }
    }

    public void extractorSound(final int type, final String videopath, String outputExtension, long duration) {
        if (mCtx == null) {
            initExtractor();
        }

        // The cast applies to duration before the division, so a duration of 95000 gives a
        // progress maximum of 9500.
        int progressMax = (int) duration / 10;

        File file = new File(videopath);

        ConverterUtils.ConvertCallback callback = new ConverterUtils.ConvertCallback() {
            @Override
            public void onStart() {
                // A cancelled conversion ends without onFinish; its notification is not reused.
                mNotifyManager = null;
                ProgressDialogUtils.hideLoading();
                ToastUtils.getInstance().showToast(mCtx.getString(R.string.str_file_conversion_start));
                convertStartEvent(videopath, type);

            }

            @Override
            public void onSuccess(File convertedFile) {
                convertSuccess(videopath, type);
            }

            @Override
            public void onFailure(Exception error) {
                ProgressDialogUtils.hideLoading();
                ToastUtils.getInstance().showToast(mCtx.getResources().getString(R.string.activity_the_file_can_not_be_converted));
                convertFinishEvent(videopath, type);

            }

            @Override
            public void onFinish(int result) {
                ProgressDialogUtils.hideLoading();
                // Any running FFmpeg process is killed, however the conversion ended.
                FFmpeg.getInstance(mCtx).killRunningProcesses();
                if (mNotifyManager != null) {
                    mNotifyManager.cancel(CONVERT_NOTI_IDX);
                }
                mNotifyManager = null;

                // A result of 0 is treated as an existing output file. Only a toast is shown and
                // no FINISH event is posted, so "convertPath" keeps the value stored at start.
                if (result == 0) {
                    ToastUtils.getInstance().showToast(mCtx.getString(R.string.str_file_exists));
                } else {
                    convertFinishEvent(videopath, type);
                }

            }

            @Override
            public void onProgress(int progress, String path) {

                // The first progress report builds the notification and its cancel intent; later
                // reports only move the progress bar.
                if (mNotifyManager == null) {
                    mSavePath = path;

                    //for notification cancel
                    Intent cancelIntent = new Intent("convert_close", Uri.EMPTY, mCtx, NotibarBroadcast.class);
                    cancelIntent.putExtra("convertPath", path);
                    cancelIntent.putExtra("convertType", type);
                    // The fixed request code 3000 with FLAG_UPDATE_CURRENT replaces the extras of
                    // any earlier cancel intent, so the cancel broadcast carries the current path
                    // and type.
                    cancelPendingIntent = PendingIntent.getBroadcast(mCtx, 3000, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mNotifyManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(mCtx, NOTI_MEDIA_CHANNEL);
                    mBuilder.setContentTitle(mCtx.getString(R.string.str_file_conversion_working))
                            .setContentText(path)
                            .setSmallIcon(R.drawable.actionbar_logo)
                            .setAutoCancel(false)
                            .addAction(R.drawable.btn_close, mCtx.getString(R.string.str_cancel), cancelPendingIntent);
                }

                mBuilder.setProgress(progressMax, progress, false);
                mNotifyManager.notify(CONVERT_NOTI_IDX, mBuilder.build());

            }
        };

        ConverterUtils.with(mCtx)
                .setFile(file)
                .setFormat(outputExtension)
                .setCallback(callback)
                .convert();


    }


    /**
     * The path is stored before START is posted, so convertFinishEvent can later match it.
     */
    private void convertStartEvent(String filename, int type) {
        PreferenceValue.setStringType(mCtx, "convertPath", filename);

        FileConvertEvent event = new FileConvertEvent(filename, type, FileConvertEvent.START);
        EventBus.getInstance().post(event);
    }

    private void convertFinishEvent(String filename, int type) {
        // The stored path is cleared only when it belongs to this file, so finishing one
        // conversion does not erase the record of another one started later.
        if (filename.equals(PreferenceValue.getStringType(mCtx, "convertPath", ""))) {
            PreferenceValue.setStringType(mCtx, "convertPath", "");
        }
        FileConvertEvent event = new FileConvertEvent(filename, type, FileConvertEvent.FINISH);
        EventBus.getInstance().post(event);
    }


    //when ffmpeg convert finish
    private void convertSuccess(String filename, int type) {
        FFmpeg.getInstance(mCtx).killRunningProcesses();
        // With no reported output path there is nothing to scan. This early return also skips the
        // success toast, the notification cancel and the FINISH event.
        if (mSavePath == null) {
            return;
        }
        CommonUtils.fileScannerUpdate(mCtx, mSavePath);
        mSavePath = null;

        if (mNotifyManager != null) {
            mNotifyManager.cancel(CONVERT_NOTI_IDX);
        }
        mNotifyManager = null;

        ToastUtils.getInstance().showToast(mCtx.getString(R.string.str_file_conversion_success));
        convertFinishEvent(filename, type);
    }

}
