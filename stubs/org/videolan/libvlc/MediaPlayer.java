/* Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (its native libraries cannot load here).
 * It produces no picture or sound. It keeps the player state, moves the time on the uptime clock
 * times the rate, and sends libVLC's events on the main looper; the length and the video size come
 * from the media file through ffprobe (see Media), and an unreadable media gives EncounteredError. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.util.ArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        /**
         * This stub never sends Buffering, while libVLC reports buffering progress with it.
         */
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4;
    private static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = IDLE;
    private boolean opened, released;
    // Bumped whenever the open input goes away, so a late ffprobe result is dropped.
    private int generation;
    private long length;
    private Media.VideoTrack track;
    // While playing, the time is base plus the uptime since anchor, times the rate.
    private long base, anchor;
    private float rate = 1;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        if (released)
            return;
        close();
        this.media = media;
        send(Event.MediaChanged);
    }

    public synchronized void play() {
        if (released || media == null || state == PLAYING || state == OPENING)
            return;
        if (state == PAUSED) {
            if (opened)
                resume();
            else
                state = OPENING;
            return;
        }
        // Stopped or ended: the media is opened again from the start.
        close();
        state = OPENING;
        send(Event.Opening);
        final Media m = media;
        final int gen = generation;
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = m.probe();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        opened(gen, ok);
                    }
                });
            }
        }, "ffprobe");
        probe.setDaemon(true);
        probe.start();
    }

    public synchronized void pause() {
        if (state != PLAYING && state != OPENING)
            return;
        base = getTime();
        state = PAUSED;
        handler.removeCallbacks(ticker);
        send(Event.Paused);
    }

    public synchronized void stop() {
        if (released || state == IDLE)
            return;
        close();
        send(Event.Stopped);
    }

    public synchronized void release() {
        close();
        released = true;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    /** -1 without an open input, as libVLC. */
    public synchronized long getTime() {
        if (released || state == IDLE)
            return -1;
        if (state != PLAYING)
            return base;
        return clamp(base + (long) ((SystemClock.uptimeMillis() - anchor) * rate));
    }

    public synchronized void setTime(long time) {
        if (!released && state != IDLE)
            restart(clamp(time));
    }

    /** 0 until the media is opened, -1 without an open input. */
    public synchronized long getLength() {
        return released || state == IDLE ? -1 : length;
    }

    public synchronized void setRate(float rate) {
        long time = getTime();
        this.rate = rate;
        if (!released && state != IDLE)
            restart(time);
    }

    public void setVolume(int volume) {
        // No sound is produced.
    }

    public int getSpuTrack() {
        // No subtitle track is decoded.
        return -1;
    }

    /**
     * The index is ignored here; libVLC switches the shown subtitle track.
     */
    public void setSpuTrack(int index) {
    }

    /**
     * The delay is ignored here; libVLC shifts subtitle timing by it.
     */
    public void setSpuDelay(long delay) {
    }

    public void setAspectRatio(String aspect) {
        // No picture is produced.
    }

    /**
     * The factor is ignored here; libVLC scales the picture by it, with 0 meaning fit to the
     * window.
     */
    public void setScale(float scale) {
    }

    public synchronized Media.VideoTrack getCurrentVideoTrack() {
        return released ? null : track;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private void close() {
        generation++;
        state = IDLE;
        opened = false;
        length = 0;
        track = null;
        base = 0;
        handler.removeCallbacks(ticker);
    }

    private synchronized void opened(int gen, boolean ok) {
        if (gen != generation || released)
            return;
        if (!ok) {
            close();
            send(Event.EncounteredError);
            return;
        }
        opened = true;
        length = media.length;
        track = media.videoTrack;
        // A time set while opening applies now; a pause while opening stays.
        base = clamp(base);
        if (state == OPENING)
            resume();
        vout.layout();
    }

    private void resume() {
        state = PLAYING;
        anchor = SystemClock.uptimeMillis();
        send(Event.Playing);
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    private void restart(long time) {
        base = time;
        anchor = SystemClock.uptimeMillis();
        if (state == PLAYING) {
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }
    }

    private long clamp(long time) {
        return Math.max(0, length > 0 ? Math.min(time, length) : time);
    }

    private synchronized void tick() {
        if (state != PLAYING)
            return;
        long time = getTime();
        if (length > 0 && time >= length) {
            state = ENDED;
            base = length;
            send(Event.EndReached);
            return;
        }
        send(Event.TimeChanged);
        send(Event.PositionChanged);
        // The next tick comes early enough to catch the end on time.
        long left = length > 0 ? (long) Math.ceil((length - time) / rate) : TICK_MS;
        handler.postDelayed(ticker, Math.max(1, Math.min(TICK_MS, left)));
    }

    private void send(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l;
                synchronized (MediaPlayer.this) {
                    l = released ? null : listener;
                }
                if (l != null)
                    l.onEvent(new Event(type));
            }
        });
    }

    private class Vout implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<>();
        private boolean attached;
        private OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoView(TextureView videoTextureView) {
            // Nothing is drawn into it.
        }

        /**
         * The size is ignored here; libVLC uses it to fit the picture to the window.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
            layoutListener = onNewVideoLayoutListener;
            for (Callback c : new ArrayList<>(callbacks))
                c.onSurfacesCreated(this);
            layout();
        }

        @Override
        public void detachViews() {
            if (!attached)
                return;
            attached = false;
            layoutListener = null;
            for (Callback c : new ArrayList<>(callbacks))
                c.onSurfacesDestroyed(this);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /** Tells the layout listener the picture size once both are known, as libVLC's vout does. */
        void layout() {
            final Media.VideoTrack t = getCurrentVideoTrack();
            final OnNewVideoLayoutListener l = layoutListener;
            if (t == null || l == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutListener != l)
                        return;
                    // A turned track is shown with its sides swapped.
                    boolean turned = t.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || t.orientation == Media.VideoTrack.Orientation.RightTop;
                    int w = turned ? t.height : t.width;
                    int h = turned ? t.width : t.height;
                    l.onNewVideoLayout(Vout.this, w, h, w, h, t.sarNum, t.sarDen);
                }
            });
        }
    }
}
