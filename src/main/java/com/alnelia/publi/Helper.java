/*
 * Static helpers that decide whether the device is a tablet in three independent ways, and convert
 * dp to pixels.
 */
package com.alnelia.publi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

class Helper {

    static boolean isTablet(Context context) {

        // First test: the configured screen size class is large or xlarge.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (large) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The context must be an Activity; any other Context throws ClassCastException here.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only the listed density buckets count; any other, such as xxhigh, returns false even
            // on a large screen.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;
    }

    static boolean isTablet2(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width in dp: 1200 pixels at density 2.0 is 600 dp, just enough to return true.
        float screenWidth  = dm.widthPixels / dm.density;
        return screenWidth >= 600;
    }

    static boolean isTablet3(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    static int dpToPx(int dp, View view) {
        return dpToPx(dp, view.getContext());
    }

    static int dpToPx(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounded to the nearest pixel: 16 dp at density 2.625 is 42.
        return Math.round(dp * metrics.density);
    }

}
