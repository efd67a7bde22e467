package com.valnezo.sdk.widget.carousel;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.valnezo.sdk.data.promotion.PromotionItem;
import com.valnezo.sdk.ui.DisplayUtils;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;

import java.util.List;

/**
 * Horizontally scrolling strip of ad cards. Touch input moves scrollX; the adapter decides which
 * cells exist and where they sit.
 */
public class CarouselView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(String trackingUrl, PromotionItem item);
    }

    private final int dividerWidth;
    private final CarouselAdapter carousel;

    private Scroller scroller;
    private int cardWidth = 0;
    private int cardHeight = 0;
    private boolean centered = false;
    private GestureDetector gestureDetector;

    private OnItemClickListener itemClickListener;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any fling in progress. Returning true lets the detector receive the
            // rest of the gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (CarouselView.this) {
                // The fling is unbounded here; scrollBy clamps it and finishes the scroller at
                // either end. Velocity is negated to match onScroll, where scrollX grows as
                // content moves left.
                scroller.fling(scrollX, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            }
            updatePosition();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
                                float dy) {
            synchronized (CarouselView.this) {
                scrollX += (int) dx;
            }
            updatePosition();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (CarouselItem cell : carousel.visibleItems) {
                // Hit test on x only, using the same offset as CarouselItem.layout.
                if (e.getX() < cell.getOffset() + cell.endX && e.getX() > cell.getOffset() + cell.startX) {
                    // A tap on a failed image retries the load, a tap on a ready one reports a
                    // click, and a tap on a loading one is ignored. Only the first hit cell
                    // counts.
                    if (cell.getAdView().getStatus() == IDTImageDrawableUser.Status.FAILED) {
                        cell.loadAd();
                    } else if (cell.getAdView().getStatus() == IDTImageDrawableUser.Status.READY) {
                        if (itemClickListener != null) {
                            PromotionItem data = cell.getItem();
                            if (data != null) {
                                itemClickListener.onItemClick(cell.getTrackingUrl(), data);
                            }
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };


    public CarouselView(Context context) {
        super(context);
        dividerWidth = DisplayUtils.dpToPx(context, 1.0f);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        carousel = new CarouselAdapter(this);
        carousel.setPadding(dividerWidth, dividerWidth, dividerWidth);
        setBackgroundColor(Color.WHITE);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    private int scrollX = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; size comes only from setCardWidthCentered and
        // setCardHeight.
        setMeasuredDimension(cardWidth, cardHeight);
    }


    public void setCardWidthCentered(int cardWidth, boolean centered) {
        this.cardWidth = cardWidth;
        this.centered = centered;
        if (centered) {
            // The margin uses the cardHeight current at this call, so setCardHeight has to come
            // first for it to count.
            carousel.setViewport(cardWidth, 3 * cardHeight);
        } else {
            carousel.setViewport(cardWidth, 0);
        }
    }

    public void setCardHeight(int cardHeight) {
        if (cardHeight != this.cardHeight) {
            this.cardHeight = cardHeight;
            // setExtent clears and remeasures every item, so it only runs on a real change.
            carousel.setExtent(cardHeight);
        }
    }

    public int getCardWidth() {
        return cardWidth;
    }

    public int getScrollRange() {
        // Relayout first so that items added since the last measure count toward the range.
        carousel.relayout();
        return Math.round(carousel.getTotalLength());
    }

    public void setItems(List<PromotionItem> items) {
        carousel.setItems(items);
    }

    public void clear() {
        carousel.clear();
    }


    public void refresh() {
        carousel.clear();
        carousel.relayout();
        updatePosition();
    }

    public void relayout() {
        carousel.relayout();
        updatePosition();
    }

    public void setLayoutListener(Runnable listener) {
        carousel.setLayoutListener(listener);
    }

    @Override
    public void addView(View view) {
        // Added in-layout because cells attach during scrolling and layout.
        addViewInLayout(view, -1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int lastScrollX = 0;

    protected void updatePosition() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }
        // scrollBy takes the opposite sign: a growing scrollX moves content left.
        int dx = lastScrollX - scrollX;
        lastScrollX = scrollX;
        if (carousel.scrollBy(dx)) {
            // we hit edge
            scroller.forceFinished(true);
        }
        for (CarouselItem cell : carousel.visibleItems) {
            if (centered) {
                cell.setOffset(-3 * cardHeight);
            } else {
                cell.setOffset(0);
            }
            cell.layout();
        }
        invalidate();
        // While a fling runs, each step posts the next one.
        if (!scroller.isFinished()) {
            post(new Runnable() {

                @Override
                public void run() {
                    updatePosition();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updatePosition();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The non-short-circuit | passes every event to the gesture detector even when a child
        // handled it.
        return super.dispatchTouchEvent(ev) | gestureDetector.onTouchEvent(ev);
    }
}
