/*
 * Default look of the hot keyword tags, given as constant ARGB colour ints, a 1 dp border, a 14 dp
 * corner radius and the platform default typeface.
 */
package com.valnezo.sdk.visible.config;

import android.graphics.Color;
import android.graphics.Typeface;

/** White keyword tags with a thin grey rounded border and dark text. */
public class DTDefaultGifKeyboardConfigProvider implements DTGifKeyboardConfigProvider {

    @Override
    public int hotKeywordBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public int hotKeywordBorderColor() {
        // The 0xFF alpha byte makes the colour fully opaque; the other three bytes are RGB.
        return 0xFFDEDEDE;
    }

    @Override
    public float hotKeywordBorderWidthDp() {
        return 1;
    }

    @Override
    public float hotKeywordBorderRadiusDp() {
        return 14;
    }

    @Override
    public Typeface hotKeywordTypeface() {
        return Typeface.DEFAULT;
    }

    @Override
    public int hotKeywordColor() {
        return 0xFF333333;
    }
}
