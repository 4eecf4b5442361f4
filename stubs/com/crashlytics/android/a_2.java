// Stand-in for the Crashlytics kit object passed to the Fabric set-up.
package com.crashlytics.android;

public class a_2 {
}
