package com.valnezo.sdk.widget.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays children left to right and wraps to a new row when the next one would pass the width.
 * maxLines <= 0 means no line limit.
 */
public class FlowLayout extends ViewGroup {

    private int horizontalSpacing = 5;
    private int verticalSpacing = 10;
    private int maxLines = -1;
    // 最后一行的底部
    private int lastRowBottom = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
    }

    public void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int limit = r - l;
        // Starting at the full width forces the first child to "overflow", which opens row 1
        // through the same path as every later row.
        int rowLeft = limit;
        int rowTop = 0;
        int lines = 0;
        // Starting at -verticalSpacing makes the first row's top 0: with spacing 10 and height 40,
        // top = -10+10 = 0 and bottom = -10+40+10 = 40.
        int rowBottom = -verticalSpacing;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            int rowRight = rowLeft + w;
            if (rowRight > limit) {
                lines++;
                // Children past the limit are not removed; they get a zero-height frame at the
                // top, so they take no space and draw nothing.
                if (maxLines > 0 && lines > maxLines) {
                    // Children beyond the line limit get an empty frame
                    rowLeft = 0;
                    rowTop = 0;
                    rowBottom = 0;
                    rowRight = 0;
                } else {
                    // Move to the next row
                    rowLeft = 0;
                    rowTop = rowBottom + verticalSpacing;
                    // A row takes the height of the child that opens it; later children in the
                    // same row reuse that top and bottom.
                    rowBottom += h + verticalSpacing;
                    rowRight = w;
                    lastRowBottom = rowBottom;
                }
            }
            v.layout(rowLeft, rowTop, rowRight, rowBottom);
            rowLeft = rowRight + horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {
        int lines = 1;
        int rowLeft = 0;
        int totalHeight = 0;
        int limit = 0;
        // Only an EXACTLY width gives a wrap width. Otherwise limit stays 0, the measured width is
        // 0 and every child gets a line of its own.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
            limit = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Children are measured unconstrained, so a child is never narrowed; one wider than
            // the row still gets its own line at full width.
            int newSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            v.measure(newSpec, newSpec);
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            rowLeft += w;
            if (totalHeight == 0) {
                totalHeight = h;
            }
            // The first child is on the first line even when it is wider than the row.
            if (i > 0 && rowLeft > limit) {
                lines++;
                // Stops at the line limit: with maxLines 2 the height is h1 + verticalSpacing + h2
                // and later children add nothing.
                if (maxLines > 0 && lines > maxLines) {
                    // Stop measuring because limit reached
                    break;
                }
                totalHeight = totalHeight + verticalSpacing + h;
                rowLeft = w;
            }
            // The spacing onLayout puts after each child.
            rowLeft += horizontalSpacing;
        }
        setMeasuredDimension(limit, totalHeight);
    }
}
