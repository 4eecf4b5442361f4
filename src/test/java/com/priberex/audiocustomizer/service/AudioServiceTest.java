/*
 * Tests how AudioService reacts to system broadcasts and to start actions once it is running.
 * start builds the service and sends one start command; later inputs arrive as broadcasts through
 * send, which drains the main looper so registered receivers have run before the assertions.
 * changeVolume and changeRinger imitate a user by altering the audio state and then sending the
 * matching broadcast. The lock flags in AudioPreferences decide whether the service takes such a
 * change as its own. Escalation shows up as an armed alarm whose intent data names the stream.
 */
package com.priberex.audiocustomizer.service;

import static android.media.AudioManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.data.DatabaseHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

public class AudioServiceTest extends AppTestBase {
    private static final String PROFILE_CHANGED = "com.priberex.audiocustomizer.PROFILE_CHANGED_ACTION";
    private static final String RINGER_CHANGED = "android.media.RINGER_MODE_CHANGED";
    private Application app;
    private AudioManager am;
    private AlarmManager alarms;
    private AudioPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        settings = AudioPreferences.getInstance();
    }

    private ServiceController<AudioService> start(String action) {
        Intent intent = new Intent(app, AudioService.class).setAction(action);
        return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
    }

    /** Sets a switch; escalation, once on, covers ring, alarm and notification. */
    private void pref(String key, boolean value) {
        // commit writes synchronously, so the service reads these settings as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value)
                .putInt("volume_change_streams", 1 << STREAM_RING | 1 << STREAM_ALARM | 1 << STREAM_NOTIFICATION).commit();
    }

    private long insertActiveProfile() {
        ContentValues cv = new ContentValues();
        cv.put("name", "Home");
        cv.put("state", 1);
        // A bare row in state 1 written straight into the table. The active id and name are also
        // stored in AudioPreferences, because the tests check both places.
        long id = DatabaseHelper.getInstance().insert("profiles", null, cv);
        settings.setActiveProfileId(id);
        settings.setActiveProfileName("Home");
        return id;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a volume as the system would, with its broadcast. */
    private void changeVolume(int stream, int value) {
        // The old level is read before the change so that the broadcast carries both the previous
        // and the new value.
        int prev = am.getStreamVolume(stream);
        am.setStreamVolume(stream, value, 0);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", prev));
    }

    private void changeRinger(int mode) {
        am.setRingerMode(mode);
        send(new Intent(RINGER_CHANGED));
    }

    private String armedStream() {
        // The armed alarm's intent data names the stream being ramped, for example stream_type:2
        // for STREAM_RING.
        return shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getDataString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper between checks. It
        // returns quietly on timeout, and the assertion after it reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void lockedStreamAndRingerArePutBackButTheAppsOwnChangeIsNot() {
        pref("lock_volume", true);
        long id = insertActiveProfile();
        // The active profile holds ring 3 and vibrate, the values the lock defends.
        VolumeSettings.putProfileVolume(STREAM_RING, 3);
        VolumeSettings.putProfileRingMode(RINGER_MODE_VIBRATE);
        start(null);

        // The user's change to 6 is undone back to the profile's 3.
        changeVolume(STREAM_RING, 6);
        assertEquals(3, am.getStreamVolume(STREAM_RING));
        // The put-back marks the ring stream locked; its own broadcast is then consumed, clearing
        // the flag instead of being undone again.
        changeVolume(STREAM_RING, 3); // the broadcast of the put-back
        assertFalse(settings.isStreamLocked(STREAM_RING));
        changeRinger(RINGER_MODE_SILENT);
        assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
        // The same happens for the ringer: the put-back's broadcast clears the ringer lock.
        send(new Intent(RINGER_CHANGED));
        assertFalse(settings.isRingerVolumeLocked());

        // A change that arrives while the stream is locked is accepted as the app's own: the
        // volume stays 5, the lock is cleared and the profile remains active.
        settings.setStreamLocked(STREAM_RING, true);
        changeVolume(STREAM_RING, 5);
        assertEquals(5, am.getStreamVolume(STREAM_RING));
        assertFalse(settings.isStreamLocked(STREAM_RING));
        assertEquals(id, settings.getActiveProfileId());
    }

    @Test
    public void manualChangeDropsTheActiveProfileAndNotificationFollows() {
        pref("show_notification", true);
        long id = insertActiveProfile();
        // A sticky ringer broadcast already exists when the service starts, and the profile must
        // still be active afterwards.
        app.sendStickyBroadcast(new Intent(RINGER_CHANGED));
        start(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With show_notification on, the service posts its notification under id 1 when it starts.
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(id, settings.getActiveProfileId());

        // A manual music change clears the active id and leaves no row in state 1. It also leaves
        // a draft copy of Home in state 4 and broadcasts PROFILE_CHANGED.
        changeVolume(STREAM_MUSIC, 4);
        assertEquals(-1, settings.getActiveProfileId());
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(), "profiles", "state=1"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(), "profiles", "state=4 AND name='Home'"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PROFILE_CHANGED.equals(i.getAction())));

        pref("show_notification", false);
        // On PROFILE_CHANGED the notification follows the preference, so with it off, id 1 is
        // removed.
        send(new Intent(PROFILE_CHANGED));
        assertNull(shadowOf(nm).getNotification(1));
        settings.setActiveProfileId(id);
        // A ringer mode change drops the active profile as well.
        changeRinger(RINGER_MODE_SILENT);
        assertEquals(-1, settings.getActiveProfileId());
    }

    @Test
    public void callsAndAlarmBroadcastsStartAndStopEscalation() {
        pref("volume_change", true);
        // Both streams start at 5, so the drop to the ramp's start level and the return to 5 are
        // both visible.
        am.setStreamVolume(STREAM_RING, 5, 0);
        am.setStreamVolume(STREAM_ALARM, 5, 0);
        start(null);

        // An incoming call starts the ring ramp at level 1 and arms its step alarm; going idle
        // restores 5 and cancels the alarm.
        send(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, EXTRA_STATE_RINGING));
        assertEquals(1, am.getStreamVolume(STREAM_RING));
        assertEquals("stream_type:2", armedStream());
        send(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, EXTRA_STATE_IDLE));
        assertEquals(5, am.getStreamVolume(STREAM_RING));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The clock app's alarm broadcasts do the same for the alarm stream.
        send(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertEquals(1, am.getStreamVolume(STREAM_ALARM));
        assertEquals("stream_type:4", armedStream());
        send(new Intent("com.android.deskclock.ALARM_DISMISS"));
        assertEquals(5, am.getStreamVolume(STREAM_ALARM));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void restoreRingerAndStopVolumeActions() throws Exception {
        am.setRingerMode(RINGER_MODE_SILENT);
        // RESTORE_RINGER brings the ringer back to normal and locks the ringer volume; the result
        // is polled rather than read straight after startCommand.
        ServiceController<AudioService> controller = start("com.priberex.audiocustomizer.RESTORE_RINGER");
        waitFor(() -> am.getRingerMode() == RINGER_MODE_NORMAL);
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        assertTrue(settings.isRingerVolumeLocked());

        pref("volume_change", true);
        am.setStreamVolume(STREAM_NOTIFICATION, 5, 0);
        // Starts a ramp on the notification stream, with 5 as the level to return to.
        VolumeSettings.applyStreamVolume(app, STREAM_NOTIFICATION);
        // STOP_VOLUME reaches the same service instance as a second start command; it restores 5
        // and leaves no step alarm.
        controller.withIntent(new Intent(app, AudioService.class)
                .setAction("com.priberex.audiocustomizer.STOP_VOLUME")).startCommand(0, 2);
        waitFor(() -> am.getStreamVolume(STREAM_NOTIFICATION) == 5);
        assertEquals(5, am.getStreamVolume(STREAM_NOTIFICATION));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void callbacksRegisterAndUnregisterThroughTheBinder() throws Exception {
        AudioService service = start(null).get();
        IBinder binder = service.onBind(new Intent(app, AudioService.class));
        // callbacks is private, so it is read by reflection to count the registered callbacks.
        Field field = AudioService.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        RemoteCallbackList<?> callbacks = (RemoteCallbackList<?>) field.get(service);
        // asBinder returns the stub itself, so the binder written into the parcel is the callback
        // object.
        IBinder callback = new IAudioServiceCallback.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Code FIRST_CALL_TRANSACTION registers the callback and the next code unregisters it.
        // Each parcel begins with the interface token that the stub checks before it reads the
        // binder.
        for (int code = IBinder.FIRST_CALL_TRANSACTION; code <= IBinder.FIRST_CALL_TRANSACTION + 1; code++) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.priberex.audiocustomizer.service.IAudioService");
            data.writeStrongBinder(callback);
            assertTrue(binder.transact(code, data, Parcel.obtain(), 0));
            assertEquals(code == IBinder.FIRST_CALL_TRANSACTION ? 1 : 0, callbacks.getRegisteredCallbackCount());
        }
    }
}
