// Stand-in for the ads SDK's video player factory base.
package com.google.android.gms.internal;

import android.content.Context;

public abstract class lg {
    public abstract lf a(Context context, lt host, int i, boolean z, aqq tracker, ls listener);
}
