/*
 * Wraps the server's common reply envelope of status, msg, pagination and data, with data parsed
 * into a map of keyed items by the given parser.
 */
package com.valnezo.app.api;

import com.valnezo.app.api.model.Pagination;
import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.model.Keyed;
import com.valnezo.app.util.JsonMap;

import java.util.HashMap;

public class ApiResponse<D> {
    public final int status;
    public final String message;
    public final Pagination pagination;
    public final D data;

    protected ApiResponse(int status, String message, Pagination pagination, D data) {
        this.status = status;
        this.message = message;
        this.pagination = pagination;
        this.data = data;
    }

    public static <K, E extends Keyed<K>> ApiResponse<HashMap<K, E>> parse(String response, JsonParser<E> parser) {
        JsonMap jsonMap = JsonMap.fromString(response);
        // A body that gives no JsonMap yields null instead of a response. A missing status reads
        // as -1, and "data" is turned into a map through the parser's Keyed items.
        if(jsonMap != null) {
            int status = jsonMap.getInt("status", -1);
            String message = jsonMap.getString("msg");
            Pagination pagination = jsonMap.getObject("pagination", Pagination.PARSER);
            HashMap<K, E> map = jsonMap.getMap("data", parser);
            return new ApiResponse<>(status, message, pagination, map);
        } else {
            return null;
        }
    }

}
