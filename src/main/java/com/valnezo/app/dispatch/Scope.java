package com.valnezo.app.dispatch;

/**
 * Where an HTTP callback is delivered: Current is the Looper of the thread that made the call,
 * Background is the network thread.
 */
public final class Scope {
    public enum CallbackThread {
        Current,
        Background
    }

    private Scope() {
    }
}
