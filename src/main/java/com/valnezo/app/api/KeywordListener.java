package com.valnezo.app.api;

import com.valnezo.app.base.BaseListener;

import java.util.List;

public interface KeywordListener extends BaseListener {
    void onSuccess(List<String> keywords);

    void onError(int code, String message);
}
