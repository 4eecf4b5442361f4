// Stand-in for Google Analytics (GoogleAnalytics): gives the instance and its trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * A new tracker configured by the given XML resource.
     */
    public Tracker newTracker(int configResId) {
        // The XML is never read here, while the library configures the tracker from it.
        return new Tracker(configResId);
    }
}
