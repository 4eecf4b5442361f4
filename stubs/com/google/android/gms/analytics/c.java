// Stand-in for Google Analytics (GoogleAnalytics): gives the instance and its trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class c {
    private static final c INSTANCE = new c();

    public static c a(Context context) {
        return INSTANCE;
    }

    /**
     * A new tracker configured by the given XML resource.
     */
    public g a(int configResId) {
        return new g(configResId);
    }
}
