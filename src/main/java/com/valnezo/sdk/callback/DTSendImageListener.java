package com.valnezo.sdk.callback;

/**
 * Told when the user sends a GIF picked in one of the SDK's screens.
 */
public interface DTSendImageListener {
    void onSendImage(Image image);

    final class Image {
        public final String sessionId;
        public final String id;
        public final String url;
        public final int width;
        public final int height;

        public Image(String sessionId, String id, String url, int width, int height) {
            this.sessionId = sessionId;
            this.id = id;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }
}
