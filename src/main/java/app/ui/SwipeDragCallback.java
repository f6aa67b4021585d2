package app.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.g_2;

public abstract class SwipeDragCallback extends g_2.e_2 {

    private int dragDirs;
    private int swipeDirs;

    /**
     * Undoes the fade applied in ᵢ, so the item view ends fully opaque.
     */
    private void resetAlpha(RecyclerView.f0_2 viewHolder) {
        viewHolder.ʻ.setAlpha(1.0F);
    }

    public SwipeDragCallback(int dragDirs, int swipeDirs) {
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public void ʽ(RecyclerView view, RecyclerView.f0_2 viewHolder) {
        // Alpha is restored before super; the adapter's י() is then called only while view.ʼˊ() is
        // false.
        this.resetAlpha(viewHolder);
        super.ʽ(view, viewHolder);
        if (!view.ʼˊ()) {
            view.getAdapter().י();
        }
    }

    @Override
    public void ᐧᐧ(RecyclerView.f0_2 viewHolder, int actionState) {
        // A non-zero actionState makes any focused view inside the item give up focus.
        if (actionState != 0) {
            View focused = viewHolder.ʻ.findFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    @Override
    public int ˎ(RecyclerView recyclerView, RecyclerView.f0_2 viewHolder) {
        // dragDirs and swipeDirs are passed straight through as direction flags.
        return g_2.e_2.ᵔ(this.dragDirs, this.swipeDirs);
    }

    @Override
    public boolean ᐧ() {
        // Swiping is enabled only when some swipe direction was given.
        return this.swipeDirs != 0;
    }

    @Override
    public boolean ᴵ() {
        // Dragging is enabled only when some drag direction was given.
        return this.dragDirs != 0;
    }

    @Override
    public void ᵢ(Canvas canvas, RecyclerView recyclerView, RecyclerView.f0_2 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Fades with horizontal distance: dX of half the width gives alpha 0.5, and the full width
        // gives 0.
        if (actionState == 1) {
            float alpha = 1.0F - Math.abs(dX) / (float) viewHolder.ʻ.getWidth();
            viewHolder.ʻ.setAlpha(alpha);
        }

        super.ᵢ(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean ﾞ(RecyclerView recyclerView, RecyclerView.f0_2 source, RecyclerView.f0_2 target) {
        // Moves between holders whose י() values differ are refused before canMoveTo is asked.
        return source.י() != target.י() ? false : this.canMoveTo(source, target);
    }

    public abstract boolean canMoveTo(RecyclerView.f0_2 source, RecyclerView.f0_2 target);

    public abstract void onItemDismissed(RecyclerView.f0_2 viewHolder);

    @Override
    public void ᴵᴵ(RecyclerView.f0_2 viewHolder, int direction) {
        this.onItemDismissed(viewHolder);
    }
}
