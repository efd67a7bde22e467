/*
 * Public entry point of the SDK. Each static method passes straight to SdkFacade, or to SdkCore
 * for the status bar flag. configure must be called before the rest, since it sets the context and
 * request client they rely on.
 */
package com.valnezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valnezo.sdk.callback.DTSendImageListener;
import com.valnezo.sdk.constant.DTGender;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.visible.config.DTGifKeyboardConfigProvider;
import com.valnezo.sdk.visible.config.DTImageDetailConfigProvider;
import com.valnezo.sdk.widget.DTEditText;
import com.valnezo.sdk.widget.DTImageView;

import org.json.JSONObject;

public class Valnezo {
    public static final String VERSION = "3.2.5";

    /**
     * Can be called again to switch credentials; one-time setup still runs only once.
     */
    public static void configure(Context context, String appId, String appSecret) {
        SdkFacade.init(context, appId, appSecret);
    }

    public static void setImageDetailConfigProvider(DTImageDetailConfigProvider provider) {
        SdkFacade.setImageDetailProvider(provider);
    }

    public static void setGifKeyboardConfigProvider(DTGifKeyboardConfigProvider provider) {
        SdkFacade.setGifKeyboardProvider(provider);
    }

    public static void setEnableLightStatusBar(boolean enabled) {
        SdkCore.setLightStatusBar(enabled);
    }

    /**
     * Takes effect on the worker thread, so calls made right after it returns may not see the new
     * user yet.
     */
    public static void setUserInfo(String userId, String userName, DTGender gender, String address, String email, String phone, JSONObject extra) {
        SdkFacade.setUser(userId, userName, gender, address, email, phone, extra);
    }

    /**
     * Clears popups at once and the user, session and white list on the worker; configuration
     * stays, so setUserInfo can follow without configure.
     */
    public static void unload() {
        SdkFacade.unload();
    }

    public static void showValnezoPopup(Activity activity) {
        SdkFacade.showPopup(activity);
    }

    public static void setupSearchPopupAboveView(View anchor, DTEditText input) {
        SdkFacade.showSearchPopup(anchor, input);
    }

    /**
     * path and id are passed on as the text and extras of ImageLoader.load.
     */
    public static void loadImageInto(String path, String id, DTImageView view, int width, int height, DTOutcomeListener listener) {
        SdkFacade.loadImage(path, id, view, width, height, listener);
    }

    public static void setSendImageListener(DTSendImageListener listener) {
        SdkFacade.setSendImageListener(listener);
    }
}
