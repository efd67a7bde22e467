/*
 * Thumbnail that logs, through SdkCore, whether a promotion image opened or failed, once for each
 * tracking id. loadPromotion installs a LoadOutcomeListener and resets trackingId. The first
 * onDraw afterwards builds the id and gives it to the listener. An outcome that came before that
 * draw is replayed there from getStatus. One that comes later is logged by the listener itself on
 * a worker thread.
 */
package com.valnezo.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.tracking.TrackingHelper;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.widget.IDTImageDrawableUser;

/** 用于显示推广图片，带数据统计 */
public class DTPromotionImageView extends DTThumbImageView {

    private LoadOutcomeListener outcomeListener;
    private String promotionGuid;
    private String scene;
    private String keyword;
    private String trackingId;
    private int retryCount = 0;

    public DTPromotionImageView(Context context) {
        super(context);
    }

    public void loadPromotion(String url, int fixedWidth, int fixedHeight, int radius,
            boolean autoPlay, String promotionGuid, String scene, String keyword) {
        // The listener is created before super.load because a same-URL load of a ready image
        // reports success synchronously. trackingId is still null then, so nothing is logged.
        outcomeListener = new LoadOutcomeListener(promotionGuid, scene, keyword);
        super.load(url, fixedWidth, fixedHeight, radius, autoPlay, outcomeListener);
        this.promotionGuid = promotionGuid;
        this.scene = scene;
        this.keyword = keyword;
        // Resetting trackingId makes the next onDraw, asked for here, build a new id for this load.
        this.trackingId = null;
        this.retryCount = 0;
        invalidate();
    }

    public String getTrackingId() {
        return trackingId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs once per loadPromotion, because trackingId stays set until the next one, and only
        // when guid and scene are present.
        if (trackingId == null && promotionGuid != null && scene != null) {
            trackingId = TrackingHelper.buildTrackingUrl(promotionGuid, scene, keyword, null);
            if (outcomeListener != null) {
                outcomeListener.trackingId = trackingId;
                // If the load finished before this first draw, its outcome is replayed now that an
                // id exists, and the listener is dropped so it is not replayed again. A LOADING
                // image keeps the listener, which logs when the drawable calls it.
                if (getStatus() == IDTImageDrawableUser.Status.READY) {
                    outcomeListener.onSuccess();
                    outcomeListener = null;
                } else if (getStatus() == IDTImageDrawableUser.Status.FAILED) {
                    outcomeListener.reportStoredFailure();
                    outcomeListener = null;
                }
            }
        }
    }

    /**
     * Holds the tracking id plus the last failure, so an outcome can be logged either when it
     * arrives or later, once an id exists.
     */
    private static class LoadOutcomeListener implements DTOutcomeListener {

        private final String promotionGuid;
        private final String scene;
        private final String keyword;
        private String trackingId;
        private int errorCode;
        private String reason;

        private LoadOutcomeListener(String promotionGuid, String scene, String keyword) {
            this.promotionGuid = promotionGuid;
            this.scene = scene;
            this.keyword = keyword;
        }

        private void reportStoredFailure() {
            // Replays the error code and reason stored by the last onFailure.
            onFailure(errorCode, reason);
        }

        @Override
        public void onSuccess() {
            // Logging runs on a worker thread; clearing trackingId after the log limits each id to
            // one open_suc or open_fail entry.
            Dispatcher.runOnWorker(() -> {
                if (trackingId != null) {
                    SdkCore.logAdAction(promotionGuid,
                            "open_suc", scene,
                            keyword, trackingId);
                    trackingId = null;
                }
            });
        }

        @Override
        public void onFailure(int errorCode, String reason) {
            // The failure is stored so reportStoredFailure can log it once a tracking id exists.
            this.errorCode = errorCode;
            this.reason = reason;

            Dispatcher.runOnWorker(() -> {
                if (trackingId != null) {
                    SdkCore.logAdAction(promotionGuid,
                            "open_fail", scene,
                            keyword, trackingId);
                    trackingId = null;
                }
            });
        }
    }

}
