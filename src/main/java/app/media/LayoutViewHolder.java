/*
 * A RecyclerView view holder that caches child views by id and offers chained setters for text and
 * images, each of which returns the holder. All lookups go through findView, so each id found in
 * the layout is searched in the item view only once per holder.
 */
package app.media;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import image.ImageLoader;

public class LayoutViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> viewCache = new SparseArray<>();
    /**
     * Defaults to 1, the key the single-layout LayoutAdapter constructor uses. onCreateViewHolder
     * overwrites it.
     */
    private int viewType = 1;

    public LayoutViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The cast is unchecked, so asking for the wrong view class fails with a ClassCastException at
     * the caller's assignment. An id absent from the layout caches null, which reads as a miss and
     * is searched again on every call.
     */
    public <T extends View> T findView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    public LayoutViewHolder setText(int id, String value) {
        TextView view = findView(id);
        view.setText(value);
        return this;
    }

    public LayoutViewHolder setImageRes(int id, int resId) {
        ImageView view = findView(id);
        view.setImageResource(resId);
        return this;
    }

    public LayoutViewHolder setImageUrl(int id, String url) {
        ImageView view = findView(id);
        ImageLoader.load(url, view);
        return this;
    }

    /**
     * Sets an icon-font glyph (a string resource) on an icon text view.
     */
    public LayoutViewHolder setImage(int id, int glyphRes) {
        TextView view = findView(id);
        view.setText(glyphRes);
        return this;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
