/*
 * A draggable, resizable crop rectangle that sits as a child of a layout and moves itself by
 * setting its own position and layout params. Touch events run beginDrag, updateDrag and endDrag
 * in that order. beginDrag picks the mode from the touched corner square and records the fixed
 * opposite corner, the starting size and the starting position. updateDrag turns raw finger motion
 * into a new rectangle, either through resizeForHandle or as a plain move. Every new rectangle
 * passes through setCropRect, which enforces minimum size, aspect ratio and bounds inside the
 * parent, and onDraw paints the border, the optional thirds grid and the corner brackets.
 */
package com.garrolix.libs.android.common.widgets.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CropView extends View {

    private final Paint gridPaint = new Paint();

    private int gridLineSize = 1;
    private int borderLineSize = 3;
    /**
     * Stroke width and length of the corner brackets; the length also sets the size of the touch
     * squares built in onSizeChanged.
     */
    private float cornerLineSize = 9;
    private float cornerLineWidth = 48;
    private int cornerColor = 0xFFFF0000;

    private int dragMode = 0;// 0:无 1:拖动 2:修改左上 3:修改左下 4:修改右上 5:修改右下

    //当修改大小时 作为基准的点
    private float anchorX = 0f;
    private float anchorY = 0f;

    /**
     * Width / height ratio to keep while resizing; any value at or below zero means free-form.
     */
    private float aspectRatio = -1;

    /**
     * Raw screen coordinates at touch down; deltas are taken from these because the view itself
     * moves during a drag, which would shift its local coordinates.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    private int widthAtDown;
    private int heightAtDown;
    private float startX;
    private float startY;

    /**
     * Corner hit areas in this view's local coordinates; they stay null until the first
     * onSizeChanged, so touches need the view to have been laid out.
     */
    private RectF topLeftRect = null;
    private RectF topRightRect = null;
    private RectF bottomLeftRect = null;
    private RectF bottomRightRect = null;

    private OnCropViewChangeListener listener = null;

    // 1: grid lines only while dragging, 2: grid lines always
    private int showGrid = 1;

    public interface OnCropViewChangeListener {
        void onCropViewChanged(CropView cropView, RectF cropRect, RectF cropRectPercent);
    }

    public CropView(Context context) {
        super(context);
        init();
    }

    private void init() {
        gridPaint.setAntiAlias(true);

        // Taken from the default 48 px corner length, giving 96 px, so at that length the four
        // corner squares touch but do not overlap; setCornerLineWidth does not change it later.
        setMinimumWidth((int) (cornerLineWidth * 2));
        setMinimumHeight((int) (cornerLineWidth * 2));
    }

    private void beginDrag(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        widthAtDown = getWidth();
        heightAtDown = getHeight();

        // Corner squares are tested in a fixed order, and a touch outside all of them starts a
        // move. The anchor is the opposite corner in parent coordinates, which stays fixed while
        // resizing.
        if (topLeftRect.contains(event.getX(), event.getY())) {
            dragMode = 2;
            anchorX = getX() + widthAtDown;
            anchorY = getY() + heightAtDown;
        } else if (topRightRect.contains(event.getX(), event.getY())) {
            dragMode = 4;
            anchorX = getX();
            anchorY = getY() + heightAtDown;
        } else if (bottomLeftRect.contains(event.getX(), event.getY())) {
            dragMode = 3;
            anchorX = getX() + widthAtDown;
            anchorY = getY();
        } else if (bottomRightRect.contains(event.getX(), event.getY())) {
            dragMode = 5;
            anchorX = getX();
            anchorY = getY();
        } else {
            dragMode = 1;
        }

        touchDownRawX = x;
        touchDownRawY = y;

        startX = getX();
        startY = getY();
    }

    private void updateDrag(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        float dx = x - touchDownRawX;
        float dy = y - touchDownRawY;

        float tempWidth = 0f;
        float tempHeight = 0f;

        // Dragging a left or top handle outward gives a negative delta, which grows the size: with
        // widthAtDown 400 and dx -50, the top-left handle yields width 450.
        if (dragMode == 2) {
            tempWidth = widthAtDown - dx;
            tempHeight = heightAtDown - dy;
            resizeForHandle(tempWidth, tempHeight, dragMode);
        } else if (dragMode == 4) {
            tempWidth = widthAtDown + dx;
            tempHeight = heightAtDown - dy;
            resizeForHandle(tempWidth, tempHeight, dragMode);
        } else if (dragMode == 3) {
            tempWidth = widthAtDown - dx;
            tempHeight = heightAtDown + dy;
            resizeForHandle(tempWidth, tempHeight, dragMode);
        } else if (dragMode == 5) {
            tempWidth = widthAtDown + dx;
            tempHeight = heightAtDown + dy;
            resizeForHandle(tempWidth, tempHeight, dragMode);
        } else if (dragMode == 1) {
            // A move keeps the current size and offsets the start position; setCropRect then
            // clamps it inside the parent.
            setCropRect(startX + dx, startY + dy, getWidth(), getHeight());
        }

        if (listener != null) {
            listener.onCropViewChanged(this, getCropRect(), getCropRectPercent());
        }
    }

    private void endDrag(MotionEvent event) {
        dragMode = 0;
    }

    /**
     * Trims the longer side to fit the ratio: with ratio 1.5, 300 x 300 becomes 300 x 200 and 600
     * x 300 becomes 450 x 300. The position is then worked back from the anchor so the corner
     * opposite the handle stays put; for top-left the new origin is the anchor minus the size.
     */
    private void resizeForHandle(float tempWidth, float tempHeight, int dragMode) {
        if (aspectRatio > 0) {
            float ratio = 1f * tempWidth / tempHeight;
            if (ratio > aspectRatio) {
                tempWidth = (int) (aspectRatio * tempHeight);
            } else if (ratio < aspectRatio) {
                tempHeight = (int) (tempWidth / aspectRatio);
            }
        }

        float newPostionX = 0;
        float newPostionY = 0;

        if (dragMode == 2) {
            newPostionX = anchorX - tempWidth;
            newPostionY = anchorY - tempHeight;
        } else if (dragMode == 4) {
            newPostionX = anchorX;
            newPostionY = anchorY - tempHeight;
        } else if (dragMode == 3) {
            newPostionX = anchorX - tempWidth;
            newPostionY = anchorY;
        } else if (dragMode == 5) {
            newPostionX = anchorX;
            newPostionY = anchorY;
        }

        setCropRect(newPostionX, newPostionY, tempWidth, tempHeight);
    }

    /**
     * Takes fractions of the parent size, not the 0 to 100 values returned by getCropRectPercent:
     * 0.25 of a 1080 px parent gives 270. Does nothing while detached.
     */
    public void setCropRectPercent(float xp, float yp, float wp, float hp) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        setCropRect((int) (parentWidth * xp), (int) (parentHeight * yp), (int) (parentWidth * wp), (int) (parentHeight * hp));
    }

    /**
     * Works in order: raise to the minimum size, trim to the aspect ratio, then clamp the position
     * so the box starts at or after 0 and ends at or before the parent's edge. Size is not limited
     * to the parent, so a box wider than it gets a negative x. Example: parent 1080, width 600, l
     * 700 gives x 480.
     */
    public void setCropRect(float l, float t, float width, float height) {
        if (width < getMinimumWidth()) {
            width = getMinimumWidth();
        }

        if (height < getMinimumHeight()) {
            height = getMinimumHeight();
        }

        if (aspectRatio > 0) {
            float ratio = 1f * width / height;
            if (ratio > aspectRatio) {
                width = (int) (aspectRatio * height);
            } else if (ratio < aspectRatio) {
                height = (int) (width / aspectRatio);
            }
        }

        ViewGroup cropLayout = (ViewGroup) getParent();

        if (cropLayout == null) {
            return;
        }

        ViewGroup.LayoutParams lp = getLayoutParams();

        int cropLayoutWidth = cropLayout.getWidth();
        int cropLayoutHeight = cropLayout.getHeight();

        float newX = l;
        float newY = t;
        float newWidth = width;
        float newHeight = height;

        if (newX < 0) {
            newX = 0;
        }

        if (newY < 0) {
            newY = 0;
        }

        if (newX > cropLayoutWidth - newWidth) {
            newX = cropLayoutWidth - newWidth;
        }

        if (newY > cropLayoutHeight - newHeight) {
            newY = cropLayoutHeight - newHeight;
        }

        lp.width = (int) newWidth;
        lp.height = (int) newHeight;

        setX(newX);
        setY(newY);

        // Setting layout params requests a new layout, which resizes the view and in turn rebuilds
        // the corner squares in onSizeChanged.
        setLayoutParams(lp);
    }

    public RectF getCropRect() {
        return new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    /**
     * Reports edges as percentages from 0 to 100 of the parent's size: a left of 270 in a 1080 px
     * parent gives 25. Returns null when detached.
     */
    public RectF getCropRectPercent() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return null;
        }

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        RectF cropRectPercent = getCropRect();
        cropRectPercent.left = cropRectPercent.left * 100f / parentWidth;
        cropRectPercent.top = cropRectPercent.top * 100f / parentHeight;
        cropRectPercent.right = cropRectPercent.right * 100f / parentWidth;
        cropRectPercent.bottom = cropRectPercent.bottom * 100f / parentHeight;

        return cropRectPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();

        float widthPiece = width / 3f;
        float heightPiece = height / 3f;

        gridPaint.setColor(Color.WHITE);

        // Lines sit at 0, 1/3, 2/3 and the full width and height. Indices 0 and 3 form the border
        // and are always drawn, while 1 and 2 are the inner grid, shown according to showGrid and
        // whether a drag is active.
        for (int i = 0; i < 4; ++i) {
            float x = i * widthPiece;
            float y = i * heightPiece;

            gridPaint.setStrokeWidth(i == 0 || i == 3 ? borderLineSize : gridLineSize);

            boolean flag = showGrid == 1 && dragMode != 0;
            flag = flag || showGrid == 2;

            if (i == 0 || i == 3 || flag) {
                canvas.drawLine(0, y, width, y, gridPaint);
                canvas.drawLine(x, 0, x, height, gridPaint);
            }
        }

        gridPaint.setStrokeWidth(cornerLineSize);
        gridPaint.setColor(cornerColor);

        canvas.drawLine(0, 0, cornerLineWidth, 0, gridPaint);
        canvas.drawLine(0, 0, 0, cornerLineWidth, gridPaint);

        canvas.drawLine(width - cornerLineWidth, 0, width, 0, gridPaint);
        canvas.drawLine(width, 0, width, cornerLineWidth, gridPaint);

        canvas.drawLine(0, height, cornerLineWidth, height, gridPaint);
        canvas.drawLine(0, height - cornerLineWidth, 0, height, gridPaint);

        canvas.drawLine(width - cornerLineWidth, height, width, height, gridPaint);
        canvas.drawLine(width, height - cornerLineWidth, width, height, gridPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuilt on each size change so the hit squares stay at the current corners.
        topLeftRect = new RectF(0, 0, cornerLineWidth, cornerLineWidth);
        topRightRect = new RectF(w - cornerLineWidth, 0, w, cornerLineWidth);
        bottomLeftRect = new RectF(0, h - cornerLineWidth, cornerLineWidth, h);
        bottomRightRect = new RectF(w - cornerLineWidth, h - cornerLineWidth, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateDrag(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag(event);
                break;
        }

        // The parent is redrawn too because its dimming layer cuts holes at this view's bounds,
        // which change while dragging.
        postInvalidate();
        ((ViewGroup) getParent()).postInvalidate();

        // Claiming every event keeps MOVE and UP coming to this view after DOWN.
        return true;
    }

    /**
     * Reapplies the current bounds so the new ratio takes effect at once.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        setCropRect(getX(), getY(), getWidth(), getHeight());
    }

    public void setBorderLineSize(int borderLineSize) {
        this.borderLineSize = borderLineSize;
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
    }

    public void setCornerLineSize(int cornerLineSize) {
        this.cornerLineSize = cornerLineSize;
    }

    public void setCornerLineWidth(int cornerLineWidth) {
        this.cornerLineWidth = cornerLineWidth;
    }

    public void setGridLineSize(int gridLineSize) {
        this.gridLineSize = gridLineSize;
    }

    public void setOnCropViewChangeListenr(OnCropViewChangeListener listener) {
        this.listener = listener;
    }

    public void setShowGrid(int showGrid) {
        this.showGrid = showGrid;
        postInvalidate();
    }
}
