/*
 * Draws a copy of the current section header over the top of the list as it scrolls. The list
 * listens to its own scroll events and forwards them to any listener set through
 * setOnScrollListener. Each onScroll runs updatePinnedView, which finds the header, binds and lays
 * out pinnedView, and computes pinnedOffset. dispatchDraw then paints that view over the children.
 * A data-set observer on the adapter drops pinnedView, so the next scroll rebinds it.
 */
package com.garrolix.libs.android.common.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the current section header drawn at its top. Rows whose view type the
 * adapter reports as pinned are section headers.
 */
public class PinnedSectionListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Adapters that have section headers tell which view types are headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Takes a view type from getItemViewType, not a position.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Listener set by callers; the list keeps itself as the real scroll listener.
     */
    private OnScrollListener userScrollListener = null;
    private View pinnedView = null;
    /**
     * Adapter position of the bound header, or -1 when nothing is pinned.
     */
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how far the next header pushes the pinned view up.
     */
    private int pinnedOffset = 0;

    // Drops the pinned view when the data changes, so the next scroll pass rebinds it.
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedView = null;
        }

        @Override
        public void onInvalidated() {
            pinnedView = null;
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Registers the list itself through super, going round the override below, so a caller's
        // listener cannot replace it.
        super.setOnScrollListener(this);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so only changes in the current
        // adapter drop the pinned view.
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        pinnedView = null;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinnedView(firstVisibleItem, visibleItemCount);
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // Positions outside the adapter are never pinned, and neither are rows of adapters without
        // the interface.
        if (!(adapter instanceof PinnedSectionListAdapter) || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        // Subtracting the list's header views gives an adapter position. If the result is
        // negative, the loop finds no section.
        int first = firstVisibleItem - getHeaderViewsCount();
        int section = -1;
        // Walks upward from the first visible row to the nearest header at or above it.
        for (int i = first; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // Nothing is pinned while the header itself is fully in place at the top.
        View firstChild = getChildAt(0);
        if (section < 0 || (section == first && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // The old view is passed back for reuse only when the new header has the same view
            // type as the previous one.
            pinnedView = adapter.getView(section, pinnedView != null && adapter.getItemViewType(section) == adapter.getItemViewType(Math.max(pinnedPosition, 0)) ? pinnedView : null, this);
            // Measured to the list's inner width with free height, and laid out at its own origin
            // because dispatchDraw translates the canvas.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // The next header pushes the pinned one up as it arrives.
        pinnedOffset = 0;
        // Only the first header after the top row is checked. Example: pinned height 40, top
        // padding 0 and the next header's top at 25 give an offset of -15, drawing the pinned view
        // 15 pixels higher.
        for (int i = 1; i < visibleItemCount; i++) {
            if (isPinned(adapter, first + i)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedView.getHeight() + getPaddingTop()) {
                    pinnedOffset = next.getTop() - pinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            // Drawn after the children so that it covers them; the canvas is restored so the
            // translation does not carry into later drawing.
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
