package com.valnezo.sdk.compat;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class DrawableBinder {

    private DrawableBinder() {
    }

    /** Sets the drawable as the view's background; null clears it. */
    public static void bind(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
