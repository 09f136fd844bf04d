/* Stand-in for libVLC's org.videolan.libvlc.LibVLC (its native libraries cannot load here). It
 * produces no picture or sound; it only marks the instance the players and media belong to. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
