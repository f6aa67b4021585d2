package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** 为每个 item 设置固定 Rect 偏移的 ItemDecoration */
public class RectItemDecoration extends RecyclerView.o_2 {

    private Rect padding;

    public RectItemDecoration(Rect rect) {
        // Kept by reference: later edits to this Rect apply at the next layout pass.
        this.padding = rect;
    }

    @Override
    public void ˈ(Rect outRect, View view, RecyclerView parent, RecyclerView.b0_2 state) {
        super.ˈ(outRect, view, parent, state);
        // Overwrites whatever super set, giving every item the same offsets.
        outRect.set(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
    }
}
