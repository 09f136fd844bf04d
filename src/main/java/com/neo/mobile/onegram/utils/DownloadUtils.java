/*
 * Starts a download of a remote file through the system DownloadManager, but only once three
 * checks pass: the URL is not empty, storage read and write permissions are granted, and the
 * download provider is enabled. When the provider is off, the user is sent to its settings
 * instead. Otherwise the target folder comes from the "downloadPath" preference and is created if
 * absent. A failed enqueue resets that preference to the default Downloads folder.
 */
package com.neo.mobile.onegram.utils;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.io.File;

public class DownloadUtils implements Protocol1Gram {

    /**
     * path is the remote URL and title shows in the system notification. downloadName is the file
     * name placed inside the chosen folder. Each failed check shows a toast and returns without
     * enqueuing anything.
     */
    public static void startDownload(Context context, String path, String title, String downloadName) {
        if (TextUtils.isEmpty(path)) {
            ToastUtils.getInstance().showToast(context.getResources().getString(R.string.str_notfound_video_file));
            return;
        }

        // Both permissions must be granted, so a missing one stops here rather than letting the
        // enqueue fail later with a less specific message.
        if (PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == false
                || PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            ToastUtils.getInstance().showToast(context.getString(R.string.activity_youtube_player_dialog_cancel_msg));
            return;
        }

        // DEFAULT or ENABLED lead to the download. DISABLED, DISABLED_UNTIL_USED and DISABLED_USER
        // all count as off.
        int downloadManagerEnabledState = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        if (downloadManagerEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || downloadManagerEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || downloadManagerEnabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {

            ToastUtils.getInstance().showToast(context.getString(R.string.str_disable_download_manager));

            try {
                // Opens the provider's own app details page so the user can enable it again; no
                // download is attempted on this path.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Devices without that details screen fall back to the general list of installed
                // applications.
                context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            }

        } else {
            // With no saved folder, this falls back to ROOT_PATH followed by the standard
            // Downloads directory name.
            String downloadPath = PreferenceValue.getStringType(context, "downloadPath", ROOT_PATH + Environment.DIRECTORY_DOWNLOADS);

            File temp = new File(downloadPath);
            if (temp.exists() == false)
                temp.mkdirs();

            Uri dest = Uri.fromFile(new File(downloadPath + "/" + downloadName));

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));

            request.setTitle(title);
            ToastUtils.getInstance().showToast(context.getString(R.string.str_start_download));

            // The notification stays while the download runs and remains after completion, and
            // media scanning lets the finished file appear in media apps.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            request.setDestinationUri(dest);

            try {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            } catch (SecurityException e) {
                ToastUtils.getInstance().showToast(context.getString(R.string.str_download_folder_fail));
                PreferenceValue.setStringType(context, "downloadPath", ROOT_PATH + Environment.DIRECTORY_DOWNLOADS);
            } catch (Exception e) {
                ToastUtils.getInstance().showToast(context.getString(R.string.str_download_folder_fail));
                PreferenceValue.setStringType(context, "downloadPath", ROOT_PATH + Environment.DIRECTORY_DOWNLOADS);
            }
        }

    }
}
