/*
 * Binds the reset and search MaterialButtons of the extension_bill_report_search_bottom layout,
 * whose root is a LinearLayout. inflate creates the layout and calls bind, which resolves both ids
 * or throws for the first missing one. The root stays in a private field with no getter, so
 * attaching through inflate is the way to place it in a parent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class ExtensionBillReportSearchBottomBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton reset;

  @NonNull
  public final MaterialButton search;

  private ExtensionBillReportSearchBottomBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton reset, @NonNull MaterialButton search) {
    this.rootView = rootView;
    this.reset = reset;
    this.search = search;
  }

  /**
   * Inflates unattached and adds the root manually, so bind sees the layout root, not parent.
   * parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ExtensionBillReportSearchBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.extension_bill_report_search_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * reset is checked before search, so a layout missing both reports reset. The results are
   * assigned to MaterialButton, so a plain Button under either id throws ClassCastException here
   * rather than yielding null.
   */
  @NonNull
  public static ExtensionBillReportSearchBottomBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.reset;
      MaterialButton reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.search;
      MaterialButton search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new ExtensionBillReportSearchBottomBinding((LinearLayout) rootView, reset, search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
