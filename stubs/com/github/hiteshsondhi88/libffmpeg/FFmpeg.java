/* Replacement for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid), whose bundled Android
 * binaries cannot run on this host: it runs the host's "ffmpeg" from PATH instead. One command at a
 * time; handler callbacks arrive on the main looper, none after killRunningProcesses. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Task mRunning;

    private static class Task {
        volatile Process process;
        volatile boolean cancelled;
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null)
            instance = new FFmpeg();
        return instance;
    }

    /** Succeeds when an executable "ffmpeg" is found on PATH. */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) {
        // The handler runs synchronously on the caller's thread, and only PATH is searched. The
        // library loads its bundled binary in the background and can throw
        // FFmpegNotSupportedException, which this stub never does.
        handler.onStart();
        boolean found = false;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            found |= !dir.isEmpty() && new File(dir, "ffmpeg").canExecute();
        }
        if (found)
            handler.onSuccess();
        else
            handler.onFailure();
        handler.onFinish();
    }

    /** Runs ffmpeg with cmd on a worker thread; every output line goes to onProgress. */
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (mRunning != null)
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        final Task task = new Task();
        mRunning = task;
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean ok = false;
                try {
                    List<String> args = new ArrayList<String>();
                    args.add("ffmpeg");
                    args.addAll(Arrays.asList(cmd));
                    task.process = new ProcessBuilder(args).redirectErrorStream(true)
                            .redirectInput(new File("/dev/null")).start();
                    if (task.cancelled)
                        task.process.destroy();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(task.process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mMain.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!task.cancelled)
                                    handler.onProgress(progress);
                            }
                        });
                    }
                    ok = task.process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                final boolean success = ok;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning == task)
                            mRunning = null;
                        if (task.cancelled)
                            return;
                        if (success)
                            handler.onSuccess(output.toString());
                        else
                            handler.onFailure(output.toString());
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    /** Stops the running command; its handler hears nothing more. */
    public boolean killRunningProcesses() {
        Task task = mRunning;
        mRunning = null;
        if (task == null)
            return false;
        task.cancelled = true;
        if (task.process != null)
            task.process.destroy();
        return true;
    }
}
