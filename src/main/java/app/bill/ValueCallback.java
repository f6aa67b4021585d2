/*
 * Single-method callback that receives a view, a string and a value object.
 */
package app.bill;

import android.view.View;

public interface ValueCallback {
    void apply(View view, String str, Object obj);
}
