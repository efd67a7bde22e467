package com.valnezo.sdk.visible.config;

import android.graphics.Typeface;

/** Look of the hot keyword tags in the GIF keyboard. Widths and radii are in dp. */
public interface DTGifKeyboardConfigProvider {

    int hotKeywordBackgroundColor();

    int hotKeywordBorderColor();

    float hotKeywordBorderWidthDp();

    float hotKeywordBorderRadiusDp();

    Typeface hotKeywordTypeface();

    int hotKeywordColor();
}
