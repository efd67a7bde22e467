package com.valnezo.app.api.http;

/**
 * Connection settings of one HTTP call.
 */
public interface RequestMode {
    RequestMode DEFAULT = new Default();

    /**
     * Used for both the connect and the read timeout.
     */
    int timeoutMillis();

    class Default implements RequestMode {
        private static final int TIMEOUT_MS = 15 * 1000;

        @Override
        public int timeoutMillis() {
            return TIMEOUT_MS;
        }
    }
}
