package com.priberex.audiocustomizer.data;

import static android.media.AudioManager.FLAG_ALLOW_RINGER_MODES;
import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class VolumeSettingsTest extends AppTestBase {
    private Application app;
    private AudioManager am;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void ring(int start, int end, int seconds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("volume_change_ring_start", start)
                .putInt("volume_change_ring_end", end).putInt("volume_change_duration", seconds).commit();
    }

    /** Fires the next alarm as AlarmManager would and returns the alarm armed after it. */
    private ScheduledAlarm fire(ScheduledAlarm alarm) throws Exception {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void rampStepsFromStartToEndAndCancelRestores() throws Exception {
        ring(2, 4, 10);
        am.setStreamVolume(STREAM_RING, 6, 0);
        long now = System.currentTimeMillis();
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(2, am.getStreamVolume(STREAM_RING));
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long delay = alarm.triggerAtTime - now;
        assertTrue(delay >= 5000 && delay < 6000);

        alarm = fire(alarm);
        assertEquals(3, am.getStreamVolume(STREAM_RING));
        alarm = fire(alarm);
        assertEquals(4, am.getStreamVolume(STREAM_RING));
        assertNull(fire(alarm));
        assertEquals(4, am.getStreamVolume(STREAM_RING));

        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        am.setRingerMode(RINGER_MODE_VIBRATE);
        VolumeSettings.cancelVolumeChange(app, STREAM_RING, true);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(4, am.getStreamVolume(STREAM_RING));
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        assertTrue(AudioPreferences.getInstance().isStreamLocked(STREAM_RING));
        assertTrue(AudioPreferences.getInstance().isRingerVolumeLocked());
    }

    @Test
    public void rampStartsOnlyInNormalModeAndWithDistinctEnds() {
        ring(2, 4, 10);
        am.setStreamVolume(STREAM_RING, 6, 0);
        am.setRingerMode(RINGER_MODE_VIBRATE);
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(6, am.getStreamVolume(STREAM_RING));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        am.setRingerMode(RINGER_MODE_NORMAL);
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        ring(3, 3, 10);
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(2, am.getStreamVolume(STREAM_RING));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void percentVolumeRoundingAndStepDelay() {
        assertEquals(4, VolumeSettings.percentToVolume(0, 50, 0, 7));
        assertEquals(3, VolumeSettings.percentToVolume(0, 49, 0, 7));
        assertEquals(57, VolumeSettings.volumeToPercent(0, 4, 0, 7));
        assertEquals(7, VolumeSettings.percentToVolume(VolumeSettings.mapStreamToIndex(STREAM_RING), 100));
        assertEquals(50, VolumeSettings.volumeToPercent(VolumeSettings.mapStreamToIndex(AudioManager.STREAM_MUSIC), 8, 1));

        ring(2, 7, 10);
        assertEquals(2000, VolumeSettings.getStepDelay(STREAM_RING));
        ring(7, 2, 10);
        assertEquals(2000, VolumeSettings.getStepDelay(STREAM_RING));
        ring(3, 3, 10);
        assertEquals(0, VolumeSettings.getStepDelay(STREAM_RING));
    }

    @Test
    public void adjustVolumeStepsRingerModeAtZero() {
        VolumeSettings.setLastVolume(1);
        VolumeSettings.adjustVolume(am, -1, FLAG_ALLOW_RINGER_MODES);
        assertEquals(0, VolumeSettings.getLastVolume());
        assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
        VolumeSettings.adjustVolume(am, -1, FLAG_ALLOW_RINGER_MODES);
        assertEquals(0, VolumeSettings.getLastVolume());
        assertEquals(RINGER_MODE_SILENT, am.getRingerMode());
        VolumeSettings.adjustVolume(am, 1, FLAG_ALLOW_RINGER_MODES);
        assertEquals(1, VolumeSettings.getLastVolume());
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());

        VolumeSettings.adjustVolume(am, -1, 0);
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        VolumeSettings.adjustVolume(am, 20, 0);
        assertEquals(7, VolumeSettings.getLastVolume());
    }

    @Test
    public void isBitSetReadsNoBitOfNegatives() {
        assertTrue(VolumeSettings.isBitSet(2, 4));
        assertFalse(VolumeSettings.isBitSet(1, 4));
        assertFalse(VolumeSettings.isBitSet(0, -1));
        assertFalse(VolumeSettings.isBitSet(31, Integer.MIN_VALUE));
    }
}
