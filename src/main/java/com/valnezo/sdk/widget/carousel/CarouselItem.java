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
        ImageModel meta = data.image;

        String url = null;
        String tid = null;
        String adId = null;
        // A reused cell must not keep the tracking URL of its previous item.
        trackingUrl = null;
        // Trending metas report the category "trending"; all others report their name.
        String category = meta.trending ? "trending" : meta.position;
        // Type 2 shows its cover. It gets tracking only when a target exists, and its tracking URL
        // carries the category.
        if (creative.type == 2 && creative.banner != null) {
            url = creative.banner.imageUrl;
            if (creative.placement != null) {
                adId = creative.placement.pid;
                tid = "association";
                trackingUrl = TrackingHelper.buildTrackingUrl(
                        adId,
                        tid, category, null);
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
                tid = "association_1";
                trackingUrl = TrackingHelper.buildTrackingUrl(creative.id, tid, null, null);
            } else if (creative.type == 3) {
                tid = "association_3";
                trackingUrl = TrackingHelper.buildTrackingUrl(creative.id, tid, null, null);
            }
        }
        // Any other type, or type 2 without a cover, loads nothing.
        if (url != null) {
            ThumbLoadOutcomeListener tp = null;
            if (tid != null) {
                tp = new ThumbLoadOutcomeListener(adId, trackingUrl, tid, category);
            }
            adView.load(url, -1, -1, padding, false, tp);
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
        // index is -3*cardHeight when centered, which cancels the edge margin that
        // setCardWidthCentered gave the adapter.
        adView.layout(Math.round(startX + index), top, Math.round(endX + index), bottom);
    }
}
