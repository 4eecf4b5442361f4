/*
 * Static front for one Google Analytics tracker, built from the R.xml.analytics configuration with
 * exception reporting on. init must run first: every other method uses the tracker field and
 * throws NullPointerException before it. Clicks and preference changes go out as events in
 * category "ui_action", told apart by action, with the caller's label.
 */
package com.priberex.audiocustomizer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static void init(Application app) {
        analytics = GoogleAnalytics.getInstance(app);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableExceptionReporting(true);
    }

    public static void trackMenuItemClick(String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("menu_item_click").setLabel(label).build());
    }

    public static void trackButtonClick(String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_click").setLabel(label).build());
    }

    public static void trackPrefChanged(String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("pref_changed").setLabel(label).build());
    }

    public static void trackScreen(String screen) {
        // The screen name stays on the tracker, so it also tags later hits.
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.EventBuilder().build());
    }
}
