package com.valnezo.app.util;

import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.model.Keyed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Null-friendly reads from one JSON object.
 */
public class JsonMap {
    private final JSONObject json;

    public JsonMap(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JsonMap fromString(String text) {
        try {
            return new JsonMap(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    /**
     * Null when the key is absent or JSON null.
     */
    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Null when the key is absent or JSON null.
     */
    public Long getLong(String key) {
        return json.isNull(key) ? null : json.optLong(key);
    }

    public <E> E getObject(String key, JsonParser<E> parser) {
        return parser.parse(json, key);
    }

    /**
     * Parses each entry of the object under key and keys it by the element's own key. Entries the
     * parser gives null for are left out. Null when key holds no object.
     */
    public <K, E extends Keyed<K>> HashMap<K, E> getMap(String key, JsonParser<E> parser) {
        JSONObject object = json.optJSONObject(key);
        if (object == null) {
            return null;
        }
        HashMap<K, E> map = new HashMap<>();
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            E element = parser.parse(object, names.next());
            if (element != null) {
                map.put(element.getKey(), element);
            }
        }
        return map;
    }
}
