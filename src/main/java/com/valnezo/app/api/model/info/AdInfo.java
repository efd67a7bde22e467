/*
 * Parses one promotion object into flat fields plus optional nested banner and placement parts.
 * PARSER is the only way in, and each nested part is built only when its key holds an object.
 */
package com.valnezo.app.api.model.info;

import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.JsonMap;

import org.json.JSONObject;

/**
 * One promotion. Types 0, 1 and 3 are images (primary, secondary, fallback URL); type 2 is a
 * banner.
 */
public class AdInfo {
    /**
     * Banner size and display mode default to 0 when missing, so a reader cannot tell a missing
     * value from an explicit 0.
     */
    public static class Banner {
        public final String imageUrl;
        public final int displayMode;
        public final int width;
        public final int height;

        private Banner(JsonMap json) {
            this.imageUrl = json.getString("image_url");
            this.displayMode = json.getInt("display_mode", 0);
            this.width = json.getInt("width", 0);
            this.height = json.getInt("height", 0);
        }
    }

    public static class Placement {
        public final String pid;

        private Placement(JsonMap json) {
            this.pid = json.getString("pid");
        }
    }

    /**
     * null when the key is missing or JSON null.
     */
    public static final JsonParser<AdInfo> PARSER = (object, key) -> {
        JSONObject json = object.optJSONObject(key);
        if (json == null) return null;
        return new AdInfo(json);
    };

    public final String id;
    public final int type;
    public final String primaryImageUrl;
    public final String secondaryImageUrl;
    public final String fallbackImageUrl;
    public final String landingUrl;
    public final int width;
    public final int height;
    public final Banner banner;
    public final Placement placement;

    private AdInfo(JSONObject object) {
        JsonMap json = new JsonMap(object);
        this.id = json.getString("id");
        // A missing or non-numeric type reads as 0, which puts a malformed promotion in the
        // primary-image case of the class comment.
        this.type = json.getInt("type", 0);
        this.primaryImageUrl = json.getString("primary_image_url");
        this.secondaryImageUrl = json.getString("secondary_image_url");
        this.fallbackImageUrl = json.getString("fallback_image_url");
        this.landingUrl = json.getString("landing_url");
        this.width = json.getInt("width", 0);
        this.height = json.getInt("height", 0);
        // optJSONObject gives null both for a missing key and for a non-object value such as a
        // string, so either case leaves banner (and below, placement) null.
        JSONObject banner = object.optJSONObject("banner");
        this.banner = banner == null ? null : new Banner(new JsonMap(banner));
        JSONObject placement = object.optJSONObject("placement");
        this.placement = placement == null ? null : new Placement(new JsonMap(placement));
    }
}
