/*
 * Turns horizontal touch gestures into scrolling of a carousel adapter, and turns taps into
 * selection of its visible cells. A GestureDetector fed from dispatchTouchEvent changes scrollX
 * directly on drags, or starts a Scroller fling. Both paths then call updateScroll, which sends
 * the change since lastOffset to adapter.scrollBy, lays out the visible cells again and reposts
 * itself while a fling is running. Subclasses decide what a selection does, and adapter must be
 * set before any layout or tap, since both dereference it.
 */
package com.valnezo.sdk.ui.scroll;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.valnezo.common.model.Sized;
import com.valnezo.sdk.widget.carousel.AbstractCarousel;
import com.valnezo.sdk.widget.carousel.CarouselCell;

/** 自带滚动手势处理 */
public abstract class ScrollContainer<I extends Sized, E extends CarouselCell<I>,
        W extends AbstractCarousel<I, E>>
        extends ViewGroup {

    protected W adapter;
    private Scroller scroller;
    private int lastOffset = 0;
    private int scrollX = 0;

    public ScrollContainer(Context context) {
        super(context);

        scroller = new Scroller(context);
        // 双倍摩擦力，让惯性滚动更快停下
        scroller.setFriction(ViewConfiguration.getScrollFriction() * 2f);

        GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch halts any running fling at once; returning true makes the detector
                // report the down event as consumed, which dispatchTouchEvent passes on.
                scroller.forceFinished(true);

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX,
                                   float velocityY) {

                synchronized (ScrollContainer.this) {
                    // Velocity is negated because a finger moving right should lower scrollX; the
                    // horizontal range is unbounded and the vertical range is zero, so the fling
                    // only moves along x.
                    scroller.fling(scrollX, 0, (int) -velocityX, 0, Integer.MIN_VALUE,
                            Integer.MAX_VALUE, 0, 0);
                }
                updateScroll();

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {

                synchronized (ScrollContainer.this) {
                    // GestureDetector gives distanceX as the old position minus the new one, so a
                    // 10px drag to the left adds 10 to scrollX.
                    scrollX += (int) distanceX;
                }
                updateScroll();

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Hit-tests in view coordinates by shifting each cell's startX and endX by its
                // offset, with strict bounds: a cell with startX 0, endX 100 and offset 50 takes
                // taps with x strictly between 50 and 150, and the first match wins.
                for (E item : adapter.visibleItems) {
                    float x = e.getX();
                    int offset = item.getOffset();
                    if (x < item.endX + offset &&
                            x > item.startX + offset) {
                        onItemSelected(item);
                        break;
                    }
                }

                return true;
            }

        };

        gestureDetector = new GestureDetector(context, listener);
    }

    protected abstract void onItemSelected(E item);

    protected void updateScroll() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }

        // The delta is the opposite sign of the scrollX change: if scrollX grows by 30, the
        // adapter gets -30. Storing lastOffset means the next call only sends the new change, and
        // a call with no change sends 0.
        int delta = lastOffset - scrollX;
        lastOffset = scrollX;
        // Stop the fling if the adapter asks for it
        if (adapter.scrollBy(delta)) {
            scroller.forceFinished(true);
        }

        for (CarouselCell<I> item : adapter.visibleItems) {
            item.layout();
        }
        invalidate();

        if (!scroller.isFinished()) {
            // Keep animating until the scroller is finished
            post(new Runnable() {
                @Override
                public void run() {
                    updateScroll();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout pass runs the scroll step, so cells are laid out even with no gesture; with
        // nothing changed the adapter receives a delta of 0.
        updateScroll();
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The non-short-circuit | makes the gesture detector see every event, even when a child
        // has already consumed it.
        return super.dispatchTouchEvent(ev) | gestureDetector.onTouchEvent(ev);
    }

    public void addView(View child) {
        // addViewInLayout attaches the child without requesting a new layout pass, and gives every
        // child wrap-content params.
        addViewInLayout(child, -1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

}
