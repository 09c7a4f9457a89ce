/*
 * Adapts a list of items to rows that all use one layout. getView passes convertView and the
 * layout to ViewHolder.get, lets the subclass's bind fill the holder for that item and position,
 * and returns the holder's view. The item list is read on every getCount and getItem call, so
 * changes to it show once notifyDataSetChanged is called.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import holder.ViewHolder;

/**
 * ListView or GridView adapter where every row uses the same layout. Subclasses fill a row in
 * bind.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    private final int layoutId;

    public CommonAdapter(Context context, int layoutId) {
        this(context, layoutId, new ArrayList<>());
    }

    public CommonAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        // The caller's list is stored itself, not copied.
        this.items = items;
    }

    public abstract void bind(ViewHolder holder, T item, int position);

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId);
        bind(holder, getItem(position), position);
        return holder.getItemView();
    }
}
