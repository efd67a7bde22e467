package com.valnezo.app.model;

/**
 * An element that names its own key in a map.
 */
public interface Keyed<K> {
    K getKey();
}
