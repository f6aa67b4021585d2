/*
 * Binds one staff ranking row for each list position. Each row has a square rank badge numbered
 * from one, plus the staff name, order count and order amount, each with its label in front. The
 * amount is masked unless the adapter's multi-select flag is on, and StaffSalesRanking sets that
 * flag from the amount-view permission.
 */
package com.fensatra.t1fxzyb.activity;

import android.widget.TextView;

import adapter.BaseListAdapter;

import app.util.BillUtils;

import com.fensatra.lite.R;

import kotlin.ranges.RangesKt;

import java.util.Map;

public final class RankAdapter extends BaseListAdapter {
    @Override
    public int getItemLayoutId() {
        return R.layout.content_staff_sales_ranking;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Map item = (Map) this.getItem(position);
        if (item != null) {
            TextView rankView = (TextView) holder.findView(R.id.rank);
            TextView nameView = (TextView) holder.findView(R.id.name);
            TextView numberView = (TextView) holder.findView(R.id.number);
            TextView moneyView = (TextView) holder.findView(R.id.money);
            rankView.setText(String.valueOf(position + 1));
            // Measuring with zero specs lets the text take its natural size. The larger side then
            // becomes both width and height, so 30 by 40 becomes 40 by 40 and the badge stays
            // square as the digits grow.
            rankView.measure(0, 0);
            int size = RangesKt.coerceAtLeast(rankView.getMeasuredWidth(), rankView.getMeasuredHeight());
            rankView.setWidth(size);
            rankView.setHeight(size);
            nameView.setText(BillUtils.concatObjects("职员", ':', item.get("职员名称")));
            numberView.setText(BillUtils.concatObjects("成单量", ':', item.get("成单量")));
            // The raw amount is cast to String, so rows must carry it as text.
            moneyView.setText(BillUtils.concatObjects("成单额", ':', this.isMultiSelect() ? (String) item.get("成单额") : "***"));
        }

    }

    RankAdapter(StaffSalesRanking ranking) {
        super(ranking);
    }
}
