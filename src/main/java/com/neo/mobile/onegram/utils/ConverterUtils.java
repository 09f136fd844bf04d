/*
 * Converts a media file to audio with FFmpeg. load readies the binary and reports through an
 * ILoadCallback. A conversion is set up with with(ctx).setFile().setFormat().setCallback() and
 * then run by convert. convert checks the source, skips work when the output already exists, runs
 * one FFmpeg command, and turns its "time=" progress lines into hundredths of a second. onFinish
 * gets RESULT_EXISTS, RESULT_DONE or RESULT_FAILED.
 */
package com.neo.mobile.onegram.utils;

import android.content.Context;

import cafe.adriel.androidaudioconverter.callback.ILoadCallback;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a media file to audio with FFmpeg. The output goes beside the source, named by
 * CommonUtils.getConvertFileName. Callbacks arrive on the main thread.
 */
public class ConverterUtils {

    /** onFinish result: the output already existed, nothing was converted. */
    private static final int RESULT_EXISTS = 0;
    /**
     * Given to onFinish after onSuccess. RESULT_FAILED is given when FFmpeg ended without success.
     */
    private static final int RESULT_DONE = 1;
    private static final int RESULT_FAILED = -1;

    /**
     * Matches FFmpeg's "time=HH:MM:SS.cc" progress field, with hours, minutes, seconds and
     * hundredths as the four groups.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");

    public interface ConvertCallback {
        void onStart();

        /** progress: position reached in hundredths of a second; outputPath: the file written. */
        void onProgress(int progress, String outputPath);

        void onSuccess(File convertedFile);

        void onFailure(Exception error);

        void onFinish(int result);
    }

    /**
     * The fields are filled by the builder calls. convert uses mCallback without a null check, so
     * setCallback must come before it.
     */
    private final Context mCtx;
    private File mFile;
    private String mFormat;
    private ConvertCallback mCallback;

    private ConverterUtils(Context ctx) {
        mCtx = ctx;
    }

    public static void load(Context ctx, final ILoadCallback callback) {
        FFmpeg.getInstance(ctx).loadBinary(new FFmpegLoadBinaryResponseHandler() {
            public void onStart() {
            }

            public void onSuccess() {
                callback.onSuccess();
            }

            public void onFailure() {
                callback.onFailure(new IOException("ffmpeg is not available"));
            }

            public void onFinish() {
            }
        });
    }

    public static ConverterUtils with(Context ctx) {
        return new ConverterUtils(ctx);
    }

    public ConverterUtils setFile(File file) {
        mFile = file;
        return this;
    }

    /** ext: one of R.array.array_file_convert_ext. */
    public ConverterUtils setFormat(String ext) {
        mFormat = ext;
        return this;
    }

    public ConverterUtils setCallback(ConvertCallback callback) {
        mCallback = callback;
        return this;
    }

    public void convert() {
        // A missing or unreadable source gets onFailure only, with no onStart or onFinish.
        if (mFile == null || !mFile.isFile() || !mFile.canRead()) {
            mCallback.onFailure(new IOException("Cannot read " + mFile));
            return;
        }
        final File output = new File(mFile.getParentFile(), CommonUtils.getConvertFileName(mFile.getName(), mFormat));
        // An existing output gets onFinish(RESULT_EXISTS) without onStart, and the file is left
        // untouched.
        if (output.exists()) {
            mCallback.onFinish(RESULT_EXISTS);
            return;
        }
        // -vn and -sn drop the video and subtitle streams, -c:a picks the audio encoder for the
        // format, and -y lets FFmpeg write the output path without asking.
        String[] cmd = {"-i", mFile.getPath(), "-vn", "-sn", "-c:a", codecOf(mFormat), "-y", output.getPath()};
        try {
            FFmpeg.getInstance(mCtx).execute(cmd, new FFmpegExecuteResponseHandler() {
                // Starts as failed and turns to RESULT_DONE only in onSuccess, so onFinish reports
                // the outcome.
                int result = RESULT_FAILED;

                public void onStart() {
                    mCallback.onStart();
                }

                public void onProgress(String message) {
                    Matcher m = TIME.matcher(message);
                    if (m.find()) {
                        // "time=01:02:03.45" gives (1 * 60 + 2) * 60 + 3 = 3723 seconds, reported
                        // as 3723 * 100 + 45 = 372345.
                        int seconds = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3));
                        mCallback.onProgress(seconds * 100 + Integer.parseInt(m.group(4)), output.getPath());
                    }
                }

                public void onSuccess(String message) {
                    result = RESULT_DONE;
                    mCallback.onSuccess(output);
                }

                public void onFailure(String message) {
                    // The partial output is removed so that a later convert is not skipped by the
                    // exists check.
                    output.delete();
                    mCallback.onFailure(new IOException(message));
                }

                public void onFinish() {
                    mCallback.onFinish(result);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Only one FFmpeg command runs at a time; a second call gets onFailure and no
            // onFinish.
            mCallback.onFailure(e);
        }
    }

    private static String codecOf(String ext) {
        // mp3 maps to LAME, wav to 16-bit little-endian PCM, and flac to FFmpeg's flac encoder;
        // any other extension gets AAC.
        switch (ext) {
            case "mp3":
                return "libmp3lame";
            case "wav":
                return "pcm_s16le";
            case "flac":
                return "flac";
            default: // m4a, aac
                return "aac";
        }
    }
}
