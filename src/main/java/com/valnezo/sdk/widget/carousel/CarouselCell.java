package com.valnezo.sdk.widget.carousel;

import com.valnezo.common.model.Sized;

/**
 * Layout slot for one item. startX/endX run along the scroll axis and top/bottom across it. offset
 * is an x offset applied both when laying out and when hit-testing.
 */
public abstract class CarouselCell<T extends Sized> {
    public float endX;
    public float startX;
    public int bottom;
    public int top;
    protected int offset;
    private T item;

    public T getItem() {
        return item;
    }

    void setItem(T item) {
        this.item = item;
    }

    public abstract void attach();

    public abstract boolean isAttached();

    public abstract void detach();

    public abstract void layout();

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
