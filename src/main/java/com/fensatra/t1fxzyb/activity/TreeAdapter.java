/*
 * Binds category TreeNodes to drawer rows, indenting each row by its level and rotating its arrow
 * to show whether it is expanded. Tapping the arrow animates a rotation, and ArrowAnimListener
 * flips the node's state afterwards. Tapping the name makes the activity search that category.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adapter.BaseListAdapter;

import app.order.TreeNode;
import app.util.AppUtils;

import com.fensatra.lite.R;

import java.util.Map;

class TreeAdapter extends BaseListAdapter {
    final GoodsManage activity;
    int indentWidth;

    public TreeAdapter(GoodsManage activity, Context context) {
        super(context);
        this.activity=activity;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.tree_view_item;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        TreeNode item= (TreeNode)getItem(position);
        if(item==null) return;
        TextView itemName=(TextView)holder.findView(R.id.itemName);
        CheckBox cb=(CheckBox)holder.findView(R.id.checked);
        ImageView arrow = (ImageView)holder.findView(R.id.icon);
        cb.setVisibility(View.GONE);
        cb.setChecked(item.isChecked());
        cb.setOnClickListener(v->toggleChecked(item,v));
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams)arrow.getLayoutParams();
        arrow.setImageDrawable(activity.getDrawableCompat(R.drawable.ic_baseline_chevron_right_36));
        float arrowStartAngle = item.isExpanded() ? 90 : 0;
        // A recycled view may keep another node's rotation. The arrow is snapped to this node's
        // angle with a near-instant animation and the listener is cleared, so a leftover
        // ArrowAnimListener cannot toggle a node.
        if (arrow.getRotation() != arrowStartAngle) arrow.animate().rotation(arrowStartAngle).setDuration(1).setListener(null).start();
        // The indent step is twice the first bound arrow's left padding. For example, padding 8
        // gives a step of 16, so a level-3 node gets a 32 px margin, while levels 1 and below get
        // none.
        if (indentWidth <= 0) indentWidth = arrow.getPaddingLeft() * 2;
        lp.leftMargin = indentWidth *Math.max(item.getLevel()-1,0);
        arrow.setLayoutParams(lp);
        arrow.setOnClickListener(v->rotateArrow(item,v));
        itemName.setText((CharSequence)((Map<String,Object>)item.getData()).get("商品名称"));
        itemName.setOnClickListener(v->onNameClick(item,position, v));
    }

    private void toggleChecked(TreeNode item, View view) {
        item.setChecked(!item.isChecked());
        // With the "single" extra set, checking a node immediately triggers the activity's action.
        if(activity.getIntent().getBooleanExtra("single",false))
            activity.onActionViewClicked();
    }

    private void rotateArrow(TreeNode item, View imageView) {
        // The node keeps its old state while the 200 ms animation runs; ArrowAnimListener flips it
        // when the animation ends or is cancelled.
        float arrowEndAngle = item.isExpanded() ? 0 : 90;
        imageView.animate()
                .rotation(arrowEndAngle)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .setListener(new ArrowAnimListener(this,item))
                .start();
    }

    private void onNameClick(TreeNode item, int position, View v) {
        activity.categoryId= AppUtils.toInt(((Map<String,Object>)item.getData()).get("s_ID"));
        activity.resetSearch(position);
    }
}
