/*
 * Holds one reply's paging state, read by PARSER from a nested object.
 */
package com.valnezo.app.api.model;

import com.valnezo.app.json.parser.JsonParser;

import org.json.JSONObject;

public class Pagination {
    public final int page;
    public final boolean hasMore;

    /**
     * Reads {"page":1,"has_more":true}; null when the key is missing or JSON null.
     */
    public static final JsonParser<Pagination> PARSER = (object, key) -> {
        JSONObject json = object.optJSONObject(key);
        if (json == null) return null;
        // Missing fields fall back to optInt's 0 and optBoolean's false, so an absent "has_more"
        // means no more pages.
        return new Pagination(json.optInt("page"), json.optBoolean("has_more"));
    };

    private Pagination(int page, boolean hasMore) {
        this.page = page;
        this.hasMore = hasMore;
    }
}
