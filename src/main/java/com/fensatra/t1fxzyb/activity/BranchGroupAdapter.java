/*
 * Binds each branch row map to the edchoice layout, showing its code and name as "label:value". A
 * checkbox indicator reflects the map's "choice" entry.
 */
package com.fensatra.t1fxzyb.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Map;

public final class BranchGroupAdapter extends BaseListAdapter {
    final BranchGroupChoice choice;

    BranchGroupAdapter(BranchGroupChoice choice) {
        super(choice);
        this.choice = choice;
    }

    @Override
    public void bindViewHolder(BaseListAdapter.ViewHolder holder, int position) {
        Map map = (Map) getItem(position);
        if (map == null) {
            return;
        }
        View nameView = holder.findView(R.id.name);
        TextView nameTv = (TextView) nameView;

        View numberView = holder.findView(R.id.number);
        TextView numberTv = (TextView) numberView;

        View indicatorView = holder.findView(R.id.indicator);
        ImageView choiceImg = (ImageView) indicatorView;

        numberTv.setText(BillUtils.concatObjects("编码", Character.valueOf(':'), map.get("编码")));
        nameTv.setText(BillUtils.concatObjects("名称", Character.valueOf(':'), map.get("名称")));

        // 8 is View.GONE and 0 is View.VISIBLE, so the indicator appears only in multi-choice
        // mode.
        choiceImg.setVisibility(!BranchGroupChoice.isMultiChoice(choice) ? 8 : 0);
        choiceImg.setImageDrawable(choice.getDrawableCompat(AppUtils.toBoolean(map.get("choice")) ?
                R.drawable.goods_cb_checked : R.drawable.goods_cb_default));

        // Tapping the indicator goes through the activity's item click, which toggles "choice".
        // The row is then rebound at once so the checkbox image updates.
        choiceImg.setOnClickListener(view -> {
            choice.onListItemClick(position);
            bindViewHolder(holder, position);
        });
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.edchoice;
    }
}
