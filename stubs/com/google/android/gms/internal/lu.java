// Stand-in for the ads SDK's video player settings: holds what it is built with.
package com.google.android.gms.internal;

import android.content.Context;

public class lu {
    private final Context context;
    private final String versionInfo;
    private final String requestId;
    private final aqq tracker;
    private final aqq hostTracker;

    public lu(Context context, String versionInfo, String requestId, aqq tracker, aqq hostTracker) {
        this.context = context;
        this.versionInfo = versionInfo;
        this.requestId = requestId;
        this.tracker = tracker;
        this.hostTracker = hostTracker;
    }
}
