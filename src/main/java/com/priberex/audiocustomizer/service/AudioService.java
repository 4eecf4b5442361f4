/*
 * Background service that keeps stream volumes and the ringer mode in line with the active
 * profile. Receivers registered in onCreate handle five kinds of broadcast: volume changes, ringer
 * mode changes, phone state, alarms and the app's own profile-change broadcast. Two
 * StreamActivityWaiter tasks, started from onStartCommand, wait for the notification stream to go
 * quiet before undoing a change. The receivers and tasks share lock flags held in
 * AudioPreferences: whoever writes a volume or ringer mode for the app sets the matching lock
 * first. The next volume or ringer broadcast consumes that lock and does nothing else, so only
 * outside changes drop the active profile. Binding returns one ServiceBinder through which clients
 * add or remove callbacks.
 */
package com.priberex.audiocustomizer.service;

import android.app.AlarmManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.telephony.TelephonyManager;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.activity.MainActivity;
import com.priberex.audiocustomizer.data.DebugLog;
import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.data.VolumeSettings;

import java.util.ArrayList;

/**
 * Service that monitors audio settings in the background. It adjusts the ring volume for incoming
 * calls, stops notification and alarm volume changes, restores the ringer mode in certain cases and
 * sets the ringer mode back after a call. It also shows or cancels the notification depending on
 * the notification setting.
 */
public class AudioService extends Service {
    private AudioManager audioManager;
    private UiModeManager uiModeManager;
    private AlarmManager alarmManager;
    /**
     * Singleton from AudioPreferences.getInstance(). It also holds the per-stream and ringer lock
     * flags that the receivers use to tell the app's own writes from the user's.
     */
    private AudioPreferences settings;

    /**
     * Used by the volume and ringer receivers to restore the draft profile and clear the active
     * profile after an outside change.
     */
    private ProfileTable profileTable;

    /**
     * Watch that cancels the notification volume change once the notification stream is inactive.
     * Each STOP_VOLUME start replaces it.
     */
    private StreamActivityWaiter stopVolumeTask;
    /**
     * Watch that sets the ringer back to normal once the notification stream is inactive. Each
     * RESTORE_RINGER start replaces it.
     */
    private StreamActivityWaiter restoreRingerTask;

    /**
     * Created on the first bind and reused for later binds. onDestroy releases it and resets it to
     * null.
     */
    private ServiceBinder binder = null;
    /**
     * Binder handed to clients. It forwards callback registration to the service's callbacks list
     * through a reference that release() clears.
     */
    private static class ServiceBinder extends IAudioService.Stub {
        private AudioService service = null;
        public ServiceBinder(AudioService s) {
            service = s;
        }

        @Override
        public void registerCallback(IAudioServiceCallback cb) {
            service.callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IAudioServiceCallback cb) {
            service.callbacks.unregister(cb);
        }

        /**
         * Drops the reference, so a binder still held by remote clients no longer points at the
         * destroyed service.
         */
        public void release() {
            service = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(binder == null) {
            binder = new ServiceBinder(this);
        }
        return binder;
    }

    /**
     * List that the binder adds callbacks to and removes them from. RemoteCallbackList tracks each
     * remote callback by its binder.
     */
    private final RemoteCallbackList<IAudioServiceCallback> callbacks
            = new RemoteCallbackList<IAudioServiceCallback>();

    /**
     * Bitfield of connected outputs: 0x1 bluetooth, 0x2 car dock, 0x4 wired headset, 0x8 desk dock.
     */
    private int connectionFlags = 0;
    private ArrayList<Object> pending = new ArrayList<Object>();
    private final Handler handler = new Handler();

    /** Connection callback (headphones, bluetooth, and dock state). */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.log("action: "+intent.toString());
            DebugLog.log(intent.getExtras().keySet().toString());
            // Each branch sets or clears one bit of connectionFlags. For example, flags 0x1 become
            // 0x5 on a headset plug with state 1, and go back to 0x1 on an unplug with state 0.
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if(intent.getIntExtra("state", 0) > 0)
                    connectionFlags |= 0x0004;
                else connectionFlags &= ~0x0004;
            } else if(intent.getAction().equals("android.bluetooth.headset.action.STATE_CHANGED")) {
                if(intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0) > 0)
                    connectionFlags |= 0x0001;
                else connectionFlags &= ~0x0001;
            } else if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
                // An undock event, or an intent missing this extra (which defaults to undocked),
                // matches neither branch below, so the dock bits stay as they were.
                int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                        Intent.EXTRA_DOCK_STATE_UNDOCKED);

                // The car and desk bits exclude each other: setting one clears the other. For
                // example, 0x8 becomes 0x2 on docking in a car. The three desk variants all map to
                // 0x8.
                if (state == Intent.EXTRA_DOCK_STATE_CAR) {
                    connectionFlags |= 0x0002;
                    connectionFlags &= ~0x0008;
                } else if (state == Intent.EXTRA_DOCK_STATE_DESK ||
                        state == Intent.EXTRA_DOCK_STATE_LE_DESK ||
                        state == Intent.EXTRA_DOCK_STATE_HE_DESK) {
                    connectionFlags |= 0x0008;
                    connectionFlags &= ~0x0002;
                }
            }

            DebugLog.log("Type: "+connectionFlags);
        }
    };

    /** Handles stream volume changes: clears the lock flag for changes made by the app itself,
     * re-applies the profile volume when volumes are locked and otherwise drops the active
     * profile when the volume was changed. */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
            int value, oldValue;
            DebugLog.log("mVolumeReceiver: "+stream
                    +" "+intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
            // Only stream types up to STREAM_NOTIFICATION are handled. In AudioManager numbering
            // these are voice call 0, system 1, ring 2, music 3, alarm 4 and notification 5.
            if(stream > AudioManager.STREAM_NOTIFICATION) return;
            // A set lock means this broadcast reports a volume the app wrote itself. The lock is
            // consumed, so only the next outside change gets handled.
            if(settings.isStreamLocked(stream)) {
                settings.setStreamLocked(stream, false);
                return;
            }

            value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            oldValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
            // The user's change is undone when volume locking is on for this stream and the main
            // screen is not open. The lock is set first so the broadcast from the write is
            // swallowed, then the profile volume is written back with the volume UI shown. Making
            // oldValue equal value keeps this from counting as leaving the profile.
            if(!MainActivity.isActive && settings.isLockVolume()
                    && VolumeSettings.isBitSet(stream, settings.getLockVolumeStreams())) {
                settings.setStreamLocked(stream, true);
                value = VolumeSettings.getProfileVolume(stream);
                audioManager.setStreamVolume(stream,
                        value, AudioManager.FLAG_SHOW_UI);
                oldValue = value;
            }
            // A real change drops the active profile: the draft is restored, the id becomes -1 in
            // both places, and PROFILE_CHANGED_ACTION makes profileReceiver refresh the
            // notification. With no active profile, the notification is refreshed directly.
            if(value != oldValue) {
                if(AudioPreferences.getInstance().getActiveProfileId() >= 0) {
                    profileTable.restoreDraftProfile();
                    profileTable.setActiveProfile(-1);
                    settings.setActiveProfileId(-1);
                    sendBroadcast(new Intent(PROFILE_CHANGED_ACTION));
                } else updateNotification();
            }
        }
    };

    /** Handles ringer mode changes: clears the lock flag for changes made by the app itself,
     * re-applies the profile ringer mode when it is locked and otherwise drops the active profile. */
    private final BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the sticky RINGER_MODE_CHANGED broadcast delivered at registration, so
            // registering in onCreate does not drop the profile.
            if (!isInitialStickyBroadcast()) {
                // Consumes the lock set by whichever code wrote the ringer mode for the app, the
                // same way volumeReceiver does.
                if(settings.isRingerVolumeLocked()) settings.setRingerVolumeLocked(false);
                else {
                    int value;
                    // The lock is set before setRingerMode, so the broadcast that write triggers
                    // is consumed above instead of coming back here.
                    if(!MainActivity.isActive && settings.isLockVolume()
                            && settings.isLockVolumeRingMode()) {
                        value = VolumeSettings.getProfileRingMode();
                        settings.setRingerVolumeLocked(true);
                        audioManager.setRingerMode(value);
                    } else {
                        if (AudioPreferences.getInstance().getActiveProfileId() >= 0) {
                            profileTable.restoreDraftProfile();
                            profileTable.setActiveProfile(-1);
                            settings.setActiveProfileId(-1);
                            sendBroadcast(new Intent(PROFILE_CHANGED_ACTION));
                        } else updateNotification();
                    }
                }
            }
        }
    };

    /** Updates the notification when the profile changes. */
    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

    /** Sent when the active profile changes; makes the service update the notification. */
    private static final String PROFILE_CHANGED_ACTION = "com.priberex.audiocustomizer.PROFILE_CHANGED_ACTION";

    /** BroadcastReceiver for phone events (incoming calls specifically), handles volume adjusting
     * for incoming calls and re-adjusting when the call ends. */
    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        // True when writing the kept ring volume moved the ringer out of normal mode, so the end
        // of the call can put it back. It lives as long as the receiver does.
        private boolean mRingerChanged = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            DebugLog.log(state);
            // Intents without a call state are ignored.
            if(state == null) return;
            if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // A scheduled ring adjustment takes priority. The kept ring volume below is
                // written only when no adjustment applies.
                boolean adjust = settings.shouldAdjustVolume(AudioManager.STREAM_RING);
                if(adjust) VolumeSettings.applyStreamVolume(context, AudioManager.STREAM_RING);
                boolean linkSkipped = settings.isLinkSettingSkipped();
                // Without a scheduled adjustment, and only in normal ringer mode, the kept ring
                // volume is applied. The stream lock keeps volumeReceiver from dropping the profile. A
                // volume of 0 can switch the ringer mode, so the ringer lock is set in advance to
                // swallow that broadcast too.
                if(!adjust && linkSkipped
                        && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    settings.setStreamLocked(AudioManager.STREAM_RING, true);
                    int value = VolumeSettings.getRingVolume();
                    if(value == 0) settings.setRingerVolumeLocked(true);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            value, 0);
                    // Reading the mode after the write records whether the volume change actually
                    // left normal mode.
                    mRingerChanged = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
                }
            } else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                    || state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // OFFHOOK (answered) and IDLE (ended or missed) both end the ringing phase, so
                // either one undoes what RINGING did.
                boolean adjust = settings.shouldAdjustVolume(AudioManager.STREAM_RING);
                if(adjust) VolumeSettings.cancelVolumeChange(context, AudioManager.STREAM_RING, true);
                else if(mRingerChanged && settings.isLinkSettingSkipped()) {
                    // The flag is set first so ringerModeReceiver treats this mode change as the
                    // app's own. mRingerChanged is then cleared, so a later call that changed
                    // nothing leaves the user's ringer mode alone.
                    settings.setRingerVolumeLocked(true);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    mRingerChanged = false;
                }
            }
        }
    };

    /**
     * Receiver that applies the alarm volume when an alarm goes off and restores it when the
     * alarm ends.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action is compared with the constant on the left, so an intent with no action
            // matches nothing.
            if("com.android.deskclock.ALARM_ALERT".equals(action)) {
                boolean adjust = settings.shouldAdjustVolume(AudioManager.STREAM_ALARM);
                if(adjust) VolumeSettings.applyStreamVolume(context, AudioManager.STREAM_ALARM);

            } else if("com.android.deskclock.ALARM_DISMISS".equals(action)
                    || "com.android.deskclock.ALARM_DONE".equals(action)
                    || "com.android.deskclock.ALARM_SNOOZE".equals(action)) {
                // Dismiss, done and snooze all undo the alarm volume, but only while an adjustment
                // is scheduled for that stream.
                if(settings.shouldAdjustVolume(AudioManager.STREAM_ALARM)) {
                    VolumeSettings.cancelVolumeChange(context, AudioManager.STREAM_ALARM, true);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        profileTable = new ProfileTable();
        settings = AudioPreferences.getInstance();

        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        IntentFilter ringerFilter = new IntentFilter();
        ringerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(Intent.ACTION_DOCK_EVENT);
        headsetFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");

        // Runtime phone state receiver for call adjusting
        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        // For alarm dispatch and dismiss events
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.android.deskclock.ALARM_ALERT");
        alarmFilter.addAction("com.android.deskclock.ALARM_DISMISS");
        alarmFilter.addAction("com.android.deskclock.ALARM_SNOOZE");
        alarmFilter.addAction("com.android.deskclock.ALARM_DONE");

        IntentFilter profileFilter = new IntentFilter(PROFILE_CHANGED_ACTION);

        // connectionFlags starts from the current outputs: A2DP bluetooth gives 0x1 and a wired
        // headset gives 0x4.
        if(audioManager.isBluetoothA2dpOn()) connectionFlags |= 0x0001;
        if(audioManager.isWiredHeadsetOn()) connectionFlags |= 0x0004;

        // Initial car and desk mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Car and desk UI modes give 0x2 and 0x8. UiModeManager is available from FROYO on,
            // hence the version check.
            if (uiModeManager.getCurrentModeType() ==
                    Configuration.UI_MODE_TYPE_CAR)
                connectionFlags |= 0x0002;
            if (uiModeManager.getCurrentModeType() ==
                    Configuration.UI_MODE_TYPE_DESK)
                connectionFlags |= 0x0008;
        }

        // Registered only after settings and profileTable are set, because every receiver uses
        // them.
        registerReceiver(volumeReceiver, volumeFilter);
        registerReceiver(ringerModeReceiver, ringerFilter);
        registerReceiver(profileReceiver, profileFilter);
        registerReceiver(phoneStateReceiver, phoneFilter);
        registerReceiver(alarmReceiver, alarmFilter);

        updateNotification(); // Show or cancel the notification on startup
    }

    @Override
    public void onDestroy() {
        // The binder is released first, so it stops pointing at this service before teardown.
        if(binder != null) {
            binder.release();
            binder = null;
        }
        profileTable = null;
        unregisterReceiver(volumeReceiver);
        unregisterReceiver(ringerModeReceiver);
        unregisterReceiver(profileReceiver);
        unregisterReceiver(phoneStateReceiver);
        unregisterReceiver(alarmReceiver);

        // Volumes are saved before settings is nulled, after the receivers that read it have been
        // unregistered.
        settings.saveVolumes();
        settings = null;
        // Scheduled changes for the ring, notification and alarm streams are cancelled here with
        // false, whereas the receivers and watch tasks pass true. Both pending waits are then
        // cancelled, so neither acts after destruction.
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_RING, false);
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_NOTIFICATION, false);
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_ALARM, false);
        cancelRingerRestore();
        cancelVolumeWatch();
        super.onDestroy();
    }

    /**
     * Replaces any running watch, then polls off the main thread until the notification stream is
     * inactive. The notification volume change is then cancelled on the main thread. A false
     * result, from a failed check or an interrupt, leaves the change in place.
     */
    private void startVolumeWatch() {
        cancelVolumeWatch();
        stopVolumeTask = new StreamActivityWaiter() {
            @Override
            protected void onPostExecute(Boolean stopVolume) {
                super.onPostExecute(stopVolume);
                if(stopVolume) {
                    VolumeSettings.cancelVolumeChange(
                            AudioService.this, AudioManager.STREAM_NOTIFICATION, true);
                }
            }
        };
        stopVolumeTask.execute(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * cancel(true) interrupts the polling sleep. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so the action never runs.
     */
    private void cancelVolumeWatch() {
        if(stopVolumeTask != null) {
            stopVolumeTask.cancel(true);
            stopVolumeTask = null;
        }
    }


    /**
     * Follows the same pattern as startVolumeWatch, but the final step sets the ringer back to
     * normal. The ringer lock is set first so ringerModeReceiver treats the switch as the app's
     * own.
     */
    private void startRingerRestore() {
        cancelRingerRestore();
        restoreRingerTask = new StreamActivityWaiter() {
            @Override
            protected void onPostExecute(Boolean restoreRinger) {
                super.onPostExecute(restoreRinger);
                if(restoreRinger) {
                    settings.setRingerVolumeLocked(true);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            }
        };
        // Waits on the notification stream because the ringer mode being restored was changed by
        // NotificationService's notification volume write.
        restoreRingerTask.execute(AudioManager.STREAM_NOTIFICATION);
    }

    private void cancelRingerRestore() {
        if(restoreRingerTask != null) {
            restoreRingerTask.cancel(true);
            restoreRingerTask = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an intent without an action, as from
        // launch(context, null), only keeps the service running.
        if(intent != null && intent.getAction() != null) {
            if(intent.getAction().equals("com.priberex.audiocustomizer.RESTORE_RINGER")) {
                startRingerRestore();
            } else if(intent.getAction().equals("com.priberex.audiocustomizer.STOP_VOLUME")) {
                startVolumeWatch();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receivers again.
        return START_STICKY;
    }

    /**
     * Starts the service, or delivers a new start to it, with an optional action and returns the
     * intent used. NotificationService calls it with RESTORE_RINGER and STOP_VOLUME.
     */
    public static Intent launch(Context context, String action) {
        Intent intent = new Intent(context, AudioService.class);
        if (action != null)
            intent.setAction(action);
        context.startService(intent);
        return intent;
    }

    /**
     * Reads the current setting on each call. It runs on startup and after volume, ringer or
     * profile changes.
     */
    private void updateNotification() {
        if(settings.isShowNotification())
            NotificationHelper.showNotification();
        else NotificationHelper.cancelNotification();
    }
}
