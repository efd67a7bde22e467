package com.valnezo.sdk.ui.content;

import android.content.Context;
import android.graphics.Color;

import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.ui.scroll.ScrollContainer;
import com.valnezo.sdk.widget.internal.thumb.ThumbItemList;
import com.valnezo.sdk.widget.internal.thumb.ThumbViewItem;

import java.util.List;

/**
 * Horizontal strip of promotion thumbnails. The list passed in is shown as it is; whoever grows it
 * calls getThumbList().loadMore() and requestLayout().
 */
public class ContentLayout extends ScrollContainer<PromotionItem, ThumbViewItem, ThumbItemList> {

    public interface OnItemSelectedListener {
        void onItemSelected(ThumbViewItem item);
    }

    private final OnItemSelectedListener listener;

    public ContentLayout(Context context, List<PromotionItem> items, OnItemSelectedListener listener) {
        super(context);
        this.listener = listener;
        int gap = DisplayUtils.dpToPx(context, 4);
        adapter = new ThumbItemList(this);
        // The gap is left above and below each thumbnail and between neighbours.
        adapter.setPadding(gap, gap, gap);
        adapter.setItems(items);
        setBackgroundColor(Color.WHITE);
    }

    public ThumbItemList getThumbList() {
        return adapter;
    }

    @Override
    protected void onItemSelected(ThumbViewItem item) {
        listener.onItemSelected(item);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport comes first: setExtent clears the layout and measures every item again for
        // the new height. No edge margin: the scroll clamp leaves it out, so a margin would push
        // the last thumbnail past the right edge; the gap pads both ends.
        adapter.setViewport(w, 0);
        adapter.setExtent(h);
    }
}
