package app.order;

import org.json.JSONObject;

/**
 * Part of a payload that writes its entries into the JSON object being built.
 */
public interface JsonWritable {
    void fillJson(JSONObject jsonObject);
}
