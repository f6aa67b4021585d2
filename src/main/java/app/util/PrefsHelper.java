/*
 * Routes every read and write to one of two stores. getPrefs(context) returns the default
 * SharedPreferences, which getPreferences, getActivityPrefs and getPrivateSp also return, while
 * getPrefs(context, index) opens a private file per index. Typed reads go through getPrefValue,
 * which picks the getter from the default value's class. Typed writes go through putPrefValue,
 * which picks the putter from the value's class and applies the edit. The other methods forward to
 * these, except getString and getLong, which call the default store's typed getters directly.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Shared preferences of the app: the default ones (server, login, settings and the display switches
 * of the lists) and the indexed ones (one file per bill type or scan type).
 * A value is read with the type of its default value.
 */
public class PrefsHelper {

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getPrefs(context);
    }

    public static SharedPreferences getActivityPrefs(Context context) {
        return getPrefs(context);
    }

    public static SharedPreferences getPrefs(Context context, int index) {
        // For index 3 the file name is the package name followed by "_3", so each index keeps its
        // keys apart from the default store and from other indexes.
        return context.getSharedPreferences(context.getPackageName() + "_" + index, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrivateSp(Context context) {
        return getPrefs(context);
    }

    /**
     * The stored value must have the default's type: SharedPreferences throws ClassCastException
     * when, say, an int saved under a key is read with a String default.
     */
    public static Object getPrefValue(SharedPreferences prefs, String key, Object def) {
        if (def instanceof Boolean) return prefs.getBoolean(key, (Boolean) def);
        if (def instanceof Integer) return prefs.getInt(key, (Integer) def);
        if (def instanceof Long) return prefs.getLong(key, (Long) def);
        if (def instanceof Float) return prefs.getFloat(key, (Float) def);
        // Any other default, including null, a Double or a Set, reads a string, with the default
        // passed as its text, so 1.5d becomes "1.5".
        return prefs.getString(key, def == null ? null : def.toString());
    }

    /**
     * A Set value is written with putStringSet, so its elements are expected to be strings.
     */
    @SuppressWarnings("unchecked")
    public static void putPrefValue(SharedPreferences prefs, String key, Object value) {
        // A value that is none of Boolean, Integer, Long, Float or Set, such as a Double, is
        // stored as its text and reads back only with a String default; a null value goes to
        // putString(key, null), which removes the key.
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure; every call makes its own editor, so each value is a separate edit.
        editor.apply();
    }

    public static Object get(Context context, String key, Object def) {
        return getPrefValue(getPrefs(context), key, def);
    }

    public static Object get(Context context, int index, String key, Object def) {
        return getPrefValue(getPrefs(context, index), key, def);
    }

    public static Object getPref(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static Object getValue(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static Object getValue(Context context, int index, String key, Object def) {
        return get(context, index, key, def);
    }

    public static Object getIndexedPref(Context context, int index, String key, Object def) {
        return get(context, index, key, def);
    }

    public static Object getTypedValue(Context context, int index, String key, Object def) {
        return get(context, index, key, def);
    }

    public static Object read(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static Object getSavedValue(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static Object load(Context context, int index, String key, Object def) {
        return get(context, index, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    public static Object getPrivateSpValue(Context context, String key, Object def) {
        return getPrefValue(getPrivateSp(context), key, def);
    }

    public static void put(Context context, String key, Object value) {
        putPrefValue(getPrefs(context), key, value);
    }

    public static void putValue(Context context, String key, Object value) {
        put(context, key, value);
    }

    public static void putPref(Context context, String key, Object value) {
        put(context, key, value);
    }

    public static void saveValue(Context context, String key, Object value) {
        put(context, key, value);
    }

    public static void write(Context context, String key, Object value) {
        put(context, key, value);
    }

    /**
     * This overload writes to the default store; the overload with an int index below writes to
     * that index's file.
     */
    public static void save(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void save(Context context, int index, String key, Object value) {
        putPrefValue(getPrefs(context, index), key, value);
    }

    public static void putIndexedPref(Context context, int index, String key, Object value) {
        save(context, index, key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    /**
     * The boolean is boxed to Boolean, so putPrefValue picks putBoolean; putLong and saveInt
     * likewise box to Long and Integer.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void saveInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void setPrivateSpValue(Context context, String key, Object value) {
        putPrefValue(getPrivateSp(context), key, value);
    }

    public static void putPrivateSpValue(Context context, String key, Object value) {
        setPrivateSpValue(context, key, value);
    }
}
