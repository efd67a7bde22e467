package com.valnezo.sdk.ui;

import android.view.View;

public final class ViewIds {

    private ViewIds() {
    }

    /** A view id that does not clash with aapt-generated ids. */
    public static int generateId() {
        return View.generateViewId();
    }
}
