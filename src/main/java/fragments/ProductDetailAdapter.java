/*
 * Binds one partner cost row to the product_detail layout. It uses the activity's current labels
 * as map keys and its canViewAmount flag to mask the two totals.
 */
package fragments;

import android.view.View;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.lite.R;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ProductDetailAdapter extends BaseListAdapter {


    /**
     * Owner activity, read on every bind for the amount permission.
     */
    final PartnerCostList partnerCostList;

    ProductDetailAdapter(PartnerCostList activity) {
        super(activity);
        this.partnerCostList = activity;
    }


    @Override
    public int getItemLayoutId() {
        return R.layout.product_detail;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        Map item = (Map) getItem(position);
        // A missing row leaves the holder's views unchanged.
        if (item == null) {
            return;
        }

        // Labels are positional: index 0 is the code, 1 the name, 2 a column shown under its own
        // label, 3 total cost and 4 total income.
        String[] keys = getLabels();

        TextView name = (TextView) holder.findView(R.id.product_name);
        // View ids do not match the roles: the unit view shows total cost, spec shows the third
        // column, type shows the code and price shows total income.
        TextView wave = (TextView) holder.findView(R.id.unit);
        TextView unitName = (TextView) holder.findView(R.id.spec);
        TextView code = (TextView) holder.findView(R.id.type);
        TextView number = (TextView) holder.findView(R.id.number);
        TextView price = (TextView) holder.findView(R.id.price);
        TextView totalMoney = (TextView) holder.findView(R.id.total_money);

        name.setText(BillUtils.concatObjects("名称", Character.valueOf(':'), item.get(keys[1])));
        code.setText(BillUtils.concatObjects("编码", Character.valueOf(':'), item.get(keys[0])));
        unitName.setText(BillUtils.concatObjects(keys[2], Character.valueOf(':'), item.get(keys[2])));
        // Without the amount permission, both totals read ***.
        wave.setText(BillUtils.concatObjects("合计费用", Character.valueOf(':'), partnerCostList.getCanViewAmount() ?
                AppUtils.formatAmount(item.get(keys[3])) : "***"));
        price.setText(BillUtils.concatObjects("合计收入", Character.valueOf(':'), partnerCostList.getCanViewAmount() ?
                AppUtils.formatAmount(item.get(keys[4])) : "***"));

        // This layout's quantity and total-money views are hidden because this list does not use
        // them.
        number.setVisibility(View.GONE);
        totalMoney.setVisibility(View.GONE);
    }

}
