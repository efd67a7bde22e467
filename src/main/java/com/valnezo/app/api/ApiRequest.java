package com.valnezo.app.api;

import android.os.Message;
import android.util.Log;

import com.valnezo.app.AppIdentity;
import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.http.ApiTask;
import com.valnezo.app.api.http.HttpClient;
import com.valnezo.app.api.http.RequestMode;
import com.valnezo.app.base.BaseListener;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.event.Event;
import com.valnezo.app.event.EventUploader;
import com.valnezo.app.util.QueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the API for one app. Message 0 carries an ApiTask, which is answered with an
 * OpenIdResponse once this app's open id is known. The open id is fetched from the server on the
 * first message, and tasks wait in a queue until it arrives; a failed fetch is retried on the next
 * message. Messages are handled on Dispatcher's worker thread.
 */
public class ApiRequest extends android.os.Handler {
    private static final String TAG = "Valnezo";
    public static final int MSG_TASK = 0;
    private static final int STATUS_SUCCESS = 0;

    public static class OpenIdResponse extends ApiResponse<Object> {
        public final String openId;

        public OpenIdResponse(String openId) {
            super(STATUS_SUCCESS, null, null, null);
            this.openId = openId;
        }
    }

    private final String appId;
    // Written on the worker, read by get/post on any thread
    private volatile String openId;
    // Worker thread only
    private final List<ApiTask<?>> waiting = new ArrayList<>();
    private boolean fetching = false;

    public ApiRequest(AppIdentity identity) {
        super(Dispatcher.workerThread.getLooper());
        this.appId = identity.getName();
        // configure makes this before the first EVENT_UPLOAD run, which reads the config and may
        // find events of an earlier launch: the app id is known now, the open id once fetched.
        EventUploader.INSTANCE.setConfig(new EventUploader.Identity(appId, null));
    }

    /**
     * Headers sent with every API call. Null values are left out by HttpClient.
     */
    public static Map<String, String> create(String appId, String openId, String userOpenId) {
        HashMap<String, String> headers = new HashMap<>(3);
        headers.put("X-App-Id", appId);
        headers.put("X-Open-Id", openId);
        headers.put("X-User-Open-Id", userOpenId);
        return headers;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != MSG_TASK) {
            return;
        }
        waiting.add((ApiTask<?>) msg.obj);
        if (openId != null) {
            answerWaiting();
        } else if (!fetching) {
            fetchOpenId();
        }
    }

    private void fetchOpenId() {
        fetching = true;
        String query = new QueryBuilder()
                .put("app_id", appId)
                .put("identity", AppIdentity.getIdentity())
                .toString();
        // Called on the worker, so the reply comes back to the worker too
        HttpClient.send(EventUploader.apiHost() + "/user/openid?" + query, null,
                new ApiCallback.Handler<JSONObject>(Scope.CallbackThread.Current) {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        fetching = false;
                        JSONObject data = response.optJSONObject("data");
                        String id = data == null || data.isNull("openid") ? null : data.optString("openid");
                        if (response.optInt("status", -1) != STATUS_SUCCESS || id == null) {
                            Log.w(TAG, "Open id not given: " + response);
                            return;
                        }
                        openId = id;
                        EventUploader.INSTANCE.setConfig(new EventUploader.Identity(appId, id));
                        answerWaiting();
                    }

                    @Override
                    public void onFailure(int code, String reason) {
                        fetching = false;
                        Log.w(TAG, "Open id fetch failed, code: " + code + " reason: " + reason);
                    }
                }, RequestMode.DEFAULT);
    }

    private void answerWaiting() {
        List<ApiTask<?>> tasks = new ArrayList<>(waiting);
        waiting.clear();
        for (ApiTask<?> task : tasks) {
            task.respond(new OpenIdResponse(openId));
        }
    }

    /**
     * GET of an API path, sent at once with the open id known at this time.
     */
    public void get(String path, ApiCallback.Handler<String> h) {
        HttpClient.post(EventUploader.apiHost() + path, create(appId, openId, openId), null, h, RequestMode.DEFAULT);
    }

    /**
     * POST of body to an API path, with params as its query string.
     */
    public void post(String path, Map<String, String> params, byte[] body, ApiCallback.Handler<String> h) {
        QueryBuilder query = new QueryBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.put(param.getKey(), param.getValue());
        }
        HttpClient.post(EventUploader.apiHost() + path + "?" + query, create(appId, openId, openId), body, h, RequestMode.DEFAULT);
    }

    /**
     * Queues an analytics event for upload once the open id is known. category is left out of
     * the payload when null.
     */
    public void track(String tag, String category, Map<String, Object> properties) {
        final String payload;
        try {
            JSONObject json = new JSONObject();
            json.put("event", tag);
            if (category != null) {
                json.put("category", category);
            }
            json.put("properties", new JSONObject(properties));
            json.put("timestamp", System.currentTimeMillis());
            payload = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        obtainMessage(MSG_TASK, new ApiTask<BaseListener>(null) {
            @Override
            protected void onResponse(ApiResponse response, BaseListener callback) {
                EventUploader.INSTANCE.post(new Event(appId, ((OpenIdResponse) response).openId, payload));
            }
        }).sendToTarget();
    }
}
