package com.valnezo.ad.source;

/**
 * One creative returned by an ad platform: the image to show, the page a click opens, and the
 * platform's exposure and click report URLs.
 */
public class OverlayItem {
    public final String imageUrl;
    public final String activityUrl;
    public final String reportExposureUrl;
    public final String reportClickUrl;

    public OverlayItem(String imageUrl, String activityUrl, String reportExposureUrl, String reportClickUrl) {
        this.imageUrl = imageUrl;
        this.activityUrl = activityUrl;
        this.reportExposureUrl = reportExposureUrl;
        this.reportClickUrl = reportClickUrl;
    }
}
