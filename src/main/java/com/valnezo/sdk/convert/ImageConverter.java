package com.valnezo.sdk.convert;

import com.valnezo.app.gif.GifResult;
import com.valnezo.sdk.callback.DTSendImageListener;

public class ImageConverter {
    public static DTSendImageListener.Image convert(String sessionId, GifResult result) {
        return new DTSendImageListener.Image(sessionId, result.getId(), result.getUrl(),
                result.getWidth(), result.getHeight());
    }
}
