// Stand-in for Google Mobile Ads' MobileAds: remembers that the ads SDK was initialised; loads no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static boolean initialized = false;
    private static String applicationId = null;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
