package com.valnezo.app.json.parser;

import org.json.JSONObject;

/**
 * Reads the value under key in object, or gives null when it cannot.
 */
@FunctionalInterface
public interface JsonParser<E> {
    E parse(JSONObject object, String key);
}
