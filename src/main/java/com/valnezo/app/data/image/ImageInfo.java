package com.valnezo.app.data.image;

import android.graphics.Color;

import com.valnezo.app.api.model.info.AdInfo;
import com.valnezo.app.json.parser.JsonParser;
import com.valnezo.app.util.JsonMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One search result image. type 1 carries an ad, type 3 a tracking URL.
 */
public class ImageInfo {
    public static class Ad {
        public final AdInfo adInfo;
        public final String adGuid;
        public final String imageUrl;
        /** At least two entries; missing ones are null. */
        public final String[] labels;
        /** At least two entries; missing ones are null. */
        public final Integer[] textColors;
        public final ImageCaption caption;

        private Ad(JSONObject object) {
            JsonMap json = new JsonMap(object);
            this.adInfo = json.getObject("ad_info", AdInfo.PARSER);
            this.adGuid = json.getString("ad_guid");
            this.imageUrl = json.getString("image_url");
            this.labels = strings(object.optJSONArray("labels"));
            String[] colors = strings(object.optJSONArray("text_colors"));
            this.textColors = new Integer[colors.length];
            for (int i = 0; i < colors.length; i++) {
                textColors[i] = color(colors[i]);
            }
            JSONObject caption = object.optJSONObject("caption");
            this.caption = caption == null ? null : new ImageCaption(caption);
        }
    }

    /**
     * null when the key is missing or JSON null.
     */
    public static final JsonParser<ImageInfo> PARSER = (object, key) -> {
        JSONObject json = object.optJSONObject(key);
        if (json == null) return null;
        return new ImageInfo(json);
    };

    public final String id;
    public final String sessionId;
    public final String imageUrl;
    public final int width;
    public final int height;
    public final int type;
    public final String trackingUrl;
    public final Ad ad;

    private ImageInfo(JSONObject object) {
        JsonMap json = new JsonMap(object);
        this.id = json.getString("id");
        this.sessionId = json.getString("session_id");
        this.imageUrl = json.getString("image_url");
        this.width = json.getInt("width", 0);
        this.height = json.getInt("height", 0);
        this.type = json.getInt("type", 0);
        this.trackingUrl = json.getString("tracking_url");
        JSONObject ad = object.optJSONObject("ad");
        this.ad = ad == null ? null : new Ad(ad);
    }

    /**
     * The array's strings, at least two long; JSON null and missing entries are null.
     */
    static String[] strings(JSONArray array) {
        int length = array == null ? 0 : array.length();
        String[] result = new String[Math.max(2, length)];
        for (int i = 0; i < length; i++) {
            result[i] = array.isNull(i) ? null : array.optString(i);
        }
        return result;
    }

    /**
     * A colour such as "#80000000", or null for null.
     */
    static Integer color(String value) {
        return value == null ? null : Color.parseColor(value);
    }
}
