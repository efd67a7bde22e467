/*
 * Keeps the SDK's shared state in one singleton and moves work onto a worker thread. Static
 * methods forward ad loading, impressions and clicks to a lazily built AdManager, send tracking
 * events through apiRequest, and queue promotion-opening tasks on a Handler bound to the worker
 * looper. Each such message first makes sure a SessionManager exists. configure must run first,
 * since it sets context, appIdentity and apiRequest and calls initSdk. setUserInfo then stores the
 * user on the worker, and clearSession drops user, session and white list there so the next task
 * starts clean.
 */
package com.valnezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valnezo.ad.AdCallback;
import com.valnezo.ad.AdManager;
import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.AppIdentity;
import com.valnezo.app.LocationCallback;
import com.valnezo.app.SessionManager;
import com.valnezo.app.UserInfo;
import com.valnezo.app.api.AdOpenCallback;
import com.valnezo.app.api.ApiRequest;
import com.valnezo.app.api.EventCallback;
import com.valnezo.app.api.HotKeywordApi;
import com.valnezo.app.api.SearchCallback;
import com.valnezo.app.api.WhiteListStore;
import com.valnezo.app.api.model.ad.AdItem;
import com.valnezo.app.api.model.ad.AdSlotConfig;
import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.app.api.ApiResponse;
import com.valnezo.app.api.http.ApiTask;
import com.valnezo.app.base.BaseListener;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.data.image.ImageInfo;
import com.valnezo.app.gif.GifResult;
import com.valnezo.sdk.callback.DTSendImageListener;
import com.valnezo.sdk.callback.KeywordCallback;
import com.valnezo.sdk.constant.DTGender;
import com.valnezo.sdk.convert.ImageConverter;
import com.valnezo.sdk.model.image.ImageModel;
import com.valnezo.sdk.support.CacheInit;
import com.valnezo.sdk.support.DeviceInit;
import com.valnezo.sdk.support.ResourceConsumer;
import com.valnezo.sdk.support.SdkStorage;
import com.valnezo.sdk.ui.Popup;
import com.valnezo.sdk.ui.PopupManager;
import com.valnezo.sdk.ui.popup.AdWebPopup;
import com.valnezo.sdk.visible.config.DTDefaultGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.config.DTDefaultImageDetailConfigProvider;
import com.valnezo.sdk.visible.config.DTGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.config.DTImageDetailConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkCore implements Handler.Callback {
    public static final SdkCore INSTANCE = new SdkCore();
    /**
     * Set by each configure call; read by checkWhiteList and applyUserInfo.
     */
    public static String appId;
    public static String appSecret;

    private final PopupManager popupManager = new PopupManager();

    Context context;
    /**
     * Replaced through SdkFacade setters, where a null provider resets it to the default.
     */
    DTImageDetailConfigProvider imageDetailConfigProvider = new DTDefaultImageDetailConfigProvider();
    DTGifKeyboardConfigProvider gifKeyboardConfigProvider = new DTDefaultGifKeyboardConfigProvider();

    private boolean lightStatusBar = false;

    AppIdentity appIdentity;
    ApiRequest apiRequest;

    /**
     * Guards initSdk so native loading and storage setup happen once even if configure runs again.
     */
    boolean initialized = false;

    private UserInfo userInfo;

    private SdkStorage sdkStorage;
    private SessionManager sessionManager;



    /**
     * Messages sent here run on the worker thread and reach handleMessage below.
     */
    private Handler handler = new Handler(Dispatcher.workerThread.getLooper(), this);

    /**
     * Built lazily by checkWhiteList and dropped by clearSession.
     */
    private WhiteListStore whiteListStore;

    /**
     * Created on the worker by withResource and kept for the life of the singleton; clearSession
     * does not reset it.
     */
    private AdManager adManager;

    /**
     * Read by onGifSent; while null, sent GIFs are only logged.
     */
    private DTSendImageListener sendImageListener;

    /**
     * Drops the session state that configure and setUserInfo built, so a later setUserInfo starts
     * clean.
     */
    static void clearSession() {
        // Popups are cleared right away on the calling thread, while the fields below wait for the
        // worker.
        INSTANCE.popupManager.clear();
        // On the worker, after a setUserInfo that is already queued there.
        Dispatcher.runOnWorker(() -> {
            INSTANCE.userInfo = null;
            INSTANCE.sessionManager = null;
            INSTANCE.whiteListStore = null;
        });
    }

    public static void loadAd(AdSlotConfig.AdType type, AdCallback listener) {
        INSTANCE.withResource((manager) -> manager.loadSlot(type, listener));
    }

    public static void showAd(AdSlotConfig.AdType type, AdItem adItem, OverlayItem overlayItem) {
        // Impressions and clicks go through the same worker queue as loadAd, so they run after any
        // load queued before them.
        INSTANCE.withResource((manager) -> manager.recordImpression(type, adItem, overlayItem));
    }

    private static void reportAd(AdSlotConfig.AdType type, AdItem adItem, OverlayItem overlayItem) {
        INSTANCE.withResource((manager) -> manager.recordClick(type, adItem, overlayItem));
    }

    /**
     * Requires configure to have run; apiRequest is null before that.
     */
    public static void logEvent(String tag, String category, Map<String, Object> properties) {
        INSTANCE.apiRequest.track(tag,category,properties);
    }

    public static void logCountEvent(String tag, Map<String, Object> properties) {
        logEvent(tag,"count",properties);
    }

    public static void reportLocation(double longitude, double latitude, LocationCallback listener) {
        // Filled now; "openid" is added later in the callback, just before tracking under
        // "fetchUserLocation".
        final HashMap<String, Object> properties = new HashMap<>(4);
        properties.put("lon", longitude);
        properties.put("lat", latitude);
        properties.put("timestamp", System.currentTimeMillis());
        // The task goes through apiRequest's message queue, and onResponse casts the reply to
        // OpenIdResponse to read the open id.
        INSTANCE.apiRequest.obtainMessage(ApiRequest.MSG_TASK, new ApiTask<LocationCallback>(listener) {
            @Override
            protected void onResponse(ApiResponse response, LocationCallback callback) {
                properties.put("openid", ((ApiRequest.OpenIdResponse) response).openId);
                INSTANCE.apiRequest.track("fetchUserLocation", null, properties);
                callback.onComplete();
            }
        }).sendToTarget();
    }

    public static void logAdAction(String adId, String actionType, String actionDesc, String keyword, String sessionId) {
        // Keyword and session id are left out when null, and the timestamp is sent as a string.
        final HashMap<String, Object> properties = new HashMap<>(6);
        properties.put("promotion_id", adId);
        properties.put("time_stamp", String.valueOf(System.currentTimeMillis()));
        properties.put("action", actionType);
        properties.put("scene", actionDesc);
        if (keyword != null) properties.put("keyword", keyword);
        if (sessionId != null) properties.put("ad_session_id", sessionId);
        // No listener is passed; the task serves only to track "adlog" once its response arrives.
        INSTANCE.apiRequest.obtainMessage(ApiRequest.MSG_TASK, new ApiTask<BaseListener>(null) {
            @Override
            protected void onResponse(ApiResponse response, BaseListener callback) {
                INSTANCE.apiRequest.track("adlog", "count", properties);
            }
        }).sendToTarget();
    }

    public static void openAdPage(final ImageModel model, final boolean checkPrivileges,
                                  final int position, final boolean allowAdDirectly, final AdOpenCallback callback) {
        // Ad models open by id; text models open by text and id through SdkApi.
        final Runnable openTask = new Runnable() {
            @Override
            public void run() {
                if (model.isAd) {
                    SdkApi.openPromotion(INSTANCE.apiRequest, model.id, position, checkPrivileges, callback);
                } else {
                    SdkApi.openPromotionByText(INSTANCE.apiRequest, model.text, model.id, position, checkPrivileges, callback);
                }
            }
        };

        // Text models face the white list check unless allowAdDirectly is set, and ads skip it.
        // For example, isAd=false, allowAdDirectly=false and an unlisted text give the callback an
        // empty AdInfo array and open nothing.
        if (!model.isAd && !allowAdDirectly) {
            // Only open when the text is in the white list
            INSTANCE.checkWhiteList(model.text, new EventCallback() {
                @Override
                public void onResult(boolean whiteListed) {
                    if (whiteListed) {
                        // Queued on the worker handler so handleMessage creates the session before
                        // the task runs.
                        INSTANCE.handler.obtainMessage(0, openTask).sendToTarget();
                    } else {
                        callback.onResult(new AdInfo[0]);
                    }
                }
            });
        } else {
            INSTANCE.handler.obtainMessage(0, openTask).sendToTarget();
        }
    }

    public static void fetchTrendingKeywords(KeywordCallback listener) {
        // Results reach the caller on the main thread through KeywordListenerAdapter; errors do
        // not.
        new HotKeywordApi(INSTANCE.apiRequest).fetchHotKeywords(new KeywordListenerAdapter(listener));
    }

    public static void searchGifs(String keyword, SearchCallback listener) {
        // Asks for page 1 only, and the wrapper forwards both outcomes unchanged.
        SdkApi.search(INSTANCE.apiRequest, 1, keyword, new SearchCallback(){
            @Override
            public void onSuccess(ImageInfo info) {
                listener.onSuccess(info);
            }

            @Override
            public void onError(int code, String desc) {
                listener.onError(code,desc);
            }
        });
    }

    //储存外界传入的DTSendImageListener
    static void storeSendImageListener(DTSendImageListener listener) {
        INSTANCE.sendImageListener = listener;
    }

    public static void onGifSent(boolean fromTrending, String query,
                                 int gifHash, int previewIndex, GifResult result) {
        // Read into a local once, so a replacement made during the call does not change which
        // listener is used.
        DTSendImageListener listener = INSTANCE.sendImageListener;
        if (listener != null) {
            listener.onSendImage(ImageConverter.convert(result.getSessionId(), result));
        }
        Map<String, Object> properties = new HashMap<>(3);
        properties.put("session_id", result.getSessionId());
        // Trending sends log the keyword "trending"; otherwise the query is used, or "" when it is
        // null.
        properties.put("keyword", fromTrending ? "trending" : (query == null ? "" : query));
        properties.put("gif_id", result.getId());
        logCountEvent("sendGIF", properties);
    }

    //设置用户信息
    void applyUserInfo(String userId, String userName, DTGender gender,
                       String address, String email, String phone, JSONObject extra) {
        // Built on the calling thread but stored only on the worker inside withResource, after
        // AdManager gets the user id.
        UserInfo user = new UserInfo(
                userId, userName, DTGender.toInternal(gender),
                address, email, phone, extra
        );
        HashMap<String, Object> properties = new HashMap<>(3);
        properties.put("user_id", userId);
        properties.put("user_name", userName);
        // Gender is logged only when the converted value is non-null.
        if (user.getGender() != null) properties.put("gender", user.getGender().getValue());
        withResource((manager) -> {
            manager.setUserId(userId);
            userInfo = user;
            // sdkStorage comes from initSdk, so configure must have run before setUserInfo.
            sdkStorage.onUserChanged();
            apiRequest.track("developerSetUser", "count", properties);
            // Resyncs the white list for the current appId after each user change.
            WhiteListStore.sync(apiRequest, appId);
        });
    }

    public static boolean isLightStatusBarEnabled() {
        return INSTANCE.lightStatusBar;
    }

    public static void setLightStatusBar(boolean lightStatusBar) {
        INSTANCE.lightStatusBar = lightStatusBar;
    }

    public static DTImageDetailConfigProvider getImageDetailConfigProvider() {
        return INSTANCE.imageDetailConfigProvider;
    }

    public static DTGifKeyboardConfigProvider getGifKeyboardConfigProvider() {
        return INSTANCE.gifKeyboardConfigProvider;
    }

    public static void addPopup(Popup popup) {
        INSTANCE.popupManager.add(popup);
    }

    public static void removePopup(Popup popup) {
        INSTANCE.popupManager.remove(popup);
    }

    public static Popup getPopup(Activity activity) {
        return INSTANCE.popupManager.find(activity);
    }

    private void checkWhiteList(String text, EventCallback listener) {
        // Created on first use with the appId current at that moment; later configure calls do
        // not replace it.
        if (whiteListStore == null) {
            whiteListStore = new WhiteListStore(appId);
        }
        whiteListStore.containsWord(text, listener);
    }

    public static void showAdPopup(Activity activity, AdSlotConfig.AdType type, AdItem adItem, OverlayItem overlayItem) {
        String webUrl = overlayItem.activityUrl;
        // Without an activity URL no popup opens and no click is reported.
        if (webUrl != null) {
            addPopup(new AdWebPopup(activity, "", "", webUrl));
            reportAd(type, adItem, overlayItem);
        }
    }

    void initSdk() {
        // Runs once, guarded by initialized, and needs the context that configure stored.
        System.loadLibrary("ValnezoSDKCodec");
        DeviceInit.init(context);
        SessionManager.init(context);
        CacheInit.init(context);
        sdkStorage = new SdkStorage(context);
        initialized = true;
    }

    /**
     * 确保SessionManager初始化
     */
    private void ensureSession() {
        // Built once per session with the userInfo present at that moment; a later applyUserInfo
        // does not reach an existing SessionManager until clearSession nulls it.
        if (sessionManager == null) {
            sessionManager = new SessionManager(appIdentity, apiRequest);
            sessionManager.setUserInfo(userInfo);
        }
    }

    /**
     * Queues each AdManager action on the worker, so all ad calls share that one thread.
     */
    private void withResource(ResourceConsumer<AdManager> consumer) {
        Dispatcher.runOnWorker(() -> {
            // Built inside the worker task, using whatever apiRequest is set at that time.
            if (adManager == null) {
                adManager = new AdManager(apiRequest);
            }
            consumer.useResource(adManager);
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every queued task first ensures a session, and returning true marks the message as
        // handled.
        ensureSession();
        ((Runnable) msg.obj).run();
        return true;
    }


}
