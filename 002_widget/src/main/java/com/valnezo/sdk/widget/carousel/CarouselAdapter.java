package com.valnezo.sdk.widget.carousel;

import com.valnezo.sdk.data.ad.AdData;

/**
 * Adapter that creates CarouselItem cells belonging to one CarouselView.
 */
public class CarouselAdapter extends AbstractCarousel<AdData, CarouselItem> {

    private CarouselView view;

    CarouselAdapter(CarouselView view) {
        this.view = view;
    }

    @Override
    protected CarouselItem newItem() {
        return createItem();
    }

    /**
     * Subclasses can override this to supply their own cells.
     */
    protected CarouselItem createItem() {
        return new CarouselItem(view);
    }
}
