package com.priberex.audiocustomizer.data;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationHelperTest extends AppTestBase {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioPreferences.getInstance().setActiveProfileName("Home");
    }

    private void prefs(boolean show, boolean escalate, boolean lock) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification", show)
                .putBoolean("volume_change", escalate).putBoolean("lock_volume", lock).commit();
    }

    private View shown() {
        Notification n = shadowOf(nm).getNotification(1);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationShowsLevelsProfileAndIcons() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(STREAM_ALARM, 5, 0);
        am.setStreamVolume(STREAM_MUSIC, 9, 0);
        AudioPreferences.getInstance().setActiveProfileId(1);
        prefs(false, true, true);
        NotificationHelper.showNotificationIfEnabled();
        assertNull(shadowOf(nm).getNotification(1));

        prefs(true, true, true);
        NotificationHelper.showNotificationIfEnabled();
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
                n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
        View view = shown();
        assertEquals("Profile: Home", ((TextView) view.findViewById(R.id.notification_profile)).getText().toString());
        ProgressBar alarm = view.findViewById(R.id.notification_alarm);
        assertEquals(5, alarm.getProgress());
        assertEquals(7, alarm.getMax());
        ProgressBar media = view.findViewById(R.id.notification_media);
        assertEquals(9, media.getProgress());
        assertEquals(15, media.getMax());
        for (int id : new int[]{R.id.notification_ring, R.id.notification_alert, R.id.notification_voice, R.id.notification_system})
            assertNotNull(view.findViewById(id));
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_volume_change).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_volume_lock).getVisibility());

        NotificationHelper.cancelNotification();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void indicatorsAndNameFollowTheSettings() {
        prefs(true, false, false);
        AudioPreferences.getInstance().setActiveProfileId(-1);
        NotificationHelper.showNotification();
        View view = shown();
        assertEquals("Profile: Home*", ((TextView) view.findViewById(R.id.notification_profile)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.notification_volume_change).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.notification_volume_lock).getVisibility());
    }
}
