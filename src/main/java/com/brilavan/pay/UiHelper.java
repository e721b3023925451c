package com.brilavan.pay;

import android.app.Activity;

/**
 * Screen sizes, in pixels, read from an Activity.
 */
public class UiHelper {

    /**
     * Both sizes are raw pixels from the Activity's resource display metrics.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
