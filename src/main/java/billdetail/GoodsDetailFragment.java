/*
 * Lists the goods lines of a bill with name, spec, model, code, retail price, quantity and retail
 * amount. Price and amount show as "***" unless isMultiSelect() returns true. Gift and
 * special-price lines get a red suffix after the name. Tapping a row prepares a copy of the
 * fragment arguments, publishes it through the static BillUtils.cachedBundle and starts
 * BillActivity.
 */
package billdetail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

public class GoodsDetailFragment extends BaseOrderListFragment {

    /**
     * getBillShowDetails runs on the copied arguments before ordertypeid, outorin and the display
     * keys are put into the copy.
     */
    @Override
    public void onItemSelected(int position) {
        // 创建bundle的拷贝
        Bundle bundleCopy = new Bundle(getArguments());

        // 查看详情
        List<String> detailsToShow =
                BillShownItem.getBillShowDetails(requireContext(), new BillData(bundleCopy));

        // 启动单据activity
        Intent billIntent = new Intent(getContext(), BillActivity.class);

        // 设置extra
        bundleCopy.putInt("ordertypeid", orderType);
        // outorin defaults to 0 when bundleHelper holds no such key.
        bundleCopy.putInt("outorin", bundleHelper.getInt("outorin", 0));
        bundleCopy.putStringArray("showItems", detailsToShow.toArray(new String[0]));
        bundleCopy.putInt("fmPov", 0);
        bundleCopy.putInt("mode", 1);
        // position indexes the same getItems() list that is passed as list1.
        bundleCopy.putInt("position", position);
        bundleCopy.putBoolean("readOnly", true);
        // 传递数据
        bundleCopy.putParcelable("list1", new ListParcelable(getItems()));

        // The intent carries no extras, and this static field holds the bundle until the next tap
        // overwrites it.
        BillUtils.cachedBundle = bundleCopy;
        startActivity(billIntent);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new BaseListAdapter(getContext()) {
            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                BillItem item = (BillItem) getItem(position);

                if (item == null) {
                    return;
                }

                TextView no = (TextView) holder.findView(R.id.no);
                TextView material = (TextView) holder.findView(R.id.pro_bill_no);
                TextView material_name = (TextView) holder.findView(R.id.material_name);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView model = (TextView) holder.findView(R.id.model);
                TextView material_code = (TextView) holder.findView(R.id.material_code);
                TextView material_barcode = (TextView) holder.findView(R.id.material_barcode);
                TextView cost_price = (TextView) holder.findView(R.id.cost_price);
                TextView cost_money = (TextView) holder.findView(R.id.cost_money);

                no.setText(BillUtils.concatObjects(position + 1));
                // The pro_bill_no line is hidden, and the name goes into material_name instead.
                material.setVisibility(View.GONE);
                // The plain name is used when the special-price text is empty and the line is not
                // a gift. Otherwise the name gets a parenthesised suffix. For example, name "Tea"
                // as a gift with no special price gives "Tea(赠送)", which is 7 chars long.
                if (item.get特价().isEmpty() && !item.get赠品()) {
                    material_name.setText(item.getString("商品名称", ""));
                } else {
                    String name = BillUtils.concatObjects(item.getString("商品名称", ""), '(', item.get特价(), item.get赠品() ? "赠送" : "", ')');
                    SpannableString message = new SpannableString(name);
                    // The span runs from get名称().length() to name.length()-1, exclusive, so the
                    // closing parenthesis stays uncolored. For "Tea(赠送)" with a 3-char get名称,
                    // chars 3 to 5, "(赠送", turn red.
                    message.setSpan(new ForegroundColorSpan(Color.RED), item.get名称().length(), name.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    material_name.setText(message);
                }
                material_name.setTextSize(16);
                material_name.setTypeface(null, Typeface.BOLD);
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                material_code.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                // Retail price is formatted to BillUtils.priceScale decimals.
                material_barcode.setText(BillUtils.concatObjects("零售价", ':', isMultiSelect() ? AppUtils.formatAmountScale(item.getString("单价", ""), BillUtils.priceScale) : "***"));
                // Quantity is formatted to amountScale decimals with the unit name in parentheses.
                cost_price.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.get单位名称(), ')'));
                cost_money.setText(BillUtils.concatObjects("零售金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Removes children from the last index down to index 6, keeping the first six.
                // Working from the end keeps the lower indexes stable while removing. With 10
                // children, indexes 9, 8, 7 and 6 go. Removal is permanent for this view, so a
                // reused holder keeps only six children.
                for (int i = infoLayout.getChildCount() - 1; i > 5; --i) {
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
