/*
 * Shows a lock-volume toggle and six stream checkboxes, and keeps the stream selection as a
 * bitmask in AudioPreferences. onResume loads the stored mask into the checkboxes. onPause
 * rebuilds the mask from them and writes it back, so stream choices are stored only when the
 * screen pauses. Clicking the main toggle sets the profile's active state from the stored lock
 * flag and refreshes the status notification.
 */
package com.priberex.audiocustomizer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;

/**
 * Preferences activity to manage volume locking
 */
public class PreferencesVolumeLockActivity extends BasePreferencesActivity {
    private CheckBoxPreference ringCheckBox, alarmCheckBox, notificationCheckBox, mediaCheckBox, voiceCheckBox, systemCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_volume_lock);

        // send status notification if on/off toggle clicked
        CheckBoxPreference mainCheckbox = (CheckBoxPreference) findPreference("lock_volume");
        // Passes the lock flag held in AudioPreferences to setProfileActive, then refreshes the
        // status notification.
        mainCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                VolumeSettings.setProfileActive(AudioPreferences.getInstance().isLockVolume());
                NotificationHelper.showNotificationIfEnabled();
                return true;
            }
        });

        // Kept as fields so onResume and onPause can read and set the same six boxes.
        ringCheckBox = (CheckBoxPreference) findPreference("lock_volume_ring");
        alarmCheckBox = (CheckBoxPreference) findPreference("lock_volume_alarm");
        notificationCheckBox = (CheckBoxPreference) findPreference("lock_volume_notification");
        mediaCheckBox = (CheckBoxPreference) findPreference("lock_volume_media");
        voiceCheckBox = (CheckBoxPreference) findPreference("lock_volume_voice");
        systemCheckBox = (CheckBoxPreference) findPreference("lock_volume_system");
    }

    /**
     * Load stream selection
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each checkbox shows whether its stream's bit is set in the stored mask.
        int streams = AudioPreferences.getInstance().getLockVolumeStreams();

        ringCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams));
        alarmCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams));
        notificationCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams));
        mediaCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_MUSIC, streams));
        voiceCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_VOICE_CALL, streams));
        systemCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_SYSTEM, streams));
    }

    /**
     * Save stream selection
     */
    @Override
    protected void onPause() {
        // Starts from 0 so unchecked streams are cleared and the stored mask is fully replaced; it
        // is written before super.onPause.
        int streams = 0;

        if (ringCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_RING, streams);
        }
        if (alarmCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_ALARM, streams);
        }
        if (notificationCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_NOTIFICATION, streams);
        }
        if (mediaCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_MUSIC, streams);
        }
        if (voiceCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_VOICE_CALL, streams);
        }
        if (systemCheckBox.isChecked()) {
            streams = VolumeSettings.setBit(AudioManager.STREAM_SYSTEM, streams);
        }
        AudioPreferences.getInstance().setLockVolumeStreams(streams);

        super.onPause();
    }
}
