// Stand-in for the Google Analytics Tracker: each hit it is sent is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final int configResId;
    private boolean exceptionReporting;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    /**
     * Sets the screen name carried by the hits sent after it.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, while the library's Tracker queues it for dispatch.
     */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit screen=" + screenName + " " + hit);
    }
}
