package com.valnezo.app.api.parser.keyword;

import com.valnezo.app.json.parser.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a string array such as "data":["a","b"]; null when the key is missing or JSON null.
 */
public class KeywordParser implements JsonParser<List<String>> {
    @Override
    public List<String> parse(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) return null;
        List<String> keywords = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            keywords.add(array.optString(i));
        }
        return keywords;
    }
}
