package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An item touch callback that enables basic drag & drop and swiping of items.<br/>
 * <br/>
 * Expects the <code>RecyclerView.Adapter</code> to listen for {@link ItemMoveListener}
 * callbacks and the <code>RecyclerView.ViewHolder</code> to implement
 * {@link ItemTouchViewHolder}.
 */
public class SwipeDragCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

    /**
     * Receives every move; its boolean result is not used here.
     */
    private final ItemMoveListener moveListener;

    public SwipeDragCallback(ItemMoveListener itemListener) {
        moveListener = itemListener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items of different view types never swap, so a drag can't carry an item into another
        // section.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        moveListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * Nothing happens on swipe here; removing or restoring the item is left to other code.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;
        // Grid lists can drag in all four directions and have no swipe. Linear lists drag
        // vertically and swipe sideways.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // up, down, left and right
            dragFlags = 15;
            swipeFlags = 0;
        } else {
            // up and down; swiping start and end
            dragFlags = 3;
            swipeFlags = 48;
        }
        return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // fade the item out while it is swiped
        if (actionState == 1) {
            // Alpha falls linearly with horizontal distance. For example, a 400 px wide item
            // dragged 100 px has alpha 1 - 100/400 = 0.75, and reaches 0 at 400 px.
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The view holder hears onItemSelected before the superclass handles the state change.
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fading applied while swiping, because recycled views would otherwise keep a
        // partial alpha.
        viewHolder.itemView.setAlpha(1);

        if (viewHolder instanceof ItemTouchViewHolder) {

            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    public interface ItemMoveListener {
        boolean onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Implemented by view holders that react when their item is selected
     * for a drag or swipe and when that interaction ends.
     */
    public interface ItemTouchViewHolder {
        void onItemSelected();
        /**
         * Called when the drag or swipe interaction has ended.
         * In this callback you should restore the item view to its original state.
         */
        void onItemClear();
    }

}
