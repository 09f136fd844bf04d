/*
 * Holds one process-wide Otto Bus, created lazily in the holder class, on which receivers and
 * services post events.
 */
package com.neo.mobile.onegram;

import com.squareup.otto.Bus;

public class EventBus {
    private static final Bus BUS = new Bus();
    public static Bus getInstance() {
        return LazyHolder.INSTANCE;
    }
    private static class LazyHolder {
        private static final Bus INSTANCE = new Bus();
    }
    private EventBus() {

    }
}
