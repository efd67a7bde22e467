package com.valnezo.app.api;

import com.valnezo.app.data.image.ImageInfo;

public interface SearchCallback {
    void onSuccess(ImageInfo info);

    void onError(int code, String message);
}
