// Stand-in for the Google Mobile Ads SDK entry point (MobileAds).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAds";

    private static String applicationId;

    /**
     * Only stores and logs the ID, while MobileAds itself starts the ads SDK.
     */
    public static synchronized void initialize(Context context, String appId) {
        applicationId = appId;
        Log.i(TAG, "Initialized for " + appId);
    }
}
