/*
 * Carries out Valnezo's public calls against the SdkCore singleton. init stores the application
 * context and credentials, rebuilds appIdentity and apiRequest on every call, and runs one-time
 * SDK setup only the first time. It then initialises SdkApi and collects device info for ads. The
 * other methods set display providers, store or clear the user, manage popups, and pass image
 * loading and the send-image listener along.
 */
package com.valnezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valnezo.ad.AdManager;
import com.valnezo.app.AppIdentity;
import com.valnezo.app.api.ApiRequest;
import com.valnezo.sdk.callback.DTSendImageListener;
import com.valnezo.sdk.constant.DTGender;
import com.valnezo.sdk.ui.ImageLoader;
import com.valnezo.sdk.ui.Popup;
import com.valnezo.sdk.ui.popup.GifPopup;
import com.valnezo.sdk.ui.popup.InputTextHelper;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.config.DTDefaultGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.config.DTDefaultImageDetailConfigProvider;
import com.valnezo.sdk.visible.config.DTGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.config.DTImageDetailConfigProvider;
import com.valnezo.sdk.widget.DTEditText;
import com.valnezo.sdk.widget.DTImageView;

import org.json.JSONObject;

abstract class SdkFacade {

    static void init(Context context, String appId, String appKey) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // an activity.
        SdkCore.INSTANCE.context = context.getApplicationContext();
        SdkCore.appId = appId;
        SdkCore.appSecret = appKey;
        // Each call replaces these, but an AdManager or white list store built earlier keeps the
        // values it was made with.
        SdkCore.INSTANCE.appIdentity = new AppIdentity(appId, appKey);
        SdkCore.INSTANCE.apiRequest = new ApiRequest(SdkCore.INSTANCE.appIdentity);
        if (!SdkCore.INSTANCE.initialized)
            SdkCore.INSTANCE.initSdk();
        // SdkApi gets the caller's context as passed, not the application context.
        SdkApi.init(context, appId, appKey);
        AdManager.collectDeviceInfo(SdkCore.INSTANCE.context);
    }

    static void setImageDetailProvider(DTImageDetailConfigProvider provider) {
        // Null restores the default provider, so this setter never leaves the field null.
        if (provider != null) {
            SdkCore.INSTANCE.imageDetailConfigProvider = provider;
        } else {
            SdkCore.INSTANCE.imageDetailConfigProvider = new DTDefaultImageDetailConfigProvider();
        }
    }

    static void setGifKeyboardProvider(DTGifKeyboardConfigProvider provider) {
        if (provider != null) {
            SdkCore.INSTANCE.gifKeyboardConfigProvider = provider;
        } else {
            SdkCore.INSTANCE.gifKeyboardConfigProvider = new DTDefaultGifKeyboardConfigProvider();
        }
    }

    static void setUser(String userId, String userName, DTGender gender,
                        String address, String email, String phone, JSONObject extra) {
        SdkCore.INSTANCE.applyUserInfo(userId, userName, gender, address, email, phone, extra);
    }

    static void unload() {
        SdkCore.clearSession();
    }

    static void showPopup(Activity activity) {
        SdkCore.addPopup(new GifPopup(activity));
    }

    static void showSearchPopup(View anchor, DTEditText editText) {
        // The anchor's context must be an Activity, or this cast throws.
        Activity activity = (Activity) anchor.getContext();
        Popup inputPopup = SdkCore.getPopup(activity);
        // An existing popup for the activity is reused only if it is an InputTextHelper, and any
        // other kind means nothing is attached. With no popup, a new helper is registered and then
        // attached.
        if (inputPopup != null) {
            inputPopup = inputPopup instanceof InputTextHelper ? inputPopup : null;
        } else {
            inputPopup = new InputTextHelper(activity);
            SdkCore.addPopup(inputPopup);
        }
        if (inputPopup != null) {
            ((InputTextHelper) inputPopup).attach(anchor, editText);
        }
    }

    static void loadImage(String text, String extras, DTImageView imageView, int width, int height, DTOutcomeListener listener) {
        ImageLoader.load(text, extras, imageView, width, height, listener);
    }

    static void setSendImageListener(DTSendImageListener listener) {
        SdkCore.storeSendImageListener(listener);
    }
}
