package com.valnezo.ad;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;

public interface AdCallback {
    void onSuccess(AdItem item, OverlayItem overlay);

    void onError(int code, String message);
}
