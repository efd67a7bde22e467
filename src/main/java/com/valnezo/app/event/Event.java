package com.valnezo.app.event;

/**
 * One analytics event: the app and user it belongs to, and its JSON payload as text.
 */
public class Event {
    private final String appId;
    private final String openId;
    private final String payload;

    public Event(String appId, String openId, String payload) {
        this.appId = appId;
        this.openId = openId;
        this.payload = payload;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPayload() {
        return payload;
    }
}
