package com.valnezo.sdk.widget.skip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

import com.valnezo.app.util.BaseModule;
import com.valnezo.sdk.ui.DisplayUtils;

import java.lang.ref.WeakReference;

/**
 * Countdown button with two looks. Normally it draws a white circled X, and a blue arc that
 * shrinks as time runs out. In skip mode it draws a translucent pill behind a "跳过(n)" seconds
 * label.
 */
public class SkipButton extends TextView {

    private final Paint paint = new Paint();
    private final RectF arcRect = new RectF();
    private final float inset;

    private long startTime = -1;
    private long duration = -1;
    private boolean skipMode = false;
    /**
     * The ticker reaches the button only through a weak reference, so posted ticks do not keep it
     * alive.
     */
    private Runnable tickTask = new CountdownTicker(this);

    public SkipButton(Context context) {
        super(context);
        inset = DisplayUtils.dpToPxExact(context, 2.0f);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }

    /**
     * Duration is in milliseconds. Skip mode starts the once-per-second text ticks at once; the
     * other mode clears the text and relies on the onDraw redraw loop.
     */
    public void startCountdown(long duration) {
        startTime = System.currentTimeMillis();
        this.duration = duration;
        if (!skipMode) {
            setText("");
            postInvalidate();
        } else {
            tickTask.run();
        }
    }

    public void setSkipMode(boolean skipMode) {
        this.skipMode = skipMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!skipMode) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            int w = getWidth();
            int h = getHeight();
            // Diameter is the shorter side minus the inset, rounded. For example, 40x30 px with a
            // 4 px inset gives 26.
            int d = (int) (Math.min(w, h) - inset + 0.5);
            double radius = d * 0.5;
            double x = w * 0.5;
            double y = h * 0.5;
            canvas.drawCircle((float) x, (float) y, (float) radius, paint);

            double o = radius / Math.sqrt(2);
            // draw X
            canvas.drawLine((float) (x - o), (float) (y - o), (float) (x + o), (float) (y + o), paint);
            canvas.drawLine((float) (x + o), (float) (y - o), (float) (x - o), (float) (y + o), paint);
            // startTime and duration stay -1 until startCountdown, so only the circle and X show
            // before then.
            if (startTime > 0 && duration > 0) {
                // now draw arc
                paint.setColor(0xff03cef0);
                double left = (w - d) * 0.5;
                double right = left + d;
                double top = (h - d) * 0.5;
                double bottom = top + d;
                long now = System.currentTimeMillis();
                // p is the fraction of the duration elapsed, so the sweep falls from 360 degrees
                // toward 0, starting at 12 o'clock, and stays 0 once the time is up.
                double p = Math.min(1.0, (double) (now - startTime) / duration);
                double sweep = (1.0 - p) * 360;
                arcRect.set((float) left, (float) top, (float) right, (float) bottom);
                canvas.drawArc(arcRect, -90, (float) sweep, false, paint);
            }
            // Requesting another frame on every draw is what animates the arc; it keeps running
            // for as long as skip mode is off.
            postInvalidate();
        } else {
            paint.setColor(Color.argb(0x33, 0, 0, 0));
            arcRect.set(0, 0, getWidth(), getHeight());
            float r = (float) (getHeight() * 0.5);
            canvas.drawRoundRect(arcRect, r, r, paint);
        }
        // The parent draws last so the label sits on top of the pill.
        super.onDraw(canvas);
    }

    private static class CountdownTicker extends BaseModule<WeakReference<SkipButton>> implements Runnable {

        private CountdownTicker(SkipButton button) {
            super(new WeakReference<>(button));
        }

        @Override
        public void run() {
            SkipButton button = getValue().get();
            if (button != null && button.startTime > 0 && button.duration > 0) {
                long now = System.currentTimeMillis();
                // Remaining seconds, rounded. For example, duration 5000 with 1400 elapsed gives
                // 3.6, which rounds to 4. Ticks stop being posted once this reaches 0.
                int seconds = Math.round((button.duration - (now - button.startTime)) / 1000f);
                button.setText("跳过(" + seconds + ")");
                if (seconds > 0) {
                    button.postDelayed(button.tickTask, 1000);
                }
            }
        }
    }
}
