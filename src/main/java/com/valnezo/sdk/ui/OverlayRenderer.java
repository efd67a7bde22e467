package com.valnezo.sdk.ui;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.widget.DTThumbImageView;

/** Shows an overlay ad's image and records the impression once it is shown. */
public final class OverlayRenderer {

    private OverlayRenderer() {
    }

    public static void render(DTThumbImageView view, final AdSlotConfig.AdType type,
            final AdItem adItem, final OverlayItem overlay, int width, int height) {
        view.load(overlay.imageUrl, width, height, 0, false, new DTOutcomeListener() {
            @Override
            public void onSuccess() {
                SdkCore.showAd(type, adItem, overlay);
            }

            @Override
            public void onFailure(int code, String reason) {
            }
        });
    }
}
