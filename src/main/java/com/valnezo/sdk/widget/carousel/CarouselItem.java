package com.valnezo.sdk.widget.carousel;

import android.content.Context;
import android.text.TextUtils;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.tracking.TrackingHelper;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.internal.ThumbLoadOutcomeListener;

/**
 * Cell that shows one ad image as a child view of a CarouselView.
 */
public class CarouselItem extends CarouselCell<PromotionItem> {
    private CarouselView carousel;
    private DTThumbImageView adView;
    private final int padding;

    private String trackingUrl;

    CarouselItem(CarouselView carousel) {
        this.carousel = carousel;
        Context context = carousel.getContext();
        adView = new DTThumbImageView(context);

        padding = DisplayUtils.dpToPx(context, 8.0f);
    }

    DTThumbImageView getAdView() {
        return adView;
    }

    void loadAd() {
        PromotionItem data = getItem();
        AdInfo creative = data.adInfo;
        ImageModel image = data.image;

        String url = null;
        String scene = null;
        String adId = null;
        // A reused cell must not keep the tracking URL of its previous item.
        trackingUrl = null;
        // Trending images report the position "trending"; all others report their own.
        String position = image.trending ? "trending" : image.position;
        // Type 2 shows its banner. It gets tracking only when a placement exists, and its tracking
        // URL carries the position.
        if (creative.type == 2 && creative.banner != null) {
            url = creative.banner.imageUrl;
            if (creative.placement != null) {
                adId = creative.placement.pid;
                scene = "association";
                trackingUrl = TrackingHelper.buildTrackingUrl(
                        adId,
                        scene, position, null);
            }
        } else if (creative.type == 0 || creative.type == 1 || creative.type == 3) {
            if (!TextUtils.isEmpty(creative.primaryImageUrl)) {
                url = creative.primaryImageUrl;
            } else if (!TextUtils.isEmpty(creative.secondaryImageUrl)) {
                url = creative.secondaryImageUrl;
            } else {
                url = creative.fallbackImageUrl;
            }
            adId = creative.id;
            if (creative.type == 1) {
                scene = "association_1";
                trackingUrl = TrackingHelper.buildTrackingUrl(creative.id, scene, null, null);
            } else if (creative.type == 3) {
                scene = "association_3";
                trackingUrl = TrackingHelper.buildTrackingUrl(creative.id, scene, null, null);
            }
        }
        // Any other type, or type 2 without a banner, loads nothing.
        if (url != null) {
            ThumbLoadOutcomeListener listener = null;
            if (scene != null) {
                listener = new ThumbLoadOutcomeListener(adId, trackingUrl, scene, position);
            }
            adView.load(url, -1, -1, padding, false, listener);
        }
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    @Override
    public void attach() {
        carousel.addView(adView);
        loadAd();
    }

    @Override
    public boolean isAttached() {
        return carousel.indexOfChild(adView) >= 0;
    }

    @Override
    public void detach() {
        // Removed in-layout because detach runs inside scrolling and layout, where a relayout
        // request is not wanted.
        carousel.removeViewInLayout(adView);
    }

    @Override
    public void layout() {
        // offset is -3*cardHeight when centered, which cancels the edge margin that
        // setCardWidthCentered gave the adapter.
        adView.layout(Math.round(startX + offset), top, Math.round(endX + offset), bottom);
    }
}
