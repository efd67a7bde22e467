package com.valnezo.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL query string such as "a=1&b=x", URL-encoded, in insertion order.
 */
public class QueryBuilder {
    private final StringBuilder query = new StringBuilder();

    /**
     * The value is written with String.valueOf, so null becomes "null".
     */
    public QueryBuilder put(String key, Object value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(key)).append('=').append(encode(String.valueOf(value)));
        return this;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
