package com.valnezo.sdk.support;

import android.content.Context;

import com.valnezo.app.storage.FileUtils;

import java.io.File;

/**
 * Local storage that belongs to the current user.
 */
public class SdkStorage {
    private final Context context;

    public SdkStorage(Context context) {
        this.context = context;
    }

    /**
     * Deletes the cached image infos, which belong to the previous user; the directory stays.
     */
    public void onUserChanged() {
        File[] files = FileUtils.getSubDir(context, "image_info").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
