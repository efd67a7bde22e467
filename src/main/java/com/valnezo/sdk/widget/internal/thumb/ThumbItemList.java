/*
 * Shows promotion thumbnails in a carousel whose cells each share one container view and carry a
 * trending flag kept in step with the list. When the item count grows, loadMore adds the new
 * items' lengths to the total and may append a cell.
 */
package com.valnezo.sdk.widget.internal.thumb;

import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.content.ContentLayout;
import com.valnezo.sdk.widget.carousel.AbstractCarousel;

public class ThumbItemList extends AbstractCarousel<PromotionItem, ThumbViewItem> {
    private boolean trending;
    private ContentLayout container;

    public ThumbItemList(ContentLayout container) {
        this.container = container;
    }

    /**
     * Recycled cells are updated too, so a reused cell matches; new cells take the flag through
     * createThumbItem.
     */
    public void setTrending(boolean trending) {
        this.trending = trending;

        for (ThumbViewItem child : visibleItems) {
            child.setTrending(trending);
        }

        for (ThumbViewItem child : recycledItems) {
            child.setTrending(trending);
        }
    }

    protected ThumbViewItem createThumbItem() {
        return new ThumbViewItem(trending, container);
    }

    @Override
    protected ThumbViewItem newItem() {
        return createThumbItem();
    }

    public void loadMore() {
        final int realCount = getItemCount();
        // A count that stayed the same or shrank leaves all state unchanged.
        if (realCount > cachedCount) {
            if (lastVisibleIndex == cachedCount) {
                // Append an item for the first newly loaded index.
                tailEdge = headEdge + getItemLength(cachedCount);
                visibleItems.addLast(obtainItem(lastVisibleIndex, headEdge, tailEdge));
            }
            // Example: cachedCount 10, realCount 15 adds the sizes of indices 10 to 14.
            for (int index = cachedCount; index < realCount; ++index) {
                totalLength += getItemLength(index);
            }
            // Set only after the loop, which must start from the old count.
            cachedCount = realCount;
        }
    }
}
