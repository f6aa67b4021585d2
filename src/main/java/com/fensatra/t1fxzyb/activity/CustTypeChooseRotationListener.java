/*
 * Drives each arrow rotation started by CustTypeChooseAdapter.startRotation, with one instance per
 * tap, and reaches the activity through the adapter's activity field.
 */
package com.fensatra.t1fxzyb.activity;

import android.animation.Animator;

import app.order.TreeNode;

// Toggles the node once the arrow animation ends and loads its children on first expand.
class CustTypeChooseRotationListener implements Animator.AnimatorListener {
    final CustTypeChooseAdapter adapter;
    final TreeNode node;
    /**
     * Set on cancel so that an end callback arriving after a cancel does not toggle the node a
     * second time.
     */
    private boolean cancelled;

    CustTypeChooseRotationListener(CustTypeChooseAdapter adapter, TreeNode treeNode) {
        this.adapter = adapter;
        this.node = treeNode;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.cancelled = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (this.cancelled) {
            return;
        }
        this.node.setExpanded(!this.node.isExpanded());
        if (this.node.getChildren() == null && this.node.isExpanded()) {
            CustTypeChoose.expandNode(this.adapter.activity, this.node);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
        // A cancelled rotation still flips the node, because startRotation reads isExpanded right
        // after the cancel to pick its new target.
        this.node.setExpanded(!this.node.isExpanded());
        if (this.node.getChildren() == null && this.node.isExpanded()) {
            CustTypeChoose.expandNode(this.adapter.activity, this.node);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
