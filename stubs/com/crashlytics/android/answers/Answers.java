// Stand-in for the Crashlytics Answers kit object passed to the Fabric set-up.
package com.crashlytics.android.answers;

/**
 * Empty here, while the real Answers kit has event-logging methods.
 */
public class Answers {
}
