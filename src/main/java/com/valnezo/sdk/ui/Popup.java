package com.valnezo.sdk.ui;

import android.app.Activity;

/**
 * A screen the SDK shows over an activity's content. PopupManager keeps at most the popups that
 * are still showing, looked up by their activity.
 */
public abstract class Popup {
    private final Activity activity;

    public Popup(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Takes the popup off the screen. Does not remove it from PopupManager.
     */
    public abstract void dismiss();
}
