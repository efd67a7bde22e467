package com.valnezo.sdk.visible.config;

/** White header with dark text. */
public class DTDefaultImageDetailConfigProvider implements DTImageDetailConfigProvider {

    @Override
    public int headerBackgroundColor() {
        return 0xFFFFFFFF;
    }

    @Override
    public int headerTextColor() {
        return 0xFF333333;
    }
}
