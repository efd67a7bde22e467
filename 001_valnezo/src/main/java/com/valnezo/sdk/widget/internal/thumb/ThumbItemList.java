package com.valnezo.sdk.widget.internal.thumb;

import com.valnezo.sdk.ui.scroll.ScrollItem;
import com.valnezo.sdk.ui.scroll.ScrollItemList;
import com.valnezo.sdk.ui.content.ContentLayout;

public class ThumbItemList extends ScrollItemList {
    private boolean trending;
    private ContentLayout container;

    public ThumbItemList(ContentLayout container) {
        this.container = container;
    }

    /**
     * Recycled items are updated too, so reused items already have the current flag.
     */
    public void setTrending(boolean trending) {
        this.trending = trending;

        for (ThumbViewItem child : activeItems) {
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
    protected ScrollItem create() {
        return createThumbItem();
    }

    /**
     * Only a grown item count does anything; an equal or smaller count is ignored.
     */
    public void loadMore() {
        final int realCount = getItemCount();
        if (realCount > loadedCount) {
            // The next slot is exactly the first new index, so that item is appended now to fill
            // the gap.
            if (nextIndex == loadedCount) {
                // Append an item for the first newly loaded index.
                nextEnd = nextStart + getItemSize(loadedCount);
                activeItems.addLast(obtainItem(nextIndex, nextStart, nextEnd));
            }
            // Example: loadedCount 10, realCount 15 adds the sizes of indices 10 to 14.
            for (int index = loadedCount; index < realCount; ++index) {
                totalSize += getItemSize(index);
            }
            loadedCount = realCount;
        }
    }
}
