/*
 * Binds four child views of the extension_goodsadd_pro layout: two Spinners, a LinearLayout and a
 * TextView, all under a LinearLayout root. inflate creates the tree and passes its root to bind.
 * bind looks up the ids in order and returns the instance or throws naming the first missing id.
 * The root has no accessor, so inflate's attachToParent is the route for placing it in a parent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class ExtensionGoodsaddProBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Spinner bound from R.id.costMethodSpin; it carries no adapter from this class, so its entries
   * come from the layout or from the caller.
   */
  @NonNull
  public final Spinner costMethodSpin;

  /**
   * A LinearLayout container bound from R.id.serialManger, not an input widget.
   */
  @NonNull
  public final LinearLayout serialManger;

  @NonNull
  public final Spinner serialNumManSpin;

  @NonNull
  public final TextView textView75;

  private ExtensionGoodsaddProBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner costMethodSpin, @NonNull LinearLayout serialManger,
      @NonNull Spinner serialNumManSpin, @NonNull TextView textView75) {
    this.rootView = rootView;
    this.costMethodSpin = costMethodSpin;
    this.serialManger = serialManger;
    this.serialNumManSpin = serialNumManSpin;
    this.textView75 = textView75;
  }

  /**
   * Inflates unattached and then adds the root to parent, so bind always receives the layout root.
   * parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static ExtensionGoodsaddProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.extension_goodsadd_pro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is costMethodSpin, serialManger, serialNumManSpin, textView75. Example: a layout
   * lacking both serialNumManSpin and textView75 reports only id/serialNumManSpin.
   */
  @NonNull
  public static ExtensionGoodsaddProBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.costMethodSpin;
      Spinner costMethodSpin = ViewBindings.findChildViewById(rootView, id);
      if (costMethodSpin == null) {
        break missingId;
      }

      id = R.id.serialManger;
      LinearLayout serialManger = ViewBindings.findChildViewById(rootView, id);
      if (serialManger == null) {
        break missingId;
      }

      id = R.id.serialNumManSpin;
      Spinner serialNumManSpin = ViewBindings.findChildViewById(rootView, id);
      if (serialNumManSpin == null) {
        break missingId;
      }

      id = R.id.textView75;
      TextView textView75 = ViewBindings.findChildViewById(rootView, id);
      if (textView75 == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a LinearLayout.
      return new ExtensionGoodsaddProBinding((LinearLayout) rootView, costMethodSpin, serialManger,
          serialNumManSpin, textView75);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
