/*
 * Reads the screen size in pixels from the context's display metrics, and turns a pixel width into
 * dp by dividing it by the density.
 */
package com.pelvalix.record.ing.ad;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for the splash ad slot.
 */
public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        return convertPxToDp(context, getScreenWidth(context));
    }

    public static float convertPxToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Float division, e.g. 1080 px at density 3.0 gives 360 dp.
        return px / metrics.density;
    }
}
