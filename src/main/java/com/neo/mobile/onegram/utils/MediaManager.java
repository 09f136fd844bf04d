/*
 * Reads the Android MediaStore and turns audio, video and subtitle rows into MediaItem lists or
 * paths for folder and file views. getAudioArray and getVideoArray pick a query by mode: a folder
 * listing, all files, or the files inside one folder. Folder listings group rows by folder path
 * and call a private info method once per folder for its count and total duration. Queries build
 * raw SQL where clauses with single quotes doubled, match the search key against titles (and
 * artists for audio), and order rows by the "fileSort" preference. File-list methods reset and
 * then add up the two public size totals, so read a total right after the call that filled it.
 */
package com.neo.mobile.onegram.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Pair;

import com.neo.mobile.onegram.OneGramApplication;
import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.adapter.MediaItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The TYPE_* mode constants used in the switch statements come from the implemented Protocol1Gram
 * interface.
 */
public class MediaManager implements Protocol1Gram {

    /**
     * Sum in bytes of the SIZE values in the last list built by getVideoFolderInFileData or
     * getVideoFileData; each of them sets it to 0 first, even when permission is missing.
     */
    public long totalMediaFileSize;
    /**
     * Audio counterpart: rebuilt by getAudioFolderInFileData, getAudioFileData and
     * getAudioFileFromPath; getAudioFolderData leaves it as it was.
     */
    public long totalMusicFileSize;

    /**
     * Returns null while the application context is not available, so callers must check the
     * result; otherwise every call returns the single instance held by LazyHolder.
     */
    public static MediaManager getInstance() {
        if (OneGramApplication.getAppContext() == null)
            return null;

        return LazyHolder.INSTANCE;
    }

    private MediaManager() {
    }

    /**
     * path is read only in the TYPE_FOLDER_IN_AUDIO case; an unknown mode returns the empty list
     * created here rather than null.
     */
    public ArrayList<MediaItem> getAudioArray(int mode, String path, String key) {
        ArrayList<MediaItem> fileList = new ArrayList<>();

        switch (mode) {
            case TYPE_AUDIO_FOLDER_DATA:
                fileList = getAudioFolderData(key);
                break;

            case TYPE_ALL_AUDIO:
                fileList = getAudioFileData(key);
                break;

            case TYPE_FOLDER_IN_AUDIO:
                fileList = getAudioFolderInFileData(path, key);
                break;

            default:
                break;
        }

        return fileList;
    }

    /**
     * album_id is the ALBUM_ID that the audio list methods store in MediaItem.id; the result is
     * null without read permission, when no album row matches, or when BitmapFactory cannot decode
     * the file named by ALBUM_ART.
     */
    public Bitmap getAlbumImage(long album_id) {

        Context context = OneGramApplication.getAppContext();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return null;

        Bitmap bitmap = null;

        ContentResolver res = context.getContentResolver();
        Cursor cur = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART },
                BaseColumns._ID + "=?", new String[] { String.valueOf(album_id) }, null);

        // Only the first matching row is read.
        if (cur != null && cur.moveToFirst()) {
            int albumArtIndex = cur.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);

            String path = cur.getString(albumArtIndex);
            bitmap = BitmapFactory.decodeFile(path);
        }

        // Closed whether or not a row was found, since a cursor can be non-null yet empty.
        if (cur != null)
            cur.close();

        return bitmap;
    }

    /**
     * Builds one folder item for each distinct folder holding a music file whose title or artist
     * contains key; the folder's count and duration come from getAudioFolderInfo, which ignores
     * key, so a folder found through one matching song still reports all its songs.
     */
    public ArrayList<MediaItem> getAudioFolderData(String key) {
        Context context = OneGramApplication.getAppContext();
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        // Doubling single quotes keeps the key inside the SQL string literal, e.g. "Rock 'n' Roll"
        // becomes "Rock ''n'' Roll"; a null key throws NullPointerException here.
        key = key.replaceAll("'", "''");
        String whereClause = MediaStore.Audio.Media.IS_MUSIC + " != 0 " + "AND (" +
                MediaStore.Audio.Media.TITLE + " Like '%" + key + "%' OR " +
                MediaStore.Audio.Media.ARTIST + " Like '%" + key + "%') ";

        // The stored "fileSort" int indexes the array_file_sort resource, default 0; an index
        // outside that array throws ArrayIndexOutOfBoundsException.
        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        // A sort entry that is neither the name nor the date string leaves sortby empty, so no
        // sort column is requested.
        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Audio.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        ContentResolver cr = context.getContentResolver();

        // Each row is the folder part of a file path (file name stripped from _data)
        Cursor cursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"distinct replace(_data, _display_name, '')"}, whereClause, null, sortby);

        // Keyed by the trimmed folder path, so several rows that trim to the same path yield a
        // single item.
        HashMap<String, MediaItem> map = new HashMap<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);

                if (path != null) {
                    // The trimmed value is used both as the map key and as the prefix handed to
                    // getAudioFolderInfo, so the item and its counts refer to the same string.
                    path = CommonUtils.trimToFolderPath(path);

                    if (map.get(path) == null) {
                        MediaItem item = new MediaItem();

                        item.isFolder = true;
                        item.title = CommonUtils.trimToLastFolder(path);
                        item.path = path;

                        Pair<Integer, Long> info = getAudioFolderInfo(item.path);
                        // The display text is the song count, a fixed label, then the summed
                        // duration passed through longToFormattedString with "%02d:%02d:%02d";
                        // three songs give a text starting with "3".
                        item.type = info.first + "곡 " + CommonUtils.longToFormattedString("%02d:%02d:%02d", info.second);

                        map.put(path, item);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        // Items are added in HashMap iteration order, so the returned list does not keep the
        // sortby order of the query.
        Set<String> set = map.keySet();

        for (String item : set) {
            dataList.add(map.get(item));
        }

        return dataList;
    }

    /**
     * Returns the number of music files directly in path and the sum of their DURATION values;
     * path must end with the separator for the prefix check below to match, e.g. "/m/a/" plus
     * "x.mp3" gives "/m/a/x.mp3", while "/m/a" would match nothing and return (0, 0).
     */
    private Pair<Integer, Long> getAudioFolderInfo(String path) {
        Context context = OneGramApplication.getAppContext();
        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION };
        String escapedPath = path.replaceAll("'", "''");
        // The LIKE prefix also matches files in deeper subfolders, so the Java check in the loop
        // narrows the rows.
        String whereClause = MediaStore.Audio.Media.DATA + " Like '" + escapedPath + "%' AND (" + MediaStore.Audio.Media.IS_MUSIC + " != 0)";

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, null);

        int count = 0;
        long duration = 0;

        if (cursor != null && cursor.moveToFirst()) {
            int displayIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            do {
                // With path "/m/a/", the row "/m/a/b/x.mp3" named "x.mp3" is skipped because
                // "/m/a/x.mp3" is not a prefix of it; the check compares the raw path, not the
                // SQL-escaped one.
                String data = cursor.getString(dataIndex);

                // Only count files placed directly in this folder, not in subfolders
                if (data.startsWith(path + cursor.getString(displayIndex))) {
                    count += 1;
                    // DURATION is in milliseconds per MediaStore, summed into a long so long
                    // folders do not overflow an int.
                    duration += cursor.getLong(durationIndex);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return new Pair<>(count, duration);
    }

    /**
     * Lists the music files directly inside path whose title or artist contains key, in sortby
     * order, and rebuilds totalMusicFileSize from them.
     */
    public ArrayList<MediaItem> getAudioFolderInFileData(String path, String key) {

        Context context = OneGramApplication.getAppContext();
        // Reset before the permission check, so a denied call leaves the total at 0 and returns an
        // empty list.
        totalMusicFileSize = 0;
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION };

        key = key.replaceAll("'", "''");
        String escapedPath = path.replaceAll("'", "''");

        // The SQL uses the quote-escaped path, while the prefix check in the loop uses the
        // original path because it compares strings in Java.
        String whereClause = MediaStore.Audio.Media.DATA + " Like '" + escapedPath + "%' AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0 "
                + "AND(" + MediaStore.Audio.Media.TITLE + " Like '%" + key + "%' "
                + "OR " + MediaStore.Audio.Media.ARTIST + " Like '%" + key + "%')";

        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Audio.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, sortby);

        if (cursor != null && cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int displayIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                String data = cursor.getString(pathIndex);

                // Same direct-child rule as getAudioFolderInfo, so with an empty key this list has
                // as many items as the folder's reported count.
                if (data.startsWith(path + cursor.getString(displayIndex))) {
                    MediaItem item = new MediaItem();

                    item.duration = cursor.getLong(durationIndex);
                    item.album = cursor.getString(albumIndex);
                    // id receives ALBUM_ID, not the media row id, so it can be passed to
                    // getAlbumImage; desc holds the size in bytes and type the artist name.
                    item.id = cursor.getLong(albumIdIndex);
                    item.desc = cursor.getLong(sizeIndex);
                    item.path = cursor.getString(pathIndex);
                    item.title = cursor.getString(titleIndex);
                    item.type = cursor.getString(artistIndex);
                    // Two files of 3,000,000 and 4,500,000 bytes leave the total at 7,500,000.
                    totalMusicFileSize += item.desc;
                    dataList.add(item);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return dataList;
    }

    /**
     * Like getAudioFolderInFileData but with no folder restriction, so every row the query returns
     * becomes an item.
     */
    public ArrayList<MediaItem> getAudioFileData(String key) {

        Context context = OneGramApplication.getAppContext();
        totalMusicFileSize = 0;
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION };
        key = key.replaceAll("'", "''");
        String whereClause = MediaStore.Audio.Media.IS_MUSIC + " != 0 " + "AND (" +
                MediaStore.Audio.Media.TITLE + " Like '%" + key + "%' OR " +
                MediaStore.Audio.Media.ARTIST + " Like '%" + key + "%') ";

        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Audio.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, sortby);

        if (cursor != null && cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                MediaItem item = new MediaItem();

                item.duration = cursor.getLong(durationIndex);
                item.album = cursor.getString(albumIndex);
                item.id = cursor.getLong(albumIdIndex);
                item.desc = cursor.getLong(sizeIndex);
                item.path = cursor.getString(pathIndex);
                item.title = cursor.getString(titleIndex);
                item.type = cursor.getString(artistIndex);
                totalMusicFileSize += item.desc;
                dataList.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return dataList;
    }

    /**
     * Looks up the music rows whose DATA equals the URL-decoded path and rebuilds
     * totalMusicFileSize from them; path is decoded before quote escaping so the SQL sees the
     * decoded text.
     */
    public ArrayList<MediaItem> getAudioFileFromPath(String path) {

        Context context = OneGramApplication.getAppContext();
        totalMusicFileSize = 0;
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION };

        // Decode URL escapes while keeping literal '%' characters intact
        try {
            // Because every '%' and '+' is escaped first, the decode keeps both. For example,
            // "a+b%20c" comes back as "a+b%20c". UTF-8 is always supported in Java, and if the
            // catch ever ran, path would stay with '%' as "%25" and '+' as "%2B".
            path = path.replace("%", "%25").replace("+", "%2B");
            path = URLDecoder.decode(path, "utf-8");
            // A literal "%25" in the input is turned into "%": "x%25y" becomes "x%2525y", decodes
            // to "x%25y", and ends as "x%y".
            path = path.replace("%25", "%");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        path = path.replaceAll("'", "''");
        // Plain equality instead of LIKE, so only rows whose stored path matches character for
        // character are returned.
        String whereClause = MediaStore.Audio.Media.DATA + "='" + path + "' AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0";

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                MediaItem item = new MediaItem();

                item.duration = cursor.getLong(durationIndex);
                item.album = cursor.getString(albumIndex);
                item.id = cursor.getLong(albumIdIndex);
                item.desc = cursor.getLong(sizeIndex);
                item.path = cursor.getString(pathIndex);
                item.title = cursor.getString(titleIndex);
                item.type = cursor.getString(artistIndex);
                totalMusicFileSize += item.desc;
                dataList.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return dataList;
    }

    /**
     * Video version of getAudioFolderData: the key is matched against the title only and there is
     * no music flag; counts come from getVideoFolderInfo.
     */
    public ArrayList<MediaItem> getVideoFolderData(String key) {
        Context context = OneGramApplication.getAppContext();
        ArrayList<MediaItem> folderList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return folderList;

        String whereClause = MediaStore.Video.Media.TITLE + " Like '%" + key.replaceAll("'", "''") + "%'";
        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Video.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        ContentResolver cr = context.getContentResolver();
        // The bucket columns are requested, but only column 0, the folder part of _data, is read
        // below.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"Distinct replace(_data, _display_name,'')", MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID },
                whereClause,
                null,
                sortby);

        HashMap<String, MediaItem> map = new HashMap<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);

                if (path != null) {
                    path = CommonUtils.trimToFolderPath(path);

                    if (map.get(path) == null) {
                        MediaItem item = new MediaItem();

                        item.isFolder = true;
                        item.title = CommonUtils.trimToLastFolder(path);
                        item.path = path;

                        Pair<Integer, Long> info = getVideoFolderInfo(item.path);
                        // Same layout as the audio folder text, with a different fixed label after
                        // the count.
                        item.type = info.first + "비디오 " + CommonUtils.longToFormattedString("%02d:%02d:%02d", info.second);

                        map.put(path, item);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        // As in getAudioFolderData, HashMap iteration decides the order of the folders.
        Set<String> set = map.keySet();

        for (String item : set) {
            folderList.add(map.get(item));
        }

        return folderList;
    }

    /**
     * Unlike getAudioFolderInfo there is no direct-child check, so the count and duration include
     * videos in subfolders of path, e.g. "/v/a/b/x.mp4" counts toward "/v/a/".
     */
    private Pair<Integer, Long> getVideoFolderInfo(String path) {
        Context context = OneGramApplication.getAppContext();
        String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE };
        String whereClause = MediaStore.Video.Media.DATA + " Like '" + path.replaceAll("'", "''") + "%' ";

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, null);

        int count = 0;
        long duration = 0;

        if (cursor != null && cursor.moveToFirst()) {
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

            do {
                count += 1;
                duration += cursor.getLong(durationIndex);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return new Pair<>(count, duration);
    }

    /**
     * Uses its own mode constants; path is read only for TYPE_FOLDER_IN_VIDEO, and an unknown mode
     * returns an empty list.
     */
    public ArrayList<MediaItem> getVideoArray(int mode, String path, String key) {
        ArrayList<MediaItem> fileList = new ArrayList<>();

        switch (mode) {
            case TYPE_FOLDER_DATA:
                fileList = getVideoFolderData(key);
                break;

            case TYPE_ALL_VIDEO:
                fileList = getVideoFileData(key);
                break;

            case TYPE_FOLDER_IN_VIDEO:
                fileList = getVideoFolderInFileData(path, key);
                break;

            default:
                break;
        }

        return fileList;
    }

    /**
     * Lists the videos whose path starts with path and whose title contains key; with no
     * direct-child check, videos in subfolders are included as well.
     */
    public ArrayList<MediaItem> getVideoFolderInFileData(String path, String key) {
        Context context = OneGramApplication.getAppContext();
        totalMediaFileSize = 0;
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE };
        key = key.replaceAll("'", "''");
        String whereClause = MediaStore.Video.Media.DATA + " Like '" + path.replaceAll("'", "''") + "%' " + " AND " + MediaStore.Video.Media.TITLE + " Like '%" + key + "%'";

        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Video.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, sortby);

        if (cursor != null && cursor.moveToFirst()) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            int mimeIndex = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            int widthindex = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int heightindex = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

            do {
                MediaItem item = new MediaItem();

                item.title = cursor.getString(titleIndex);
                item.desc = cursor.getLong(sizeIndex);
                // getWidthHeight receives the file path and the stored WIDTH and HEIGHT; its pair
                // feeds both the resolution text, e.g. 1920 and 1080 give "1920X1080", and the
                // separate width and height fields.
                Pair<Integer, Integer> wh = CommonUtils.getWidthHeight(cursor.getString(dataIndex), cursor.getInt(widthindex), cursor.getInt(heightindex));
                item.resolution = wh.first + "X" + wh.second;
                item.width = wh.first;
                item.height = wh.second;
                // thumbnail and path both hold the file path, so callers build the preview from
                // the video file itself.
                item.thumbnail = cursor.getString(dataIndex);
                item.type = cursor.getString(mimeIndex);
                item.duration = cursor.getLong(durationIndex);
                item.path = item.thumbnail;
                // Adds the SIZE in bytes, matching the audio methods' total.
                totalMediaFileSize += item.desc;
                dataList.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return dataList;
    }

    /**
     * Like getVideoFolderInFileData without the folder prefix: every video whose title contains
     * key is listed.
     */
    public ArrayList<MediaItem> getVideoFileData(String key) {
        Context context = OneGramApplication.getAppContext();
        totalMediaFileSize = 0;
        ArrayList<MediaItem> dataList = new ArrayList<>();
        boolean hasPermission = PermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!hasPermission)
            return dataList;

        String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE };
        String whereClause = MediaStore.Video.Media.TITLE + " Like '%" + key.replaceAll("'", "''") + "%'";

        String sortOrder = context.getResources().getStringArray(R.array.array_file_sort)[PreferenceValue.getIntType(context, "fileSort", 0)];

        String sortby = "";
        if (sortOrder.equals(context.getResources().getString(R.string.str_sort_name)))
            sortby = MediaStore.Video.Media.TITLE + " ASC";
        else if (sortOrder.equals(context.getResources().getString(R.string.str_sort_date)))
            sortby = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, whereClause, null, sortby);

        if (cursor != null && cursor.moveToFirst()) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            int mimeIndex = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            int widthindex = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int heightindex = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

            do {
                MediaItem item = new MediaItem();

                item.title = cursor.getString(titleIndex);
                item.desc = cursor.getLong(sizeIndex);
                Pair<Integer, Integer> wh = CommonUtils.getWidthHeight(cursor.getString(dataIndex), cursor.getInt(widthindex), cursor.getInt(heightindex));
                item.resolution = wh.first + "X" + wh.second;
                item.width = wh.first;
                item.height = wh.second;
                item.thumbnail = cursor.getString(dataIndex);
                item.type = cursor.getString(mimeIndex);
                item.duration = cursor.getLong(durationIndex);
                item.path = item.thumbnail;
                totalMediaFileSize += item.desc;
                dataList.add(item);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return dataList;
    }

    /**
     * Static and given its Context by the caller; unlike the instance methods it checks no
     * permission, and it returns the DATA path of each matching row.
     */
    public static ArrayList<String> getSubTitleList(Context context) {
        // SQL evaluates AND before OR, so the clause is three OR'ed pairs, and the first test of
        // each pair matches paths ending in smi, srt or vtt.
        final String whereClause = MediaStore.Files.FileColumns.DATA + " LIKE '%smi' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE 'smi%' OR "
                + MediaStore.Files.FileColumns.DATA + " LIKE '%srt' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE 'srt%' OR "
                + MediaStore.Files.FileColumns.DATA + " LIKE '%vtt' AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE 'stl%' ";

        ArrayList<String> list = new ArrayList<>();
        final Uri uri = MediaStore.Files.getContentUri("external");
        final String[] projection = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE
        };

        Cursor cursor = context.getContentResolver().query(uri, projection, whereClause, null, null);
        String data;

        // A new cursor sits before the first row, so moveToNext alone visits every row; a null or
        // empty cursor yields an empty list.
        while (cursor != null && cursor.moveToNext()) {
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            list.add(data);
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * INSTANCE is created when getInstance first reads it, and class initialization runs only
     * once, so exactly one MediaManager exists.
     */
    private static class LazyHolder {
        private static final MediaManager INSTANCE = new MediaManager();
    }
}
