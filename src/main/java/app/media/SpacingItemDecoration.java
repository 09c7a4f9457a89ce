/*
 * Adds a fixed gap between RecyclerView items. With the default flags, every item gets the gap
 * below it and only adapter position 0 also gets it above, so neighbours are separated by a single
 * gap.
 */
package app.media;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private boolean useHorizontal = false;
    private boolean useVertical = true;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call sets every side to 0, so sides not assigned below stay without an offset.
        super.getItemOffsets(outRect, view, parent, state);
        // Left and right spacing apply only when useHorizontal is true, and it starts false.
        if (useHorizontal) {
            outRect.left = spacing;
            outRect.right = spacing;
        }
        if (useVertical) {
            outRect.bottom = spacing;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
