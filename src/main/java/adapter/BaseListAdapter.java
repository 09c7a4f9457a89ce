package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import holder.ViewHolder;

/**
 * ListView adapter with one layout per row type. Each item tells its row type; addItemType
 * registers the layout of a type and whether its rows are pinned section headers (for
 * PinnedSectionListView). Subclasses fill a row in bind.
 */
public abstract class BaseListAdapter<T extends BaseListAdapter.AttemptCounter> extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * An item of this adapter. getType is the row type. A class whose getType already means
     * something else (TranscodeOptions keeps the record kind there) gives the row type through
     * getItemType instead; the adapter reads getItemType.
     */
    public interface AttemptCounter {
        int getType();

        default int getItemType() {
            return getType();
        }
    }

    protected Context context;
    protected List<T> items = new ArrayList<>();
    private final SparseArray<Integer> layouts = new SparseArray<>();
    private final SparseBooleanArray pinnedTypes = new SparseBooleanArray();
    private int typeCount = 1;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract void bind(ViewHolder holder, T item, int position, int viewType);

    public BaseListAdapter<T> addItemType(int type, int layoutId, boolean pinned) {
        layouts.put(type, layoutId);
        pinnedTypes.put(type, pinned);
        typeCount = Math.max(typeCount, type + 1);
        return this;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
     */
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return typeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return pinnedTypes.get(viewType, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layouts.get(viewType));
        bind(holder, getItem(position), position, viewType);
        return holder.getItemView();
    }
}
