package com.valnezo.common.model;

/**
 * An item that knows the size of its image; only the ratio of the two values matters.
 */
public interface Sized {
    /**
     * Writes the width into size[0] and the height into size[1].
     */
    void getSize(int[] size);
}
