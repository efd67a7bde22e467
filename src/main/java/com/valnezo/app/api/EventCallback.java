package com.valnezo.app.api;

public interface EventCallback {
    void onResult(boolean result);
}
