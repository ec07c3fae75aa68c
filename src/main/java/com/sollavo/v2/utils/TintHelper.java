/*
 * Applies a color filter to a drawable; the int overload wraps the color in a MULTIPLY filter,
 * which scales each pixel's channels by the color's.
 */
package com.sollavo.v2.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class TintHelper {

    public static void tint(Drawable drawable, int color){
        tint(drawable, new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public static void tint(Drawable drawable, PorterDuffColorFilter color) {
        drawable.setColorFilter(color);
    }

}
