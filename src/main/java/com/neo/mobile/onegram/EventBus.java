package com.neo.mobile.onegram;

import com.squareup.otto.Bus;

public class EventBus {
    private static final Bus BUS = new Bus();
    public static Bus getInstance() {
        return LasyHolder.INSTATNCE;
    }
    private static class LasyHolder {
        private static final Bus INSTATNCE = new Bus();
    }
    private EventBus() {

    }
}
