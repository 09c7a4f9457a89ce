package holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import image.ImageLoader;

/**
 * One list row: its inflated view and the child views looked up in it, cached by id. The holder
 * is kept as the row view's tag, so a recycled row reuses it.
 */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View itemView;

    public ViewHolder(Context context, ViewGroup parent, int layoutId) {
        itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        itemView.setTag(this);
    }

    /**
     * Returns the holder of a recycled row, or inflates a new row when there is none.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, parent, layoutId);
    }

    public View getItemView() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int id, CharSequence text) {
        TextView tv = getView(id);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextResource(int id, int stringId) {
        TextView tv = getView(id);
        tv.setText(stringId);
        return this;
    }

    public ViewHolder setImageResource(int id, int resId) {
        ImageView iv = getView(id);
        iv.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageDrawable(int id, Drawable drawable) {
        ImageView iv = getView(id);
        iv.setImageDrawable(drawable);
        return this;
    }

    public ViewHolder setImageUrl(int id, String url) {
        ImageView iv = getView(id);
        ImageLoader.load(url, iv);
        return this;
    }
}
