/*
 * Static readers for org.json arrays and objects that turn a missing entry or a JSON null into a
 * fallback, an empty string or Java null instead of throwing.
 */
package app.order;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe readers for org.json values: a missing or null entry gives the fallback instead of
 * throwing.
 */
public final class JsonUtils {

    /**
     * No instances; every member is static.
     */
    private JsonUtils() {
    }

    public static String getString(JSONArray array, int index) {
        // isNull is true both for a JSON null and for an index past the end, so either case gives
        // the empty string.
        return array.isNull(index) ? "" : array.optString(index, "");
    }

    public static long getLong(JSONArray array, int index) {
        return array.optLong(index, 0L);
    }

    public static int getInt(JSONObject object, String key) {
        return getInt(object, key, 0);
    }

    public static int getInt(JSONObject object, String key, int fallback) {
        return object.optInt(key, fallback);
    }

    public static boolean getBoolean(JSONObject object, String key) {
        return object.optBoolean(key, false);
    }

    public static String getStringOrNull(JSONObject object, String key) {
        // A missing key and a JSON null both give null; any other value comes back as its text,
        // e.g. 5 as "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    public static String optString(JSONObject object, String key, String fallback) {
        // The fallback covers a JSON null as well as a missing key.
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }

    public static Object optValue(JSONObject object, String key) {
        return object.isNull(key) ? null : object.opt(key);
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // JSON nulls become Java null, so callers test for null rather than JSONObject.NULL.
            list.add(array.isNull(i) ? null : array.opt(i));
        }
        return list;
    }

    /**
     * The JSONObject entries of the array, in order; entries of any other kind are skipped.
     */
    public static List<JSONObject> toObjects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }
}
