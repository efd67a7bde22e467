package com.valnezo.sdk.widget.carousel;

import android.content.Context;
import android.text.TextUtils;

import com.valnezo.common.api.response.ad.AdCreative;
import com.valnezo.sdk.data.ad.AdData;
import com.valnezo.sdk.util.DisplayUtils;
import com.valnezo.sdk.tracking.TrackingUrls;
import com.valnezo.sdk.model.ad.AdMeta;
import com.valnezo.sdk.widget.AdImageView;
import com.valnezo.sdk.widget.ad.TrackingParams;

/**
 * Cell that shows one ad image as a child view of a CarouselView.
 */
public class CarouselItem extends CarouselCell<AdData> {
    private CarouselView carousel;
    private AdImageView adView;
    private final int padding;

    private String trackingUrl;

    CarouselItem(CarouselView carousel) {
        this.carousel = carousel;
        Context context = carousel.getContext();
        adView = new AdImageView(context);

        padding = DisplayUtils.dpToPx(context, 8.0f);
    }

    AdImageView getAdView() {
        return adView;
    }

    void loadAd() {
        AdData data = getItem();
        AdCreative creative = data.creative;
        AdMeta meta = data.meta;

        String url = null;
        String tid = null;
        String adId = null;
        // Trending metas report the category "trending"; all others report their name.
        String category = meta.trending ? "trending" : meta.name;
        // Type 2 shows its cover. It gets tracking only when a target exists, and its tracking URL
        // carries the category.
        if (creative.type == 2 && creative.cover != null) {
            url = creative.cover.url;
            if (creative.target != null) {
                adId = creative.target.id;
                tid = "association";
                trackingUrl = TrackingUrls.build(
                        adId,
                        tid, category, null);
            }
        } else if (creative.type == 0 || creative.type == 1 || creative.type == 3) {
            if (!TextUtils.isEmpty(creative.preferredImageUrl)) {
                url = creative.preferredImageUrl;
            } else if (!TextUtils.isEmpty(creative.imageUrl)) {
                url = creative.imageUrl;
            } else {
                url = creative.fallbackImageUrl;
            }
            adId = creative.id;
            if (creative.type == 1) {
                tid = "association_1";
                trackingUrl = TrackingUrls.build(creative.id, tid, null, null);
            } else if (creative.type == 3) {
                tid = "association_3";
                trackingUrl = TrackingUrls.build(creative.id, tid, null, null);
            }
        }
        // Any other type, or type 2 without a cover, loads nothing.
        if (url != null) {
            TrackingParams tp = null;
            if (tid != null) {
                tp = new TrackingParams(adId, trackingUrl, tid, category);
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
