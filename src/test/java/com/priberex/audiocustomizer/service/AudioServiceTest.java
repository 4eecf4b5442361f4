package com.priberex.audiocustomizer.service;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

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

    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private long insertActiveProfile() {
        ContentValues cv = new ContentValues();
        cv.put("name", "Home");
        cv.put("state", 1);
        long id = DatabaseHelper.getInstance().insert("profiles", null, cv);
        settings.setActiveProfileId(id);
        settings.setActiveProfileName("Home");
        return id;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a volume as the system would after a key press, with its broadcast. */
    private void changeVolume(int stream, int value) {
        int prev = am.getStreamVolume(stream);
        am.setStreamVolume(stream, value, 0);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", prev));
    }

    private void changeRinger(int mode) {
        am.setRingerMode(mode);
        send(new Intent(RINGER_CHANGED));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void lockedStreamIsPutBackButTheAppsOwnChangeIsNot() {
        pref("lock_volume", true);
        long id = insertActiveProfile();
        VolumeSettings.putProfileVolume(STREAM_RING, 3);
        start(null);

        changeVolume(STREAM_RING, 6);
        assertEquals(3, am.getStreamVolume(STREAM_RING));
        assertEquals(id, settings.getActiveProfileId());
        assertTrue(settings.isStreamLocked(STREAM_RING));
        changeVolume(STREAM_RING, 3); // the broadcast of the put-back
        assertFalse(settings.isStreamLocked(STREAM_RING));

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
        app.sendStickyBroadcast(new Intent(RINGER_CHANGED));
        start(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(id, settings.getActiveProfileId());

        changeVolume(STREAM_MUSIC, 4);
        assertEquals(-1, settings.getActiveProfileId());
        assertEquals("Home*", settings.getActiveProfileName());
        try (Cursor c = DatabaseHelper.getInstance().rawQuery("SELECT name, state FROM profiles ORDER BY _id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(1));
            c.moveToNext();
            assertEquals("Home", c.getString(0));
            assertEquals(4, c.getInt(1));
        }
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PROFILE_CHANGED.equals(i.getAction())));

        pref("show_notification", false);
        send(new Intent(PROFILE_CHANGED));
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void ringerModeLock() {
        pref("lock_volume", true);
        long id = insertActiveProfile();
        VolumeSettings.putProfileRingMode(AudioManager.RINGER_MODE_VIBRATE);
        start(null);

        changeRinger(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertTrue(settings.isRingerVolumeLocked());
        send(new Intent(RINGER_CHANGED)); // the broadcast of the put-back
        assertFalse(settings.isRingerVolumeLocked());
        assertEquals(id, settings.getActiveProfileId());

        pref("lock_volume", false);
        changeRinger(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(-1, settings.getActiveProfileId());
    }

    @Test
    public void callsAndAlarmBroadcastsStartAndStopEscalation() {
        pref("volume_change", true);
        am.setStreamVolume(STREAM_RING, 5, 0);
        am.setStreamVolume(STREAM_ALARM, 5, 0);
        start(null);

        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(1, am.getStreamVolume(STREAM_RING));
        assertEquals("stream_type:2", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getDataString());
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(5, am.getStreamVolume(STREAM_RING));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        send(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertEquals(1, am.getStreamVolume(STREAM_ALARM));
        assertEquals("stream_type:4", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getDataString());
        send(new Intent("com.android.deskclock.ALARM_DISMISS"));
        assertEquals(5, am.getStreamVolume(STREAM_ALARM));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void restoreRingerAndStopVolumeActions() throws Exception {
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ServiceController<AudioService> controller = start("com.priberex.audiocustomizer.RESTORE_RINGER");
        waitFor(() -> am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertTrue(settings.isRingerVolumeLocked());

        pref("volume_change", true);
        am.setStreamVolume(STREAM_NOTIFICATION, 5, 0);
        VolumeSettings.applyStreamVolume(app, STREAM_NOTIFICATION);
        assertEquals(1, am.getStreamVolume(STREAM_NOTIFICATION));
        controller.withIntent(new Intent(app, AudioService.class)
                .setAction("com.priberex.audiocustomizer.STOP_VOLUME")).startCommand(0, 2);
        waitFor(() -> am.getStreamVolume(STREAM_NOTIFICATION) == 5);
        assertEquals(5, am.getStreamVolume(STREAM_NOTIFICATION));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void callbacksRegisterAndUnregisterThroughTheBinder() throws Exception {
        ServiceController<AudioService> controller = start(null);
        AudioService service = controller.get();
        Intent intent = new Intent(app, AudioService.class);
        IBinder binder = service.onBind(intent);
        assertSame(binder, service.onBind(intent));
        Field field = AudioService.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        RemoteCallbackList<?> callbacks = (RemoteCallbackList<?>) field.get(service);
        IAudioServiceCallback.Stub callback = new IAudioServiceCallback.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };

        transact(binder, IBinder.FIRST_CALL_TRANSACTION, callback);
        assertEquals(1, callbacks.getRegisteredCallbackCount());
        transact(binder, IBinder.FIRST_CALL_TRANSACTION + 1, callback);
        assertEquals(0, callbacks.getRegisteredCallbackCount());
    }

    private static void transact(IBinder binder, int code, IBinder callback) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.priberex.audiocustomizer.service.IAudioService");
        data.writeStrongBinder(callback);
        assertTrue(binder.transact(code, data, reply, 0));
        reply.readException();
        data.recycle();
        reply.recycle();
    }
}
