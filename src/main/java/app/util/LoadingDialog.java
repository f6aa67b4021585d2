package app.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the tile order of a home grid page (home, bill query, audit, report tabs) in the
 * preferences: per group type (0 to 4) the model keys of its tiles, in display order, saved as
 * JSON under the page's preference key.
 */
public class LoadingDialog {
    private final Context context;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /**
     * The saved order: group type to the set of its keys, in saved order. Empty when nothing was
     * saved or the saved text cannot be read.
     */
    public Map<Integer, Set<String>> loadOrderMap(String prefKey) {
        Map<Integer, Set<String>> result = new LinkedHashMap<>();
        String saved = PrefsHelper.getPrefs(context).getString(prefKey, "");
        if (saved == null || saved.isEmpty()) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(saved);
            Iterator<String> types = json.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONArray keys = json.getJSONArray(type);
                Set<String> group = new LinkedHashSet<>();
                for (int i = 0; i < keys.length(); i++) {
                    group.add(keys.getString(i));
                }
                result.put(AppUtils.toInt(type), group);
            }
        } catch (JSONException e) {
            result.clear();
        }
        return result;
    }

    /**
     * Saves the order, given as group type to the keys of its tiles, in place of the one saved
     * before.
     */
    public void saveOrderMap(String prefKey, Map data) {
        JSONObject json = new JSONObject();
        try {
            for (Object entry : data.entrySet()) {
                Map.Entry group = (Map.Entry) entry;
                JSONArray keys = new JSONArray();
                for (Object key : (Iterable) group.getValue()) {
                    keys.put(String.valueOf(key));
                }
                json.put(String.valueOf(group.getKey()), keys);
            }
        } catch (JSONException e) {
            return;
        }
        PrefsHelper.getPrefs(context).edit().putString(prefKey, json.toString()).apply();
    }
}
