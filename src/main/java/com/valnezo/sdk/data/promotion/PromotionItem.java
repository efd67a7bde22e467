package com.valnezo.sdk.data.promotion;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.common.model.Sized;
import com.valnezo.sdk.model.image.ImageModel;

/**
 * One entry of a promotion list: either a promotion (adInfo and image) or an overlay ad (overlay
 * and overlayAd).
 */
public class PromotionItem implements Sized {
    public AdInfo adInfo;
    public ImageModel image;
    public OverlayItem overlay;
    public AdItem overlayAd;

    @Override
    public void getSize(int[] size) {
        if (adInfo != null) {
            // Type 2 shows its banner, so the banner's size counts.
            if (adInfo.type == 2 && adInfo.banner != null) {
                size[0] = adInfo.banner.width;
                size[1] = adInfo.banner.height;
            } else {
                size[0] = adInfo.width;
                size[1] = adInfo.height;
            }
        } else {
            // Overlay ads are square.
            size[0] = 1;
            size[1] = 1;
        }
    }
}
