// Stand-in for the ads SDK's event tracker handed to the video player.
package com.google.android.gms.internal;

public class aqq {
}
