/*
 * Shows a bill's goods rows through the inherited list code. createAdapter binds each BillItem
 * into item_goods_detail_list, and onItemSelected packs the fragment's arguments, the rows and the
 * tapped position into a bundle for BillActivity. Price and amount depend on the inherited
 * isMultiSelect flag, while orderType, bundleHelper and getItems also come from
 * BaseOrderListFragment.
 */
package billdetail;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BillActivity;

import entry.BillShownItem;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ListParcelable;

import app.bill.BillData;
import app.bill.BillItem;

import java.util.List;

import app.report.BaseOrderListFragment;
import adapter.BaseListAdapter;

/**
 * Lists the goods rows of a bill type without a list of its own. Tapping a row opens the bill
 * read-only at that row.
 */
public class DefaultDetailFragment extends BaseOrderListFragment {

    @Override
    public void onItemSelected(int position) {
        // The arguments are copied so the keys put below leave the fragment's own arguments
        // unchanged.
        Bundle bundleCopy = new Bundle(getArguments());
        // The detail names to show are worked out before the extra keys are added, so they come
        // from the arguments alone.
        List<String> detailsToShow =
                BillShownItem.getBillShowDetails(requireContext(), new BillData(bundleCopy));
        Intent billIntent = new Intent(getContext(), BillActivity.class);
        bundleCopy.putInt("ordertypeid", orderType);
        bundleCopy.putInt("outorin", bundleHelper.getInt("outorin", 0));
        // Bundles take string arrays, not lists, so the names are copied into a String[].
        bundleCopy.putStringArray("showItems", detailsToShow.toArray(new String[0]));
        bundleCopy.putInt("fmPov", 0);
        bundleCopy.putInt("mode", 1);
        bundleCopy.putInt("position", position);
        bundleCopy.putBoolean("readOnly", true);
        // The bundle never goes into the intent, so it is not parceled on the way and the wrapper
        // still holds the very list getItems returns.
        bundleCopy.putParcelable("list1", new ListParcelable(getItems()));
        // The bundle reaches BillActivity through the static cache; it is set before the start.
        BillUtils.cachedBundle = bundleCopy;
        startActivity(billIntent);
    }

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
                // The ids are used by place, not by name: material_barcode shows the unit price
                // and cost_price the quantity.
                TextView price = (TextView) holder.findView(R.id.material_barcode);
                TextView quantity = (TextView) holder.findView(R.id.cost_price);
                TextView money = (TextView) holder.findView(R.id.cost_money);

                // Positions start at 0, so the first row shows 1.
                no.setText(BillUtils.concatObjects(position + 1));
                material.setVisibility(View.GONE);
                materialName.setText(item.getString("商品名称", ""));
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                materialCode.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                // Price and amount show "***" unless the amount permission put the adapter in
                // multi-select mode.
                price.setText(BillUtils.concatObjects("单价", ':', isMultiSelect() ? AppUtils.formatAmountScale(item.getString("单价", ""), BillUtils.priceScale) : "***"));
                // The unit name goes in brackets after the formatted quantity, so a row in 箱 reads
                // 数量:<quantity>(箱); quantity is shown whatever the permission.
                quantity.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.getString("单位名称", ""), ')'));
                money.setText(BillUtils.concatObjects("金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Keeps children 0 to 5 and removes the rest from the end.
                for (int i = infoLayout.getChildCount() - 1; i > 5; --i) {
                    // Counting down keeps each index valid as views go: with 9 children i runs 8,
                    // 7, 6 and leaves 6; with 6 or fewer nothing is removed.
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
