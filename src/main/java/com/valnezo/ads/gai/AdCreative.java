/*
 * Builds an ad creative from the "data" object of an ad server reply. The four URLs go to
 * OverlayItem, and the title, description and sckId are read through JsonMap.
 */
package com.valnezo.ads.gai;

import com.valnezo.ad.source.OverlayItem;
import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.JsonMap;

import org.json.JSONObject;

class AdCreative extends OverlayItem {
    public final String extTitle;
    public final String extDesc;
    public final Long sckId;

    static final JsonParser<AdCreative> PARSER = (object, key) -> {
        // A key that is absent or JSON null yields a null creative rather than an empty one.
        if(!object.has(key) || object.isNull(key)) return null;
        return new AdCreative(object.optJSONObject(key));
    };

    private AdCreative(JSONObject object) {
        // optString with a null fallback leaves a missing URL as null, and the trackers and
        // showAdPopup test for that before use.
        super(object.optString("imageUrl",null),
                object.optString("activityUrl",null),
                object.optString("reportExposureUrl",null),
                object.optString("reportClickUrl",null));
        JsonMap json = new JsonMap(object);
        this.sckId = json.getLong("sckId");
        this.extTitle = json.getString("extTitle");
        this.extDesc = json.getString("extDesc");
    }
}
