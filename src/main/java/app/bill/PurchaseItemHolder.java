/*
 * Shows one row of a purchase bill's item list in the shared item layout, as a name, a code, a
 * remark and an amount. The constructor runs once per holder: it hides the code, unit and
 * more-button views, relabels the remark and amount fields, and sets their editability from the
 * page's permission map. bindItem runs once per position: it writes the row number, binds four
 * keys of the MapBackedItem to the views with setters that add a label or mask the amount, and
 * registers a price listener that passes the item to the page's BillPresenter.
 */
package app.bill;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import adapter.ListRecyclerAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class PurchaseItemHolder extends ListRecyclerAdapter.ItemViewHolder {
    final View view;
    final PurchaseItemsPage page;
    /**
     * Labels from the creating page: index 0 prefixes the name text and index 1 prefixes the code
     * text.
     */
    final String[] itemNames;

    PurchaseItemHolder(View view, final PurchaseItemsPage page, String[] itemNames) {
        super(view);
        this.view = view;
        this.page = page;
        this.itemNames = itemNames;
        Intrinsics.checkNotNullExpressionValue(view, "view");
        TextView textView = (TextView) view.findViewById(R.id.pro_code);
        EditText editText = (EditText) view.findViewById(R.id.number_value);
        TextView textView2 = (TextView) view.findViewById(R.id.number);
        EditText editText2 = (EditText) view.findViewById(R.id.price);
        TextView textView3 = (TextView) view.findViewById(R.id.priceName);
        TextView textView4 = (TextView) view.findViewById(R.id.unit);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.more);
        textView4.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        textView2.setText("备注:");
        // Input type 1 is the platform's plain text class, so the remark field takes free text.
        editText.setInputType(1);
        textView.setText("");
        textView3.setText("金额:");
        imageButton.setVisibility(View.GONE);
        // For order type ids 102 and 105 the price field keeps the input type set by the layout;
        // every other type switches it to 12290.
        if (!ArraysKt.contains(new int[]{102, 105}, page.getQueryModel().getOrdertypeid())) {
            editText2.setInputType(12290);
        }
        // Focusability comes from a permission key built as 允许修改 + the ordertypename from the
        // query bundle + 备注, e.g. name X gives 允许修改X备注. The map is cast to HashMap, so
        // getPermission must return one.
        editText.setFocusable(AppUtils.toBoolean(((HashMap) page.getPermission()).get("允许修改" + page.getQueryModel().getBundle().getString("ordertypename", "") + "备注")));
        // The same lookup with the suffix 金额 decides whether the amount can be focused. Here the
        // page's amount-visibility flag is not part of that decision.
        editText2.setFocusable(AppUtils.toBoolean(((HashMap) page.getPermission()).get("允许修改" + page.getQueryModel().getBundle().getString("ordertypename", "") + "金额")));
    }

    /**
     * Price-change listener body: it ignores the view, key and value and hands the whole item to
     * the presenter's onItemChanged with 0.
     */
    private static final void selectItem(PurchaseItemsPage page, MapBackedItem mapBackedItem, TextView textView, String key, Object obj) {
        Intrinsics.checkNotNullParameter(page, "this$0");
        Intrinsics.checkNotNullParameter(mapBackedItem, "$item");
        ((BillPresenter) page.getBasePresenter()).onItemChanged(mapBackedItem, 0);
    }

    /**
     * Builds the code text with BillUtils.concatObjects from label 1, ':' and the value's
     * toString, so the bound value must be non-null.
     */
    private static final void bindCodeLabel(String[] itemNames, TextView to, String str, Object obj) {
        Intrinsics.checkNotNullParameter(itemNames, "$itemNames");
        to.setText(BillUtils.concatObjects(itemNames[1], ':', obj.toString()));
    }

    /**
     * Same as bindCodeLabel, but with label 0 for the name text.
     */
    private static final void bindNameLabel(String[] itemNames, TextView to, String str, Object obj) {
        Intrinsics.checkNotNullParameter(itemNames, "$itemNames");
        to.setText(BillUtils.concatObjects(itemNames[0], ':', obj.toString()));
    }

    /**
     * Shows the amount as *** while the page hides amounts. Otherwise it shows a blank for a value
     * BillUtils.isEmptyValue treats as empty, and the AppUtils.formatAmount text for any other
     * value. The mask test comes first, so a hidden amount shows *** even when empty.
     */
    private static final void bindPriceText(PurchaseItemsPage page, TextView to, String str, Object obj) {
        Intrinsics.checkNotNullParameter(page, "this$0");
        to.setText(!page.getShowAmount() ? "***" : BillUtils.isEmptyValue(obj) ? "" : AppUtils.formatAmount(obj));
    }

    @Override
    public void bind(ListRecyclerAdapter adapter, int index, Object obj) {
        bindItem(adapter, index, (MapBackedItem) obj);
    }

    /**
     * Runs on every bind, so the views are looked up again and each binding and the price listener
     * are set anew for the item now at this position.
     */
    public void bindItem(ListRecyclerAdapter adapter, int index, final MapBackedItem item) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Intrinsics.checkNotNullParameter(item, "item");
        TextView textView = (TextView) this.view.findViewById(R.id.pro_name);
        TextView textView2 = (TextView) this.view.findViewById(R.id.pro_code);
        EditText editText = (EditText) this.view.findViewById(R.id.number_value);
        EditText editText2 = (EditText) this.view.findViewById(R.id.price);
        ((TextView) this.view.findViewById(R.id.index)).setText(String.valueOf(index + 1));
        Intrinsics.checkNotNullExpressionValue(textView, "goodsname");
        item.bindTextView("名称", textView,
                (view2, str, obj) -> bindNameLabel(itemNames, (TextView) view2, str, obj), null, null, null);
        Intrinsics.checkNotNullExpressionValue(textView2, "goodsCode");
        item.bindTextView("商品编码", textView2,
                (view2, str, obj) -> bindCodeLabel(itemNames, (TextView) view2, str, obj), null, null, null);
        Intrinsics.checkNotNullExpressionValue(editText, "number");
        // Remarks are read from the notes key through the shared default setter, without a label
        // prefix.
        item.bindTextView("notes", editText, FormBinder.defaultTextSetter, null, null, null);
        Intrinsics.checkNotNullExpressionValue(editText2, "price");
        item.bindTextView("单价", editText2,
                (view2, str, obj) -> bindPriceText(page, (TextView) view2, str, obj), null, null, null);
        // A changed price re-selects the item in the presenter
        item.setListener("单价", (view2, str, obj) -> selectItem(page, item, (TextView) view2, str, obj));
    }
}
