/*
 * Holds a parsed ad server reply: a status code, its description, and the creative from "data",
 * which is null when that key is absent or null.
 */
package com.valnezo.ads.gai;

import com.valnezo.app.util.JsonMap;

public class AdResponse {
    public final String code;
    public final String desc;
    public final AdCreative data;

    public AdResponse(JsonMap json) {
        this.code = json.getString("code");
        this.desc = json.getString("desc");
        this.data = json.getObject("data",AdCreative.PARSER);
    }
}
