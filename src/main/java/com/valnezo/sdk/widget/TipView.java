/*
 * A rounded, pill-shaped label that shows two text views side by side. onDraw fills a round
 * rectangle the size of the view before the children draw, so the text sits on that background.
 * applyConfig supplies the background color and the default text colors that both setters fall
 * back to when they get a null color.
 */
package com.valnezo.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.visible.config.DTImageViewConfigProvider;

public class TipView extends LinearLayout {
    private Paint backgroundPaint = new Paint();
    private RectF bounds = new RectF();

    private TextView primaryText;
    private int primaryTextColor;
    private TextView secondaryText;
    private int secondaryTextColor;

    public TipView(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so without this the pill background would never be
        // painted.
        setWillNotDraw(false);
        int h = DisplayUtils.dpToPx(context, 11);
        // The horizontal padding (11dp) is the same on both sides, and the vertical padding is
        // uneven: 3dp on top and 2dp below.
        setPadding(h, DisplayUtils.dpToPx(context, 3), h, DisplayUtils.dpToPx(context, 2));
        backgroundPaint.setStyle(Paint.Style.FILL);

        primaryText = new TextView(context);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // This right margin is the only gap between the two texts, because the second view is
        // added with default params.
        lp.rightMargin = DisplayUtils.dpToPx(context, 7);
        primaryText.setLayoutParams(lp);
        addView(primaryText);

        secondaryText = new TextView(context);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        addView(secondaryText);
    }

    /**
     * Call this before either setter is given a null color; until it runs, both default color
     * fields hold 0 and null-colored text gets color 0.
     */
    public void applyConfig(DTImageViewConfigProvider provider) {
        backgroundPaint.setColor(provider.tipBackground());
        primaryTextColor = provider.tipText1();
        secondaryTextColor = provider.tipText2();
    }

    public void setPrimaryText(String text, Integer color) {
        primaryText.setText(text);
        // A non-null color is unboxed and used as is; null picks the default stored by
        // applyConfig.
        primaryText.setTextColor(color == null ? primaryTextColor : color);
    }

    public void setSecondaryText(String text, Integer color) {
        secondaryText.setText(text);
        secondaryText.setTextColor(color == null ? secondaryTextColor : color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
        // Half the shorter side gives fully round ends: a 120x30 view gets radius 15.
        float radius = Math.min(width, height) / 2f;
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        // The background is drawn before super.onDraw, which keeps the pill underneath anything
        // the superclass draws.
        super.onDraw(canvas);
    }

}
