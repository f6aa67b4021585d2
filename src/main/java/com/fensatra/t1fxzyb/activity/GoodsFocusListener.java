/*
 * Focus listener that keeps the edit field, activity, bill item, row position, index and image for
 * one goods row, and passes them with the focused view and flag to a static handler in the
 * activity's item holder.
 */
package com.fensatra.t1fxzyb.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.bill.BillItem;

public final class GoodsFocusListener implements View.OnFocusChangeListener {
    public final EditText editText;

    public final GoodsSelectListActivity activity;

    public final BillItem billItem;

    public final int position;
    public final int index;
    public final ImageView imageView;

    public GoodsFocusListener(EditText editText, GoodsSelectListActivity goodsSelectListActivity, BillItem billItem, int position, int index, ImageView imageView) {
        this.editText = editText;
        this.activity = goodsSelectListActivity;
        this.billItem = billItem;
        this.position = position;
        this.index = index;
        this.imageView = imageView;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // All work is delegated; this class only carries the row's values to the handler.
        GoodsSelectListActivity.ItemAdapter.ItemHolder.onEditFocusChange(this.editText, this.activity, this.billItem, this.position, this.index, this.imageView, view, hasFocus);
    }
}
