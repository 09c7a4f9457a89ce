/*
 * Draws a list of strings with the selected row centred between two lines, and tracks touch drags
 * to change the selection. selectedPosition and scrollOffset together place every row. A drag adds
 * to the offset, and each half row passed shifts the selection and pulls the offset back by a row.
 * On release the offset snaps to zero and the listener gets the selected index. setItems and
 * setSelectedPosition also reset the offset.
 */
package com.garrolix.libs.android.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: rows of text, the selected one in the middle between two lines.
 * Dragging moves the rows; on release the wheel settles on the nearest row and reports it.
 */
public class WheelView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Number of rows that fit in the preferred height.
     */
    private static final int VISIBLE_ROWS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<String> items = new ArrayList<>();
    /**
     * Index of the centred row; it stays within the list and is 0 when the list is empty.
     */
    private int selectedPosition = 0;
    private OnItemSelectedListener listener = null;

    /**
     * Set in init to 2.4 times the 16sp text size, for example 38.4px at density 1.
     */
    private float rowHeight;
    /**
     * Vertical shift of all rows from their resting places, in pixels; a positive value moves them
     * down.
     */
    private float scrollOffset = 0;
    private float lastY = 0;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        rowHeight = textSize * 2.4f;
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(textSize * 1.1f);
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public void setItems(List<String> items) {
        // The caller's list is kept by reference, not copied.
        this.items = items == null ? new ArrayList<>() : items;
        if (selectedPosition >= this.items.size()) {
            // A selection past the end moves to the last row; an empty list leaves it at 0.
            selectedPosition = Math.max(0, this.items.size() - 1);
        }
        scrollOffset = 0;
        invalidate();
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored, and so is every position when the list is empty.
        if (position < 0 || position >= items.size()) {
            return;
        }
        selectedPosition = position;
        scrollOffset = 0;
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is five rows plus padding, for example 192px at density 1 with no
        // padding; the width comes from the parent's spec.
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, linePaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, linePaint);

        // Three rows are drawn on each side of the centre, one more than fits, so rows sliding in
        // at the edges are visible.
        int half = VISIBLE_ROWS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedPosition + i;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            float y = centerY + i * rowHeight + scrollOffset;
            // Whichever row lies within half a row of the centre gets the larger, black paint.
            Paint paint = Math.abs(y - centerY) < rowHeight / 2 ? selectedPaint : textPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // y.
            canvas.drawText(items.get(index), centerX, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Whole rows scrolled past move the selection.
                while (scrollOffset > rowHeight / 2 && selectedPosition > 0) {
                    // Example: with rowHeight 38.4 and a 25px drag down, 25 > 19.2, so the
                    // selection moves up one row and the offset becomes -13.4.
                    selectedPosition--;
                    scrollOffset -= rowHeight;
                }
                // At the first or last row the loops stop, and the offset keeps following the
                // finger until release.
                while (scrollOffset < -rowHeight / 2 && selectedPosition < items.size() - 1) {
                    selectedPosition++;
                    scrollOffset += rowHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps the wheel back onto the selected row.
                scrollOffset = 0;
                invalidate();
                // Called on every release, whether or not the selection changed; an empty list
                // gives no call.
                if (listener != null && selectedPosition < items.size()) {
                    listener.onItemSelected(selectedPosition);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
