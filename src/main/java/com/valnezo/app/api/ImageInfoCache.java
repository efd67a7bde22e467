/*
 * Creates an image_info subdirectory through FileUtils and keeps its absolute path in a static
 * field; the private constructor leaves the static initialize as the only entry point.
 */
package com.valnezo.app.api;

import android.content.Context;

import com.valnezo.app.storage.FileUtils;
import com.valnezo.app.util.BaseModule;

import java.io.File;

public class ImageInfoCache extends BaseModule<ApiRequest> {
    private static String imageInfoDir;

    private ImageInfoCache() {
        super(null);
    }

    public static void initialize(Context context) {
        File imageDataDir = FileUtils.getSubDir(context, "image_info");
        imageDataDir.mkdirs();
        imageInfoDir = imageDataDir.getAbsolutePath();
    }

}
