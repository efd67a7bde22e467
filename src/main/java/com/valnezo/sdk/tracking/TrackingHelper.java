package com.valnezo.sdk.tracking;

import android.app.Activity;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.sdk.SdkCore;
import com.valnezo.sdk.ui.popup.AdWebPopup;

import java.util.UUID;

public final class TrackingHelper {

    private TrackingHelper() {
    }

    /** A tracking id made of the four values and a random part, so every call gives a new id. */
    public static String buildTrackingUrl(String guid, String scene, String keyword, String extra) {
        return guid + "|" + scene + "|" + keyword + "|" + extra + "|" + UUID.randomUUID();
    }

    /** Logs the ad click and opens the ad's landing page when it has one. */
    public static void track(Activity activity, AdInfo adInfo, String adGuid, String scene,
            String keyword, String trackingUrl) {
        SdkCore.logAdAction(adGuid != null ? adGuid : adInfo.id, "click", scene, keyword,
                trackingUrl);
        if (adInfo.landingUrl != null) {
            SdkCore.addPopup(new AdWebPopup(activity, "", "", adInfo.landingUrl));
        }
    }
}
