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
 * Lists the rows of a payment or receipt bill (付款单, 收款单 and the 机构 ones, types 100, 101,
 * 154 and 155): what was settled, its amount and note. Amounts are masked without the amount
 * permission.
 */
public class ReturnDetailFragment extends BaseOrderListFragment {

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
                TextView name = (TextView) holder.findView(R.id.pro_bill_no);
                TextView money = (TextView) holder.findView(R.id.material_name);

                no.setText(BillUtils.concatObjects(position + 1));
                name.setText(item.getString("商品名称", ""));
                name.setTextSize(16);
                name.setTypeface(null, Typeface.BOLD);
                // 金额 holds the row's 发生金额 (copied by toGoodsItem).
                money.setText(BillUtils.concatObjects("金额", ':', isMultiSelect() ? AppUtils.formatAmount(item.getString("金额", "")) : "***"));
                ((TextView) holder.findView(R.id.spec)).setText(BillUtils.concatObjects("备注", ':', item.getString("商品备注", "")));
                holder.findView(R.id.model).setVisibility(View.GONE);

                ViewGroup infoLayout = (ViewGroup) holder.findView(R.id.infoLayout);
                // Keeps children 0 to 3 and removes the rest from the end.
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
