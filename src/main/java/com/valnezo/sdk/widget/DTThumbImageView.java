/*
 * Plain View that shows one AnimatedImageDrawable as its background, with an optional fixed
 * measured size and a radius and autoPlay set on each load. Every load call bumps loadSequence, so
 * callers can tell whether another load happened in between. attached follows window attachment,
 * which also starts and stops the drawable's animation. Placeholder setters only affect the next
 * drawable that load creates.
 */
package com.valnezo.sdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valnezo.sdk.ui.AnimatedImageDrawable;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;

public class DTThumbImageView extends View implements IDTImageDrawableUser {

    private AnimatedImageDrawable drawable;
    private boolean hasLoadingPlaceholder = false;
    private Drawable loadingPlaceholder;
    private boolean hasFailedPlaceholder = false;
    private Drawable failedPlaceholder;
    /**
     * -1 means no fixed size; load replaces both values, and a negative value makes onMeasure fall
     * back to default measuring.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean attached = false;
    /**
     * Counts every load call, including same-URL calls that return early; it starts at MIN_VALUE.
     */
    private long loadSequence = Long.MIN_VALUE;
    private String currentUrl;

    public DTThumbImageView(Context context) {
        this(context, null);
    }

    public DTThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadWithDefaults(String imageUrl, int width, int height,
            DTOutcomeListener outcomeListener) {
        load(imageUrl, width, height, 0, false, outcomeListener);
    }

    public void load(String imageUrl, int width, int height, int radius, boolean autoPlay,
            DTOutcomeListener outcomeListener) {
        // The increment comes before the same-URL check, so even a call that changes nothing moves
        // the sequence: a caller that recorded 7 and later reads 8 knows another load was made.
        loadSequence++;
        // Same URL and ready: the drawable, size, radius and autoPlay all stay as they are, and
        // success is reported at once. A load still running is started again for this listener.
        if (TextUtils.equals(currentUrl, imageUrl) && getStatus() == Status.READY) {
            if (outcomeListener != null) {
                outcomeListener.onSuccess();
            }
            return;
        }

        if (drawable != null) {
            drawable.setAnimating(false);
        }
        this.currentUrl = imageUrl;
        drawable = AnimatedImageDrawable.create(imageUrl, getResources(), hasLoadingPlaceholder,
                loadingPlaceholder, hasFailedPlaceholder, failedPlaceholder, outcomeListener);
        // If create gives null, the background is cleared and getStatus reports LOADING.
        if (drawable != null) {
            drawable.setRadius(radius);
            drawable.setAutoPlay(autoPlay);
        }
        // Stored for onMeasure.
        fixedWidth = width;
        fixedHeight = height;
        setBackgroundDrawable(drawable);
    }

    public long getLoadSequence() {
        return loadSequence;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isAttached reads this flag, which onDetachedFromWindow clears again.
        attached = true;
        if (drawable != null) {
            drawable.setAnimating(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (drawable != null) {
            drawable.setAnimating(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both values must be non-negative to take effect; they then override the parent's specs
        // entirely. Example: a load with 120 and 80 always measures 120x80, while -1 for either
        // side uses default measuring.
        if (fixedWidth >= 0 && fixedHeight >= 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** implements IDTImageDrawableUser */

    @Override
    public Status getStatus() {
        // getStatus是复杂对象的状态，实现中我们靠imageDrawable
        if (drawable != null) {
            // Failure is checked before readiness, so a drawable reporting both counts as FAILED.
            if (drawable.hasFailed()) {
                return Status.FAILED;
            } else if (drawable.isReady()) {
                return Status.READY;
            }
        }

        return Status.LOADING;
    }

    @Override
    public void setLoadingPlaceholder(Drawable drawable) {
        // Affects only drawables created by later load calls.
        hasLoadingPlaceholder = true;
        loadingPlaceholder = drawable;
    }

    @Override
    public void unsetLoadingPlaceholder() {
        // The stored placeholder stays, but create receives false until the setter is called
        // again.
        hasLoadingPlaceholder = false;
    }

    @Override
    public void setFailedPlaceholder(Drawable drawable) {
        hasFailedPlaceholder = true;
        failedPlaceholder = drawable;
    }

    @Override
    public void unsetFailedPlaceholder() {
        hasFailedPlaceholder = false;
    }

}
