package app.order;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Named entry of a payload; its value comes from the bill's data bundle.
 */
public abstract class DataElement implements JsonWritable {
    private final String name;
    private final Bundle dataBundle;

    public DataElement(String name, Bundle dataBundle) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(dataBundle, "dataBundle");
        this.name = name;
        this.dataBundle = dataBundle;
    }

    public final String getName() {
        return this.name;
    }

    public final Bundle getDataBundle() {
        return this.dataBundle;
    }

    /**
     * Writes this entry into jsonObject under its name.
     */
    public abstract void writeToJson(JSONObject jsonObject);

    @Override
    public void fillJson(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        writeToJson(jsonObject);
    }
}
