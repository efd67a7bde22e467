package com.valnezo.sdk.callback;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.model.image.ImageModel;

/**
 * What the search panel asks of the screen that hosts it.
 */
public interface SearchCallback {
    void onBack();

    void onSearch(String keyword);

    boolean hasMore();

    void loadMore();

    void onResultClick(String trackingId, ImageModel image, AdInfo ad);
}
