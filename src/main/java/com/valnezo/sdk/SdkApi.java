package com.valnezo.sdk;

import android.content.Context;

import com.valnezo.app.api.AdOpenCallback;
import com.valnezo.app.api.ApiRequest;
import com.valnezo.app.api.ParsedResponse;
import com.valnezo.app.api.SearchCallback;
import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.app.data.image.ImageInfo;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion and search calls. Every answer reaches its callback on the main thread.
 */
final class SdkApi {

    /**
     * Reads an array of promotions; null when the key is absent or not an array.
     */
    private static final JsonParser<AdInfo[]> AD_INFO_LIST = (object, key) -> {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            return null;
        }
        // AdInfo.PARSER reads the value under a key, so each element is put under its index.
        JSONObject byIndex = new JSONObject();
        AdInfo[] result = new AdInfo[array.length()];
        try {
            for (int i = 0; i < result.length; i++) {
                byIndex.put(String.valueOf(i), array.get(i));
                result[i] = AdInfo.PARSER.parse(byIndex, String.valueOf(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    };

    private SdkApi() {
    }

    /**
     * Every call takes the ApiRequest that configure made, so nothing is kept here.
     */
    static void init(Context context, String appId, String appKey) {
    }

    static void openPromotion(ApiRequest request, String id, int position, boolean checkPrivileges,
                              AdOpenCallback callback) {
        QueryBuilder query = new QueryBuilder()
                .put("id", id)
                .put("position", position)
                .put("check_privileges", checkPrivileges);
        request.get("/promotion/open?" + query, new PromotionHandler(callback));
    }

    static void openPromotionByText(ApiRequest request, String text, String id, int position,
                                    boolean checkPrivileges, AdOpenCallback callback) {
        QueryBuilder query = new QueryBuilder()
                .put("text", text)
                // Text models carry no id; it is sent empty rather than as "null".
                .put("id", id == null ? "" : id)
                .put("position", position)
                .put("check_privileges", checkPrivileges);
        request.get("/promotion/text?" + query, new PromotionHandler(callback));
    }

    /**
     * A reply with a non-zero status is reported with that status as the code; one without data
     * as 404.
     */
    static void search(ApiRequest request, int page, String keyword, SearchCallback callback) {
        QueryBuilder query = new QueryBuilder()
                .put("keyword", keyword)
                .put("page", page);
        request.get("/gif/search?" + query, new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
            @Override
            protected void onSuccess(String s) {
                ParsedResponse<ImageInfo> parsed = new ParsedResponse<>(s, ImageInfo.PARSER);
                ImageInfo info = parsed.getData();
                if (parsed.getStatus() == 0 && info != null) {
                    Dispatcher.mainHandler.post(() -> callback.onSuccess(info));
                } else {
                    int status = parsed.getStatus();
                    onFailure(status != 0 ? status : 404, "No search result for " + keyword);
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                Dispatcher.mainHandler.post(() -> callback.onError(code, reason));
            }
        });
    }

    /**
     * Passes the promotions on, or null when the request failed or the status is not 0.
     */
    private static class PromotionHandler extends ApiCallback.Handler<String> {
        private final AdOpenCallback callback;

        PromotionHandler(AdOpenCallback callback) {
            super(Scope.CallbackThread.Current);
            this.callback = callback;
        }

        @Override
        protected void onSuccess(String s) {
            ParsedResponse<AdInfo[]> parsed = new ParsedResponse<>(s, AD_INFO_LIST);
            AdInfo[] result = parsed.getStatus() == 0 ? parsed.getData() : null;
            Dispatcher.mainHandler.post(() -> callback.onResult(result));
        }

        @Override
        public void onFailure(int code, String reason) {
            Dispatcher.mainHandler.post(() -> callback.onResult(null));
        }
    }
}
