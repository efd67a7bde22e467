/*
 * Default tip colours for an image view as constant opaque ARGB ints; the second text colour is
 * lighter than the first.
 */
package com.valnezo.sdk.visible.config;

/** Light grey tip with dark texts. */
public class DTDefaultImageViewConfigProvider implements DTImageViewConfigProvider {

    @Override
    public int tipBackground() {
        return 0xFFF5F5F5;
    }

    @Override
    public int tipText1() {
        return 0xFF333333;
    }

    @Override
    public int tipText2() {
        return 0xFF666666;
    }
}
