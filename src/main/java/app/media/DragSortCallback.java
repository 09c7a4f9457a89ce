/*
 * Lets the user reorder a LayoutAdapter's items by dragging in any of four directions, with
 * swiping turned off. onMove moves the item within the adapter's own list and tells the adapter.
 * The item being held is drawn at 1.2× scale until it is released.
 */
package app.media;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class DragSortCallback extends ItemTouchHelper.Callback {
    private LayoutAdapter<?> adapter;
    private RecyclerView.ViewHolder selectedViewHolder = null;

    public DragSortCallback(LayoutAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder1, RecyclerView.ViewHolder viewHolder2) {
        int fromPos = viewHolder1.getAdapterPosition();
        int toPos = viewHolder2.getAdapterPosition();
        // Adjacent swaps move one item while the others keep their order. Moving from 1 to 4 in
        // [a,b,c,d,e] gives [a,c,d,e,b], not the single exchange [a,e,c,d,b].
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(adapter.getItems(), i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(adapter.getItems(), i, i - 1);
            }
        }
        // notifyItemMoved describes the same move just made to the list, so the animation and the
        // data agree. Returning true confirms the move to ItemTouchHelper.
        adapter.notifyItemMoved(fromPos, toPos);
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so swiping is disabled, and onSwiped is left empty.
        int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        return dragFlags;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The previous holder is reset before the new one is stored. On release, ItemTouchHelper
        // passes a null holder, so the last item shrinks back and nothing stays enlarged.
        if (selectedViewHolder != null) {
            selectedViewHolder.itemView.setScaleX(1);
            selectedViewHolder.itemView.setScaleY(1);
        }
        selectedViewHolder = viewHolder;
        if (selectedViewHolder != null) {
            selectedViewHolder.itemView.setScaleX(1.2f);
            selectedViewHolder.itemView.setScaleY(1.2f);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }
}
