/* Stand-in for the device's MediaStore provider (authority "media"), which the Robolectric host
 * lacks. Registered by the start and by tests, not by the app's manifest. Its SQLite tables hold
 * the files under the emulated external storage, with metadata read through ffprobe. */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import standin.FFprobe;

/**
 * external/video/media, external/audio/media and external/file (with /#) are the table "files"
 * narrowed by media_type; external/audio/albums(/#) is the view "album_info"; the cover of
 * external/audio/albumart/# is opened with openFile. query, update and openFile first bring the
 * tables in step with the disk: new files are added, rows of vanished files dropped, changed files
 * read again. delete runs on the rows as they stand, so its count is that of the app's selection.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Keeps an SQLite index of every file under external storage and answers queries on it. query,
     * update and openFile first walk the disk and add, re-read or drop rows, then join the app's
     * selection with the URI's media type and row id. A file written to disk therefore shows up in
     * the next query with no scan request.
     */
    private static final int VIDEO = 0, VIDEO_ID = 1, AUDIO = 2, AUDIO_ID = 3, FILE = 4, FILE_ID = 5,
            ALBUM = 6, ALBUM_ID = 7, ALBUMART = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = { "video/media", "audio/media", "file", "audio/albums" };
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i], i * 2);
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i] + "/#", i * 2 + 1);
        }
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albumart/#", ALBUMART);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so unlike the device's provider the index lasts
        // only as long as this provider object and starts empty on each run; every file then gets
        // the first sync's time as date_added.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " mime_type TEXT, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                        + " duration INTEGER, width INTEGER, height INTEGER, artist TEXT, album TEXT,"
                        + " album_id INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_group TEXT UNIQUE,"
                        + " album TEXT, artist TEXT, album_art TEXT)");
                db.execSQL("CREATE VIEW album_info AS SELECT a._id AS _id, a.album AS album, a.artist AS artist,"
                        + " a.album_art AS album_art, COUNT(f._id) AS numsongs"
                        + " FROM albums a JOIN files f ON f.album_id = a._id GROUP BY a._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Made now, on the main thread that registers the provider, not first on an app's worker.
        helper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0 || match == ALBUMART)
            return null;
        sync();
        ArrayList<String> args = new ArrayList<>();
        String where = narrow(match, uri, selection, selectionArgs, args);
        Cursor c = helper.getReadableDatabase().query(match >= ALBUM ? "album_info" : "files", projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match < 0 || match >= ALBUM)
            return 0;
        sync();
        ArrayList<String> args = new ArrayList<>();
        String where = narrow(match, uri, selection, selectionArgs, args);
        int n = helper.getWritableDatabase().update("files", values, where, args.toArray(new String[0]));
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /**
     * Only rows are removed. The device's provider also deletes the file behind a media row, but
     * here the file stays on disk, and the next sync adds it back under a new _id.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match < 0 || match >= ALBUM)
            return 0;
        ArrayList<String> args = new ArrayList<>();
        String where = narrow(match, uri, selection, selectionArgs, args);
        int n = helper.getWritableDatabase().delete("files", where, args.toArray(new String[0]));
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** The album's cover extracted at scan time; FileNotFoundException when the album has none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUMART)
            throw new FileNotFoundException(uri.toString());
        sync();
        String path = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                "SELECT IFNULL(MAX(album_art), '') FROM album_info WHERE _id = ?", new String[] { uri.getLastPathSegment() });
        if (path.isEmpty() || !new File(path).isFile())
            throw new FileNotFoundException("No album art for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Always null, whereas the device's provider answers with a MIME type for the URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is inserted and null is returned, whereas the device's provider adds a row and
     * returns its content URI; here rows come only from the disk walk in sync.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** The app's selection as given, AND the URI's media type and row id (appended to args). */
    private static String narrow(int match, Uri uri, String selection, String[] selectionArgs, ArrayList<String> args) {
        if (selectionArgs != null)
            Collections.addAll(args, selectionArgs);
        if (match < FILE) {
            selection = DatabaseUtils.concatenateWhere(selection, "media_type = ?");
            args.add(String.valueOf(match < AUDIO ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_AUDIO));
        }
        if (match % 2 == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args.add(uri.getLastPathSegment());
        }
        return selection;
    }

    /** Adds new files, drops rows whose file is gone and reads changed files again; others keep their row. */
    private synchronized void sync() {
        HashMap<String, File> disk = new HashMap<>();
        walk(Environment.getExternalStorageDirectory().getAbsoluteFile(), disk);
        SQLiteDatabase db = helper.getWritableDatabase();
        ArrayList<String[]> rows = new ArrayList<>();
        Cursor c = db.query("files", new String[] { "_id", "_data", "_size", "date_modified" }, null, null, null, null, null);
        while (c.moveToNext())
            rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
        c.close();

        boolean changed = false;
        db.beginTransaction();
        try {
            for (String[] row : rows) {
                File f = disk.remove(row[1]);
                if (f == null) {
                    db.delete("files", "_id = ?", new String[] { row[0] });
                    changed = true;
                } else if (f.length() != Long.parseLong(row[2]) || f.lastModified() / 1000 != Long.parseLong(row[3])) {
                    db.update("files", describe(db, f), "_id = ?", new String[] { row[0] });
                    changed = true;
                }
            }
            for (File f : disk.values()) {
                ContentValues v = describe(db, f);
                v.put("date_added", System.currentTimeMillis() / 1000);
                db.insert("files", null, v);
                changed = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (changed)
            getContext().getContentResolver().notifyChange(Uri.parse("content://" + MediaStore.AUTHORITY + "/external"), null);
    }

    private static void walk(File dir, HashMap<String, File> out) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].isDirectory())
                walk(list[i], out);
            else
                out.put(list[i].getPath(), list[i]);
        }
    }

    /** A file's row: type from its extension's mime type, media metadata from ffprobe. */
    private ContentValues describe(SQLiteDatabase db, File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT));
        int type = mime == null ? FileColumns.MEDIA_TYPE_NONE : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO
                : mime.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO : mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                : FileColumns.MEDIA_TYPE_NONE;
        File parent = f.getParentFile();

        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("_size", f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("mime_type", mime);
        v.put("media_type", type);
        v.put("bucket_id", String.valueOf(parent.getPath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", parent.getName());
        if (type != FileColumns.MEDIA_TYPE_VIDEO && type != FileColumns.MEDIA_TYPE_AUDIO)
            return v;

        JSONObject info = FFprobe.probe(f.getPath());
        String title = info == null ? null : FFprobe.tag(info, "title");
        if (title != null)
            v.put("title", title);
        v.put("duration", info == null ? 0 : FFprobe.durationMs(info));
        if (type == FileColumns.MEDIA_TYPE_VIDEO) {
            JSONObject s = info == null ? null : FFprobe.videoStream(info, false);
            v.put("width", s == null ? 0 : s.optInt("width"));
            v.put("height", s == null ? 0 : s.optInt("height"));
            return v;
        }
        String artist = info == null ? null : FFprobe.tag(info, "artist");
        String album = info == null ? null : FFprobe.tag(info, "album");
        v.put("artist", artist == null ? MediaStore.UNKNOWN_STRING : artist);
        v.put("album", album == null ? MediaStore.UNKNOWN_STRING : album);
        // As Android did: ringtones, notifications, alarms and podcasts are no music.
        v.put("is_music", f.getPath().matches(".*/(Ringtones|Notifications|Alarms|Podcasts)/.*") ? 0 : 1);
        v.put("album_id", album(db, v.getAsString("album"), v.getAsString("artist"), album == null ? parent.getPath() : "",
                info == null ? null : FFprobe.videoStream(info, true), f));
        return v;
    }

    /** The album's id (unknown albums are told apart by folder), its cover taken from f when it has none yet. */
    private long album(SQLiteDatabase db, String album, String artist, String folder, JSONObject cover, File f) {
        ContentValues v = new ContentValues();
        v.put("album_group", album + "\n" + folder);
        v.put("album", album);
        v.put("artist", artist);
        db.insertWithOnConflict("albums", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        String[] key = { v.getAsString("album_group") };
        long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM albums WHERE album_group = ?", key);
        if (cover != null && DatabaseUtils.queryNumEntries(db, "albums", "album_group = ? AND album_art IS NULL", key) > 0) {
            File out = new File(getContext().getCacheDir(), "albumart/" + id);
            out.getParentFile().mkdirs();
            if (FFprobe.run("ffmpeg", "-v", "error", "-y", "-i", f.getPath(), "-map", "0:" + cover.optInt("index"),
                    "-c", "copy", "-frames:v", "1", "-f", "image2", out.getPath()) != null && out.length() > 0) {
                ContentValues art = new ContentValues();
                art.put("album_art", out.getPath());
                db.update("albums", art, "album_group = ?", key);
            }
        }
        return id;
    }
}
