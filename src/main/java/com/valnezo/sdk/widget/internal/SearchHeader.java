/*
 * Builds the header row in code, taking both text colours and the background from the provider.
 * The back view sits at its natural width, and the title takes the remaining width through layout
 * weight.
 */
package com.valnezo.sdk.widget.internal;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.visible.config.DTImageDetailConfigProvider;

/**
 * Header row of the detail page: a back control that finishes the activity, and a title, both in
 * the provider's colours.
 */
public class SearchHeader extends LinearLayout {

    public SearchHeader(final Activity activity, DTImageDetailConfigProvider configProvider) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(configProvider.headerBackgroundColor());
        // The same 12 dp goes on every side of the back view, which makes its tap area larger than
        // its text.
        int padding = DisplayUtils.dpToPx(activity, 12);
        setMinimumHeight(DisplayUtils.dpToPx(activity, 48));

        TextView backView = new TextView(activity);
        backView.setText("返回");
        backView.setTextSize(16);
        backView.setTextColor(configProvider.headerTextColor());
        backView.setPadding(padding, padding, padding, padding);
        // The header finishes the activity it was built with, so it must be given the detail
        // page's own activity.
        backView.setOnClickListener((v) -> activity.finish());
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(activity);
        titleView.setText("详情");
        titleView.setTextSize(18);
        titleView.setTextColor(configProvider.headerTextColor());
        // The title is centred within its weighted slot, so it sits centred in the space to the
        // right of the back view rather than across the whole row.
        titleView.setGravity(Gravity.CENTER);
        // The title takes the rest of the row.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
