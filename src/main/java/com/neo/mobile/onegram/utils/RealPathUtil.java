/*
 * Maps a file or content URI to a file-system path: a file URI's own path first, then a primary
 * external-storage document ID, then the MediaStore DATA column.
 */
package com.neo.mobile.onegram.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {

    /**
     * The file-system path behind a file, MediaStore or external-storage document URI, or null when
     * none resolves (the caller then opens the URI itself).
     */
    public static String getRealPath(Context ctx, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;

        if (DocumentsContract.isDocumentUri(ctx, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // A document ID such as "primary:Music/a.mp3" splits into the volume and the path
            // below its root; other volumes, or IDs not in two parts, give null.
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            return null;
        }

        // Any other content URI is asked for its DATA column; a provider with no row or no such
        // column leads to null.
        try (Cursor cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (idx >= 0)
                    return cursor.getString(idx);
            }
        } catch (Exception e) {
            // A failing query is logged, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
