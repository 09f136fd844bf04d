package com.neo.mobile.onegram.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.neo.mobile.onegram.Protocol1Gram;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's stored values, kept in the preference file Protocol1Gram.PV_INFO. Any Context works:
 * the file is opened through the context given on each call.
 */
public class PreferenceValue implements Protocol1Gram {

    private static SharedPreferences getPref(Context ctx) {
        return ctx.getSharedPreferences(PV_INFO, Context.MODE_PRIVATE);
    }

    public static String getStringType(Context ctx, String key, String def) {
        return getPref(ctx).getString(key, def);
    }

    public static void setStringType(Context ctx, String key, String value) {
        getPref(ctx).edit().putString(key, value).apply();
    }

    public static int getIntType(Context ctx, String key, int def) {
        return getPref(ctx).getInt(key, def);
    }

    public static void setIntType(Context ctx, String key, int value) {
        getPref(ctx).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanType(Context ctx, String key, boolean def) {
        return getPref(ctx).getBoolean(key, def);
    }

    public static void setBooleanType(Context ctx, String key, boolean value) {
        getPref(ctx).edit().putBoolean(key, value).apply();
    }

    /**
     * The array is stored as its JSON text; getJSonArrayType reads it back, empty when unset.
     */
    public static void setJSonArrayType(Context ctx, String key, JSONArray value) {
        setStringType(ctx, key, value.toString());
    }

    public static JSONArray getJSonArrayType(Context ctx, String key) {
        try {
            return new JSONArray(getStringType(ctx, key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Never null: an unset or unreadable list gives an empty one.
     */
    public static ArrayList<Integer> getIntArrayPref(Context ctx, String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = getJSonArrayType(ctx, key);
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    public static void setIntArrayPref(Context ctx, String key, ArrayList<Integer> values) {
        setJSonArrayType(ctx, key, new JSONArray(values));
    }

    public static String getAudioPath(Context ctx, String key, String def) {
        return getStringType(ctx, key, def);
    }

    public static void setAudioPath(Context ctx, String key, String path) {
        setStringType(ctx, key, path);
    }

    public static long getAudioSeekPosition(Context ctx, String key, long def) {
        return getPref(ctx).getLong(key, def);
    }

    public static void setAudioSeekPosition(Context ctx, String key, long ms) {
        getPref(ctx).edit().putLong(key, ms).apply();
    }

    /**
     * The saved track path mapped to its saved time; empty when no track was saved.
     */
    public static HashMap<String, Long> getAudioInfo(Context ctx, String pathKey, String seekKey) {
        HashMap<String, Long> info = new HashMap<>();
        String path = getAudioPath(ctx, pathKey, "");
        if (path.length() > 0)
            info.put(path, getAudioSeekPosition(ctx, seekKey, 0));
        return info;
    }
}
