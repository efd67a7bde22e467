package com.valnezo.sdk.visible;

/** Told once when an image load finishes. */
public interface DTOutcomeListener {

    void onSuccess();

    void onFailure(int code, String reason);
}
