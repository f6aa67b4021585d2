/*
 * Finishes a tree row's expand or collapse once its arrow rotation animation stops. It flips the
 * node's expanded state and, when the node has no children yet, asks the activity to load them.
 */
package com.fensatra.t1fxzyb.activity;

import android.animation.Animator;

import app.order.TreeNode;

class ArrowAnimListener implements Animator.AnimatorListener {
    final TreeNode node;
    final TreeAdapter adapter;
    /**
     * onAnimationCancel sets this flag. Android still calls onAnimationEnd after a cancel, so the
     * flag makes that call skip a second toggle and then reset itself.
     */
    private boolean cancelled;

    public ArrowAnimListener(TreeAdapter adapter,TreeNode item) {
        this.adapter=adapter;
        this.node=item;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if(cancelled){
            cancelled=false;
            return;
        }
        node.setExpanded(!node.isExpanded());
        if(node.getChildren()==null)
            ((GoodsManage)adapter.activity).onCategoryExpand(node);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled=true;
        node.setExpanded(!node.isExpanded());
        if(node.getChildren()==null)
            adapter.activity.onCategoryExpand(node);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
