/*
 * Default detail-page header colours as constant opaque ARGB ints, which SearchHeader applies when
 * it is given this provider.
 */
package com.valnezo.sdk.visible.config;

import android.graphics.Color;

/** White header with dark text. */
public class DTDefaultImageDetailConfigProvider implements DTImageDetailConfigProvider {

    @Override
    public int headerBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public int headerTextColor() {
        return 0xFF333333;
    }
}
