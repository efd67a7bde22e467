/*
 * An image view that takes its tip colours from a configuration provider.
 */
package com.valnezo.sdk.visible.widget;

import com.valnezo.sdk.visible.config.DTImageViewConfigProvider;

public interface IDTImageView {

    void config(DTImageViewConfigProvider configProvider);
}
