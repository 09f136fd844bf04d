package com.neo.mobile.onegram.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtil {

    /**
     * The roots of the storages the app can see, the device's external storage first. Each root is
     * the part of the app's external files folder on that storage before "/Android/".
     */
    public static String[] getStorageDirectories(Context ctx) {
        ArrayList<String> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        for (File dir : ctx.getExternalFilesDirs(null)) {
            if (dir == null)
                continue;
            String path = dir.getPath();
            int idx = path.indexOf("/Android/");
            if (idx > 0)
                path = path.substring(0, idx);
            if (!roots.contains(path))
                roots.add(path);
        }
        return roots.toArray(new String[0]);
    }
}
