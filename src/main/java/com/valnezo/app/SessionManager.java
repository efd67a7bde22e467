package com.valnezo.app;

import android.content.Context;

import com.valnezo.app.api.ApiRequest;

/**
 * Holds the session's identity, request and user info.
 */
public class SessionManager {
    private static Context context;

    public static void init(Context context) {
        SessionManager.context = context.getApplicationContext();
    }

    private final AppIdentity identity;
    private final ApiRequest request;
    private UserInfo userInfo;

    public SessionManager(AppIdentity identity, ApiRequest request) {
        this.identity = identity;
        this.request = request;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
