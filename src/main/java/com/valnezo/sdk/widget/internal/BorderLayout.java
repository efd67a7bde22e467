/*
 * A RelativeLayout that paints its own rounded border and optional fill behind its children. Every
 * setter only stores values, and onDraw reads them each time it draws, through one shared Paint.
 */
package com.valnezo.sdk.widget.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.valnezo.sdk.ui.DisplayUtils;

public class BorderLayout extends RelativeLayout {

    private Paint borderPaint = new Paint();
    private RectF borderBounds = new RectF();
    private boolean filled = false;
    private int fillColor = Color.WHITE;
    private boolean hasStrokeColor = false;
    private int strokeColor = Color.WHITE;
    /**
     * Raw pixels until setBorderWidth runs; only the setters convert from dp.
     */
    private float borderWidth = 1;
    /**
     * Any negative value means "auto": onDraw then uses half the shorter side, which gives fully
     * round ends.
     */
    private float cornerRadius = -1;

    public BorderLayout(Context context) {
        super(context);
        setWillNotDraw(false); // call onDraw when ViewGroup
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));
        // Gray stroke color used whenever no stroke color has been set.
        borderPaint.setColor(0xFFDEDEDE);
    }

    public void setFill(int color, boolean fill) {
        filled = fill;
        fillColor = color;
    }

    public void setStroke(int color, boolean hasColor) {
        hasStrokeColor = hasColor;
        strokeColor = color;
    }

    public void setBorderWidth(float width) {
        // Zero stays exactly 0, so onDraw skips the stroke; other values are taken as dp and
        // converted to pixels.
        borderWidth = width == 0 ? 0 : DisplayUtils.dpToPxExact(getContext(), width);
    }

    public void setCornerRadius(float radius) {
        // Zero gives square corners.
        this.cornerRadius = radius == 0 ? 0 : DisplayUtils.dpToPxExact(getContext(), radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A stroke is centered on its path, so the rectangle is inset by half the width to keep
        // the whole stroke inside the view: a 4px border on a 100x40 view uses bounds 2,2 to
        // 98,38.
        float borderSize = borderWidth / 2;
        borderBounds.set(borderSize, borderSize,
                width - borderSize,
                height - borderSize);
        float radius = cornerRadius >= 0 ? cornerRadius : (Math.min(width, height) / 2f);
        if (filled) {
            // The paint is shared, so its style is switched to FILL only for the fill and set back
            // to STROKE at once for the border below.
            borderPaint.setStyle(Paint.Style.FILL);
            borderPaint.setColor(fillColor);
            canvas.drawRoundRect(borderBounds, radius, radius, borderPaint);
            borderPaint.setStyle(Paint.Style.STROKE);
        }

        if (hasStrokeColor) {
            borderPaint.setColor(strokeColor);
        } else {
            borderPaint.setColor(0xFFDEDEDE);
        }

        // The stroke width is set on each draw because the constructor's 1dp width is only a
        // starting value.
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawRoundRect(borderBounds, radius, radius, borderPaint);
        }

        super.onDraw(canvas);
    }

}
