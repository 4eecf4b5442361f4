// Stand-in for Crashlytics crash reporting: the kit object passed to the Fabric set-up; logged
// exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Only writes to the Android log; Crashlytics itself records the exception as a non-fatal
     * report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
