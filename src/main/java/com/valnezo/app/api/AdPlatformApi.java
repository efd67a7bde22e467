/*
 * Fetches promotion ad-slot configuration from the server, keeps the latest parsed map per ad
 * type, and sends ad event callbacks. fetchConfig reports its work to the AD_CONFIG_FETCHING
 * dispatcher task, and getConfigs returns null until a fetch has been parsed.
 */
package com.valnezo.app.api;

import android.util.Log;

import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.util.Params;

import java.util.HashMap;

public class AdPlatformApi {
    /**
     * Replaced as a whole by each parsed config response and read through getConfigs; null before
     * the first one.
     */
    private HashMap<AdSlotConfig.AdType, AdSlotConfig> configs;


    public void fetchConfig(ApiRequest request) {

        request.get("/ad/platform/promotion/config", new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
            @Override
            protected void onSuccess(String s) {
                ApiResponse<HashMap<AdSlotConfig.AdType, AdSlotConfig>> response = ApiResponse.parse(s, AdSlotConfig.PARSER);
                // A null parse result leaves the old configs in place and only calls end. Any
                // parsed body, whatever its status, stores its data and calls begin before end.
                if(response != null){
                    configs = response.data;
                    Dispatcher.begin(Dispatcher.Task.AD_CONFIG_FETCHING);
                }
                Dispatcher.end(Dispatcher.Task.AD_CONFIG_FETCHING);
            }

            @Override
            public void onFailure(int code, String reason) {
                Log.e("Emoticore", "GAI config " + code + " " + reason);
                Dispatcher.end(Dispatcher.Task.AD_CONFIG_FETCHING);
            }
        });
    }

    public HashMap<AdSlotConfig.AdType, AdSlotConfig> getConfigs() {
        return configs;
    }

    /**
     * The query carries the platform name (null without a platform), slot id, log type as decimal
     * text and ad space, and the event URL goes in a JSON body. A success is ignored and a failure
     * is only logged.
     */
    public void reportEvent(ApiRequest request, AdItem.Platform platform, String adSlotId, int logType, String platformEventUrl, String adSpace) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", platform == null ? null : platform.getName());
        params.put("adslot_id", adSlotId);
        params.put("log_type", String.valueOf(logType));
        params.put("ad_space", adSpace);

        Params body = new Params();
        body.put("platform_event_url", platformEventUrl);

        request.post("/ad/platform/event/callback", params, body.json.toString().getBytes(), new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
            @Override
            protected void onSuccess(String s) {

            }

            @Override
            public void onFailure(int code, String reason) {
                Log.e("Emoticore", "GAI config " + code + " " + reason);
            }
        });
    }
}
