/*
 * Opens a URL in whichever app handles viewing it; with no such app installed,
 * ActivityNotFoundException is thrown.
 */
package com.neo.mobile.onegram.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    public static void startUrlIntent(Activity act, String url) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
