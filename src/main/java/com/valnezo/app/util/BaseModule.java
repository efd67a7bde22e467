package com.valnezo.app.util;

/**
 * Holds one value given at construction.
 */
public class BaseModule<T> {
    private final T value;

    public BaseModule(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
