package com.valnezo.sdk.widget.carousel;

import com.valnezo.sdk.data.promotion.PromotionItem;

/**
 * Adapter that creates CarouselItem cells belonging to one CarouselView.
 */
public class CarouselAdapter extends AbstractCarousel<PromotionItem, CarouselItem> {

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
