/* Stands in for Realm Java's io.realm.Realm, whose native library does not load here. Objects are
 * kept per class (table named by the class's simple name) and upserted by their @PrimaryKey. The
 * data is JSON in the file the configuration names: {"version":n,"classes":{name:{"fields":[..],
 * "rows":[..]}}}. An instance reads the file when opened and on beginTransaction, and
 * commitTransaction writes it back. Query results are copies: changing them stores nothing. */
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import io.realm.annotations.PrimaryKey;

public class Realm {
    static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private JSONObject db;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        db = open(configuration);
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call here builds a new instance that reads the file again, whereas Realm hands out one
     * cached, reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    /**
     * Called inside a transaction, this stub rereads the file and drops the uncommitted changes,
     * whereas Realm throws IllegalStateException.
     */
    public void beginTransaction() {
        db = open(configuration);
        inTransaction = true;
    }

    public void commitTransaction() {
        save(configuration.file, db);
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Drops the transaction's changes: the instance reads the file again. */
    public void cancelTransaction() {
        db = open(configuration);
        inTransaction = false;
    }

    /** Holds no native resources; nothing to release. */
    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            // The changes are dropped, but isInTransaction stays true here, while Realm cancels
            // the transaction before rethrowing.
            db = open(configuration);
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        JSONArray rows = table(clazz).rows();
        List<E> list = new ArrayList<E>();
        for (int i = 0; i < rows.length(); i++)
            list.add(toObject(clazz, rows.optJSONObject(i)));
        return new RealmQuery<E>(this, list);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Class<E> clazz = (Class<E>) object.getClass();
        JSONObject row = new JSONObject();
        for (Field f : fields(clazz)) {
            Object value = get(object, f);
            put(row, f.getName(), value == null ? JSONObject.NULL : value);
        }
        JSONArray rows = table(clazz).rows();
        int i = indexOf(object);
        try {
            rows.put(i < 0 ? rows.length() : i, row);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return toObject(clazz, row);
    }

    void delete(RealmObject object) {
        int i = indexOf(object);
        if (i >= 0)
            table(object.getClass()).rows().remove(i);
    }

    /** Row of the stored object with the same primary key, or -1. */
    private int indexOf(RealmObject object) {
        Field key = primaryKey(object.getClass());
        Object value = get(object, key);
        JSONArray rows = table(object.getClass()).rows();
        for (int i = 0; i < rows.length(); i++) {
            Object stored = rows.optJSONObject(i).opt(key.getName());
            if (value == null ? stored == JSONObject.NULL : value.equals(stored))
                return i;
        }
        return -1;
    }

    /** The class's table, created on first use; a stored one must already hold all model fields. */
    private RealmObjectSchema table(Class<?> clazz) {
        RealmSchema schema = new RealmSchema(db.optJSONObject("classes"));
        RealmObjectSchema table = schema.get(clazz.getSimpleName());
        if (table == null) {
            table = schema.create(clazz.getSimpleName());
            for (Field f : fields(clazz))
                table.addField(f.getName(), f.getType());
        }
        // A model field that the stored table lacks fails here only when the class is first used,
        // not when the Realm is opened, as Realm's RealmMigrationNeededException does.
        for (Field f : fields(clazz))
            if (!table.hasField(f.getName()))
                throw new IllegalStateException("Migration is required: " + clazz.getSimpleName() + "." + f.getName() + " is not stored");
        return table;
    }

    /** Reads the file, or starts an empty one, and migrates it when its version is older. */
    private static synchronized JSONObject open(RealmConfiguration configuration) {
        JSONObject db = new JSONObject();
        try {
            if (configuration.file.exists()) {
                RandomAccessFile in = new RandomAccessFile(configuration.file, "r");
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                db = new JSONObject(new String(bytes, "UTF-8"));
            } else {
                db.put("classes", new JSONObject());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + configuration.file, e);
        }
        long version = db.optLong("version", -1);
        if (version < configuration.schemaVersion) {
            // This stub opens a file without error when no migration is set or when the stored
            // version is newer than configured; Realm throws in both cases.
            if (version >= 0 && configuration.migration != null)
                configuration.migration.migrate(new DynamicRealm(db), version, configuration.schemaVersion);
            put(db, "version", configuration.schemaVersion);
            save(configuration.file, db);
        }
        return db;
    }

    private static synchronized void save(File file, JSONObject db) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(db.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The stored fields of a model: its own non-static, non-transient fields. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz))
            if (f.isAnnotationPresent(PrimaryKey.class))
                return f;
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey");
    }

    static Object value(RealmObject object, String fieldName) {
        for (Field f : fields(object.getClass()))
            if (f.getName().equals(fieldName))
                return get(object, f);
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    private static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E toObject(Class<E> clazz, JSONObject row) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : fields(clazz)) {
                Object value = row.opt(f.getName());
                if (value != null)
                    f.set(object, value == JSONObject.NULL ? null : value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
