// Stand-in for the Google Analytics Tracker: each hit it is sent is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class g {
    private static final String TAG = "Analytics";

    private final int configResId;
    private boolean exceptionReporting;
    private String screenName;

    g(int configResId) {
        this.configResId = configResId;
    }

    /**
     * Turns exception reporting on or off.
     */
    public void c(boolean enabled) {
        exceptionReporting = enabled;
    }

    /**
     * Sets the screen name carried by the hits sent after it.
     */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Sends a hit.
     */
    public void a(Map<String, String> hit) {
        Log.i(TAG, "hit screen=" + screenName + " " + hit);
    }
}
