/*
 * Holds the three views of the share choice sheet. inflate builds the layout and passes it to
 * bind, which looks up the cancel text, the more icon and the WeChat icon in that order; a labeled
 * block lets any missing view jump straight to a single throw that reports the id last tried.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.fensatra.lite.R;

/**
 * Binding for share_choice: the WeChat and "more" share icons and a cancel text under a
 * ConstraintLayout root.
 */
public final class ShareChoiceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cancelShare;

  @NonNull
  public final ImageView moreIcon;

  @NonNull
  public final ImageView weChatIcon;

  private ShareChoiceBinding(@NonNull ConstraintLayout rootView, @NonNull TextView cancelShare,
      @NonNull ImageView moreIcon, @NonNull ImageView weChatIcon) {
    this.rootView = rootView;
    this.cancelShare = cancelShare;
    this.moreIcon = moreIcon;
    this.weChatIcon = weChatIcon;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.share_choice, parent, false);
    // addView runs only when attachToParent is set, so a null parent is allowed otherwise.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareChoiceBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each break leaves the block with id still set to the view that was not found; only a full
    // set of three reaches the return.
    missingId: {
      id = R.id.cancel_share;
      TextView cancelShare = ViewBindings.findChildViewById(rootView, id);
      if (cancelShare == null) {
        break missingId;
      }

      id = R.id.more_icon;
      ImageView moreIcon = ViewBindings.findChildViewById(rootView, id);
      if (moreIcon == null) {
        break missingId;
      }

      id = R.id.we_chat_icon;
      ImageView weChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (weChatIcon == null) {
        break missingId;
      }

      return new ShareChoiceBinding((ConstraintLayout) rootView, cancelShare, moreIcon, weChatIcon);
    }
    // getResourceName gives the id in its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
