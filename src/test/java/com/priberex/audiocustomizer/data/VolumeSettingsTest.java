/*
 * Tests the timed volume ramp and the volume arithmetic in VolumeSettings against Robolectric's
 * audio and alarm shadows. ring writes the ramp's start level, end level and duration into the
 * default shared preferences. applyStreamVolume sets the start level and arms an RTC_WAKEUP alarm;
 * each fired alarm steps the volume one level and re-arms until the end level is reached. fire
 * delivers an alarm and drains the main looper, so the receiver has run before the next alarm is
 * read.
 */
package com.priberex.audiocustomizer.data;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class VolumeSettingsTest extends AppTestBase {
    private Application app;
    private AudioManager am;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void ring(int start, int end, int seconds) {
        // commit writes synchronously, so the code under test reads the new values straight away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("volume_change_ring_start", start)
                .putInt("volume_change_ring_end", end).putInt("volume_change_duration", seconds).commit();
    }

    /** Fires the alarm as AlarmManager would and returns the one armed after it. */
    private ScheduledAlarm fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast is handled on the main looper; without idling, the volume
        // would not have changed yet.
        shadowOf(Looper.getMainLooper()).idle();
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void rampStepsFromStartToEndAndCancelRestores() {
        ring(2, 4, 10);
        // The ring starts at 6 so that the jump to the ramp's start level of 2 is visible.
        am.setStreamVolume(STREAM_RING, 6, 0);
        long now = System.currentTimeMillis();
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(2, am.getStreamVolume(STREAM_RING));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long delay = alarm.triggerAtTime - now;
        // The step delay is 10 s over the 2 levels from 2 to 4, so 5000 ms; the upper bound allows
        // for time spent between reading now and arming the alarm.
        assertTrue(delay >= 5000 && delay < 6000);

        alarm = fire(alarm);
        assertEquals(3, am.getStreamVolume(STREAM_RING));
        alarm = fire(alarm);
        assertEquals(4, am.getStreamVolume(STREAM_RING));
        // Once the level reaches 4 the ramp is at its end: the third firing changes nothing and
        // arms no further alarm.
        assertNull(fire(alarm));
        assertEquals(4, am.getStreamVolume(STREAM_RING));

        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        am.setRingerMode(RINGER_MODE_VIBRATE);
        // Cancelling with true puts back 4, the level the ramp began from, returns the ringer to
        // normal and sets both lock flags.
        VolumeSettings.cancelVolumeChange(app, STREAM_RING, true);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(4, am.getStreamVolume(STREAM_RING));
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        assertTrue(AudioPreferences.getInstance().isStreamLocked(STREAM_RING));
        assertTrue(AudioPreferences.getInstance().isRingerVolumeLocked());
    }

    @Test
    public void rampStartsOnlyInNormalModeAndWithDistinctEnds() {
        // No preferences are written, so the ramp runs on the default settings.
        am.setStreamVolume(STREAM_RING, 6, 0);
        am.setRingerMode(RINGER_MODE_VIBRATE);
        // In vibrate mode no ramp starts: the volume stays 6 and no alarm is armed.
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(6, am.getStreamVolume(STREAM_RING));
        assertNull(alarms.peekNextScheduledAlarm());

        am.setRingerMode(RINGER_MODE_NORMAL);
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        // With equal start and end levels the step delay is 0, so no alarm is left armed, and the
        // ring is expected at 1.
        ring(3, 3, 10);
        VolumeSettings.applyStreamVolume(app, STREAM_RING);
        assertEquals(1, am.getStreamVolume(STREAM_RING));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void percentRoundingStepDelayAndBits() {
        // percentToVolume rounds half up within 0..7: 50% of 7 is 3.5, which gives 4, and 49% is
        // 3.43, which gives 3. volumeToPercent rounds 4/7 = 57.1% to 57, and the three-argument
        // form maps music level 8 to 50.
        assertEquals(4, VolumeSettings.percentToVolume(0, 50, 0, 7));
        assertEquals(3, VolumeSettings.percentToVolume(0, 49, 0, 7));
        assertEquals(57, VolumeSettings.volumeToPercent(0, 4, 0, 7));
        assertEquals(50, VolumeSettings.volumeToPercent(VolumeSettings.mapStreamToIndex(STREAM_MUSIC), 8, 1));

        ring(2, 7, 10);
        // The duration in ms is divided by the distance in levels: 10000 / |7 − 2| = 2000 in
        // either direction. Equal ends give 0 instead of a division by zero.
        assertEquals(2000, VolumeSettings.getStepDelay(STREAM_RING));
        ring(7, 2, 10);
        assertEquals(2000, VolumeSettings.getStepDelay(STREAM_RING));
        ring(3, 3, 10);
        assertEquals(0, VolumeSettings.getStepDelay(STREAM_RING));

        // The bit index comes first: bit 2 of 4 is set and bit 1 is not. Negative values report
        // false, including bit 0 of −1 and the sign bit of MIN_VALUE.
        assertTrue(VolumeSettings.isBitSet(2, 4));
        assertFalse(VolumeSettings.isBitSet(1, 4));
        assertFalse(VolumeSettings.isBitSet(0, -1));
        assertFalse(VolumeSettings.isBitSet(31, Integer.MIN_VALUE));
    }

    @Test
    public void adjustVolumeStepsRingerModeAtZero() {
        VolumeSettings.setRingVolume(1);
        int[] modes = {RINGER_MODE_VIBRATE, RINGER_MODE_SILENT};
        for (int mode : modes) {
            // With FLAG_ALLOW_RINGER_MODES, lowering at 0 steps the ringer mode down instead:
            // first to vibrate, then to silent, while the volume stays 0. Raising then brings back
            // normal mode.
            VolumeSettings.adjustVolume(am, -1, FLAG_ALLOW_RINGER_MODES);
            assertEquals(0, VolumeSettings.getRingVolume());
            assertEquals(mode, am.getRingerMode());
        }
        VolumeSettings.adjustVolume(am, 1, FLAG_ALLOW_RINGER_MODES);
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        // Without the flag, lowering never changes the mode, and raising by 20 stops at the
        // maximum of 7.
        VolumeSettings.adjustVolume(am, -1, 0);
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        VolumeSettings.adjustVolume(am, 20, 0);
        assertEquals(7, VolumeSettings.getRingVolume());
    }
}
