/*
 * Binds the detail_bottom_cost_extension layout, a LinearLayout root with ten child views. These
 * fall into a cost set and a tax set, each made of a LinearLayout, a TextView, an EditText and a
 * CompatSpinner, plus two further TextViews. inflate creates the tree and passes its root to bind.
 * bind resolves all ten ids in order and either builds the binding or throws, naming the first
 * missing id. The fields are public and final, so callers read the views directly once binding
 * succeeds.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatra.lite.R;

import views.CompatSpinner;
import androidx.viewbinding.ViewBindings;

public final class DetailBottomCostExtensionBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout costLayout;

  @NonNull
  public final TextView costTotal;

  /**
   * Bound from R.id.costTotal_et; taxTotalEt likewise comes from R.id.taxTotal_et.
   */
  @NonNull
  public final EditText costTotalEt;

  /**
   * Bound from R.id.costspinner (taxSpinner from R.id.taxspinner). The lookup result is assigned
   * to views.CompatSpinner, so a view declared under that id as any other class makes bind throw
   * ClassCastException instead of returning null.
   */
  @NonNull
  public final CompatSpinner costSpinner;

  @NonNull
  public final LinearLayout taxLayout;

  @NonNull
  public final TextView taxTotal;

  @NonNull
  public final EditText taxTotalEt;

  @NonNull
  public final CompatSpinner taxSpinner;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  private DetailBottomCostExtensionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout costLayout, @NonNull TextView costTotal, @NonNull EditText costTotalEt,
      @NonNull CompatSpinner costSpinner, @NonNull LinearLayout taxLayout,
      @NonNull TextView taxTotal, @NonNull EditText taxTotalEt, @NonNull CompatSpinner taxSpinner,
      @NonNull TextView textView8, @NonNull TextView textView9) {
    this.rootView = rootView;
    this.costLayout = costLayout;
    this.costTotal = costTotal;
    this.costTotalEt = costTotalEt;
    this.costSpinner = costSpinner;
    this.taxLayout = taxLayout;
    this.taxTotal = taxTotal;
    this.taxTotalEt = taxTotalEt;
    this.taxSpinner = taxSpinner;
    this.textView8 = textView8;
    this.textView9 = textView9;
  }

  /**
   * Returns the LinearLayout root that bind was given, which parents the ten bound views.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching and then adds the root by hand, so bind always receives the layout
   * root rather than parent. parent must be non-null when attachToParent is true. There is no
   * single-argument overload, so callers always state a parent or null.
   */
  @NonNull
  public static DetailBottomCostExtensionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.detail_bottom_cost_extension, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ten lookups run over the cost views first, then the tax views, then the two labels.
   * Example: a layout lacking only taxTotal_et passes the first six checks and throws with
   * id/taxTotal_et at the end of the message.
   */
  @NonNull
  public static DetailBottomCostExtensionBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.costLayout;
      LinearLayout costLayout = ViewBindings.findChildViewById(rootView, id);
      if (costLayout == null) {
        break missingId;
      }

      id = R.id.costTotal;
      TextView costTotal = ViewBindings.findChildViewById(rootView, id);
      if (costTotal == null) {
        break missingId;
      }

      id = R.id.costTotal_et;
      EditText costTotalEt = ViewBindings.findChildViewById(rootView, id);
      if (costTotalEt == null) {
        break missingId;
      }

      id = R.id.costspinner;
      CompatSpinner costSpinner = ViewBindings.findChildViewById(rootView, id);
      if (costSpinner == null) {
        break missingId;
      }

      id = R.id.taxLayout;
      LinearLayout taxLayout = ViewBindings.findChildViewById(rootView, id);
      if (taxLayout == null) {
        break missingId;
      }

      id = R.id.taxTotal;
      TextView taxTotal = ViewBindings.findChildViewById(rootView, id);
      if (taxTotal == null) {
        break missingId;
      }

      id = R.id.taxTotal_et;
      EditText taxTotalEt = ViewBindings.findChildViewById(rootView, id);
      if (taxTotalEt == null) {
        break missingId;
      }

      id = R.id.taxspinner;
      CompatSpinner taxSpinner = ViewBindings.findChildViewById(rootView, id);
      if (taxSpinner == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout.
      return new DetailBottomCostExtensionBinding((LinearLayout) rootView, costLayout, costTotal,
          costTotalEt, costSpinner, taxLayout, taxTotal, taxTotalEt, taxSpinner, textView8,
          textView9);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
