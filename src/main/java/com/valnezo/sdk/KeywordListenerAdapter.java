/*
 * Adapts the internal keyword listener to the public KeywordCallback. Results are posted to the
 * main thread, while errors are passed on directly, on whichever thread reports them.
 */
package com.valnezo.sdk;

import com.valnezo.app.api.KeywordListener;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.callback.KeywordCallback;

import java.util.List;

final class KeywordListenerAdapter implements KeywordListener {

    final KeywordCallback callback;

    KeywordListenerAdapter(KeywordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final List<String> response) {
        Dispatcher.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public void onError(int status, String message) {
        callback.onError(status, message);
    }
}
