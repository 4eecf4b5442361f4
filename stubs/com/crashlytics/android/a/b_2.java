// Stand-in for the Crashlytics Answers kit object passed to the Fabric set-up.
package com.crashlytics.android.a;

public class b_2 {
}
