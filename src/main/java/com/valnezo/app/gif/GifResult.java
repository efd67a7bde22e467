/*
 * Immutable record of one picked GIF: the session it came from, its id and URL, and its pixel
 * size. All are set once at construction and exposed through getters.
 */
package com.valnezo.app.gif;

/**
 * A GIF picked by the user, with the session it came from.
 */
public class GifResult {
    private final String sessionId;
    private final String id;
    private final String url;
    /**
     * Width and height are stored as given; nothing here checks that they are positive.
     */
    private final int width;
    private final int height;

    public GifResult(String sessionId, String id, String url, int width, int height) {
        this.sessionId = sessionId;
        this.id = id;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
