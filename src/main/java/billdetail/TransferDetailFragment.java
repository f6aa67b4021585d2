/*
 * Shows each goods row of the bill as a numbered card in the shared goods-detail layout. The bound
 * views are filled with other fields than their ids suggest, and the layout's info rows past the
 * seventh are removed. Quantity always shows with its unit; price and amount are masked as "***"
 * unless the adapter is in multi-select mode.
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
 * Lists the goods rows of a 机构要货确认单 (type 159): the goods, the confirmed quantity, its price
 * and amount, and the warehouse it is sent from.
 */
public class TransferDetailFragment extends BaseOrderListFragment {

    @Override
    public BaseListAdapter createAdapter() {
        // The adapter is rebuilt per call and reads rows through getItem, so the fragment's list
        // owns the data.
        return new BaseListAdapter(getContext()) {
            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                BillItem item = (BillItem) getItem(position);
                // A row that is not there leaves the recycled views with whatever they showed
                // before.
                if (item == null) {
                    return;
                }
                TextView no = (TextView) holder.findView(R.id.no);
                // The layout's ids are reused for other fields: pro_bill_no is hidden, and the
                // goods name goes into material_name, the warehouse into material_barcode, the
                // quantity into cost_price, the price into cost_money and the amount into
                // demand_num.
                TextView material = (TextView) holder.findView(R.id.pro_bill_no);
                TextView materialName = (TextView) holder.findView(R.id.material_name);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView model = (TextView) holder.findView(R.id.model);
                TextView materialCode = (TextView) holder.findView(R.id.material_code);
                TextView stock = (TextView) holder.findView(R.id.material_barcode);
                TextView quantity = (TextView) holder.findView(R.id.cost_price);
                TextView price = (TextView) holder.findView(R.id.cost_money);
                TextView money = (TextView) holder.findView(R.id.demand_num);

                // Numbering is 1-based: position 0 shows "1".
                no.setText(BillUtils.concatObjects(position + 1));
                material.setVisibility(View.GONE);
                materialName.setText(item.getString("商品名称", ""));
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                spec.setText(BillUtils.concatObjects("规格", ':', item.getString("规格", "")));
                model.setText(BillUtils.concatObjects("型号", ':', item.getString("型号", "")));
                materialCode.setText(BillUtils.concatObjects("编码", ':', item.getString("商品编码", "")));
                stock.setText(BillUtils.concatObjects("仓库", ':', item.getString("仓库名称", "")));
                // Quantity is formatted to BillUtils.amountScale, not priceScale. For example,
                // quantity "12" with unit "箱" reads 数量:<12 at that scale>(箱); an empty unit leaves
                // "()".
                quantity.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(item.getString("数量", ""), BillUtils.amountScale), '(', item.getString("单位名称", ""), ')'));
                // Price and amount need the amount permission (multi-select mode of the adapter).
                price.setText(BillUtils.concatObjects("单价", ':', isMultiSelect() ? AppUtils.formatAmountScale(item.getString("单价", ""), BillUtils.priceScale) : "***"));
                money.setText(BillUtils.concatObjects("金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));

                // Removing from the last index down means earlier indices never shift during the
                // loop. With ten children, indices 9, 8 and 7 go. On a reused row that was trimmed
                // before, seven or fewer children remain and the loop does nothing.
                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Keeps children 0 to 6 and removes the rest from the end.
                for (int i = infoLayout.getChildCount() - 1; i > 6; --i) {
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
