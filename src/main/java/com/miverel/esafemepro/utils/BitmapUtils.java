/*
 * Two image helpers: one decodes bytes into a drawable for the context's resources, the other
 * converts pixels to density-independent pixels.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class BitmapUtils {

    /**
     * Null when the bytes are not an image.
     */
    public static Drawable getDrawableFromBytes(Context context, byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static float convertPixelsToDp(float px, Context context) {
        // DENSITY_DEFAULT is 160 dpi, so on a 480 dpi screen 300 px / (480 / 160) = 100 dp. The
        // float cast keeps 420 / 160 from being cut down to 2.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
