package com.valnezo.sdk.widget.internal.thumb;

import android.content.Context;
import android.text.TextUtils;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.tracking.TrackingHelper;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.OverlayRenderer;
import com.valnezo.sdk.ui.content.ContentLayout;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.carousel.CarouselCell;
import com.valnezo.sdk.widget.internal.ThumbLoadOutcomeListener;

/**
 * Scroll item that shows one promotion as a rounded thumbnail, either an ad image or an overlay
 * render.
 */
public class ThumbViewItem extends CarouselCell<PromotionItem> {
    private boolean trending;
    private DTThumbImageView thumbView;
    private String analyticsKey; // tracking key for this item, null if not set.
    private ContentLayout container;
    private final int cornerRadius;

    ThumbViewItem(boolean trending, ContentLayout container) {
        this.trending = trending;
        this.container = container;

        final Context context = container.getContext();
        thumbView = new DTThumbImageView(context);
        cornerRadius = DisplayUtils.dpToPx(context, 8.0f);
    }

    /**
     * Only later loads use the new value; the current thumbnail is not redrawn.
     */
    public void setTrending(boolean trending) {
        this.trending = trending;
    }

    public DTThumbImageView getThumbView() {
        return thumbView;
    }

    public void loadThumb() {
        final PromotionItem promotionItem = getItem();
        String url = null;
        String scene = null; // or null if no stat will be generated.
        String promotionId = null; // or null if no stat will be generated.
        analyticsKey = null;
        // An item with adInfo is always treated as an ad, even if overlay fields are also set.
        if (promotionItem.adInfo != null) { // ad image.
            final AdInfo adInfo = promotionItem.adInfo;
            final ImageModel image = promotionItem.image;
            // A trending image reports the position "trending" instead of its own position.
            final String position = image.trending ? "trending" : image.position;
            // For type 2 the image comes from the banner, and stats are produced only when a
            // placement is also present.
            if (adInfo.type == 2 && adInfo.banner != null) {
                url = adInfo.banner.imageUrl;
                if (adInfo.placement != null) {
                    scene = "association";
                    promotionId = adInfo.placement.pid;
                    analyticsKey = TrackingHelper.buildTrackingUrl(adInfo.placement.pid, "association",
                            position, null);
                }

            } else if (adInfo.type == 0
                    || adInfo.type == 1
                    || adInfo.type == 3) {
                // Picks the first non-empty of the primary and secondary URLs, else the fallback URL
                // as is, even if empty.
                if (!TextUtils.isEmpty(adInfo.primaryImageUrl)) {
                    url = adInfo.primaryImageUrl;
                } else if (!TextUtils.isEmpty(adInfo.secondaryImageUrl)) {
                    url = adInfo.secondaryImageUrl;
                } else {
                    url = adInfo.fallbackImageUrl;
                }
                promotionId = adInfo.id;
                // Type 0 sets no scene, so its load gets no listener.
                if (adInfo.type == 1) {
                    scene = "association_1";
                    analyticsKey = TrackingHelper.buildTrackingUrl(adInfo.id, "association_1",
                            null, null);
                } else if (adInfo.type == 3) {
                    scene = "association_3";
                    analyticsKey = TrackingHelper.buildTrackingUrl(adInfo.id, "association_3",
                            null, null);
                }

            }

            // With no url, nothing is loaded.
            if (url != null) {
                ThumbLoadOutcomeListener listener = null;
                if (scene != null) {
                    // Add callbacks for the stats.
                    listener = new ThumbLoadOutcomeListener(
                            promotionId, analyticsKey, scene, position);
                }
                thumbView.load(url, -1, -1,
                        cornerRadius, false, listener);
            }

        } else { // Overlay promotion.
            if (promotionItem.overlay != null && promotionItem.overlayAd != null) {
                final OverlayItem item = promotionItem.overlay;
                // The overlay ad type follows the trending flag at load time.
                final AdSlotConfig.AdType type = trending ? AdSlotConfig.AdType.QUARTER_TRENDING
                        : AdSlotConfig.AdType.QUARTER_SEARCH;
                OverlayRenderer.render(thumbView, type, promotionItem.overlayAd, item, 400, 400);
            }
        }
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    @Override
    public void attach() {
        container.addView(thumbView);
        // Reads getItem(), so the item must be bound before attaching.
        loadThumb();
    }

    @Override
    public boolean isAttached() {
        return container.indexOfChild(thumbView) >= 0;
    }

    @Override
    public void detach() {
        // removeViewInLayout does not request a new layout, unlike removeView.
        container.removeViewInLayout(thumbView);
    }

    @Override
    public void layout() {
        // Only the horizontal edges move with offset; rounding keeps the float positions on
        // whole pixels.
        final int left = Math.round(startX + offset);
        final int right = Math.round(endX + offset);
        thumbView.layout(left, top, right, bottom);
    }
}
