/*
 * Opens a file picker for the given activity. When a device-specific file manager action resolves,
 * it is preferred and the generic GET_CONTENT picker is offered as an extra choice. The chosen
 * file comes back through the activity's result callback under requestCode.
 */
package com.neo.mobile.onegram.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.neo.mobile.onegram.utils.ui.ToastUtils;

public class ExtraIntentUtils {

    public static void showFileViewer(Activity activity, final int requestCode){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // resolveActivity returns null when no installed app handles the vendor action, and then
        // only the generic picker is offered.
        if (activity.getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            chooserIntent = Intent.createChooser(myFilesIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        try {
            activity.startActivityForResult(chooserIntent, requestCode);
        } catch (ActivityNotFoundException ex) {
            // Reached when no app can handle the chooser; onActivityResult is then not called for
            // requestCode.
            ToastUtils.getInstance().showToast("No suitable File Manager was found.");
        }

    }
}
