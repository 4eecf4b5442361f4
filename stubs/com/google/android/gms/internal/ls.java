// Stand-in for the ads SDK's video player listener.
package com.google.android.gms.internal;

public interface ls {
}
