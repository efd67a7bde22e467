package com.valnezo.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.valnezo.ad.source.AdProvider;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.ads.gai.GaiTracker;
import com.valnezo.app.api.AdPlatformApi;
import com.valnezo.app.api.ApiRequest;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.dispatch.Dispatcher;

import org.json.JSONArray;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * Loads overlay ads for the slots configured by the server and reports their impressions and
 * clicks. The slot configs are fetched on creation and refreshed by the dispatcher.
 */
public class AdManager {
    private static final int LOG_TYPE_IMPRESSION = 1;
    private static final int LOG_TYPE_CLICK = 2;

    private final ApiRequest request;
    private final AdPlatformApi api = new AdPlatformApi();
    private final EnumMap<AdItem.Platform, AdProvider> providers = new EnumMap<>(AdItem.Platform.class);

    /**
     * The IMEI is read only when READ_PHONE_STATE is granted; otherwise it stays null.
     */
    public static void collectDeviceInfo(Context context) {
        String imei = null;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephony.getImei();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        AdProvider.deviceInfo.imei = imei;

        JSONArray apps = new JSONArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.put(info.packageName);
        }
        AdProvider.deviceInfo.apps = apps;
    }

    public AdManager(ApiRequest request) {
        this.request = request;
        Dispatcher.execute(Dispatcher.Task.AD_CONFIG_FETCHING, () -> api.fetchConfig(request));
        providers.put(AdItem.Platform.GAI, new GaiTracker());
    }

    public void setUserId(String userId) {
        for (AdProvider provider : providers.values()) {
            provider.setUserId(userId);
        }
    }

    /**
     * Reports 404 when the slot has no config yet, or its platform has no provider.
     */
    public void loadSlot(AdSlotConfig.AdType type, AdCallback callback) {
        HashMap<AdSlotConfig.AdType, AdSlotConfig> configs = api.getConfigs();
        AdSlotConfig config = configs == null ? null : configs.get(type);
        AdProvider provider = config == null ? null : providers.get(config.adItem.platform);
        if (provider == null) {
            callback.onError(404, "No ad config for " + type);
            return;
        }
        final AdItem adItem = config.adItem;
        provider.loadAd(adItem, new AdProvider.ProviderListener() {
            @Override
            public void onSuccess(OverlayItem item) {
                callback.onSuccess(adItem, item);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    public void recordImpression(AdSlotConfig.AdType type, AdItem adItem, OverlayItem overlay) {
        String url = providers.get(adItem.platform).getImpressionParam(overlay);
        api.reportEvent(request, adItem.platform, adItem.adSlotId, LOG_TYPE_IMPRESSION, url, adItem.adSpace);
    }

    public void recordClick(AdSlotConfig.AdType type, AdItem adItem, OverlayItem overlay) {
        String url = providers.get(adItem.platform).getClickParam(overlay);
        api.reportEvent(request, adItem.platform, adItem.adSlotId, LOG_TYPE_CLICK, url, adItem.adSpace);
    }
}
