/*
 * Gives every RecyclerView item the same offsets, taken field by field from the Rect passed in.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** 为每个 item 设置固定 Rect 偏移的 ItemDecoration */
public class RectItemDecoration extends RecyclerView.ItemDecoration {

    private Rect padding;

    public RectItemDecoration(Rect rect) {
        this.padding = rect;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The stored Rect is read on each call, so changes made to it later apply at the next
        // layout.
        outRect.set(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
    }
}
