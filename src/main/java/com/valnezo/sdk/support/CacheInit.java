package com.valnezo.sdk.support;

import android.content.Context;

import com.valnezo.app.DbHelper;
import com.valnezo.app.api.ImageInfoCache;

public class CacheInit {
    public static void init(Context context) {
        ImageInfoCache.initialize(context);
        DbHelper.init(context);
    }
}
