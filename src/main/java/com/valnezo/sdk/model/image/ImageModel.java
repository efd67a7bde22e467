package com.valnezo.sdk.model.image;

/**
 * The image a promotion belongs to: an ad (opened by id) or a text (opened by its keyword), and
 * where it is shown.
 */
public class ImageModel {
    public boolean isAd;
    public String id;
    public String text;
    public boolean trending;
    public String position;
}
