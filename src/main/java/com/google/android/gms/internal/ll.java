/*
 * Returns a new ku, with an lu built from host data and the tracker, when ApplicationInfo is
 * missing or targetSdkVersion is at least 11; otherwise returns null.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

@bcz
public final class ll extends lg {
    @Override
    public final lf a(Context context, lt host, int i, boolean z, aqq tracker, ls listener) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo == null || applicationInfo.targetSdkVersion >= 11 ? new ku(context, z, host.s().d(), listener, new lu(context, host.i(), host.g(), tracker, host.c())) : null;
    }
}
