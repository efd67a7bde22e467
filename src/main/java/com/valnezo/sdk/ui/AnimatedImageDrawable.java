package com.valnezo.sdk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.valnezo.sdk.visible.DTOutcomeListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image and draws it (the first frame for a GIF). Until it is ready the loading
 * placeholder is drawn, after a failure the failed placeholder; either may be null (nothing drawn).
 * The listener is told on the main thread, and state only changes there.
 */
public class AnimatedImageDrawable extends Drawable {

    private static final int TIMEOUT_MILLIS = 15000;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "valnezo-image");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Drawable loadingPlaceholder;
    private final Drawable failedPlaceholder;
    private final DTOutcomeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF srcRect = new RectF();
    private final RectF dstRect = new RectF();

    private Bitmap bitmap;
    private BitmapShader shader;
    private boolean ready = false;
    private boolean failed = false;
    private int radius = 0;
    private boolean autoPlay;
    private boolean animating = false;

    public static AnimatedImageDrawable create(String url, Resources res, boolean hasLoading,
            Drawable loading, boolean hasFailed, Drawable failed, DTOutcomeListener listener) {
        return new AnimatedImageDrawable(url, hasLoading ? loading : null,
                hasFailed ? failed : null, false, listener);
    }

    /** The placeholder is drawn both while loading and after a failure. */
    public AnimatedImageDrawable(String url, Drawable placeholder, Resources res, boolean autoPlay,
            DTOutcomeListener listener) {
        this(url, placeholder, placeholder, autoPlay, listener);
    }

    private AnimatedImageDrawable(String url, Drawable loading, Drawable failed, boolean autoPlay,
            DTOutcomeListener listener) {
        this.loadingPlaceholder = loading;
        this.failedPlaceholder = failed;
        this.autoPlay = autoPlay;
        this.listener = listener;
        if (url == null) {
            this.failed = true;
            mainHandler.post(() -> notifyFailure(-1, "no image url"));
        } else {
            executor.execute(() -> download(url));
        }
    }

    private void download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    fail(code, connection.getResponseMessage());
                    return;
                }
                Bitmap decoded;
                try (InputStream in = connection.getInputStream()) {
                    decoded = BitmapFactory.decodeStream(in);
                }
                if (decoded == null) {
                    fail(-1, "cannot decode image " + url);
                    return;
                }
                mainHandler.post(() -> onLoaded(decoded));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            fail(-1, e.toString());
        }
    }

    private void onLoaded(Bitmap decoded) {
        bitmap = decoded;
        shader = new BitmapShader(decoded, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        ready = true;
        invalidateSelf();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void fail(int code, String reason) {
        mainHandler.post(() -> {
            failed = true;
            invalidateSelf();
            notifyFailure(code, reason);
        });
    }

    private void notifyFailure(int code, String reason) {
        if (listener != null) {
            listener.onFailure(code, reason);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasFailed() {
        return failed;
    }

    /** Corner radius in pixels; 0 draws square corners. */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Only the first frame is decoded, so animating just keeps the drawable redrawn. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (animating) {
            invalidateSelf();
        }
    }

    private Drawable currentPlaceholder() {
        return failed ? failedPlaceholder : loadingPlaceholder;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap != null) {
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect.set(bounds);
            shaderMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
            canvas.drawRoundRect(dstRect, radius, radius, paint);
            return;
        }
        Drawable placeholder = currentPlaceholder();
        if (placeholder != null) {
            placeholder.setBounds(bounds);
            placeholder.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        }
        Drawable placeholder = currentPlaceholder();
        return placeholder != null ? placeholder.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        Drawable placeholder = currentPlaceholder();
        return placeholder != null ? placeholder.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
