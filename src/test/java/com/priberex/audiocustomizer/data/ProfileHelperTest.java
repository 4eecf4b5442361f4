/*
 * Checks the profile helpers against Robolectric's database, audio manager and alarm manager, and
 * shares its fixtures with the other test classes through static imports. The scheduling tests
 * first pin the default time zone with setLocalTime, so that the real clock reads a known minute.
 * They then insert rows built by profile and compare the one armed alarm, found by onlyAlarm, with
 * times computed by at. The @After hook puts the zone back, so any class that calls setLocalTime
 * needs the same hook. Other tests apply a profile's ContentValues to the audio state, round-trip
 * values through a Bundle and map stream constants to column names.
 */
package com.priberex.audiocustomizer.data;

import android.app.AlarmManager;
import android.app.Application;
import android.content.*;
import android.database.DatabaseUtils;
import android.media.*;
import android.net.Uri;
import android.os.Bundle;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static android.media.AudioManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileHelperTest extends AppTestBase {
    /**
     * Hour and minute in milliseconds; profile times are stored as milliseconds after local
     * midnight, so 12 * H + 5 * M is 12:05.
     */
    public static final long H = 3600000L, M = 60000L;
    public static final String RING = "content://media/internal/audio/media/7";
    /**
     * Captured when the test instance is built, before any test changes it, so restoreZone can put
     * it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The scheduler reads the real clock: sets the zone so that it is now hh:mm:30 here. */
    public static void setLocalTime(int hour, int minute) {
        // The offset that makes now + offset fall at hh:mm:30 of some day, reduced into [0, 24 h).
        // The 30 seconds keep the test away from a minute edge, so a run that takes a few seconds
        // still reads the same minute. For 12:00 with the clock at 09:00:00 UTC, the offset is 12
        // h + 30 s − 9 h = 3 h 0 min 30 s.
        long offset = Math.floorMod(hour * H + minute * M + 30000 - System.currentTimeMillis(), 24 * H);
        // Offsets above 12 h are folded to negative ones, so the zone stays within −12 h..+12 h
        // and the int cast cannot overflow; 23 h becomes −1 h, which gives the same local time of
        // day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * H ? offset - 24 * H : offset), "local"));
    }

    public static long at(int daysAhead, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        // Day overflow is left to the lenient Calendar, so today + 6 at a month's end rolls into
        // the next month. Seconds are 0 here and milliseconds are cleared below, giving the exact
        // trigger time the scheduler should arm.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + daysAhead, hour, minute, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The days-mask bit of the day daysAhead from today: Monday 1 ... Sunday 64. */
    private static int dayFlag(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 mod 7 turns Monday 2 into bit 0
        // (1), Saturday 7 into bit 5 (32) and Sunday 1 into bit 6 (64), so a mask of 127 means
        // every day.
        return 1 << ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    /**
     * Builds a full profile row: fixed volumes (ring 5, alert 4, alarm 3, voice 1, system 6), a
     * vibrating ringer mode, the RING sound, an empty alert sound and a null alarm sound. The
     * caller chooses profile_type, state, media volume, time of day and the days mask.
     */
    public static ContentValues profile(String name, int profileType, int state, int media, long time, int days) {
        ContentValues cv = new ContentValues();
        // keys and values are parallel arrays: an entry added to one must go at the same index in
        // the other.
        String[] keys = {"ringer", "alert", "alarm", "voice", "system", "vibrate", "ringmode", "type", "profile_type", "state", "media", "days"};
        int[] values = {5, 4, 3, 1, 6, 1, RINGER_MODE_VIBRATE, -1, profileType, state, media, days};
        for (int i = 0; i < keys.length; i++)
            cv.put(keys[i], values[i]);
        cv.put("name", name);
        cv.put("time", time);
        cv.put("ring_sound", RING);
        cv.put("alert_sound", "");
        cv.putNull("alarm_sound");
        return cv;
    }

    public static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    public static long insert(ContentValues cv) {
        new ProfileTable().insertProfile(cv);
        // The new row's id is taken as the largest _id in profiles, which holds as long as each
        // insert gets a larger id than the rows already there.
        return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(), "SELECT max(_id) FROM profiles", null);
    }

    public static long count(String where, Object... args) {
        // A null where counts every row; the arguments are turned into strings for the ?
        // placeholders, so a long id binds as its decimal text.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(), "profiles", where,
                Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    /** The one alarm armed: a wake-up broadcast carrying the named profile. */
    public static ScheduledAlarm onlyAlarm(String name) {
        // Asserting the count first means a stale alarm left beside the new one fails here,
        // instead of the test passing on the first entry.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The profile travels as a ContentValues parcelable in the EXTRA_PROFILE_VALUES extra of
        // the alarm's saved intent.
        assertEquals(name, ((ContentValues) intent.getParcelableExtra("EXTRA_PROFILE_VALUES")).getAsString("name"));
        return alarm;
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void scheduleNextProfileArmsTheNextTimeByDayAndMinute() {
        // Local time now reads 12:00:30, so a 12:00 profile today has already passed and a 12:05
        // one is still ahead.
        setLocalTime(12, 0);
        ProfileTable table = new ProfileTable();
        // Neither row is armed: Plain has profile_type 3 and Off has state 3, so in this test only
        // profile_type 10 rows in state 2 schedule.
        insert(profile("Plain", 3, 2, 0, 12 * H + 5 * M, 127));
        insert(profile("Off", 10, 3, 0, 12 * H + 5 * M, 127));
        ProfileHelper.scheduleNextProfile(table);
        assertTrue(alarms().isEmpty());

        for (int daysAhead = 1; daysAhead < 7; daysAhead++) {
            // One profile at a time, on the single weekday daysAhead from today, must fire at
            // 12:00 that day; deleting it before the next pass keeps a single candidate.
            long id = insert(profile("Day", 10, 2, 0, 12 * H, dayFlag(daysAhead)));
            ProfileHelper.scheduleNextProfile(table);
            assertEquals(at(daysAhead, 12, 0), onlyAlarm("Day").triggerAtTime);
            table.deleteProfile(id);
        }
        // With only the two unscheduled rows left, a new pass must also withdraw the alarm armed
        // for the last Day row.
        ProfileHelper.scheduleNextProfile(table);
        assertTrue(alarms().isEmpty());

        // 12:00 is earlier in this minute: it has passed today, so it comes next week
        insert(profile("Passed", 10, 2, 0, 12 * H, dayFlag(0)));
        ProfileHelper.scheduleNextProfile(table);
        assertEquals(at(7, 12, 0), onlyAlarm("Passed").triggerAtTime);

        // Of the three candidates, 12:05 today is the soonest: it beats 12:10 today and Passed,
        // which is a week away. The earlier alarm is replaced, not added to.
        insert(profile("Latest", 10, 2, 0, 12 * H + 10 * M, dayFlag(0)));
        insert(profile("Later", 10, 2, 0, 12 * H + 5 * M, dayFlag(0)));
        ProfileHelper.scheduleNextProfile(table);
        assertEquals(at(0, 12, 5), onlyAlarm("Later").triggerAtTime);
    }

    @Test
    public void applyProfileSettingsAppliesOnlyTheSectionsOfItsType() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager am = audio();
        // Saved so the test can show that later passes leave these streams alone.
        int music = am.getStreamVolume(STREAM_MUSIC), system = am.getStreamVolume(STREAM_SYSTEM);
        // Type 1 sets the ringtone from RING and clears the notification sound because alert_sound
        // is empty. It leaves the volumes as they were, shows no toast and sends no broadcast.
        ContentValues cv = profile("Sounds", 1, 2, 2, 0, 0);
        // The _id becomes the active profile id even though no such row exists in the table.
        cv.put("_id", 7L);
        ProfileHelper.applyProfileSettings(app, cv, false, true);
        assertEquals(Uri.parse(RING), getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertEquals(music, am.getStreamVolume(STREAM_MUSIC));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(7, AudioPreferences.getInstance().getActiveProfileId());

        // Type 2 applies volumes and ringer mode: ring 5, media 2, vibrate. The emptied ring_sound
        // is ignored, so the ringtone stays RING, and system keeps its old level while ring and
        // notification are linked.
        cv.put("profile_type", 2);
        cv.put("ring_sound", "");
        ProfileHelper.applyProfileSettings(app, cv, false, true);
        assertEquals(5, am.getStreamVolume(STREAM_RING));
        assertEquals(2, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(system, am.getStreamVolume(STREAM_SYSTEM));
        assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(Uri.parse(RING), getActualDefaultRingtoneUri(app, TYPE_RINGTONE));

        // ring and notification unlinked: the system stream is set instead of the ring stream
        AudioPreferences.getInstance().setLinkAlertRing(false);
        // Under the unlinked setting, ringer 2 is not applied: the ring stays at 5 and system
        // takes its own value of 6.
        cv.put("ringer", 2);
        ProfileHelper.applyProfileSettings(app, cv, false, true);
        assertEquals(5, am.getStreamVolume(STREAM_RING));
        assertEquals(6, am.getStreamVolume(STREAM_SYSTEM));

        // Type 0 applies neither section: media 6 is ignored and the ringtone is kept, yet _id 9
        // still becomes the active profile.
        cv.put("profile_type", 0);
        cv.put("media", 6);
        cv.put("_id", 9L);
        ProfileHelper.applyProfileSettings(app, cv, false, true);
        assertEquals(2, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(Uri.parse(RING), getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertEquals(9, AudioPreferences.getInstance().getActiveProfileId());
    }

    @Test
    public void bundleRoundTripKeepsTheValuesAndFillsDefaults() {
        ContentValues cv = profile("Home", 3, 2, 2, 5 * H, 31);
        // toBundle leaves out _id and date_modified, and fromBundle fills them with −1 and 0. The
        // round trip therefore equals the input once those two are added, with the null
        // alarm_sound and the empty alert_sound kept as they were.
        Bundle bundle = ProfileHelper.toBundle(cv);
        assertFalse(bundle.containsKey("_id") || bundle.containsKey("date_modified"));
        cv.put("_id", -1L);
        cv.put("date_modified", 0L);
        assertEquals(cv, ProfileHelper.fromBundle(bundle));

        // An empty bundle yields −1 for every volume and for the ringer mode, state 2 and
        // profile_type 0.
        ContentValues empty = ProfileHelper.fromBundle(new Bundle());
        for (String key : new String[]{"ringer", "alert", "alarm", "media", "voice", "system", "vibrate", "ringmode"})
            assertEquals(key, -1, (int) empty.getAsInteger(key));
        assertEquals(2, (int) empty.getAsInteger("state"));
        assertEquals(0, (int) empty.getAsInteger("profile_type"));
    }

    @Test
    public void getStreamNameNamesTheProfileColumnOfEachStream() {
        int[] streams = {STREAM_RING, STREAM_NOTIFICATION, STREAM_ALARM, STREAM_MUSIC, STREAM_VOICE_CALL, STREAM_SYSTEM, STREAM_DTMF};
        // STREAM_DTMF has no profile column and maps to null.
        String[] names = {"ringer", "alert", "alarm", "media", "voice", "system", null};
        for (int i = 0; i < streams.length; i++)
            assertEquals(names[i], ProfileHelper.getStreamName(streams[i]));
    }
}
