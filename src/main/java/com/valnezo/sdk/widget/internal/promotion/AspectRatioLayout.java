package com.valnezo.sdk.widget.internal.promotion;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Takes the width it is given and a height that keeps the aspect ratio; children get its size.
 */
public class AspectRatioLayout extends FrameLayout {
    private int aspectWidth = 1;
    private int aspectHeight = 1;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unknown image size (0 wide) gives no height rather than dividing by zero.
        int height = aspectWidth > 0 ? width * aspectHeight / aspectWidth : 0;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
