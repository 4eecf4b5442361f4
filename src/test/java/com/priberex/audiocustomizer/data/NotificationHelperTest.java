/*
 * Checks the ongoing status notification built by NotificationHelper. The show helper writes three
 * switches to the default shared preferences, asks NotificationHelper to post, and inflates the
 * posted RemoteViews into a real view so its texts, progress bars, visibilities and drawables can
 * be read. The test covers the disabled case, the profile line with and without an active id,
 * stream levels, the escalate and lock icons, the icon chosen for a stored text colour, and
 * cancelling.
 */
package com.priberex.audiocustomizer.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationHelperTest extends AppTestBase {

    private static View show(boolean enabled, boolean escalate, boolean lock) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification", enabled)
                .putBoolean("volume_change", escalate).putBoolean("lock_volume", lock).commit();
        NotificationHelper.showNotificationIfEnabled();
        // Notification 1 is the slot the helper posts to; when nothing is there the helper returns
        // null, as in the disabled case.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // contentView.apply inflates the notification's remote layout under the given parent so
        // findViewById works on it.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void notificationShowsLevelsProfileAndIcons() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Alarm is set to 5 so that the notification's alarm bar can be checked as progress 5 of
        // max 7.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        AudioPreferences.getInstance().setActiveProfileName("Home");
        AudioPreferences.getInstance().setActiveProfileId(1);
        assertNull(show(false, true, true));

        View view = show(true, true, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int ongoing = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Both flags must be set, so the notification can be neither swiped away nor cleared.
        assertEquals(ongoing, shadowOf(nm).getNotification(1).flags & ongoing);
        assertEquals("Profile: Home", ((TextView) view.findViewById(R.id.notification_profile)).getText().toString());
        ProgressBar alarm = view.findViewById(R.id.notification_alarm);
        assertEquals(5, alarm.getProgress());
        assertEquals(7, alarm.getMax());
        for (int id : new int[]{R.id.notification_ring, R.id.notification_alert, R.id.notification_media, R.id.notification_voice, R.id.notification_system})
            assertTrue(view.findViewById(id) instanceof ProgressBar);
        assertEquals(View.VISIBLE, visibility(view, R.id.notification_volume_change));
        assertEquals(View.VISIBLE, visibility(view, R.id.notification_volume_lock));

        // With no active id, the stored name is still shown but gets a trailing asterisk.
        AudioPreferences.getInstance().setActiveProfileId(-1);
        // Passing false for escalate and lock hides their two icons.
        view = show(true, false, false);
        assertEquals("Profile: Home*", ((TextView) view.findViewById(R.id.notification_profile)).getText().toString());
        assertEquals(View.GONE, visibility(view, R.id.notification_volume_change));
        assertEquals(View.GONE, visibility(view, R.id.notification_volume_lock));
        // an opaque black text colour, stored, is kept and gets the light icons
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notification_text_color", Color.BLACK).commit();
        view = show(true, true, true);
        // getCreatedFromResId tells which drawable resource the icon was built from, here the
        // light escalate icon.
        assertEquals(R.drawable.ic_escalate_light, shadowOf(((ImageView) view.findViewById(R.id.notification_volume_change)).getDrawable()).getCreatedFromResId());
        // Cancelling removes notification 1.
        NotificationHelper.cancelNotification();
        assertNull(shadowOf(nm).getNotification(1));
    }
}
