/*
 * Collects key-value pairs into one JSONObject exposed as json. A value JSONObject rejects, such
 * as NaN, is logged and left out.
 */
package com.valnezo.app.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON request body.
 */
public class Params {
    public final JSONObject json = new JSONObject();

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
