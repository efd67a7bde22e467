package com.valnezo.sdk.callback;

import java.util.List;

public interface KeywordCallback {
    void onSuccess(List<String> keywords);

    void onError(int code, String message);
}
