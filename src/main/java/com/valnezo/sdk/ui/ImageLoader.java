package com.valnezo.sdk.ui;

import android.os.Handler;
import android.os.Looper;

import com.valnezo.app.api.SearchCallback;
import com.valnezo.app.data.image.ImageInfo;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.widget.DTImageView;

import java.util.Map;
import java.util.WeakHashMap;

/** Searches a GIF for a text and shows it in a DTImageView; only the latest request per view is shown. */
public final class ImageLoader {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Latest load id per view; read and written on the main thread only. */
    private static final Map<DTImageView, Integer> latestIds = new WeakHashMap<>();

    private ImageLoader() {
    }

    public static void load(String text, String extras, final DTImageView view, final int width,
            final int height, final DTOutcomeListener listener) {
        final int loadId = view.nextLoadId();
        latestIds.put(view, loadId);
        SdkCore.searchGifs(text, new SearchCallback() {
            @Override
            public void onSuccess(ImageInfo info) {
                mainHandler.post(() -> {
                    view.applyImageInfoForRequest(loadId, info);
                    if (isLatest(view, loadId)) {
                        view.load(info.sessionId, info.imageUrl, info.id, width, height,
                                listener);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFailure(code, message);
                    }
                    if (isLatest(view, loadId)) {
                        // A null url makes a failed drawable, so a click retries.
                        view.load(null, null, null, width, height, null);
                    }
                });
            }
        });
    }

    private static boolean isLatest(DTImageView view, int loadId) {
        Integer latest = latestIds.get(view);
        return latest != null && latest == loadId;
    }
}
