package com.valnezo.sdk.visible.config;

/** Colors of the header on the image detail page. */
public interface DTImageDetailConfigProvider {

    int headerBackgroundColor();

    int headerTextColor();
}
