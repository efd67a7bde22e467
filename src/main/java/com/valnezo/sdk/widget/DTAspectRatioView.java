/*
 * Sizes a view from the intrinsic aspect ratio of its AnimatedImageDrawable background when the
 * parent leaves at least one dimension open, capping tall and wide results. In every other case,
 * View's default measuring is used.
 */
package com.valnezo.sdk.widget;

import android.content.Context;
import android.view.View;

import com.valnezo.sdk.ui.AnimatedImageDrawable;
import com.valnezo.sdk.ui.DisplayUtils;

/** 按背景图的宽高比测量尺寸，并限制最大宽高比 */
public class DTAspectRatioView extends View {

    public DTAspectRatioView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthType = MeasureSpec.getMode(widthMeasureSpec);
        int heightType = MeasureSpec.getMode(heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        boolean widthExact = (widthType == MeasureSpec.EXACTLY);
        boolean heightExact = (heightType == MeasureSpec.EXACTLY);
        boolean widthAtMost = (widthType == MeasureSpec.AT_MOST);
        boolean heightAtMost = (heightType == MeasureSpec.AT_MOST);

        int width = 0, height = 0;

        // Only an AnimatedImageDrawable background with at least one non-exact dimension is
        // measured here; everything else falls through to super.onMeasure.
        if (getBackground() != null && getBackground() instanceof AnimatedImageDrawable) {

            AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) getBackground();
            if (!widthExact || !heightExact) {

                int sourceWidth = animatedImageDrawable.getIntrinsicWidth();
                int sourceHeight = animatedImageDrawable.getIntrinsicHeight();

                if (widthExact) {
                    // 高不超过2倍宽
                    width = measureWidth;
                    // Example: an exact width of 300 with a 100x400 source gives a height of 1200,
                    // which is capped at 600.
                    height = (int) ((float) width * sourceHeight / sourceWidth);
                    if (height > width * 2) {
                        height = 2 * width;
                    }
                } else if (heightExact) {
                    // 宽/高 限制最大是 17:10
                    height = measureHeight;
                    // Example: an exact height of 200 with a 400x100 source gives a width of 800,
                    // which is capped at 340.
                    width = (int) ((float) height * sourceWidth / sourceHeight);
                    if (width > height * 1.7) {
                        width = (int) (height * 1.7);
                    }
                } else {
                    // With neither side exact, the intrinsic sizes are treated as dp and converted
                    // to pixels.
                    width = DisplayUtils.dpToPx(getContext(), sourceWidth);
                    height = DisplayUtils.dpToPx(getContext(), sourceHeight);
                }

                // AT_MOST limits are applied last and one side at a time, so clamping one side
                // does not rescale the other and the ratio can change.
                if (widthAtMost && width > measureWidth) {
                    width = measureWidth;
                }
                if (heightAtMost && height > measureHeight) {
                    height = measureHeight;
                }

                setMeasuredDimension(width, height);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
