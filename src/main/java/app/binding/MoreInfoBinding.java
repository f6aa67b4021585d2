package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.lite.R;

import androidx.annotation.NonNull;

/**
 * Binding for more_info, the layout included as R.id.moreinfo in goodslistlayout. It binds only
 * its root LinearLayout.
 */
public final class MoreInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  /** The bill totals shown in the goods page's bottom sheet. */
  public final TextView totalMoney;
  public final TextView discountMoney;
  public final TextView taxMoney;
  public final TextView giftsMoney;
  public final TextView costMoney;

  private MoreInfoBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.totalMoney = (TextView) rootView.findViewById(R.id.totalMoney);
    this.discountMoney = (TextView) rootView.findViewById(R.id.discountMoney);
    this.taxMoney = (TextView) rootView.findViewById(R.id.taxMoney);
    this.giftsMoney = (TextView) rootView.findViewById(R.id.giftsMoney);
    this.costMoney = (TextView) rootView.findViewById(R.id.costMoney);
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
