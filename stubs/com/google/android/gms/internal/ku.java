// Stand-in for the ads SDK's video player: holds what it is built with.
package com.google.android.gms.internal;

import android.content.Context;

public class ku extends lf {
    private final Context context;
    private final boolean z;
    private final boolean hostFlag;
    private final ls listener;
    private final lu settings;

    public ku(Context context, boolean z, boolean hostFlag, ls listener, lu settings) {
        this.context = context;
        this.z = z;
        this.hostFlag = hostFlag;
        this.listener = listener;
        this.settings = settings;
    }
}
