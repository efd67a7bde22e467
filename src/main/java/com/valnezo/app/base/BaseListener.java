package com.valnezo.app.base;

/**
 * Marker for listeners handed to the SDK's API calls.
 */
public interface BaseListener {
}
