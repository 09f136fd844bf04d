package com.neo.mobile.onegram;

import org.robolectric.Robolectric;

import standin.media.MediaStoreProvider;
import standin.server.StandInServer;

/** The host's parts that stand in for what the device and the network give the app. */
public class StandIns {

    /** Starts the stand-in servers (once per JVM) and registers the MediaStore stand-in. */
    public static void setUp() {
        StandInServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
