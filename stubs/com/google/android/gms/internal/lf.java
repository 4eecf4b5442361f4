// Stand-in for the ads SDK's video player base.
package com.google.android.gms.internal;

public abstract class lf {
}
