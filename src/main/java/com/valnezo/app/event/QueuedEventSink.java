/*
 * Base for sinks that take events on any thread and pass each to handleItem on the dispatcher
 * handler. Subclasses supply the handling and a pending count, and config holds whatever identity
 * type the subclass uses.
 */
package com.valnezo.app.event;

import android.content.Context;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.util.Prefs;

public abstract class QueuedEventSink<E, K> {
    private Prefs preferences;

    public void initialize(Context context) {
        if(preferences == null) {
            preferences = new Prefs(context);
        }
    }

    protected K config;

    public void setConfig(K config) {
        this.config = config;
    }

    public void post(E event) {
        Dispatcher.handler.post(new Runnable() {
            @Override
            public void run() {
                handleItem(event);
            }
        });
    }
    public abstract void handleItem(E item);
    protected abstract int getPendingCount();
}
