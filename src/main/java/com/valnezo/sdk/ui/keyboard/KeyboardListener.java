package com.valnezo.sdk.ui.keyboard;

/**
 * Told by DTEditText when the soft keyboard appears or goes away.
 */
public interface KeyboardListener {
    void onKeyboardShown();

    void onKeyboardHidden();
}
