/*
 * Builds a WhiteList delta from a reply object, turning the entries array into WhiteListEntry
 * values in array order.
 */
package com.valnezo.app.api.parser.whitelist;

import com.valnezo.app.api.model.whitelist.WhiteList;
import com.valnezo.app.api.model.whitelist.WhiteListEntry;
import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.JsonMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads {"version":3,"clear":false,"entries":[{"word":"hi","action":0}]}; null when the key is
 * missing or JSON null. Missing entries give an empty list; an entry without an action gets -1.
 */
public class WhiteListParser implements JsonParser<WhiteList> {
    @Override
    public WhiteList parse(JSONObject object, String key) {
        JSONObject json = object.optJSONObject(key);
        if (json == null) return null;
        // The list is created before the array check, so a delta without entries still carries a
        // non-null, empty list.
        ArrayList<WhiteListEntry> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects, such as a bare string or JSON null, are skipped
                // rather than failing the whole delta.
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    JsonMap map = new JsonMap(entry);
                    entries.add(new WhiteListEntry(map.getString("word"), map.getInt("action", -1)));
                }
            }
        }
        // Missing version and clear read as 0 and false, so such a delta reports version 0 and
        // does not ask for a clear.
        return new WhiteList(json.optInt("version"), json.optBoolean("clear"), entries);
    }
}
