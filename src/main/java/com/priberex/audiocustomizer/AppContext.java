/*
 * Stores an application Context in a static field set at startup.
 */
package com.priberex.audiocustomizer;

import android.content.Context;

public class AppContext {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
