package com.valnezo.app.api;

import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.JsonMap;

/**
 * A reply's "status" and its "data" read with the given parser. An unreadable reply has status -1
 * and null data.
 */
public class ParsedResponse<T> {
    private final int status;
    private final T data;

    public ParsedResponse(String json, JsonParser<T> parser) {
        JsonMap map = JsonMap.fromString(json);
        if (map != null) {
            status = map.getInt("status", -1);
            data = map.getObject("data", parser);
        } else {
            status = -1;
            data = null;
        }
    }

    public int getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
