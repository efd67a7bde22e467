package com.valnezo.sdk.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.valnezo.ad.AdCallback;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.AdOpenCallback;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.gif.GifResult;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.callback.KeywordCallback;
import com.valnezo.sdk.callback.SearchCallback;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.ui.Popup;
import com.valnezo.sdk.ui.content.ContentHost;
import com.valnezo.sdk.widget.internal.SearchPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Full-screen search over the activity content: hot keywords, then promotions for the searched
 * keyword, paged as the list scrolls. Picking a result sends it and closes the popup.
 */
public class GifPopup extends Popup implements ContentHost, SearchCallback {

    private final FrameLayout content;
    private final SearchPanel panel;
    private final ArrayList<PromotionItem> promotions = new ArrayList<>();
    private final String sessionId = UUID.randomUUID().toString();

    private ImageModel query;
    // Raised by every search, so replies to an older search are dropped.
    private int searchId = 0;
    // Promotions loaded for the current keyword, without overlay ads: the next page's position.
    private int loadedCount = 0;
    private boolean hasMore = false;
    private boolean loading = false;

    public GifPopup(Activity activity) {
        super(activity);
        panel = new SearchPanel(this, promotions);
        panel.setListener(this);
        content = activity.findViewById(android.R.id.content);
        content.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        SdkCore.fetchTrendingKeywords(new KeywordCallback() {
            @Override
            public void onSuccess(List<String> keywords) {
                panel.setHotKeywords(keywords);
                panel.showHistory();
            }

            @Override
            public void onError(int code, String message) {
                // The panel stays usable for typed searches.
            }
        });
    }

    @Override
    public void dismiss() {
        content.removeView(panel);
    }

    private void close() {
        dismiss();
        SdkCore.removePopup(this);
    }

    /** implements ContentHost */

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onKeyboardRequested() {
        // The panel shows the keyboard itself; nothing else moves.
    }

    /** implements SearchCallback */

    @Override
    public void onBack() {
        close();
    }

    @Override
    public void onSearch(final String keyword) {
        final int id = ++searchId;
        final ImageModel model = new ImageModel();
        model.isAd = false;
        model.text = keyword;
        model.id = null;
        model.trending = false;
        model.position = keyword;
        query = model;
        loadedCount = 0;
        hasMore = false;
        loading = true;

        panel.showLoading();
        promotions.clear();
        SdkCore.openAdPage(model, false, 0, true, new AdOpenCallback() {
            @Override
            public void onResult(AdInfo[] result) {
                if (id != searchId) {
                    return;
                }
                loading = false;
                if (result == null) {
                    panel.showError();
                } else if (result.length == 0) {
                    panel.showEmpty();
                } else {
                    addPage(result);
                    panel.showResults(false, keyword);
                    loadOverlay(id);
                }
            }
        });
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void loadMore() {
        if (loading) {
            return;
        }
        loading = true;
        final int id = searchId;
        final ImageModel model = query;
        SdkCore.openAdPage(model, false, loadedCount, true, new AdOpenCallback() {
            @Override
            public void onResult(AdInfo[] result) {
                if (id != searchId) {
                    return;
                }
                loading = false;
                if (result == null || result.length == 0) {
                    hasMore = false;
                } else {
                    addPage(result);
                    panel.showResults(false, model.text);
                }
            }
        });
    }

    @Override
    public void onResultClick(String trackingId, ImageModel image, AdInfo ad) {
        // The searched text is logged as the keyword.
        SdkCore.onGifSent(false, query == null ? null : query.text, 0, 0, toResult(sessionId, ad));
        close();
    }

    private void addPage(AdInfo[] page) {
        for (AdInfo adInfo : page) {
            PromotionItem item = new PromotionItem();
            item.adInfo = adInfo;
            item.image = query;
            promotions.add(item);
        }
        loadedCount += page.length;
        hasMore = true;
    }

    /**
     * Appends one overlay ad to the results of search id, if the slot has one.
     */
    private void loadOverlay(final int id) {
        SdkCore.loadAd(AdSlotConfig.AdType.OVERLAY_SEARCH_LIST, new AdCallback() {
            @Override
            public void onSuccess(final AdItem adItem, final OverlayItem overlay) {
                Dispatcher.mainHandler.post(() -> {
                    if (id != searchId) {
                        return;
                    }
                    PromotionItem item = new PromotionItem();
                    item.overlay = overlay;
                    item.overlayAd = adItem;
                    promotions.add(item);
                    panel.showResults(false, query.text);
                });
            }

            @Override
            public void onError(int code, String message) {
                // No overlay ad this time.
            }
        });
    }

    /**
     * The picked promotion as a sent GIF: its image URL chosen as PromotionAdapter shows it.
     */
    static GifResult toResult(String sessionId, AdInfo ad) {
        String url;
        int width = ad.width;
        int height = ad.height;
        if (ad.type == 0 || ad.type == 1 || ad.type == 3) {
            if (!TextUtils.isEmpty(ad.primaryImageUrl)) {
                url = ad.primaryImageUrl;
            } else if (!TextUtils.isEmpty(ad.secondaryImageUrl)) {
                url = ad.secondaryImageUrl;
            } else {
                url = ad.fallbackImageUrl;
            }
        } else if (ad.banner != null) {
            url = ad.banner.imageUrl;
            width = ad.banner.width;
            height = ad.banner.height;
        } else {
            url = null;
        }
        return new GifResult(sessionId, ad.id, url, width, height);
    }
}
