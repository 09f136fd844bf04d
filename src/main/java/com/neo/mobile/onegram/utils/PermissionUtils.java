package com.neo.mobile.onegram.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.neo.mobile.onegram.Protocol1Gram;

import java.util.ArrayList;

public class PermissionUtils implements Protocol1Gram {

    public static boolean checkPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every permission is granted already; otherwise the missing ones are asked for with
     * requestCode and the answer arrives in the activity's onRequestPermissionsResult.
     */
    public static boolean checkAndRequestPermission(Activity act, int requestCode, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(act, permission))
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        requestPermission(act, requestCode, missing.toArray(new String[0]));
        return false;
    }

    public static void requestPermission(Activity act, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(act, permissions, requestCode);
    }

    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * True when the app may draw over other apps; otherwise the system screen for that permission
     * is opened with REQ_CODE_OVERLAY_PERMISSION.
     */
    public static boolean chkOverlayWindowService(Activity act) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(act))
            return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + act.getPackageName()));
        act.startActivityForResult(intent, REQ_CODE_OVERLAY_PERMISSION);
        return false;
    }
}
