package com.valnezo.sdk.widget.carousel;

import com.valnezo.common.model.Sized;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps cells only for items overlapping the viewport and reuses detached ones.
 * leadingEdge/trailingEdge bound the first visible slot and tailEdge/headEdge the last. Slots -1
 * and count are edge margins with no cell.
 */
public abstract class AbstractCarousel<T extends Sized, E extends CarouselCell<T>> {

    // ------------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------------

    /**
     * Width of the carousel viewport
     */
    private int viewportWidth = 0;
    /**
     * Margin before the first and after the last item
     */
    private int edgeMargin = 0;
    /**
     * Extent across the main axis; for a horizontal layout this is the view's height
     */
    private int extent = 1;
    // Set with setPadding:
    private int topPadding = 0;
    private int bottomPadding = 0;
    private int sidePadding = 0;
    // ------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------

    /**
     * Total length of all measured items
     */
    protected float totalLength = 0;
    /**
     * The scroll offset (for the current view rect)
     */
    private float scrollOffset = 0;
    // Edges of the first and last visible items within the viewport
    private float leadingEdge = 0;
    private float trailingEdge = 0;
    protected float tailEdge = 0;
    protected float headEdge = 0;
    /**
     * The first item visible in the viewport
     */
    private int firstVisibleIndex = -1;
    /**
     * The last item visible in the viewport
     */
    protected int lastVisibleIndex = 0;
    /**
     * The currently visible items
     */
    public final LinkedList<E> visibleItems = new LinkedList<>();
    // ------------------------------------------------------------------------
    // Cached Views
    // ------------------------------------------------------------------------

    /**
     * Detached cells kept for reuse
     */
    protected final LinkedList<E> recycledItems = new LinkedList<>();

    /**
     * Number of items whose length is included in the total length
     */
    protected int cachedCount;
    /**
     * Data set
     */
    private List<T> items;

    /**
     * Called when the end of the data set is laid out
     */
    private Runnable layoutListener;

    /**
     * Sets viewport width and edge margin
     *
     * @param viewportWidth width of the carousel viewport
     * @param edgeMargin    margin before the first and after the last item
     */
    public void setViewport(int viewportWidth, int edgeMargin) {
        // The offset moves by the change in the leading margin, so a repeated call keeps it.
        scrollOffset -= edgeMargin - this.edgeMargin;
        this.viewportWidth = viewportWidth;
        this.edgeMargin = edgeMargin;
        // If layout had reached the trailing margin slot, or sits before the first item, those
        // edges are rebuilt with the new margin.
        if (lastVisibleIndex == getItemCount()) {
            tailEdge = headEdge + edgeMargin;
        }
        if (firstVisibleIndex == -1) {
            trailingEdge = leadingEdge - edgeMargin;
        }
    }

    /**
     * Set the extent across the main axis; for a horizontal layout this should be
     * the view's height
     *
     * @param extent extent across the main axis
     */
    public void setExtent(int extent) {
        this.extent = extent;
        // items may have changed size, so clear state
        clear();
        relayout();
    }

    /**
     * Sets the padding parameters.
     *
     * @param topPadding    top padding
     * @param bottomPadding bottom padding
     * @param sidePadding   side padding
     */
    public void setPadding(
            int topPadding, int bottomPadding, int sidePadding) {
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.sidePadding = sidePadding;
    }

    /**
     * Detached cells are dropped here, not recycled.
     */
    public void resetScroll() {
        scrollOffset = 0;
        // reset edges
        leadingEdge = edgeMargin;
        trailingEdge = 0;
        tailEdge = edgeMargin;
        headEdge = 0;
        firstVisibleIndex = -1;
        lastVisibleIndex = -1;
        for (E cell : visibleItems) {
            cell.detach();
        }
        visibleItems.clear();
    }

    /**
     * Also forgets measured lengths so the next relayout measures every item again.
     */
    public void clear() {
        resetScroll();
        cachedCount = 0;
        totalLength = 0;
    }

    public List<? extends Sized> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Adds the lengths of items not measured yet to the total length
     */
    void relayout() {
        // If layout stopped at the trailing margin slot, step back one slot so the next scrollBy
        // can reveal newly appended items.
        if (lastVisibleIndex == cachedCount) {
            lastVisibleIndex--;
            tailEdge = headEdge;
            headEdge = tailEdge - getItemLength(lastVisibleIndex);
        }
        int itemCount = getItemCount();
        for (int i = cachedCount; i < itemCount; i++) {
            totalLength += getItemLength(i);
        }
        cachedCount = itemCount;
    }

    /**
     * Update the scroll position. Returns true if the scroll was clamped at
     * either end of the range; false otherwise.
     */
    public boolean scrollBy(float delta) {

        boolean result = false;
        float viewportMainSize = viewportWidth - sidePadding;
        // End of the visible range, including both edge margins
        float rangeEnd = viewportMainSize + 2 * edgeMargin;
        float rangeMax = 0;

        // Clamp to max scroll
        float newOffset = scrollOffset + delta;
        // The offset stays between 0 and viewportMainSize - totalLength. For example, a 300
        // viewport with a 1000 total allows -700 to 0; a shorter total keeps it at 0.
        float rangeMin = Math.min(rangeMax, viewportMainSize - totalLength);
        if (Math.round(newOffset) > Math.round(rangeMax)) {
            delta += rangeMax - newOffset;
            result = true;
        } else if (Math.round(newOffset) < Math.round(rangeMin)) {
            // Clamp to min scroll
            delta += rangeMin - newOffset;
            result = true;
        }

        scrollOffset += delta;

        leadingEdge += delta;
        trailingEdge += delta;

        headEdge += delta;
        tailEdge += delta;

        int count = getItemCount();
        // Insert and remove visible elements as they get exposed/hidden
        while (Math.round(leadingEdge) < 0 && firstVisibleIndex + 1 < count) {

            if (firstVisibleIndex > -1 && !visibleItems.isEmpty()) {
                E first = visibleItems.removeFirst();
                first.detach();
                recycledItems.offer(first);
            }

            firstVisibleIndex++;
            trailingEdge = leadingEdge;
            leadingEdge += getItemLength(firstVisibleIndex);
        }
        // Walk back to refill cells exposed on the left.
        while (Math.round(trailingEdge) > 0 && firstVisibleIndex > -1) {
            firstVisibleIndex--;
            leadingEdge = trailingEdge;
            trailingEdge -= getItemLength(firstVisibleIndex);
            if (firstVisibleIndex > -1) {
                visibleItems.addFirst(obtainItem(firstVisibleIndex, trailingEdge, leadingEdge));
            }
        }
        // Mirror of the left-hand trimming for cells past the right-hand limit.
        while (Math.round(headEdge) > Math.round(rangeEnd) && lastVisibleIndex > -1) {
            if (lastVisibleIndex < count && !visibleItems.isEmpty()) {
                E last = visibleItems.removeLast();
                last.detach();
                recycledItems.offer(last);
            }
            lastVisibleIndex--;
            tailEdge = headEdge;
            headEdge -= getItemLength(lastVisibleIndex);
        }
        // Reaching slot count (the trailing margin) fires the layout listener.
        while (Math.round(tailEdge) < Math.round(rangeEnd) && lastVisibleIndex < count) {
            lastVisibleIndex++;
            headEdge = tailEdge;
            tailEdge += getItemLength(lastVisibleIndex);
            if (lastVisibleIndex < count) {
                visibleItems.addLast(obtainItem(lastVisibleIndex, headEdge, tailEdge));
            } else {
                if (layoutListener != null) {
                    layoutListener.run();
                }
            }
        }

        // Shift attached cells by the scroll delta; attach the ones not attached yet.
        for (E cell : visibleItems) {
            if (cell.isAttached()) {
                cell.startX += delta;
                cell.endX += delta;
            } else {
                cell.attach();
            }
        }
        return result;
    }

    /**
     * Return the number of items in the data set
     *
     * @return the number of items in the data set
     */
    protected int getItemCount() {
        List<? extends Sized> items = getItems();
        return items == null ? 0 : items.size();
    }

    private int getAvailableLength() {
        return extent - topPadding - bottomPadding;
    }

    /**
     * Returns the length of a particular item along the main axis, or the edge margin
     * for the positions before the first and after the last item
     *
     * @param index the item index
     * @return the length of the item
     */
    protected float getItemLength(int index) {
        int count = getItemCount();
        // Unchecked cast; getItems returns the list passed to setItems.
        List<T> list = (List<T>) getItems();
        if (index >= 0 && index < count) {
            T item = list.get(index);

            int[] sizes = new int[2];
            item.getSize(sizes);

            // Zero height would divide by zero.
            if (sizes[1] == 0) {
                return 0;
            }
            // Width scaled to the available height, plus sidePadding. For example, 200x100 with 98
            // available and a padding of 1 gives 197.
            float ret = getAvailableLength() / (float) sizes[1] * sizes[0] + sidePadding;
            return ret < 0 ? 0 : ret;
        } else if (index == -1 || index == count) { // leading and trailing margins
            return edgeMargin;
        }
        return 0;
    }

    /**
     * Returns the total length of all measured items
     *
     * @return the total length of all measured items
     */
    float getTotalLength() {
        return totalLength;
    }

    /**
     * Obtain a cell for the given index, either creating a new one or reusing one
     * from the recycled collection
     */
    protected E obtainItem(int index, float startX, float endX) {
        E cell = recycledItems.poll();
        if (cell == null) {
            cell = newItem();
        }
        cell.setItem(items.get(index));
        // The start is pushed right by sidePadding, which leaves the gap between neighbouring
        // cards.
        cell.startX = Math.round(startX) + sidePadding;
        cell.endX = Math.round(endX);
        cell.top = topPadding;
        cell.bottom = topPadding + getAvailableLength();
        return cell;
    }

    protected abstract E newItem();

    public void setLayoutListener(Runnable layoutListener) {
        this.layoutListener = layoutListener;
    }
}
