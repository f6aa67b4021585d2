package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads the character table of CharConverter: the asset char_map.properties, one
 * {@code char=replacement} per line in UTF-8. Without the asset the table is empty, so nothing
 * is converted.
 */
public final class DataRow {
    static final String CHAR_MAP_ASSET = "char_map.properties";

    private DataRow() {
    }

    public static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CHAR_MAP_ASSET)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // no table shipped: keep it empty
        }
        return properties;
    }
}
