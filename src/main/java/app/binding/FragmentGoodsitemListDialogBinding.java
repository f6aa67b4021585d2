/*
 * Binds the fragment_goodsitem_list_dialog layout: a LinearLayout root holding two Buttons, a
 * TextView and a RecyclerView. The one-argument inflate forwards to the three-argument form with
 * no parent. That form inflates the layout and calls bind, which resolves the four ids in order
 * and returns the binding or throws for the first missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentGoodsitemListDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from R.id.add_batch; field names are camel-case forms of the ids.
   */
  @NonNull
  public final Button addBatch;

  @NonNull
  public final Button confirm;

  @NonNull
  public final TextView goodsName;

  /**
   * This class sets no adapter on the RecyclerView, so it shows no items until the caller assigns
   * one.
   */
  @NonNull
  public final RecyclerView list;

  private FragmentGoodsitemListDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button addBatch, @NonNull Button confirm, @NonNull TextView goodsName,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.addBatch = addBatch;
    this.confirm = confirm;
    this.goodsName = goodsName;
    this.list = list;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is returned unattached and without parent layout
   * params.
   */
  @NonNull
  public static FragmentGoodsitemListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates unattached and then adds the root to parent, so bind gets the layout root rather than
   * parent. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static FragmentGoodsitemListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_goodsitem_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks add_batch, confirm, goodsName and list in that order. Example: if confirm and list are
   * both missing, add_batch passes and the message ends with id/confirm.
   */
  @NonNull
  public static FragmentGoodsitemListDialogBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.add_batch;
      Button addBatch = ViewBindings.findChildViewById(rootView, id);
      if (addBatch == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.goodsName;
      TextView goodsName = ViewBindings.findChildViewById(rootView, id);
      if (goodsName == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout.
      return new FragmentGoodsitemListDialogBinding((LinearLayout) rootView, addBatch, confirm,
          goodsName, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
