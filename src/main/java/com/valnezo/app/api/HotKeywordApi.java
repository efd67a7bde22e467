/*
 * Fetches the hot keyword list through the ApiRequest given to the constructor and hands it to a
 * KeywordListener, so callers see either a list or an error code with a reason.
 */
package com.valnezo.app.api;

import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.parser.keyword.KeywordParser;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.util.BaseModule;

import java.util.List;

public class HotKeywordApi extends BaseModule<ApiRequest> {
    public HotKeywordApi(ApiRequest proxy) {
        super(proxy);
    }


    /**
     * A reply without parsed data is reported as failure code 404. That code is set here, not an
     * HTTP status from the server.
     */
    public void fetchHotKeywords(final KeywordListener callback) {
        getValue().get("/hot/keyword", new ApiCallback.Handler<String>(Scope.CallbackThread.Current) {
            @Override
            protected void onSuccess(String s) {
                // The reply text is parsed with KeywordParser, and only a null data list counts as
                // missing, so an empty list is still passed to onSuccess.
                ParsedResponse<List<String>> parsed = new ParsedResponse<>(s, new KeywordParser());
                if (parsed.getData() != null) {
                    callback.onSuccess(parsed.getData());
                } else {
                    callback.onError(404, "Hot keywords not found");
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                // Network failures pass the code and reason through unchanged.
                callback.onError(code, reason);
            }
        });
    }
}
