/*
 * Turns one slot of the promotion config into an ad type and an AdItem. Being Keyed by that type
 * lets JsonMap.getMap collect the slots into one map entry per type.
 */
package com.valnezo.app.api.model.ad;

import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.model.Keyed;
import com.valnezo.app.util.JsonMap;

import org.json.JSONObject;

/**
 * One slot of /ad/platform/promotion/config:
 * {"ad_type":..,"adslot_id":..,"ad_space":..,"platform":"gai","request_url":..}
 */
public class AdSlotConfig implements Keyed<AdSlotConfig.AdType> {
    public enum AdType {
        QUARTER_TRENDING, QUARTER_SEARCH, OVERLAY_TRENDING_LIST, OVERLAY_SEARCH_LIST
    }

    /**
     * null when the key is missing or JSON null. An unknown ad_type leaves adType null.
     */
    public static final JsonParser<AdSlotConfig> PARSER = (object, key) -> {
        JSONObject json = object.optJSONObject(key);
        if (json == null) return null;
        return new AdSlotConfig(new JsonMap(json));
    };

    public final AdType adType;
    public final AdItem adItem;

    private AdSlotConfig(JsonMap json) {
        String typeName = json.getString("ad_type");
        AdType type = null;
        for (AdType t : AdType.values()) {
            // Matching against name() is exact and case-sensitive, so "quarter_trending" leaves
            // adType null.
            if (t.name().equals(typeName)) {
                type = t;
            }
        }
        this.adType = type;
        this.adItem = new AdItem(
                AdItem.Platform.fromName(json.getString("platform")),
                json.getString("request_url"),
                json.getString("adslot_id"),
                json.getString("ad_space"));
    }

    @Override
    public AdType getKey() {
        // Slots with unknown types all get the null key, so in a map built by getMap only the last
        // one read stays.
        return adType;
    }
}
