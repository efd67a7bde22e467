/*
 * Queues events into an EventLogStore and, when the EVENT_UPLOAD dispatcher task runs, posts one
 * batch to the event callback endpoint. initialize builds the store and registers the upload job,
 * and items posted through QueuedEventSink reach handleItem, which appends them to disk. After an
 * accepted upload the reader's position is committed, and begin is called only once nothing is
 * pending. Success, failure, a JSON error and an empty batch each call end.
 */
package com.valnezo.app.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valnezo.app.api.ApiRequest;
import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.http.HttpClient;
import com.valnezo.app.api.http.RequestMode;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.dispatch.Scope;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader extends QueuedEventSink<Event, EventUploader.Identity> {
    public final static EventUploader INSTANCE = new EventUploader();

    private static final String API_HOST = "https://apis.emoticore.example";
    // Runs and tests point the SDK at another server (the stand-in in stubs/) with this property.
    private static final String API_HOST_PROPERTY = "valnezo.api.host";
    private static final String DT_TAG = "DT";
    /**
     * At most this many logged events are read per upload attempt.
     */
    private static final int EVENT_UPLOAD_BATCH_LIMIT = 200;

    public static class Identity {
        public final String appId;
        public final String openId;

        public Identity(String appId, String openId) {
            this.appId = appId;
            this.openId = openId;
        }
    }

    private EventLogStore store;

    @Override
    public void initialize(Context context) {
        store = new EventLogStore(context);
        super.initialize(context);
        Dispatcher.execute(Dispatcher.Task.EVENT_UPLOAD, () -> {
            // A fresh reader starts from the store's committed read position, so an upload that is
            // not accepted rereads the same batch next time.
            EventLogStore.EventReader reader = store.createReader();
            List<Event> events = reader.readBatch(EVENT_UPLOAD_BATCH_LIMIT);
            if(events.size() > 0) {
                try {
                    JSONObject body = new JSONObject();
                    // The first event decides the user of the whole request. Other users' events
                    // in the batch are added back to the log by removeUploaded.
                    String appId = events.get(0).getAppId();
                    String openId = events.get(0).getOpenId();
                    body.put("app_id", appId);
                    body.put("openid", openId);

                    // Only events of the first event's user go into this request
                    JSONArray array = new JSONArray();
                    for(Event event : events){
                        if(TextUtils.equals(event.getAppId(), appId) && TextUtils.equals(event.getOpenId(), openId)) {
                            // Each payload must be JSON object text. One that is not throws
                            // JSONException, which ends the task without sending anything.
                            array.put(new JSONObject(event.getPayload()));
                        }
                    }
                    body.put("event_list", array);
                    // The request is built from config's app id and open id, with the batch's own
                    // open id as the third argument.
                    HttpClient.post(
                            apiHost() + "/private/v2/event/callback",
                            ApiRequest.create(config.appId, config.openId, openId),
                            body.toString().getBytes(),
                            new ApiCallback.Handler<JSONObject>(Scope.CallbackThread.Background) {
                                @Override
                                protected void onSuccess(JSONObject response) {
                                    try {
                                        int status = response.getInt("status");
                                        // Status 0 means accepted. Any other status leaves the
                                        // read position as it was, so the same batch is sent
                                        // again.
                                        if (status == 0) {
                                            reader.removeUploaded(events, appId, openId);
                                            // begin runs only when the log has no events left; the
                                            // -1 that getPendingCount gives for a negative count
                                            // also counts as empty here.
                                            if (getPendingCount() <= 0) {
                                                Dispatcher.begin(Dispatcher.Task.EVENT_UPLOAD);
                                            }
                                        } else {
                                            String message = response.optString("msg");
                                            Log.w(DT_TAG, "Upload failure, status: " + status + "; message: " + message);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Dispatcher.end(Dispatcher.Task.EVENT_UPLOAD);
                                }

                                @Override
                                public void onFailure(int code, String reason) {
                                    // Logs the failure and ends the task on the dispatcher handler
                                    // without committing the read position.
                                    Dispatcher.handler.post(() -> {
                                        Log.w(DT_TAG, "Failure, code: " + code + "reason: "+reason);
                                        Dispatcher.end(Dispatcher.Task.EVENT_UPLOAD);
                                    });

                                }
                            },
                            new RequestMode.Default()
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                    Dispatcher.end(Dispatcher.Task.EVENT_UPLOAD);
                }
            }else{
                // With nothing to read, begin and end are called back to back.
                Dispatcher.begin(Dispatcher.Task.EVENT_UPLOAD);
                Dispatcher.end(Dispatcher.Task.EVENT_UPLOAD);
            }
        });
    }

    /**
     * The one place the API host is read; ApiRequest uses it too.
     */
    public static String apiHost() {
        return System.getProperty(API_HOST_PROPERTY, API_HOST);
    }

    @Override
    public void handleItem(Event event) {
        store.addEvent(event);
    }

    @Override
    protected int getPendingCount() {
        return store.getPendingCount();
    }
}
