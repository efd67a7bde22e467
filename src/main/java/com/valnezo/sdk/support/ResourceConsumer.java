package com.valnezo.sdk.support;

public interface ResourceConsumer<T> {
    void useResource(T resource);
}
