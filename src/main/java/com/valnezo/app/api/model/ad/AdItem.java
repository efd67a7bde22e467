/*
 * Pairs an ad platform, mapped from wire names such as "gai", with the request URL, slot id and ad
 * space of one slot. All of these are fixed at construction.
 */
package com.valnezo.app.api.model.ad;

/**
 * Where and how one ad slot is requested from its platform.
 */
public class AdItem {
    public enum Platform {
        GAI("gai");

        private final String name;

        Platform(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * null for an unknown or null name.
         */
        public static Platform fromName(String name) {
            for (Platform platform : values()) {
                // Calling equals on the constant's own name means a null argument just fails the
                // match instead of throwing.
                if (platform.name.equals(name)) {
                    return platform;
                }
            }
            return null;
        }
    }

    public final Platform platform;
    public final String requestUrl;
    public final String adSlotId;
    public final String adSpace;

    public AdItem(Platform platform, String requestUrl, String adSlotId, String adSpace) {
        this.platform = platform;
        this.requestUrl = requestUrl;
        this.adSlotId = adSlotId;
        this.adSpace = adSpace;
    }
}
