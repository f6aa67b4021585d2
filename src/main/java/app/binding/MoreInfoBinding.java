package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Binding for more_info, the layout included as R.id.moreinfo in goodslistlayout. It binds only
 * its root LinearLayout.
 */
public final class MoreInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  private MoreInfoBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null view means the include is missing from the layout; the root must be a LinearLayout.
   */
  @NonNull
  public static MoreInfoBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new MoreInfoBinding((LinearLayout) rootView);
  }
}
