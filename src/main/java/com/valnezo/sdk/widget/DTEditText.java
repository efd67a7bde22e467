/*
 * EditText that tells a KeyboardListener when the soft keyboard appears or disappears, judged by
 * how much of the window a global layout leaves hidden below the visible frame. It also keeps
 * redrawing while an InputTextHelper asks for it. The layout listener is added on attach and
 * removed on detach, and both helpers are assigned from outside through DTEditTextSetters.
 */
package com.valnezo.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.popup.InputTextHelper;
import com.valnezo.sdk.ui.keyboard.KeyboardListener;

public class DTEditText extends EditText {

    public DTEditText(Context context) {
        super(context);
    }

    public DTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These are package-private so that DTEditTextSetters can assign them; either one may be null,
     * and every use checks for that.
     */
    InputTextHelper inputHelper;
    KeyboardListener keyboardListener;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Redraws when the window regains focus.
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        if (inputHelper != null) {
            inputHelper.onDetach();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Calling invalidate from onDraw schedules another draw, so the view redraws frame after
        // frame until the helper reports that no redraw is needed.
        if (inputHelper != null && inputHelper.needsRedraw()) {
            invalidate();
        }
    }

    private final Rect visibleFrame = new Rect();
    private final int[] screenSize = new int[2];
    /**
     * Holds the last reported keyboard state, so the listener fires only on a change and not on
     * every layout.
     */
    private boolean keyboardShown = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Gets the part of the root window that is still visible; anything between its bottom
            // edge and the screen height counts as covered.
            DTEditText.this.getRootView().getWindowVisibleDisplayFrame(visibleFrame);

            int visibleTop = visibleFrame.top;
            int visibleHeight = visibleFrame.height();
            DisplayUtils.getScreenSize(getContext(), screenSize);

            // 被遮挡高度超过屏幕宽度的15%时认为键盘已弹出
            double minKeyboardHeight = screenSize[0] * 0.15;
            // Example: with screenSize of 1080 and 2340, the threshold is 162. A visible bottom at
            // 1500 leaves 840 covered, so the keyboard counts as shown. The local variable shadows
            // the field, which is why the field is reached through DTEditText.this.
            boolean keyboardShown = screenSize[1] - (visibleTop + visibleHeight)
                    > minKeyboardHeight;

            if (keyboardShown && !DTEditText.this.keyboardShown) {
                DTEditText.this.keyboardShown = true;
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardShown();
                }
            } else if (!keyboardShown && DTEditText.this.keyboardShown) {
                DTEditText.this.keyboardShown = false;
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardHidden();
                }
            }
        }
    };

}
