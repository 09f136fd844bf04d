package com.neo.mobile.onegram;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.media.MediaStoreProvider;
import standin.server.StandInServer;

/** The host's parts that stand in for what the device and the network give the app. */
public class StandIns {

    /**
     * Starts the stand-in servers (once per JVM), registers the MediaStore stand-in and installs
     * the system's download provider package (DownloadUtils asks whether it is enabled).
     */
    public static void setUp() {
        StandInServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
    }
}
