/*
 * Drives the scheduling path from end to end. ProfileHelper.scheduleNextProfile arms one alarm;
 * firing it through the alarm shadow lets the receiver apply the profile, mark it active and arm
 * the next one. A boot broadcast rebuilds the alarm, the notification and the service. Like
 * ProfileHelperTest, this class pins the clock through the default time zone and restores the zone
 * after each test.
 */
package com.priberex.audiocustomizer.receivers;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.service.AudioService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.TimeZone;

import static android.media.AudioManager.STREAM_MUSIC;
import static com.priberex.audiocustomizer.data.ProfileHelperTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfileScheduleTest extends AppTestBase {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void scheduledProfileIsAppliedMarkedActiveAndTheNextArmed() {
        Application app = RuntimeEnvironment.getApplication();
        setLocalTime(12, 0);
        // Both profiles run every day: Morning at 12:05 sets media 4, and Noon at 12:10 sets media
        // 6.
        long morning = insert(profile("Morning", 10, 2, 4, 12 * H + 5 * M, 127));
        insert(profile("Noon", 10, 2, 6, 12 * H + 10 * M, 127));
        ProfileHelper.scheduleNextProfile(new ProfileTable());
        ScheduledAlarm alarm = onlyAlarm("Morning");
        assertEquals(at(0, 12, 5), alarm.triggerAtTime);

        // Moving local time to 12:05:30 means Morning's time has passed when the receiver
        // reschedules, so Noon at 12:10 is the next alarm armed.
        setLocalTime(12, 5);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // The receiver runs on the main looper, so idling it applies the profile before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, audio().getStreamVolume(STREAM_MUSIC));
        assertEquals(morning, AudioPreferences.getInstance().getActiveProfileId());
        assertEquals(1, count("_id=? AND state=1", morning));
        assertEquals(at(0, 12, 10), onlyAlarm("Noon").triggerAtTime);
    }

    @Test
    public void bootReArmsTheAlarmShowsTheNotificationAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification is expected only because this preference is on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification", true).commit();
        insert(profile("Daily", 10, 2, 4, 7 * H, 127));
        // No clock is pinned here: Daily runs every day at 07:00, so one alarm is due within a day
        // whatever the real time is.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        onlyAlarm("Daily");
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
