package com.valnezo.sdk.ui;

import android.app.Activity;
import android.os.Looper;

import com.valnezo.app.dispatch.Dispatcher;

import java.util.ArrayList;

public class PopupManager {
    private final ArrayList<Popup> popups = new ArrayList<>();

    public synchronized void add(Popup popup) {
        popups.add(popup);
    }

    public synchronized void remove(Popup popup) {
        popups.remove(popup);
    }

    /**
     * The first popup shown over this activity, or null.
     */
    public synchronized Popup find(Activity activity) {
        for (Popup popup : popups) {
            if (popup.getActivity() == activity) {
                return popup;
            }
        }
        return null;
    }

    /**
     * Dismisses and forgets every popup. The views are removed on the main thread.
     */
    public synchronized void clear() {
        final ArrayList<Popup> dismissed = new ArrayList<>(popups);
        popups.clear();
        Runnable dismissAll = () -> {
            for (Popup popup : dismissed) {
                popup.dismiss();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissAll.run();
        } else {
            Dispatcher.mainHandler.post(dismissAll);
        }
    }
}
