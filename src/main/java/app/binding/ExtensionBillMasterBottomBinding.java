/*
 * Binds the print and reset Buttons of the extension_bill_master_bottom layout to final fields.
 * inflate creates the layout and calls bind, which finds both ids or throws, naming the first
 * missing one. The root is held only in a private field with no accessor, so pass attachToParent
 * true to have inflate place the layout into parent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class ExtensionBillMasterBottomBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button print;

  @NonNull
  public final Button reset;

  private ExtensionBillMasterBottomBinding(@NonNull LinearLayout rootView, @NonNull Button print,
      @NonNull Button reset) {
    this.rootView = rootView;
    this.print = print;
    this.reset = reset;
  }

  /**
   * Inflates unattached, then adds the root to parent itself, so bind gets the layout root. parent
   * must be non-null when attachToParent is true.
   */
  @NonNull
  public static ExtensionBillMasterBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.extension_bill_master_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * print is checked before reset, so a layout missing both reports print in the message.
   */
  @NonNull
  public static ExtensionBillMasterBottomBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.print;
      Button print = ViewBindings.findChildViewById(rootView, id);
      if (print == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, throwing ClassCastException for any other root type.
      return new ExtensionBillMasterBottomBinding((LinearLayout) rootView, print, reset);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
