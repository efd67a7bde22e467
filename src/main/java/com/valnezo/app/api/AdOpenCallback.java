package com.valnezo.app.api;

import com.valnezo.app.api.model.info.AdInfo;

public interface AdOpenCallback {
    /**
     * null when the request failed, empty when nothing was found.
     */
    void onResult(AdInfo[] result);
}
