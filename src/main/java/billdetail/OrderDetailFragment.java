/*
 * Binds goods rows into item_goods_detail_list as DefaultDetailFragment does, but with the
 * quantity and price views swapped to material_barcode and cost_price and the figures labelled as
 * cost. No onItemSelected is overridden here, so a tap does what BaseOrderListFragment does.
 */
package billdetail;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import app.bill.BillItem;

import app.report.BaseOrderListFragment;
import adapter.BaseListAdapter;

/**
 * Lists the goods rows of a 库存成本调价单 (type 2): the goods with the adjusted cost price and
 * amount. Cost figures need the cost permission as well as the amount permission.
 */
public class OrderDetailFragment extends BaseOrderListFragment {

    @Override
    public BaseListAdapter createAdapter() {
        return new BaseListAdapter(getContext()) {
            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                BillItem item = (BillItem) getItem(position);
                // A null row returns early and leaves the holder's views as they were.
                if (item == null) {
                    return;
                }
                TextView no = (TextView) holder.findView(R.id.no);
                TextView material = (TextView) holder.findView(R.id.pro_bill_no);
                TextView materialName = (TextView) holder.findView(R.id.material_name);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView model = (TextView) holder.findView(R.id.model);
                TextView materialCode = (TextView) holder.findView(R.id.material_code);
                TextView quantity = (TextView) holder.findView(R.id.material_barcode);
                TextView price = (TextView) holder.findView(R.id.cost_price);
                TextView money = (TextView) holder.findView(R.id.cost_money);

                // Both flags must hold: with multi-select on but canViewCost false, price and
                // amount still read "成本单价:***" and "成本金额:***".
                boolean showCost = isMultiSelect() && canViewCost;
                // The shown number is 1-based: position 0 shows 1.
                no.setText(BillUtils.concatObjects(position + 1));
                material.setVisibility(View.GONE);
                materialName.setText(item.getString("商品名称", ""));
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                materialCode.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                // Quantity needs no permission and is always shown, with the unit name in
                // brackets.
                quantity.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.getString("单位名称", ""), ')'));
                // The cost figures are read from the row's plain 单价 and 金额 fields; only the labels
                // name them as cost.
                price.setText(BillUtils.concatObjects("成本单价", ':', showCost ? AppUtils.formatAmountScale(item.getString("单价", ""), BillUtils.priceScale) : "***"));
                money.setText(BillUtils.concatObjects("成本金额", ':', showCost ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Keeps children 0 to 5 and removes the rest from the end.
                for (int i = infoLayout.getChildCount() - 1; i > 5; --i) {
                    // Going from the last child down keeps lower indices valid: 8 children leave 6
                    // after removing index 7 and then 6.
                    infoLayout.removeViewAt(i);
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }
}
