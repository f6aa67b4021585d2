/*
 * Gives typed access to the five child views of the dialog_policy_confirm layout, whose root is a
 * ConstraintLayout: one agree Button and four TextViews. The one-argument inflate forwards to the
 * three-argument form with no parent. That form inflates the layout and calls bind, which resolves
 * the ids in order and returns the instance or throws for the first missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class DialogPolicyConfirmBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button agree;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView disagree;

  @NonNull
  public final TextView showPolicy;

  @NonNull
  public final TextView title;

  private DialogPolicyConfirmBinding(@NonNull ConstraintLayout rootView, @NonNull Button agree,
      @NonNull TextView content, @NonNull TextView disagree, @NonNull TextView showPolicy,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.agree = agree;
    this.content = content;
    this.disagree = disagree;
    this.showPolicy = showPolicy;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is neither attached nor given layout params by a
   * parent; the caller places it afterwards.
   */
  @NonNull
  public static DialogPolicyConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates unattached and adds the root manually, so bind receives the layout root rather than
   * parent. parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static DialogPolicyConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_policy_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks agree, content, disagree, showPolicy and title in that order. Only agree is typed as a
   * Button; disagree and showPolicy are TextViews, so a layout declaring them as other view
   * classes fails with ClassCastException here.
   */
  @NonNull
  public static DialogPolicyConfirmBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.agree;
      Button agree = ViewBindings.findChildViewById(rootView, id);
      if (agree == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.disagree;
      TextView disagree = ViewBindings.findChildViewById(rootView, id);
      if (disagree == null) {
        break missingId;
      }

      id = R.id.showPolicy;
      TextView showPolicy = ViewBindings.findChildViewById(rootView, id);
      if (showPolicy == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root, otherwise ClassCastException is thrown.
      return new DialogPolicyConfirmBinding((ConstraintLayout) rootView, agree, content, disagree,
          showPolicy, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
