/*
 * Lets the user choose which of the ring, notification and alarm streams get a volume change, set
 * start and end volumes and a duration through dialogs, and preview each stream at that volume.
 * The three stream checkboxes share one listener that posts updateRunnable. That runnable saves
 * the checkbox states as a bitmask in AudioPreferences and then refreshes the summaries and test
 * buttons from that stored mask. onResume does the reverse, loading the stored mask into the
 * checkboxes before refreshing. Previews share one MediaPlayer and the playingStream field:
 * starting one stops any other, and a second tap, playback completion or deselecting the stream
 * ends it.
 */
package com.priberex.audiocustomizer.activity;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;

import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.DeviceUtils;
import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;
import com.priberex.audiocustomizer.widget.NumberPickerDialog;
import com.priberex.audiocustomizer.widget.ThreeButtonPreference;
import com.priberex.audiocustomizer.widget.VolumeChangeDialog;

/**
 * Activity to manage volume change preference settings
 */
public class PreferencesChangeActivity extends BasePreferencesActivity {
    /**
     * One dialog serves both start and end volume; its mode is set before each show (0 for start,
     * 1 for end). dismissDialogs sets it to null.
     */
    private VolumeChangeDialog volumeDialog;
    private NumberPickerDialog durationDialog;
    private AudioManager audioManager;

    private CheckBoxPreference ringCheckBox, alarmCheckBox, notificationCheckBox;
    private Preference startVolumePreference, endVolumePreference, durationPreference;
    private ThreeButtonPreference testPreference;

    /**
     * Non-null only while a preview is set up or playing; stopPreview stops, releases and clears
     * it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * -1 when no preview is active, otherwise the AudioManager stream constant being previewed;
     * the test buttons compare against it to decide start or stop.
     */
    private int playingStream = -1;

    /**
     * Shared by the ring, alarm and notification checkboxes, but not the main toggle.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // on the next cycle
            handler.post(updateRunnable);

            // on/off toggle
            if ((boolean) newValue && preference != ringCheckBox) {
                // Turning on alarm or notification needs the accessibility service. Returning
                // false keeps the box unchecked, but the runnable was already posted, so it still
                // runs and re-saves the unchanged states. Ring is exempt from this check.
                if (!DeviceUtils.isAccessibilityServiceEnabled()) {
                    showAccessibilityDialog();
                    return false;
                }
            }

            // Returning true lets the checkbox take its new value before the posted runnable reads
            // isChecked on a later cycle.
            return true;
        }
    };

    /**
     * Saving must come first, because updateSummaries and updateTestButtons read the stream mask
     * from AudioPreferences rather than from the checkboxes.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            saveStreamSelection();
            updateSummaries();
            updateTestButtons();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, or those lookups return null and the
        // casts and listener calls fail.
        addPreferencesFromResource(R.xml.preferences_volume_change);

        // The main on/off toggle only records the change for analytics and refreshes the status
        // notification on click.
        final CheckBoxPreference mainCheckbox = (CheckBoxPreference) findPreference("volume_change");
        mainCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // track preference change
                AnalyticsHelper.trackPrefChanged("pref_change_enable");
                return true;
            }
        });

        mainCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationHelper.showNotificationIfEnabled();
                return true;
            }
        });

        ringCheckBox = (CheckBoxPreference) findPreference("volume_change_ring");
        ringCheckBox.setOnPreferenceChangeListener(preferenceChangeListener);

        alarmCheckBox = (CheckBoxPreference) findPreference("volume_change_alarm");
        alarmCheckBox.setOnPreferenceChangeListener(preferenceChangeListener);

        notificationCheckBox = (CheckBoxPreference) findPreference("volume_change_notification");
        notificationCheckBox.setOnPreferenceChangeListener(preferenceChangeListener);

        // The start and end dialogs open only when the stored mask has at least one of the three
        // streams; otherwise a message asks the user to pick a stream.
        startVolumePreference = findPreference("volume_change_start_volume_dialog");
        startVolumePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // show dialog
                if (anyStreamSelected()) {
                    volumeDialog.setTitle(R.string.start_volume);
                    volumeDialog.setMode(0);
                    volumeDialog.show();
                } else {
                    getHelper().showMessage(R.string.volume_change_select_stream);
                }
                return true;
            }
        });

        endVolumePreference = findPreference("volume_change_end_volume_dialog");
        endVolumePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // show dialog
                if (anyStreamSelected()) {
                    volumeDialog.setTitle(R.string.end_volume);
                    volumeDialog.setMode(1);
                    volumeDialog.show();
                } else {
                    getHelper().showMessage(R.string.volume_change_select_stream);
                }
                return true;
            }
        });

        durationPreference = findPreference("volume_change_duration_dialog");
        // The duration dialog opens whatever streams are selected; its dismiss listener refreshes
        // the duration summary.
        durationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // show duration dialog
                durationDialog.show();
                return true;
            }
        });

        testPreference = (ThreeButtonPreference) findPreference("volume_change_test");
        // Each test button toggles its stream: tapping while that stream plays ends the preview
        // and clears the highlight, otherwise it starts a preview and highlights the button.
        testPreference.setButton1(getString(R.string.test) + " " + getString(R.string.volume_ringtone), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playingStream == AudioManager.STREAM_RING) {
                    testPreference.setActiveButton(-1);
                    endPreview(AudioManager.STREAM_RING);
                } else {
                    testPreference.setActiveButton(1);
                    startPreview(AudioManager.STREAM_RING);
                }
            }
        });
        testPreference.setButton2(getString(R.string.test) + " " + getString(R.string.volume_notify), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playingStream == AudioManager.STREAM_NOTIFICATION) {
                    testPreference.setActiveButton(-1);
                    endPreview(AudioManager.STREAM_NOTIFICATION);
                } else {
                    testPreference.setActiveButton(2);
                    startPreview(AudioManager.STREAM_NOTIFICATION);
                }
            }
        });
        testPreference.setButton3(getString(R.string.test) + " " + getString(R.string.volume_alarm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playingStream == AudioManager.STREAM_ALARM) {
                    testPreference.setActiveButton(-1);
                    endPreview(AudioManager.STREAM_ALARM);
                } else {
                    // The alarm button is marked active with 4, the same bit value
                    // updateTestButtons uses for the alarm in its enabled mask.
                    testPreference.setActiveButton(4);
                    startPreview(AudioManager.STREAM_ALARM);
                }
            }
        });

        // The dialogs are built after the click listeners that use them; this works because the
        // listeners read the fields only when clicked. Dismissing refreshes the summaries, since
        // the dialog may have changed stored volumes.
        volumeDialog = new VolumeChangeDialog(this);
        volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // update summaries
                updateSummaries();
            }
        });

        durationDialog = new NumberPickerDialog(this);
        durationDialog.setTitle(R.string.changing_duration);
        durationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDurationSummary();
            }
        });

        // Fetched last in onCreate; updateSummaries first uses it from onResume, which runs after
        // onCreate.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checkboxes are loaded from the stored mask before the summaries and buttons are derived
        // from that same mask.
        loadStreamSelection();
        updateDurationSummary();
        updateSummaries();
        updateTestButtons();
    }

    /**
     * Saves stream selection
     *
     * @see AudioPreferences
     */
    private void saveStreamSelection() {
        // Starting from 0 means each unchecked box leaves its bit clear, so the whole stored mask
        // is replaced rather than merged.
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
        AudioPreferences.getInstance().setVolumeChangeStreams(streams);
    }

    /**
     * Loads stream selection
     *
     * @see AudioPreferences
     */
    private void loadStreamSelection() {
        // Each checkbox is set from its stream's bit in the stored mask.
        int streams = AudioPreferences.getInstance().getVolumeChangeStreams();
        ringCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams));
        alarmCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams));
        notificationCheckBox.setChecked(VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams));
    }

    @Override
    protected void onDestroy() {
        // Dismissing open dialogs avoids leaking their windows, and removing the pending runnable
        // stops it from saving or updating views after the activity is gone.
        dismissDialogs();
        handler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }

    /**
     * Dismisses currently visible dialogs
     */
    private void dismissDialogs() {
        // The null checks and nulling make a second call do nothing.
        if (volumeDialog != null) {
            volumeDialog.dismiss();
            volumeDialog = null;
        }
        if (durationDialog != null) {
            durationDialog.dismiss();
            durationDialog = null;
        }
    }

    /**
     * Updates summary preferences
     */
    private void updateSummaries() {
        // Builds one line per selected stream in the fixed order ring, notification, alarm, for
        // both start and end. A negative stored volume means no value is set, so the current
        // volume is shown instead. For example, with only ring selected, a stored start of -1 and
        // a current ring volume of 5, the start summary reads the ringtone label, ": 5" and two
        // spaces. With no stream selected both summaries are empty. Ring and notification fall
        // back through getStreamVolumeForProfile, while alarm reads the AudioManager directly.
        int streams = AudioPreferences.getInstance().getVolumeChangeStreams();
        StringBuilder builder = new StringBuilder();
        StringBuilder builderEnd = new StringBuilder();

        if (VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams)) {
            int start = AudioPreferences.getInstance().getVolumeChangeRingStart();
            if (start < 0) {
                start = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_RING);
            }
            builder.append(getString(R.string.volume_ringtone)).append(": ").append(start).append("  ");

            int end = AudioPreferences.getInstance().getVolumeChangeRingEnd();
            if (end < 0) {
                end = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_RING);
            }
            builderEnd.append(getString(R.string.volume_ringtone)).append(": ").append(end).append("  ");
        }
        if (VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams)) {
            int start = AudioPreferences.getInstance().getVolumeChangeAlertStart();
            if (start < 0) {
                start = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_NOTIFICATION);
            }
            builder.append(getString(R.string.volume_notify)).append(": ").append(start).append("  ");

            int end = AudioPreferences.getInstance().getVolumeChangeAlertEnd();
            if (end < 0) {
                end = VolumeSettings.getStreamVolumeForProfile(audioManager, AudioManager.STREAM_NOTIFICATION);
            }
            builderEnd.append(getString(R.string.volume_notify)).append(": ").append(end).append("  ");
        }
        if (VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams)) {
            int start = AudioPreferences.getInstance().getVolumeChangeAlarmStart();
            if (start < 0) {
                start = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            builder.append(getString(R.string.volume_alarm)).append(": ").append(start).append("  ");

            int end = AudioPreferences.getInstance().getVolumeChangeAlarmEnd();
            if (end < 0) {
                end = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            builderEnd.append(getString(R.string.volume_alarm)).append(": ").append(end).append("  ");
        }

        startVolumePreference.setSummary(builder.toString());
        endVolumePreference.setSummary(builderEnd.toString());
    }

    /**
     * Updates duration summary
     */
    private void updateDurationSummary() {
        // Uses the singular unit string only for exactly 1; 0 and every other value take the
        // plural.
        int duration = AudioPreferences.getInstance().getVolumeChangeDuration();
        String time;
        if (duration == 1) {
            time = duration + " " + getString(R.string.second);
        } else {
            time = duration + " " + getString(R.string.seconds);
        }

        durationPreference.setSummary(time);
    }

    /**
     * Checks if any stream is selected
     *
     * @return <code>true</code> if any stream is selected and <code>false</code>
     * otherwise
     */
    private boolean anyStreamSelected() {
        // Checks the stored mask, not the checkboxes, so it reflects the last save made by
        // updateRunnable.
        int streams = AudioPreferences.getInstance().getVolumeChangeStreams();
        return VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams)
                || VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams)
                || VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams);
    }

    /**
     * Stops media player
     */
    private void stopPreview() {
        // The null check lets this be called when nothing is playing, for example from onPause or
        // before a new preview.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts stream preview
     *
     * @param stream the stream to preview
     */
    private void startPreview(int stream) {
        // playingStream is set before anything else. The old player is stopped, pending volume
        // changes on all three streams are cancelled with false, then the new sound starts and the
        // stream's volume is applied.
        playingStream = stream;
        stopPreview();
        resetStreamPreviews();
        playRingtone(stream);
        VolumeSettings.applyStreamVolume(this, stream);
    }

    /**
     * Ends stream preview
     *
     * @param stream the stream to end
     */
    private void endPreview(int stream) {
        // Clears playingStream first so the buttons treat the next tap as a start, then cancels
        // this stream's volume change with true.
        playingStream = -1;
        stopPreview();
        VolumeSettings.cancelVolumeChange(this, stream, true);
    }

    /**
     * Resets stream preview
     */
    private void resetStreamPreviews() {
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_RING, false);
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_NOTIFICATION, false);
        VolumeSettings.cancelVolumeChange(this, AudioManager.STREAM_ALARM, false);
    }

    /**
     * Plays ringtone, loops if stream is AudioManager.STREAM_RING or
     * AudioManager.STREAM_ALARM
     *
     * @param stream the stream type, must be one of AudioManager.STREAM_*
     */
    private void playRingtone(int stream) {
        // Picks the device's default sound for the stream. A stream other than these three, or a
        // missing default, leaves the URI null and no player is created.
        Uri ringtoneUri = null;
        switch (stream) {
            case AudioManager.STREAM_RING:
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                break;
            case AudioManager.STREAM_ALARM:
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
                break;
        }

        if (ringtoneUri != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(stream);
            // Completion does not fire for looping playback, so in practice only the notification
            // preview ends on its own this way.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    testPreference.setActiveButton(-1);
                    endPreview(playingStream);
                }
            });
            // Ring and alarm sounds loop until the button is tapped again, the stream is
            // deselected or the activity pauses.
            if (stream == AudioManager.STREAM_RING || stream == AudioManager.STREAM_ALARM) {
                mediaPlayer.setLooping(true);
            }
            // prepare is synchronous; if any step throws, the partly set up player is stopped,
            // released and cleared.
            try {
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                stopPreview();
            }
        }
    }

    /**
     * Called when this activity paused, stops the preview
     */
    @Override
    public void onPause() {
        // Stops and releases the player before pausing so no sound keeps playing in the
        // background.
        stopPreview();
        super.onPause();
    }

    /**
     * Updates test buttons enabled state, stops the preview of deselected streams
     */
    private void updateTestButtons() {
        // Builds the enabled mask with 0x01 for ring, 0x02 for notification and 0x04 for alarm;
        // for example, ring and alarm selected gives 0x05. When a stream is no longer selected but
        // is being previewed, its playback is stopped and the highlight cleared.
        int streams = AudioPreferences.getInstance().getVolumeChangeStreams();
        int mask = 0;
        if (VolumeSettings.isBitSet(AudioManager.STREAM_RING, streams)) {
            mask |= 0x01;
        } else if (playingStream == AudioManager.STREAM_RING) {
            stopPreview();
            playingStream = -1;
            testPreference.setActiveButton(-1);
        }
        if (VolumeSettings.isBitSet(AudioManager.STREAM_NOTIFICATION, streams)) {
            mask |= 0x02;
        } else if (playingStream == AudioManager.STREAM_NOTIFICATION) {
            stopPreview();
            playingStream = -1;
            testPreference.setActiveButton(-1);
        }
        if (VolumeSettings.isBitSet(AudioManager.STREAM_ALARM, streams)) {
            mask |= 0x04;
        } else if (playingStream == AudioManager.STREAM_ALARM) {
            stopPreview();
            playingStream = -1;
            testPreference.setActiveButton(-1);
        }
        testPreference.setEnabledMask(mask);
    }
}
