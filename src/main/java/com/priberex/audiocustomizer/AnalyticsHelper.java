package com.priberex.audiocustomizer;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.g;

/**
 * Every track method uses the static tracker, so init must run first or the call fails with a
 * NullPointerException.
 */
public class AnalyticsHelper {
    private static com.google.android.gms.analytics.c analytics;
    private static g tracker;

    public static void init(Application app) {
        analytics = com.google.android.gms.analytics.c.a((Context) app);
        tracker = analytics.a(R.xml.analytics);
        tracker.c(true);
    }

    public static void trackMenuItemClick(String label) {
        tracker.a(new com.google.android.gms.analytics.d.a_2().a("ui_action").b("menu_item_click").c(label).a());
    }

    public static void trackButtonClick(String label) {
        tracker.a(new com.google.android.gms.analytics.d.a_2().a("ui_action").b("button_click").c(label).a());
    }

    public static void trackPrefChanged(String label) {
        tracker.a(new com.google.android.gms.analytics.d.a_2().a("ui_action").b("pref_changed").c(label).a());
    }

    public static void trackScreen(String screen) {
        // Sets the screen name on the tracker before sending the hit that carries it.
        tracker.a(screen);
        tracker.a(new com.google.android.gms.analytics.d.a_2().a());
    }
}
