package com.valnezo.sdk.visible.config;

/** Colors of the tip under a DTImageView. */
public interface DTImageViewConfigProvider {

    int tipBackground();

    int tipText1();

    int tipText2();
}
