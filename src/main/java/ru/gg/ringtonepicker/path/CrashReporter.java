/*
 * Singleton that sends a throwable to Crashlytics as a logged exception; the other classes call it
 * from their catch blocks.
 */
package ru.gg.ringtonepicker.path;

public final class CrashReporter {
    private static final String TAG = "RingtonePicker";
    public static final CrashReporter INSTANCE = new CrashReporter();
    private CrashReporter() {
    }

    public final void reportError(Throwable throwable) {
        com.crashlytics.android.Crashlytics.logException(throwable);
    }
}
