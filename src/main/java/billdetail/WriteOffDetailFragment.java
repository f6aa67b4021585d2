/*
 * Shows write-off lines as name, amount and note. toGoodsItem rewrites each map before the base
 * conversion: 单价 becomes the discounted amount, 数量 becomes 1 and 折扣 becomes 100. It also records
 * whether any converted map holds the value "核销明细", and that flag decides canSelect().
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

import java.util.Map;

import app.report.BaseOrderListFragment;
import adapter.BaseListAdapter;

public class WriteOffDetailFragment extends BaseOrderListFragment {

    /**
     * Becomes true once any converted map contains the value "核销明细", and nothing here resets it.
     */
    private boolean hasWriteOffItem = false;

    @Override
    public BillItem toGoodsItem(Map map) {
        // With quantity 1 and discount 100 the price carries the whole discounted amount. For
        // example, 折后金额 "85.00" gives 单价 "85.00".
        map.put("单价", (String) map.get("折后金额"));
        map.put("数量", "1");
        // 折扣 100%
        map.put("折扣", "100");
        // containsValue matches map values, not keys.
        hasWriteOffItem |= map.containsValue("核销明细");

        return super.toGoodsItem(map);
    }

    @Override
    public boolean canSelect() {
        // Selection depends on toGoodsItem having already run on the loaded rows.
        return hasWriteOffItem;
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

                no.setText(BillUtils.concatObjects(position + 1));
                material.setText(item.getString("商品名称", ""));
                material.setTextSize(16);
                material.setTypeface(null, Typeface.BOLD);
                // The amount is masked as "***" unless isMultiSelect() is true.
                material_name.setText(BillUtils.concatObjects("金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));
                ((TextView) holder.findView(R.id.spec)).setText(BillUtils.concatObjects("备注", ':', item.getString("商品备注", "")));
                holder.findView(R.id.model).setVisibility(View.GONE);

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Keeps only the first four children by removing from the end down to index 4. A
                // reused holder keeps that reduced layout.
                for (int i = infoLayout.getChildCount() - 1; i > 3; --i) {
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
