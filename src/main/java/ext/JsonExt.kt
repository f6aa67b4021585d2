package ext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Readers for org.json values that give a fallback where the value is missing or null, instead of
 * throwing.
 */
fun emptyJSONArray(): JSONArray = JSONArray()

fun JSONObject.getIntOrDefault(key: String, default: Int): Int = if (isNull(key)) default else optInt(key, default)

fun JSONObject.getIntOrZero(key: String): Int = getIntOrDefault(key, 0)

fun JSONObject.getStringOrDefault(key: String, default: String): String = if (isNull(key)) default else optString(key, default)

/**
 * The array under [key]; when there is none, [orElse] is run and its array returned.
 */
fun JSONObject.getJSONArrayOrElse(key: String, orElse: () -> JSONArray): JSONArray = optJSONArray(key) ?: orElse()

/**
 * The object at [index]; when that entry is not an object, [orElse] gets the index and builds one.
 */
fun JSONArray.getJSONObjectOrElse(index: Int, orElse: (Int) -> JSONObject): JSONObject = optJSONObject(index) ?: orElse(index)

fun JSONArray.valueAt(index: Int): Any? = if (isNull(index)) null else opt(index)
