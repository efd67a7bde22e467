/*
 * Holds an ad's ids as given at construction and, when a thumbnail load reports its outcome, logs
 * the matching ad action through SdkCore. The logging runs on the Dispatcher worker, not on the
 * thread that reports the outcome.
 */
package com.valnezo.sdk.widget.internal;

import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.visible.DTOutcomeListener;

/** Logs whether a promotion thumbnail loaded ("open_suc") or not ("open_fail"). */
public class ThumbLoadOutcomeListener implements DTOutcomeListener {

    private final String id;
    private final String trackingId;
    private final String scene;
    private final String position;

    public ThumbLoadOutcomeListener(String id, String trackingId, String scene, String position) {
        this.id = id;
        this.trackingId = trackingId;
        this.scene = scene;
        this.position = position;
    }

    @Override
    public void onSuccess() {
        // The position goes out as keyword and trackingId as ad_session_id. Example: ("ad-7",
        // "click", "trending", "cat", "s-1") is logged as promotion_id=ad-7, scene=trending,
        // keyword=cat, ad_session_id=s-1.
        Dispatcher.runOnWorker(() -> SdkCore.logAdAction(id, "open_suc", scene, position,
                trackingId));
    }

    @Override
    public void onFailure(int code, String reason) {
        // The failure code and reason are not passed on; only the "open_fail" action is logged.
        Dispatcher.runOnWorker(() -> SdkCore.logAdAction(id, "open_fail", scene, position,
                trackingId));
    }
}
