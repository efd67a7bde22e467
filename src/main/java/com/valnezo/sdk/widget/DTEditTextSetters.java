/*
 * Static setters that attach an InputTextHelper or a KeyboardListener to a DTEditText through its
 * package-private fields; passing null detaches it.
 */
package com.valnezo.sdk.widget;

import com.valnezo.sdk.ui.popup.InputTextHelper;
import com.valnezo.sdk.ui.keyboard.KeyboardListener;

public class DTEditTextSetters {
    

    public static void setInputHelper(DTEditText editText, InputTextHelper inputHelper) {
        editText.inputHelper = inputHelper;
    }

    public static void setKeyboardListener(DTEditText editText, KeyboardListener keyboardListener) {
        editText.keyboardListener = keyboardListener;
    }

}
