/*
 * Base ItemTouchHelper callback built from fixed drag and swipe direction flags; a zero flag set
 * turns that gesture off. Subclasses decide whether a move is allowed and handle swiped items.
 * Swipes fade the item with horizontal travel, and clearView restores opacity and refreshes the
 * whole adapter when interaction ends.
 */
package app.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public abstract class SwipeDragCallback extends ItemTouchHelper.Callback {

    private int dragDirs;
    private int swipeDirs;

    /**
     * Undoes the fade applied in onChildDraw, so the item view ends fully opaque.
     */
    private void resetAlpha(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(1.0F);
    }

    public SwipeDragCallback(int dragDirs, int swipeDirs) {
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    @Override
    public void clearView(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
        // Alpha is restored before super; the adapter's notifyDataSetChanged() is then called only while view.isComputingLayout() is
        // false.
        this.resetAlpha(viewHolder);
        super.clearView(view, viewHolder);
        // Skipped while the RecyclerView is computing a layout, because adapter notifications then
        // raise an IllegalStateException.
        if (!view.isComputingLayout()) {
            view.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != 0) {
            // A non-zero state means a drag or swipe is starting (0 is idle), so any focused child
            // in the item loses focus first.
            View focused = viewHolder.itemView.findFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(this.dragDirs, this.swipeDirs);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return this.swipeDirs != 0;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return this.dragDirs != 0;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is ACTION_STATE_SWIPE; alpha falls linearly with travel, e.g. dX -270 on a 1080-wide
        // item gives 0.75.
        if (actionState == 1) {
            float alpha = 1.0F - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moves between holders whose getItemViewType() values differ are refused before canMoveTo is asked.
        return source.getItemViewType() != target.getItemViewType() ? false : this.canMoveTo(source, target);
    }

    public abstract boolean canMoveTo(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

    public abstract void onItemDismissed(RecyclerView.ViewHolder viewHolder);

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so every enabled swipe direction dismisses the item.
        this.onItemDismissed(viewHolder);
    }
}
