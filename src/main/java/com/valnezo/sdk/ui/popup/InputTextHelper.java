/*
 * Shows a strip of promotions above a DTEditText that follows what the user types. attach hooks a
 * text watcher and a keyboard listener onto the edit text and adds the hidden strip to the
 * activity's content frame. Each new trimmed text clears the strip and, if non-empty, asks
 * SdkCore.openAdPage for promotions; replies are posted to the main thread and kept only while the
 * field `text` still equals the text they were asked for. A kept reply fills the shared item list,
 * shows the strip and then requests one QUARTER_SEARCH overlay to append. dismiss removes the
 * strip and unhooks the edit text.
 */
package com.valnezo.sdk.ui.popup;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.ad.AdCallback;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.api.AdOpenCallback;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.Popup;
import com.valnezo.sdk.ui.content.ContentLayout;
import com.valnezo.sdk.ui.keyboard.KeyboardListener;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;
import com.valnezo.sdk.widget.DTEditText;
import com.valnezo.sdk.widget.DTEditTextSetters;
import com.valnezo.sdk.widget.internal.thumb.ThumbViewItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Strip of promotions just above an input field, for the text typed into it. Only whitelisted
 * words bring promotions. The strip shows while there are results and hides with the keyboard.
 */
public class InputTextHelper extends Popup {

    /**
     * The activity's android.R.id.content frame; the strip is a full-width child of it, placed
     * vertically by its top margin.
     */
    private final FrameLayout content;
    /**
     * Shared with ContentLayout, which gets this same list in the constructor, so clearing or
     * adding here changes what the strip shows. Search results come first, followed by any overlay
     * item that loadOverlay appends.
     */
    private final ArrayList<PromotionItem> items = new ArrayList<>();
    private final ContentLayout contentLayout;
    /**
     * 72 dp in pixels. It is used both as the strip's height and as the offset that lifts the
     * strip above the anchor.
     */
    private final int stripHeight;
    /**
     * One random id per helper, passed to GifPopup.toResult for every promotion the user picks.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /**
     * Set by attach and cleared by unhook. showStrip reads its position in the window.
     */
    private View anchor;
    private DTEditText editText;
    // The trimmed text the strip shows promotions for; replies for other text are dropped. Null
    // once dismissed.
    private String text = "";

    /**
     * Kept in a field so unhook can remove the same instance that attach added. Only
     * afterTextChanged acts.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes "cat" and "cat " the same text, so adding a trailing space sends no
            // new request.
            onTyped(s.toString().trim());
        }
    };

    private final KeyboardListener keyboardListener = new KeyboardListener() {
        @Override
        public void onKeyboardShown() {
            // With no results the strip stays gone even while the keyboard is up.
            if (!items.isEmpty()) {
                showStrip();
            }
        }

        @Override
        public void onKeyboardHidden() {
            // Only hides the strip; the items stay, so the next onKeyboardShown brings the same
            // results back.
            contentLayout.setVisibility(View.GONE);
        }
    };

    /**
     * The strip is created hidden and is not in the view tree until attach adds it.
     */
    public InputTextHelper(Activity activity) {
        super(activity);
        content = activity.findViewById(android.R.id.content);
        stripHeight = DisplayUtils.dpToPx(activity, 72);
        // onItemSelected becomes the strip's tap handler.
        contentLayout = new ContentLayout(activity, items, this::onItemSelected);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Re-attaching to another field first unhooks the old one, so only one edit text feeds the
     * helper at a time.
     */
    public void attach(View anchor, DTEditText editText) {
        if (this.editText != null) {
            unhook();
        }
        this.anchor = anchor;
        this.editText = editText;
        DTEditTextSetters.setInputHelper(editText, this);
        DTEditTextSetters.setKeyboardListener(editText, keyboardListener);
        editText.addTextChangedListener(textWatcher);
        // The strip is added only when it has no parent, which avoids adding it twice across
        // attaches. After dismiss has removed it, the next attach adds it again with the same 72
        // dp height.
        if (contentLayout.getParent() == null) {
            content.addView(contentLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, stripHeight));
        }
    }

    /**
     * The edit text left its window: the helper ends.
     */
    public void onDetach() {
        // dismiss runs first so the strip is gone and pending replies are dropped before SdkCore
        // forgets this popup.
        dismiss();
        SdkCore.removePopup(this);
    }

    /**
     * The thumbnails animate on their own views, so the edit text never has to redraw for them.
     */
    public boolean needsRedraw() {
        return false;
    }

    @Override
    public void dismiss() {
        // Once removed, the strip's parent is null again, which lets a later attach add it back.
        content.removeView(contentLayout);
        // Replies still on their way match no text and are dropped.
        text = null;
        // unhook dereferences editText, and dismiss can run twice (for example, dismiss and then
        // onDetach), so it must be skipped once the fields are cleared.
        if (editText != null) {
            unhook();
        }
    }

    /**
     * Undoes each of the three hooks that attach made, then clears both views so a later dismiss
     * or attach skips the unhook.
     */
    private void unhook() {
        editText.removeTextChangedListener(textWatcher);
        DTEditTextSetters.setInputHelper(editText, null);
        DTEditTextSetters.setKeyboardListener(editText, null);
        editText = null;
        anchor = null;
    }

    /**
     * `text` is set before the request goes out, so any later typing makes this request's reply
     * stale. setResults(null) empties and hides the strip right away, so old promotions never show
     * for new text. Empty text stops here and sends no request.
     */
    private void onTyped(final String typed) {
        if (typed.equals(text)) {
            return;
        }
        text = typed;
        setResults(null);
        if (typed.isEmpty()) {
            return;
        }
        // The same model is attached to every result item as its image. Its position field carries
        // the typed text.
        final ImageModel model = new ImageModel();
        model.isAd = false;
        model.text = typed;
        model.id = null;
        model.trending = false;
        model.position = typed;
        SdkCore.openAdPage(model, false, 0, false, new AdOpenCallback() {
            @Override
            public void onResult(final AdInfo[] result) {
                // A rejected word answers on the worker thread.
                Dispatcher.mainHandler.post(() -> {
                    // Example: the user types "ca" and then "cat"; the reply for "ca" arrives
                    // while text is "cat" and is dropped. A null or empty reply leaves the strip
                    // as setResults(null) left it, hidden.
                    if (!typed.equals(text) || result == null || result.length == 0) {
                        return;
                    }
                    // Builds one PromotionItem per AdInfo, in reply order, all pointing at the one
                    // shared model.
                    ArrayList<PromotionItem> found = new ArrayList<>();
                    for (AdInfo adInfo : result) {
                        PromotionItem item = new PromotionItem();
                        item.adInfo = adInfo;
                        item.image = model;
                        found.add(item);
                    }
                    setResults(found);
                    // The overlay is asked for only after non-empty results are on screen.
                    loadOverlay(typed);
                });
            }
        });
    }

    /**
     * Replaces the strip's items; null or empty hides the strip.
     */
    private void setResults(ArrayList<PromotionItem> found) {
        // Both lists are cleared before found is checked, so null or empty also wipes the old
        // thumbnails.
        items.clear();
        contentLayout.getThumbList().clear();
        if (found == null || found.isEmpty()) {
            contentLayout.setVisibility(View.GONE);
            return;
        }
        items.addAll(found);
        // loadMore is called only after items holds the new results.
        contentLayout.getThumbList().loadMore();
        showStrip();
        contentLayout.requestLayout();
    }

    /**
     * The overlay reply is posted to the main thread. It is dropped if the text has changed or the
     * results were cleared in the meantime, so an overlay never shows on its own. onError leaves
     * the strip untouched.
     */
    private void loadOverlay(final String typed) {
        SdkCore.loadAd(AdSlotConfig.AdType.QUARTER_SEARCH, new AdCallback() {
            @Override
            public void onSuccess(final AdItem adItem, final OverlayItem overlay) {
                Dispatcher.mainHandler.post(() -> {
                    if (!typed.equals(text) || items.isEmpty()) {
                        return;
                    }
                    PromotionItem item = new PromotionItem();
                    item.overlay = overlay;
                    item.overlayAd = adItem;
                    items.add(item);
                    contentLayout.getThumbList().loadMore();
                    contentLayout.requestLayout();
                });
            }

            @Override
            public void onError(int code, String message) {
                // The strip keeps its promotions.
            }
        });
    }

    /**
     * Shows the strip with its bottom edge on the anchor's top edge.
     */
    private void showStrip() {
        // Both positions are taken in window coordinates, so their difference is the anchor's top
        // edge inside the content frame. Example: anchor top at 1200 px, content top at 80 px and
        // stripHeight 216 px (72 dp at density 3) give topMargin 1200 − 80 − 216 = 904. The cast
        // relies on the FrameLayout.LayoutParams that attach gave the strip.
        int[] anchorLocation = new int[2];
        int[] contentLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        content.getLocationInWindow(contentLocation);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        lp.topMargin = anchorLocation[1] - contentLocation[1] - stripHeight;
        contentLayout.setLayoutParams(lp);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A tap on a thumbnail that failed to load retries it. A tap on a ready one either sends the
     * promotion or opens the overlay ad. A tap while the thumbnail is still loading does nothing.
     */
    private void onItemSelected(ThumbViewItem item) {
        IDTImageDrawableUser.Status status = item.getThumbView().getStatus();
        if (status == IDTImageDrawableUser.Status.FAILED) {
            item.loadThumb();
        } else if (status == IDTImageDrawableUser.Status.READY) {
            PromotionItem promotion = item.getItem();
            if (promotion.adInfo != null) {
                // `text` still matches the shown results, because results are cleared whenever the
                // text changes.
                SdkCore.onGifSent(false, text, 0, 0, GifPopup.toResult(sessionId, promotion.adInfo));
            } else if (promotion.overlay != null) {
                SdkCore.showAdPopup(getActivity(), AdSlotConfig.AdType.QUARTER_SEARCH,
                        promotion.overlayAd, promotion.overlay);
            }
        }
    }
}
