/*
 * A generic RecyclerView adapter that picks each row's layout from its item's getItemType. That
 * value serves both as the view type and as the key into a map of layout resource ids, filled by
 * the one-argument constructor (key 1) or by setLayoutId. Subclasses supply only bindItem. The
 * list is held by reference, so changes made through getItems, as DragSortCallback makes, act on
 * the adapter's data directly and need the matching notify call.
 */
package app.media;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class LayoutAdapter<T extends TypedEntry> extends RecyclerView.Adapter<LayoutViewHolder> {
    private SparseIntArray layoutIds = new SparseIntArray();
    private List<T> items = new ArrayList<>();

    public LayoutAdapter() {
    }

    public LayoutAdapter(int resId) {
        layoutIds.put(1, resId);
    }

    public List<T> getItems() {
        return items;
    }

    public abstract void bindItem(LayoutViewHolder holder, T item, int position, int viewType);

    @Override
    public void onBindViewHolder(LayoutViewHolder holder, int position) {
        T item = items.get(position);
        int viewType = item.getItemType();
        bindItem(holder, item, position, viewType);
    }

    @Override
    public LayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type that items can report must have a layout registered first, because
        // SparseIntArray.get returns 0 for an unknown key.
        int resId = layoutIds.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        LayoutViewHolder holder = new LayoutViewHolder(view);
        holder.setViewType(viewType);
        return holder;
    }

    /**
     * The reference is swapped with no notify call, so the caller must notify the adapter
     * afterwards.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setLayoutId(int viewType, int resId) {
        layoutIds.put(viewType, resId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        TypedEntry entry = getItems().get(position);
        return entry.getItemType();
    }
}
