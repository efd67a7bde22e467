package com.valnezo.app.data.image;

import com.valnezo.app.util.JsonMap;

import org.json.JSONObject;

/**
 * The caption over an ad image: text, colours (null when absent) and two icon URLs (null hides
 * that icon).
 */
public class ImageCaption {
    public final String text;
    public final Integer backgroundColor;
    public final Integer textColor;
    /** At least two entries; missing ones are null. */
    public final String[] icons;

    ImageCaption(JSONObject object) {
        JsonMap json = new JsonMap(object);
        this.text = json.getString("text");
        this.backgroundColor = ImageInfo.color(json.getString("background_color"));
        this.textColor = ImageInfo.color(json.getString("text_color"));
        this.icons = ImageInfo.strings(object.optJSONArray("icons"));
    }
}
