/*
 * Packs promotion items into rows of four grid slots and binds each row to a reusable cell that
 * shows either four thumbnails or one full-width image for an item that takes the whole row.
 * refresh() places only the items added to the promotions list since the last layout, filling rows
 * that still have room before opening new ones. reset() drops all rows so the next refresh starts
 * from the first item. getView binds each slot through bindItem, which picks the image, tracking
 * values and click handling by ad type and reports clicks to the ClickListener. A closed row keeps
 * its position, but its cell is hidden and measured zero high.
 */
package com.valnezo.sdk.widget.internal.promotion;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig.AdType;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.OverlayRenderer;
import com.valnezo.sdk.widget.DTPromotionImageView;
import com.valnezo.sdk.widget.DTThumbImageView;
import com.valnezo.sdk.widget.internal.BitmapDrawableLoader;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends BaseAdapter {
    public interface ClickListener {
        void onThumbClick(
                DTThumbImageView thumb,
                String trackingId,
                ImageModel imageModel,
                AdInfo promotion);

        void onOverlayClick(
                AdType adType,
                AdItem ad,
                OverlayItem overlay);
    }

    /**
     * Belongs to the caller and is read by index. nextIndex counts how many of its items are
     * already in rows, so the layout assumes items are only appended between refreshes.
     */
    private final ArrayList<PromotionItem> promotions;
    private int nextIndex = 0;
    private final ArrayList<Row> rows = new ArrayList<Row>();

    private final BitmapDrawableLoader closeIcon;
    private final int padding;
    private BitmapDrawableLoader loadingIcon;

    private ClickListener clickListener;

    /**
     * Read at bind and click time to choose trending or search tracking values; searchKeyword is
     * used as the position when not trending.
     */
    private boolean trending;
    private String searchKeyword;

    public PromotionAdapter(
            Context context,
            ArrayList<PromotionItem> promotions) {
        this.promotions = promotions;
        // If the close icon throws, the loading icon is never attempted. closeIcon then stays null
        // (the button gets no background) and loadingIcon stays null for every thumbnail
        // placeholder.
        BitmapDrawableLoader lCloseIcon = null;
        try {
            lCloseIcon = new BitmapDrawableLoader(
                    context.getResources(),
                    "dt_promotion_close.png");
            loadingIcon = new BitmapDrawableLoader(
                    context.getResources(),
                    "dt_loading.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.closeIcon = lCloseIcon;
        this.padding = DisplayUtils.dpToPx(context, 8.0F);
    }

    // Items without ad info, and type-2 ads in display mode 0, take a whole row.
    private boolean isPlaceholder(PromotionItem promotion) {
        AdInfo ad = promotion.adInfo;
        if (ad == null) {
            return true;
        }
        return ad.type == 2 && ad.banner != null && ad.banner.displayMode == 0;
    }

    /**
     * Counts free slots out of four: an ordinary item uses one and a whole-row item uses all four.
     * So two ordinary items leave 2, a whole-row item leaves 0, and a null row counts as full.
     */
    private int remainingSlots(List<Item> row) {
        if (row == null) {
            return 0;
        }
        int remaining = 4;
        for (Item i : row) {
            if (isPlaceholder(i.promotion)) {
                remaining -= 4;
            } else {
                --remaining;
            }
        }
        return remaining;
    }

    // Distributes the not yet placed promotions into rows of four slots.
    private void layoutRows() {
        // Only rows with free slots are candidates, so earlier rows that are not yet full keep
        // taking later items.
        ArrayDeque<Row> notFullRows = new ArrayDeque<Row>();
        if (rows.size() > 0) {
            for (Row r : rows) {
                if (remainingSlots(r) > 0) {
                    notFullRows.addLast(r);
                }
            }
        }
        // When every row is full, or there are none yet, an empty row is added before the loop. It
        // stays in rows even if no promotion is left, and getView then shows it as a grid of four
        // invisible slots.
        if (notFullRows.size() < 1) {
            Row r = new Row();
            notFullRows.addLast(r);
            rows.add(r);
        }
        while (nextIndex < promotions.size()) {
            PromotionItem p = promotions.get(nextIndex);

            int unitSlot = 0;
            if (isPlaceholder(p)) {
                unitSlot = 4;
            } else {
                unitSlot = 1;
            }

            // The loop keeps overwriting selected, so the item goes to the last queued row with
            // enough room, not the first.
            Row selected = null;
            for (Row r : notFullRows) {
                if (remainingSlots(r) >= unitSlot) {
                    selected = r;
                }
            }
            // Example: ordinary, ordinary, whole-row, ordinary. The first two leave row A with 2
            // free. The whole-row item fits nowhere, so it opens row B, which is then full and
            // leaves the queue. The fourth item goes back to row A, so row order need not follow
            // list order.
            if (selected == null) {
                selected = new Row();
                notFullRows.addLast(selected);
                rows.add(selected);
            }
            selected.add(new Item(p));
            // Full rows leave the queue so that later items never test them again.
            if (remainingSlots(selected) < 1) {
                notFullRows.remove(selected);
            }
            ++nextIndex;
        }
    }

    /**
     * Only rows and the placing index are cleared and the promotions list is untouched, so the
     * next refresh lays out every item again from index 0.
     */
    public void reset() {
        nextIndex = 0;
        rows.clear();
        notifyDataSetChanged();
    }

    public void refresh(
            boolean trending,
            String searchKeyword) {
        // refresh itself does not call notifyDataSetChanged. The new flags are stored after
        // placing, which is fine because they are only read when views are bound.
        layoutRows();
        this.trending = trending;
        this.searchKeyword = searchKeyword;
    }

    @Override
    public int getCount() {
        // Counts rows, not promotions: each list position is one row of up to four items.
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(
            final int position,
            View convertView,
            ViewGroup parent) {
        final Cell v;
        // A convertView is reused only when it is a Cell; any other view is ignored and a new Cell
        // is built.
        if (convertView instanceof Cell) {
            v = (Cell) convertView;
        } else {
            v = new Cell(parent.getContext(), closeIcon);
        }

        final Row row = rows.get(position);
        // A closed row still takes its position, so its cell is returned hidden. Setting VISIBLE
        // in the other branch undoes this when a recycled hidden cell is bound to an open row.
        if (row.close) {
            v.setVisibility(View.GONE);
            return v;
        } else {
            v.setVisibility(View.VISIBLE);
        }

        final int rowSize = row.size();
        // Only a whole-row item alone in its row uses the single layout. The two values read back
        // from getSize are passed as width and height, so the first container takes the image's
        // proportions.
        if (rowSize == 1 && isPlaceholder(row.get(0).promotion)) {
            Item placeholder = row.get(0);
            int[] imgSize = new int[2];
            placeholder.promotion.getSize(imgSize);
            v.showSingle(imgSize[0], imgSize[1]);

            bindItem(v.thumbFirst, row.get(0));
        } else {
            v.showGrid();

            // Slots past the row's size get null, which bindItem turns into an invisible
            // placeholder.
            bindItem(v.thumbFirst, rowSize > 0 ? row.get(0) : null);
            bindItem(v.thumbSecond, rowSize > 1 ? row.get(1) : null);
            bindItem(v.thumbThird, rowSize > 2 ? row.get(2) : null);
            bindItem(v.thumbFourth, rowSize > 3 ? row.get(3) : null);
        }

        // The listener captures this row and its size at bind time, and every bind replaces it on
        // a recycled cell.
        v.closeButton.setOnClickListener(view -> {
            row.close();
            v.setVisibility(View.GONE);
            v.requestLayout();
            // Only a single-item row whose item is a type-2 ad with a placement logs a close
            // action. The position is "trending" or the current search keyword.
            if (rowSize == 1) {
                Item item = row.get(0);
                if (item.promotion.adInfo != null) {
                    AdInfo promotion = item.promotion.adInfo;
                    if (promotion.type == 2 && promotion.placement != null) {
                        SdkCore.logAdAction(
                                promotion.placement.pid,
                                "close",
                                trending ?
                                        "trending_click_close" :
                                        "search_click_close",
                                trending ? "trending" : searchKeyword,
                                v.thumbFirst.getTrackingId());
                    }
                }
            }
        });

        return v;
    }

    /**
     * Builds the image URL, pid, tracking type, send action and position from the item and hands
     * them to the view. Any value that the item's case does not set stays null.
     */
    public void bindItem(
            final DTPromotionImageView view,
            Item item) {
        String imageUrl = null;
        String trackingType = null;
        String pid = null;
        String position = null;
        String sendTracking = null;
        if (item != null) {
            final PromotionItem promotion = item.promotion;
            if (promotion.adInfo != null) {
                final AdInfo ad = promotion.adInfo;
                // Read once per bind, so a later change of screen or keyword needs a new bind to
                // reach the logged position.
                position = trending ? "trending" : searchKeyword;
                switch (ad.type) {
                    case 0:
                    case 1:
                    case 3:
                        // Types 0, 1 and 3 take the first non-empty of the primary and secondary
                        // URLs and otherwise use the fallback URL as it is.
                        if (!TextUtils.isEmpty(ad.primaryImageUrl)) {
                            imageUrl = ad.primaryImageUrl;
                        } else if (!TextUtils.isEmpty(ad.secondaryImageUrl)) {
                            imageUrl = ad.secondaryImageUrl;
                        } else {
                            imageUrl = ad.fallbackImageUrl;
                        }
                        pid = ad.id;

                        // Only types 1 and 3 get a tracking type and a send action, for example
                        // "search_3" and "search_3_send" on the search screen. Type 0 gets
                        // neither, so its clicks log no uaction.
                        if (ad.type == 1) {
                            trackingType = (trending ?
                                    "trending" : "search") + "_1";
                            sendTracking = trackingType + "_send";
                        } else if (ad.type == 3) {
                            trackingType = (trending ?
                                    "trending" : "search") + "_3";
                            sendTracking = trackingType + "_send";
                        }
                        break;
                    default:
                        // Every other type, type 2 among them, uses the banner image. pid and
                        // tracking type are set only when a placement is present.
                        if (ad.banner != null) {
                            imageUrl = ad.banner.imageUrl;
                            if (ad.placement != null) {
                                pid = ad.placement.pid;
                                trackingType = trending ?
                                        "trending" : "search";
                            }
                        }
                        break;
                }

                // With no image URL, the view is loaded with defaults and its click handler is
                // cleared, so a recycled view keeps no click from an earlier item.
                if (imageUrl != null) {
                    view.loadPromotion(
                            imageUrl,
                            -1,
                            -1,
                            padding,
                            true,
                            pid,
                            trackingType,
                            position);
                    final String finalPid = pid;
                    final String finalSendTracking = sendTracking;
                    final String finalPosition = position;
                    view.setOnClickListener(v -> {
                        if (clickListener != null) {
                            // The uaction is logged only when a listener is set and a send action
                            // exists, and it is logged before the listener hears of the click.
                            if (finalSendTracking != null) {
                                SdkCore.logAdAction(
                                        finalPid,
                                        "uaction",
                                        finalSendTracking,
                                        finalPosition,
                                        view.getTrackingId());
                            }
                            clickListener.onThumbClick(
                                    view,
                                    view.getTrackingId(),
                                    promotion.image,
                                    promotion.adInfo);
                        }
                    });
                } else {
                    view.loadWithDefaults(null, -1, -1, null);
                    view.setOnClickListener(null);
                }
            } else if (promotion.overlay != null && promotion.overlayAd != null) {
                OverlayItem overlay = promotion.overlay;
                final AdType type = trending ?
                        AdType.OVERLAY_TRENDING_LIST :
                        AdType.OVERLAY_SEARCH_LIST;
                OverlayRenderer.render(
                        view,
                        type,
                        promotion.overlayAd,
                        overlay,
                        -1,
                        -1);

                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onOverlayClick(
                                type,
                                promotion.overlayAd,
                                overlay);
                    }
                });
            }
        } else {
            // An empty grid slot keeps its place in the row but shows nothing. showGrid() or
            // showSingle() makes it visible again on the next bind.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private static class Item {
        private final PromotionItem promotion;

        private Item(PromotionItem promotion) {
            this.promotion = promotion;
        }
    }

    /**
     * A Row is the list of its items plus a close flag. The flag is set once and only goes away
     * when reset drops the row.
     */
    private static class Row extends ArrayList<Item> {
        private boolean close = false;

        private void close() {
            this.close = true;
        }
    }

    /**
     * One row's view: a horizontal strip of four aspect-ratio containers, each holding a
     * thumbnail, with a close button laid over the top end. It is an inner class so that
     * createThumbContainer can read the adapter's loadingIcon.
     */
    private class Cell extends FrameLayout {
        private final LinearLayout thumbRow;
        private final View closeButton;

        private final DTPromotionImageView thumbFirst;
        private final DTPromotionImageView thumbSecond;
        private final DTPromotionImageView thumbThird;
        private final DTPromotionImageView thumbFourth;

        private final AspectRatioLayout firstContainer;
        private final AspectRatioLayout secondContainer;
        private final AspectRatioLayout thirdContainer;
        private final AspectRatioLayout fourthContainer;

        private Cell(Context context, BitmapDrawableLoader closeIcon) {
            super(context);

            thumbRow = new LinearLayout(context);
            addView(thumbRow);

            closeButton = new View(context);
            addView(closeButton);
            final int closeButtonSize = DisplayUtils.dpToPx(context, 28.0F);
            {
                // The addView above already gave the button FrameLayout's default params, which is
                // what makes this cast valid, so this block must stay after addView.
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                layoutParams.height = closeButtonSize;
                layoutParams.width = closeButtonSize;
                layoutParams.gravity = Gravity.TOP | Gravity.END;
                // Half the button size: a 28 dp button sits 14 dp below the top edge and 16 dp
                // from the end.
                layoutParams.topMargin = closeButtonSize / 2;
                layoutParams.rightMargin = DisplayUtils.dpToPx(context, 16.0F);
            }
            closeButton.setBackgroundDrawable(closeIcon);

            thumbFirst = new DTPromotionImageView(context);
            thumbSecond = new DTPromotionImageView(context);
            thumbThird = new DTPromotionImageView(context);
            thumbFourth = new DTPromotionImageView(context);

            firstContainer = createThumbContainer(context, thumbFirst);
            secondContainer = createThumbContainer(context, thumbSecond);
            thirdContainer = createThumbContainer(context, thumbThird);
            fourthContainer = createThumbContainer(context, thumbFourth);
        }

        private AspectRatioLayout createThumbContainer(
                Context context,
                DTThumbImageView thumbView) {
            thumbView.setLoadingPlaceholder(loadingIcon);
            thumbView.setFailedPlaceholder(loadingIcon);
            AspectRatioLayout container = new AspectRatioLayout(context);
            container.addView(thumbView);
            // Adding to thumbRow first gives the container LinearLayout params, so the cast below
            // works. Equal weights of 1 split the width among the visible containers; in the
            // single layout the three GONE ones drop out and the first takes the full width.
            thumbRow.addView(container);
            ((LinearLayout.LayoutParams) container.getLayoutParams()).weight =
                    1.f;
            return container;
        }

        private void showSingle(
                int imgWidth,
                int imgHeight) {
            closeButton.setVisibility(VISIBLE);

            // The first container takes the image's width-to-height ratio, while the other three
            // are removed from layout.
            firstContainer.setAspectRatio(imgWidth, imgHeight);
            thumbFirst.setVisibility(VISIBLE);
            secondContainer.setVisibility(GONE);
            thirdContainer.setVisibility(GONE);
            fourthContainer.setVisibility(GONE);
        }

        private void showGrid() {
            closeButton.setVisibility(GONE);

            // Resets the first container to square, undoing a ratio left by the single layout on a
            // recycled cell. Each thumb is set VISIBLE again because bindItem makes empty slots
            // INVISIBLE.
            firstContainer.setAspectRatio(1, 1);
            thumbFirst.setVisibility(VISIBLE);
            secondContainer.setVisibility(VISIBLE);
            thumbSecond.setVisibility(VISIBLE);
            thirdContainer.setVisibility(VISIBLE);
            thumbThird.setVisibility(VISIBLE);
            fourthContainer.setVisibility(VISIBLE);
            thumbFourth.setVisibility(VISIBLE);
        }

        @Override
        protected void onMeasure(
                int widthMeasureSpec,
                int heightMeasureSpec) {
            // The gap is 1% of the offered width, rounded: 1080 px gives 10.8 + 0.5, which becomes
            // 11. It serves as the left and top padding and as each container's right margin, so
            // every slot is framed by the same gap.
            final int gap = (int) (.5 + MeasureSpec.getSize(widthMeasureSpec) / 100.);
            setPadding(gap, gap, 0, 0);
            ((LinearLayout.LayoutParams) firstContainer.getLayoutParams()).rightMargin = gap;
            ((LinearLayout.LayoutParams) secondContainer.getLayoutParams()).rightMargin = gap;
            ((LinearLayout.LayoutParams) thirdContainer.getLayoutParams()).rightMargin = gap;
            ((LinearLayout.LayoutParams) fourthContainer.getLayoutParams()).rightMargin = gap;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The height comes from the first container plus the top gap, for example 300 + 11 =
            // 311. A GONE cell, such as a closed row, measures 0 high.
            if (getVisibility() != GONE) {
                setMeasuredDimension(getMeasuredWidth(),
                                     firstContainer.getMeasuredHeight() + gap);
            } else {
                setMeasuredDimension(getMeasuredWidth(), 0);
            }
        }
    }

}
