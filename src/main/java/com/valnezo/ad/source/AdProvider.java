package com.valnezo.ad.source;

import com.valnezo.app.api.model.ad.AdItem;

import org.json.JSONArray;

/**
 * One ad platform. All providers share the device info that AdManager.collectDeviceInfo fills.
 */
public abstract class AdProvider {
    public static class DeviceInfo {
        public String imei;
        public JSONArray apps;
    }

    // Public so that AdManager, in another package, can fill it.
    public static final DeviceInfo deviceInfo = new DeviceInfo();

    protected String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public abstract void loadAd(AdItem adItem, ProviderListener listener);

    /**
     * Reports the impression to the platform and returns the URL used, or null when there is none.
     */
    public abstract String getImpressionParam(OverlayItem item);

    /**
     * Reports the click to the platform and returns the URL used, or null when there is none.
     */
    public abstract String getClickParam(OverlayItem item);

    public interface ProviderListener {
        void onSuccess(OverlayItem item);

        void onError(int code, String desc);
    }
}
