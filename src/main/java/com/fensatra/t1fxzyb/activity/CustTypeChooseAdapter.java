/*
 * Binds each TreeNode row for CustTypeChoose: a radio button that writes the node's checked flag,
 * the name text, and an arrow icon indented by tree level. A tap on the arrow animates it and
 * hands the node to CustTypeChooseRotationListener, which toggles expansion and may call back into
 * the activity to load children. isProduct must match the activity's mode, so the name key matches
 * the keys in the loaded maps.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.order.TreeNode;

import com.fensatra.lite.R;

import java.util.Map;

class CustTypeChooseAdapter extends BaseListAdapter {
    final CustTypeChoose activity;
    /**
     * Stays 0 until the first bind measures the icon.
     */
    int indentWidth;
    final boolean isProduct;
    Resources resources;

    CustTypeChooseAdapter(CustTypeChoose activity, Context context, boolean isProduct) {
        super(context);
        this.activity = activity;
        this.isProduct = isProduct;
        this.resources = activity.getResources();
        this.indentWidth = 0;
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, int position) {
        final TreeNode item = (TreeNode) getItem(position);
        if (item != null) {
            final TextView tvItemName = (TextView) holder.findView(R.id.itemName);
            final RadioButton rdbSelect = (RadioButton) holder.findView(R.id.ratio);
            // The value 0 is View.VISIBLE.
            rdbSelect.setVisibility(0);
            rdbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustTypeChooseAdapter.setItemChecked(item, v);
                }
            });
            final ImageView icon = (ImageView) holder.findView(R.id.icon);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) icon.getLayoutParams();
            icon.setImageDrawable(this.activity.getDrawableCompat(R.drawable.ic_baseline_chevron_right_36));
            float rotation = item.isExpanded() ? 90.0f : 0.0f;
            // Recycled rows snap to the node's state with a 1 ms animation, and the listener is
            // cleared so that a rotation listener left on this view's animator cannot toggle the
            // node again.
            if (icon.getRotation() != rotation) {
                icon.animate().rotation(rotation).setDuration(1).setListener(null).start();
            }
            if (this.indentWidth <= 0) {
                // For example, an icon with 12 px of left padding gives an indent of 24 px per
                // level.
                this.indentWidth = icon.getPaddingLeft() * 2;
            }
            // Level 1 and below get no margin, while level 3 with a 24 px indent gets 48 px.
            layoutParam.leftMargin = this.indentWidth * (item.getLevel() - 1 >= 0 ? item.getLevel() - 1 : 0);
            icon.setLayoutParams(layoutParam);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustTypeChooseAdapter.this.startRotation(item, v);
                }
            });
            rdbSelect.setChecked(item.isChecked());
            tvItemName.setText((CharSequence) ((Map) item.getData()).get(this.isProduct ? "商品名称" : "名称"));
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.tree_view_item;
    }

    private void startRotation(TreeNode node, View v) {
        // Cancelling first lets the previous listener flip the node, so the target below reads the
        // updated state; a second tap during an expand marks the node expanded and sets the target
        // to 0.
        v.animate().cancel();
        v.animate().rotation(node.isExpanded() ? 0.0f : 90.0f).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new CustTypeChooseRotationListener(this, node)).start();
    }

    private static void setItemChecked(TreeNode node, View view) {
        // Reads the button's state after the click; other nodes keep their flags, and
        // onActionViewClicked takes the first ticked one.
        node.setChecked(((RadioButton) view).isChecked());
    }
}
