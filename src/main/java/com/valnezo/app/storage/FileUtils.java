package com.valnezo.app.storage;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The named directory under the app's files directory. It is not created here.
     */
    public static File getSubDir(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
