package com.valnezo.sdk.visible.widget;

import android.graphics.drawable.Drawable;

/** A view that shows one downloaded image, with optional placeholders while loading and after a failure. */
public interface IDTImageDrawableUser {

    enum Status {
        LOADING, READY, FAILED
    }

    Status getStatus();

    void setLoadingPlaceholder(Drawable drawable);

    void unsetLoadingPlaceholder();

    void setFailedPlaceholder(Drawable drawable);

    void unsetFailedPlaceholder();
}
