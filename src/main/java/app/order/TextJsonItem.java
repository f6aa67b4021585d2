/*
 * Holds a text value and writes it into a JSONObject under its element name; the text starts as
 * "", so writeToJson before setText writes an empty string.
 */
package app.order;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextJsonItem extends DataElement {
    private String text;

    public TextJsonItem(String str, Bundle bundle) {
        super(str, bundle);
        Intrinsics.checkNotNullParameter(str, "name");
        Intrinsics.checkNotNullParameter(bundle, "dataBundle");
        this.text = "";
    }

    @Override // app.order.DataElement
    public void writeToJson(JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(jSONObject, "jsonObject");
        try {
            jSONObject.put(getName(), this.text);
        } catch (JSONException e) {
            // sneakyThrow rethrows the checked JSONException as is; the throw lets the compiler
            // see that this path ends.
            throw sneakyThrow(e);
        }
    }

    public final void setText(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.text = str;
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time, and the caller infers T as
        // RuntimeException.
        throw (T) thrown;
    }
}
