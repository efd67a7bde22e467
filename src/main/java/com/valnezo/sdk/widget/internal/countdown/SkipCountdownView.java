/*
 * Draws a round skip button for a countdown. When not dimmed, it strokes a white ring with an X
 * and a cyan arc that shrinks as time runs out, and it redraws itself every frame. When dimmed, it
 * fills a translucent pill and a self-reposting ticker writes the seconds left as text. Call
 * setDimmed before startCountdown, because startCountdown reads the flag once to pick the arc path
 * or the text path.
 */
package com.valnezo.sdk.widget.internal.countdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

import com.valnezo.app.util.BaseModule;
import com.valnezo.sdk.ui.DisplayUtils;

import java.lang.ref.WeakReference;

public class SkipCountdownView extends TextView {
    private final Paint paint = new Paint();
    private final RectF arcBounds = new RectF();
    private final float inset;

    /**
     * Both stay -1 until a positive duration is started, and onDraw and the ticker skip all timing
     * while either one is not positive.
     */
    private long startTime = -1;
    private long durationMs = -1;

    private boolean dimmed = false;

    private Runnable tickRunnable = new CountdownTicker(this);

    public SkipCountdownView(Context context) {
        super(context);
        inset = DisplayUtils.dpToPxExact(context, 2.0F);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }

    public void startCountdown(long durationMs) {
        // A positive duration starts timing. When dimmed, the ticker runs at once to write the
        // first label and then reposts itself; otherwise the text is cleared so only the arc shows
        // the time.
        if (durationMs > 0) {
            this.startTime = System.currentTimeMillis();
            this.durationMs = durationMs;
            if (!dimmed) {
                setText("");
                postInvalidate();
            } else {
                tickRunnable.run();
            }
        } else {
            if (!dimmed) {
                setText("");
                postInvalidate();
            } else {
                setText("关闭");
            }
        }
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!dimmed) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            int w = getWidth();
            int h = getHeight();
            // Example: a 60×60 view with a 4 px inset gives size (int)(56.5) = 56 and radius 28.
            // The arc below uses the same centered 56 px square, so it lies on the ring.
            int size = (int) (Math.min(w, h) - inset + .5);
            double radius = size * .5;
            double cx = w * .5;
            double cy = h * .5;
            canvas.drawCircle((float) cx, (float) cy, (float) radius, paint);
            // Dividing by √2 gives half the side of the inscribed square, so each stroke of the X
            // runs corner to corner inside the ring: 28 / 1.414 ≈ 19.8 px each way from the
            // center.
            radius /= Math.sqrt(2.);
            canvas.drawLine(
                    (float) (cx - radius), (float) (cy - radius), (float) (cx + radius), (float) (cy + radius), paint);
            canvas.drawLine(
                    (float) (cx + radius), (float) (cy - radius), (float) (cx - radius), (float) (cy + radius), paint);
            if (startTime > 0 && durationMs > 0) {
                paint.setColor(0xff03cef0);
                double left = (w - size) * .5;
                double right = left + size;
                double top = (h - size) * .5;
                double bottom = top + size;
                // The fraction of time left, with an arc that starts at 12 o'clock. Halfway
                // through, the sweep is 180°; once the time is up it stays 0.
                double leftDuration = Math.max(0., 1. - (System.currentTimeMillis() - startTime) / (double) durationMs);
                double sweepAngle = leftDuration * 360.;
                arcBounds.set((float) left, (float) top, (float) right, (float) bottom);
                canvas.drawArc(arcBounds, -90, (float) sweepAngle, false, paint);
            }
            // Requesting a new frame from every draw keeps the arc shrinking without a timer while
            // the view is not dimmed.
            postInvalidate();
        } else {
            paint.setColor(Color.argb(0x33, 0, 0, 0));
            arcBounds.set(0, 0, getWidth(), getHeight());
            float radius = getHeight() * .5f;
            canvas.drawRoundRect(arcBounds, radius, radius, paint);
        }

        super.onDraw(canvas);
    }

    /**
     * Holds the view only through a WeakReference, so a posted tick does not keep a detached view
     * alive; once the view is collected, the tick does nothing.
     */
    private static class CountdownTicker extends BaseModule<WeakReference<SkipCountdownView>>
            implements Runnable {
        private CountdownTicker(SkipCountdownView owner) {
            super(new WeakReference<SkipCountdownView>(owner));
        }

        @Override
        public void run() {
            SkipCountdownView view = getValue().get();
            if (view != null && view.startTime > 0 && view.durationMs > 0) {
                // Rounds the milliseconds left to whole seconds: 5000 ms left gives 5 and 4400 ms
                // gives 4. Reposting every second stops once the label shows 0 or less.
                int leftSeconds = Math.round((view.durationMs - (System.currentTimeMillis() - view.startTime)) / 1000f);
                view.setText("跳过(" + leftSeconds + ")");
                if (leftSeconds > 0) {
                    view.postDelayed(view.tickRunnable, 1000);
                }
            }
        }
    }
}
