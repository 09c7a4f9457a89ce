/*
 * Hosts movable crop boxes and dims everything outside them. addCropViewWithRatio builds a
 * CropView sized from the ratio, copies this layout's styling into it and adds it as a child. Once
 * posted, it is centred through setCropRect. Each box's changes come back through
 * notifyCropChanged and go to one layout-level listener along with the child's index. onDraw
 * paints a translucent layer over the whole area with a hole at every child's bounds, and the
 * index-based getters read a child's rectangle back.
 */
package com.garrolix.libs.android.common.widgets.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.resources.StyleableIds;

public class CropLayout extends FrameLayout {

    private final Paint fillPaint = new Paint();
    private final Path cropPath = new Path();
    /**
     * ARGB colour of the dimming layer drawn outside the crop boxes; the default is a translucent
     * black.
     */
    private int colorLayer = 0x66000000;

    private int cornerColor = 0xFFFFFFFF;
    private boolean showGrid = true;

    private int gridLineSize = 1;
    private int borderLineSize = 3;
    private int cornerLineSize = 9;
    private int cornerLineWidth = 48;

    private OnCropLayoutChangeListener layoutChangeListener;

    public interface OnCropLayoutChangeListener {
        void onCropLayoutChanged(int index, CropView cropView, RectF cropRect, RectF cropRectPercent);
    }

    public CropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, -1, -1);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // ViewGroups skip onDraw by default, so without this the dimming layer would never be
        // painted.
        setWillNotDraw(false);
        if (attrs != null) {
            // Attributes not set in XML fall back to the field defaults above.
            TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.cropLayout, defStyleAttr, defStyleRes);
            colorLayer = array.getColor(StyleableIds.cropLayoutColorLayer, colorLayer);
            cornerColor = array.getColor(StyleableIds.cropLayoutCornerColor, cornerColor);
            showGrid = array.getBoolean(StyleableIds.cropLayoutShowGrid, showGrid);
            gridLineSize = array.getDimensionPixelSize(StyleableIds.cropLayoutGridLineSize, gridLineSize);
            borderLineSize = array.getDimensionPixelSize(StyleableIds.cropLayoutBorderLineSize, borderLineSize);
            cornerLineSize = array.getDimensionPixelSize(StyleableIds.cropLayoutCornerLineSize, cornerLineSize);
            cornerLineWidth = array.getDimensionPixelSize(StyleableIds.cropLayoutCornerLineWidth, cornerLineWidth);
            array.recycle();
        }

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(colorLayer);
        fillPaint.setAntiAlias(true);
        // Even-odd filling leaves any area covered by an even number of rectangles unpainted,
        // which turns the child rectangles added in onDraw into holes.
        cropPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public CropView addCropView() {
        return addCropViewWithRatio(-1f);
    }

    /**
     * Sizes the box from the ratio (width / height) with 400 px as the shorter side: 1.5 gives 600
     * x 400, 0.5 gives 400 x 800, and zero or negative gives a free-form 400 x 400.
     */
    public CropView addCropViewWithRatio(float ratio) {
        int width = 400;
        int height = 400;

        if (ratio > 0) {
            if (ratio > 1) {
                width = (int) (400 * ratio);
                height = 400;
            } else {
                width = 400;
                height = (int) (400 / ratio);
            }
        } else {
            width = 400;
            height = 400;
        }

        CropView cropView = new CropView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        cropView.setLayoutParams(lp);
        cropView.setShowGrid(1);
        cropView.setGridLineSize(gridLineSize);
        cropView.setBorderLineSize(borderLineSize);
        cropView.setCornerLineSize(cornerLineSize);
        cropView.setCornerLineWidth(cornerLineWidth);
        cropView.setCornerColor(cornerColor);

        // Centres the box: in a 1080 px wide layout a 600 px box gets l = 240. Before this layout
        // is measured getWidth() is 0, so the offset comes out negative.
        float l = (getWidth() - width) / 2f;
        float t = (getHeight() - height) / 2f;

        cropView.setX(l);
        cropView.setY(t);

        cropView.setOnCropViewChangeListenr((v, cropRect, cropRectPercent) -> notifyCropChanged(v, cropRect, cropRectPercent));

        // The view has no parent yet, so setCropRect inside setAspectRatio returns early and only
        // the ratio is stored here.
        cropView.setAspectRatio(ratio);

        addView(cropView);

        final float w = width;
        final float h = height;
        final float L = (getWidth() - w) / 2f;
        final float T = (getHeight() - h) / 2f;
        // Deferred until after addView so setCropRect can read the parent's size, apply the ratio
        // and clamp the box inside it.
        cropView.post(() -> applyCropRect(cropView, L, T, w, h));

        postInvalidate();
        return cropView;
    }

    /**
     * Finds the box's child index by identity, so listeners get the same index that getCropRectAt
     * accepts; a view that is not a child reports nothing.
     */
    private void notifyCropChanged(CropView cropView, RectF cropRect, RectF cropRectPercent) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) == cropView) {
                if (layoutChangeListener != null) {
                    layoutChangeListener.onCropLayoutChanged(i, cropView, cropRect, cropRectPercent);
                }
                break;
            }
        }
    }

    private static void applyCropRect(CropView cropView, float l, float t, float w, float h) {
        cropView.setCropRect(l, t, w, h);
    }

    public RectF getCropRectAt(int index) {
        CropView cropView = (CropView) getChildAt(index);
        return cropView.getCropRect();
    }

    public RectF getCropRectPercentAt(int index) {
        CropView cropView = (CropView) getChildAt(index);
        return cropView.getCropRectPercent();
    }

    public RectF getCropRect() {
        return getCropRectAt(0);
    }

    public RectF getCropRectPercent() {
        return getCropRectPercentAt(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getChildCount() <= 0) {
            return;
        }

        cropPath.reset();

        // Outer rectangle over the whole layout; each child rectangle added below cuts a hole in
        // it. Where two boxes overlap, the area is covered three times and is dimmed again.
        cropPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            Path childPath = new Path();
            childPath.addRect(view.getX(), view.getY(), view.getX() + view.getWidth(), view.getY() + view.getHeight(), Path.Direction.CW);
            cropPath.addPath(childPath);
        }

        cropPath.close();

        canvas.drawPath(cropPath, fillPaint);
    }

    public void setColorLayer(int colorLayer) {
        this.colorLayer = colorLayer;
        this.fillPaint.setColor(colorLayer);
    }

    public void setOnCropLayoutChangeListenr(OnCropLayoutChangeListener layoutChangeListener) {
        this.layoutChangeListener = layoutChangeListener;
    }
}
