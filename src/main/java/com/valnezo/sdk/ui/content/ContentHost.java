package com.valnezo.sdk.ui.content;

import android.content.Context;

/**
 * What hosts a SearchPanel: gives it its context and hears when the panel opens the keyboard.
 */
public interface ContentHost {
    Context getContext();

    void onKeyboardRequested();
}
