/*
 * Feeds notification accessibility events to the NotificationServiceJB variant and checks what it
 * does to the notification stream. setUp puts the stream at 5 and calls onServiceConnected by
 * hand. notify wraps a Notification with the given defaults flags in a
 * TYPE_NOTIFICATION_STATE_CHANGED event and delivers it straight to the service.
 */
package com.priberex.audiocustomizer.service;

import static android.media.AudioManager.STREAM_NOTIFICATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.data.VolumeSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationServiceTest extends AppTestBase {
    private Application app;
    private AudioManager am;
    private NotificationService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(STREAM_NOTIFICATION, 5, 0);
        service = Robolectric.buildService(NotificationServiceJB.class).create().get();
        service.onServiceConnected();
    }

    private void notify(int defaults) {
        Notification notification = new Notification();
        notification.defaults = defaults;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setParcelableData(notification);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void notificationWithSoundStartsEscalation() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Only the JB variant is enabled in the package; the pre-JB one is disabled, so it can
        // only be looked up with MATCH_DISABLED_COMPONENTS.
        assertTrue(pm.getServiceInfo(new ComponentName(app, NotificationServiceJB.class), 0).enabled);
        assertFalse(pm.getServiceInfo(new ComponentName(app, NotificationServicePreJB.class),
                PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("volume_change", true)
                .putInt("volume_change_streams", 1 << STREAM_NOTIFICATION).commit();

        // A sounding notification, with escalation on for the notification stream, drops the
        // stream to 1, arms the step alarm and starts AudioService with STOP_VOLUME.
        notify(Notification.DEFAULT_SOUND);
        assertEquals(1, am.getStreamVolume(STREAM_NOTIFICATION));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("com.priberex.audiocustomizer.STOP_VOLUME", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void appKeptVolumeOnlyForSoundsWhenLinkIsSkipped() {
        AudioPreferences.getInstance().setLinkAlertRing(false);
        // 3 is the stored notification volume that the service should set in place of the system's
        // 5.
        VolumeSettings.setNotificationVolume(3);
        // Vibrate-only notifications, and any notification while the ringer vibrates, leave the
        // stream at 5.
        notify(Notification.DEFAULT_VIBRATE);
        assertEquals(5, am.getStreamVolume(STREAM_NOTIFICATION));
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        notify(Notification.DEFAULT_ALL);
        assertEquals(5, am.getStreamVolume(STREAM_NOTIFICATION));

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A sounding notification in normal mode sets the stored 3 and locks the stream, so its
        // broadcast counts as the app's own change. No service starts, because escalation is off.
        notify(Notification.DEFAULT_ALL);
        assertEquals(3, am.getStreamVolume(STREAM_NOTIFICATION));
        assertTrue(AudioPreferences.getInstance().isStreamLocked(STREAM_NOTIFICATION));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
