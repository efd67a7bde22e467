package com.valnezo.sdk.support;

import android.content.Context;

import com.valnezo.app.AppIdentity;

public class DeviceInit {
    public static void init(Context context) {
        AppIdentity.initialize(context);
    }
}
