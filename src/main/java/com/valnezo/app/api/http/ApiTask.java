package com.valnezo.app.api.http;

import com.valnezo.app.api.ApiResponse;

/**
 * Work that waits for a response from ApiRequest, which hands it over with respond(..).
 */
public abstract class ApiTask<L> {
    protected final L listener;

    public ApiTask(L listener) {
        this.listener = listener;
    }

    protected abstract void onResponse(ApiResponse response, L callback);

    /**
     * Passes the response to onResponse together with the listener given at construction.
     */
    public void respond(ApiResponse response) {
        onResponse(response, listener);
    }
}
