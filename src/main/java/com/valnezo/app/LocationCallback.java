package com.valnezo.app;

public interface LocationCallback {
    void onComplete();
}
