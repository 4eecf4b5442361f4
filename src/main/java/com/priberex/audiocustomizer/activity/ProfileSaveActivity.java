/*
 * Hosts a fragment for creating or editing a profile whose values are held as ContentValues. On
 * first launch the values come from an intent extra, and on recreation from the saved state. When
 * neither provides any, defaults are built from the device's current audio settings. The fragment
 * reaches the profile and media stores and the values through this activity's provider methods and
 * pushes changes back through saveProfile. The Save action validates the name, asks the fragment
 * to save and returns the values as the activity result.
 */
package com.priberex.audiocustomizer.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.MediaDatabase;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.data.VolumeSettings;

/**
 * Activity to save/edit profile
 */
public class ProfileSaveActivity extends BaseActivity implements MediaStoreProvider, ProfileStoreProvider,
        ProfileSaveListener {
    /**
     * Survives recreation through onSaveInstanceState under the same key used for the intent extra
     * and the result.
     */
    private ContentValues profileValues;

    private ProfileTable profileStore;
    private MediaDatabase mediaStore;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_save);

        profileStore = new ProfileTable();
        mediaStore = new MediaDatabase();

        // up navigation
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A null bundle means first launch, so the intent extra is read; otherwise the values
        // saved in onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null) {
                // load profile values from intent
                profileValues = intent.getParcelableExtra("EXTRA_PROFILE_VALUES");
            }
        } else {
            // load profile values from bundle
            profileValues = savedInstanceState.getParcelable("EXTRA_PROFILE_VALUES");
        }
        // Values from either source mean edit mode; only when none are found are the defaults
        // built.
        if (profileValues != null) {
            // edit mode
            actionBar.setTitle(R.string.edit_profile);
        } else {
            // save mode
            actionBar.setTitle(R.string.save_profile);
            profileValues = buildDefaultValues();
        }

        getHelper().reset();
    }

    @Override
    protected void onDestroy() {
        // After this the provider methods return null.
        profileStore = null;
        mediaStore = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // actions menu
        menu.add(0, 0, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Item ids 0 and 1 are the ones onOptionsItemSelected checks for save and cancel.
        menu.add(0, 1, 0, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // save
                final ProfileSaveFragment f = (ProfileSaveFragment) getSupportFragmentManager().findFragmentById(R.id.profile_save_fragment);
                // An invalid name leaves the activity open; only a valid one saves, sets RESULT_OK
                // with the current values and finishes.
                if (f.validateName()) {
                    f.saveProfile();
                    final Intent data = new Intent();
                    data.putExtra("EXTRA_PROFILE_VALUES", profileValues);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 1:
                // cancel
                NavUtils.navigateUpFromSameTask(this);
                break;
            // Up and cancel both navigate up without setting a result.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                break;
        }
        // Every item, including handled ones, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_PROFILE_VALUES", profileValues);
    }

    /**
     * Returns profile table instance
     *
     * @return the profile table instance
     */
    @Override
    public ProfileTable getProfileStore() {
        return profileStore;
    }

    /**
     * Returns media database instance
     *
     * @return the media database instance
     */
    @Override
    public MediaDatabase getMediaStore() {
        return mediaStore;
    }

    /**
     * Callback listener, called when profile values changed
     *
     * @param values the new values
     */
    @Override
    public void saveProfile(final ContentValues values) {
        // Replaces the held values and, when the fragment is attached, hands it the new set.
        profileValues = values;

        final ProfileSaveFragment f = (ProfileSaveFragment) getSupportFragmentManager().findFragmentById(R.id.profile_save_fragment);
        if (f != null) {
            f.setValues(profileValues);
        }
    }

    public ContentValues getProfileValues() {
        return profileValues;
    }

    /**
     * Returns default profile values
     *
     * @return the profile values
     */
    private ContentValues buildDefaultValues() {
        // Ringer and alert volumes come through getStreamVolumeForProfile; the other four are raw
        // AudioManager volumes.
        final ContentValues values = new ContentValues();

        AudioManager m = (AudioManager) getSystemService(AUDIO_SERVICE);
        values.put("ringer", VolumeSettings.getStreamVolumeForProfile(m, AudioManager.STREAM_RING));
        values.put("alert", VolumeSettings.getStreamVolumeForProfile(m, AudioManager.STREAM_NOTIFICATION));
        values.put("alarm", m.getStreamVolume(AudioManager.STREAM_ALARM));
        values.put("media", m.getStreamVolume(AudioManager.STREAM_MUSIC));
        values.put("voice", m.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        values.put("system", m.getStreamVolume(AudioManager.STREAM_SYSTEM));

        // Bit 1 is set when ringer vibration is on and bit 2 when notification vibration is on, so
        // both on gives 3 and neither gives 0.
        int vibrateMode = 0;
        if (m.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) {
            vibrateMode |= 1;
        }
        if (m.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON) {
            vibrateMode |= 2;
        }

        values.put("vibrate", vibrateMode);
        values.put("ringmode", m.getRingerMode());

        // time, days and type start at -1.
        values.put("time", -1);
        values.put("days", -1);
        values.put("type", -1);

        Uri ringToneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        // A missing default sound is stored as an empty string rather than null.
        String ringTonePath = (ringToneUri != null) ? ringToneUri.toString() : "";
        Uri alertUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        String alertPath = (alertUri != null) ? alertUri.toString() : "";
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        String alarmPath = (alarmUri != null) ? alarmUri.toString() : "";
        values.put("ring_sound", ringTonePath);
        values.put("alarm_sound", alarmPath);
        values.put("alert_sound", alertPath);
        // profile_type and state are set to fixed values, 3 and 2.
        values.put("profile_type", 3);
        values.put("state", 2);
        return values;
    }
}
