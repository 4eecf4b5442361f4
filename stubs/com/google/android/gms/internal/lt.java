// Stand-in for the ads SDK's player host: holds its settings, version, request id and tracker.
package com.google.android.gms.internal;

public class lt {
    private final lv settings;
    private final String versionInfo;
    private final String requestId;
    private final aqq tracker;

    public lt(lv settings, String versionInfo, String requestId, aqq tracker) {
        this.settings = settings;
        this.versionInfo = versionInfo;
        this.requestId = requestId;
        this.tracker = tracker;
    }

    public lv s() {
        return settings;
    }

    public String i() {
        return versionInfo;
    }

    public String g() {
        return requestId;
    }

    public aqq c() {
        return tracker;
    }
}
