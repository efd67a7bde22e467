/*
 * Decodes an image from the app's assets into a drawable at construction time. The constructor
 * throws IOException when the asset cannot be opened or cannot be decoded. fromAsset turns either
 * failure into a null return, so its callers must check for null.
 */
package com.valnezo.sdk.widget.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/** A BitmapDrawable decoded from a file in the assets folder. */
public class BitmapDrawableLoader extends BitmapDrawable {

    public BitmapDrawableLoader(Resources res, String asset) throws IOException {
        super(res, decode(res, asset));
    }

    /** Null when the asset cannot be read; the trace is printed. */
    public static BitmapDrawableLoader fromAsset(Context context, String asset) {
        try {
            return new BitmapDrawableLoader(context.getResources(), asset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Resources res, String asset) throws IOException {
        // try-with-resources closes the asset stream whether decoding succeeds or throws.
        try (InputStream in = res.getAssets().open(asset)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null instead of throwing for data it cannot decode. Turning
            // that into an IOException keeps a drawable from being built around a null bitmap.
            if (bitmap == null) {
                throw new IOException("cannot decode asset " + asset);
            }
            return bitmap;
        }
    }
}
