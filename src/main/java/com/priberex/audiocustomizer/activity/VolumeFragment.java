/*
 * Edits six stream volumes, the ringer mode and vibrate-when-ringing, either on the live device or
 * in a profile held in profileValues, as a page or a dialog. Slider positions are percents that
 * VolumeSettings maps to levels per slider index, and each slider listener calls pushVolume. In
 * live mode pushVolume posts a message that VolumeHandler hands to applyVolume on the main looper;
 * in profile mode it writes the ContentValues. updateViews reads values back with updatingUi set,
 * so its own slider moves apply nothing. Ring, notification and alarm moves also play a preview
 * through one shared MediaPlayer.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.ProfileHelper;
import com.priberex.audiocustomizer.data.ProfileTable;
import com.priberex.audiocustomizer.data.VolumeSettings;

import java.lang.ref.WeakReference;

/**
 * Hosts are cast at the point of use: the lock button needs a BaseActivity, resetActiveProfile
 * needs a MainActivity, and dismissal reports to the host only if it is a ProfileSaveListener.
 */
public class VolumeFragment extends DialogFragment {

    private SeekBar ringSeekBar;
    private SeekBar notifySeekBar;
    private SeekBar alarmSeekBar;
    private SeekBar mediaSeekBar;
    private SeekBar voiceSeekBar;
    private SeekBar systemSeekBar;
    private TextView ringText;
    private TextView notifyText;
    private TextView alarmText;
    private TextView systemText;
    private TextView mediaText;
    private TextView voiceText;
    private Button modeButton;
    private Button lockButton;
    private CheckBox vibrateRingCheckBox;
    private Button systemSettingsButton;
    /**
     * Taken in onCreate from the context that AudioPreferences holds, not from the host activity.
     * It is read throughout for levels, maxima and the ringer mode.
     */
    private AudioManager audioManager;
    private Vibrator vibrator;
    /**
     * Runs on the main looper, so applyVolume always runs on the UI thread, in the order the
     * slider callbacks posted.
     */
    private VolumeHandler handler;
    /**
     * Null in live mode. Otherwise it is read by the keys ringmode, ringer, alert, alarm, media,
     * voice, system, vibrate and the three sound keys. Every key read with getAsInteger must be
     * present, because the result is unboxed.
     */
    private ContentValues profileValues;
    /**
     * There is at most one preview player at a time. playPreview creates it, and stopPlayback is
     * the only place that releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    // Slider index (0 alarm, 1 ring, 2 notify) of the previewed sound
    private int playingStreamIndex = 6;
    /**
     * True only inside updateViews. pushVolume and getVolumeFlags read it to tell programmatic
     * slider moves from real changes.
     */
    private boolean updatingUi = false;

    /**
     * With no arguments the fragment edits the live device, unless its host is a
     * ProfileSaveActivity, which onActivityCreated checks.
     */
    public static VolumeFragment newInstance() {
        return newInstance(null);
    }

    /**
     * The values travel as fragment arguments, so a recreated fragment rebuilds the same profile
     * in onCreate. A null map leaves the arguments unset.
     */
    public static VolumeFragment newInstance(ContentValues values) {
        VolumeFragment fragment = new VolumeFragment();
        if (values != null) {
            fragment.setArguments(ProfileHelper.toBundle(values));
        }
        return fragment;
    }

    /**
     * Used only when the fragment is shown as a dialog. A touch outside cancels it, which ends in
     * onDismiss and the profile hand-off.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.volume);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * The marker key is never read by this class; it only makes the bundle non-empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            // Keeps the saved state from being empty
            outState.putBoolean("bug:fix", true);
        }
    }

    /**
     * If the host is not a ProfileSaveListener, the cast throws and the catch lets dismissal go
     * on. In live mode profileValues is null and is passed as null.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            ((ProfileSaveListener) getActivity()).saveProfile(profileValues);
        } catch (Exception e) {
            /* do nothing */
        }
        super.onDismiss(dialog);
    }

    /**
     * The dialog style is set here because a DialogFragment applies it when it builds its dialog,
     * which happens after onCreate. Arguments, when present, turn the fragment into a profile
     * editor from the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager =
                (AudioManager) AudioPreferences.getInstance().getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
        vibrator =
                (Vibrator) AudioPreferences.getInstance().getContext()
                        .getSystemService(Context.VIBRATOR_SERVICE);
        // Profile values given as arguments are edited in place of the device's volumes.
        if (getArguments() != null) {
            profileValues = ProfileHelper.fromBundle(getArguments());
        }
        if (getShowsDialog()) {
            setStyle(DialogFragment.STYLE_NORMAL, AudioPreferences.getInstance()
                    .getDialogThemeResId());
        }
        // getActivity() must be non-null here. The looper is the main one, whichever thread later
        // posts messages.
        handler = new VolumeHandler(this, getActivity().getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Listeners are attached in bindViews, so the first slider callbacks can only come after this
     * point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume, parent, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once set, profileValues switches the whole fragment from the device to that profile.
        // Without arguments it is taken from a ProfileSaveActivity host, and is never replaced.
        if (profileValues == null && getActivity() instanceof ProfileSaveActivity) {
            profileValues = ((ProfileSaveActivity) getActivity()).getProfileValues();
        }
        if (getShowsDialog()) {
            // In dialog mode the lock and system settings buttons are hidden
            lockButton.setVisibility(Button.GONE);
            systemSettingsButton.setVisibility(Button.GONE);
            // backgroundMain is resolved from the host theme, and the TypedArray is recycled once
            // read. An unset attribute gives 0, and setBackgroundResource(0) clears the
            // background.
            TypedArray array =
                    getActivity().getTheme().obtainStyledAttributes(
                            new int[]{R.attr.backgroundMain});
            int resId = array.getResourceId(0, 0);
            getView().setBackgroundResource(resId);
            array.recycle();
        }
    }

    /**
     * Volumes can change while the fragment is hidden, so every resume reads them again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * Releases any preview before the fragment leaves the screen. playingStreamIndex is kept, but
     * with no player playPreview starts fresh.
     */
    @Override
    public void onPause() {
        stopPlayback();
        super.onPause();
    }

    /**
     * Must run before any method that touches the views; onActivityCreated and updateViews rely on
     * these fields being set.
     */
    private void bindViews(View view) {
        ringText = (TextView) view.findViewById(R.id.text_ring);
        alarmText = (TextView) view.findViewById(R.id.text_alarm);
        notifyText = (TextView) view.findViewById(R.id.text_notify);
        mediaText = (TextView) view.findViewById(R.id.text_media);
        voiceText = (TextView) view.findViewById(R.id.text_voice);
        systemText = (TextView) view.findViewById(R.id.text_system);
        ringSeekBar = (SeekBar) view.findViewById(R.id.seekbar_ring);
        alarmSeekBar = (SeekBar) view.findViewById(R.id.seekbar_alarm);
        notifySeekBar = (SeekBar) view.findViewById(R.id.seekbar_alert);
        mediaSeekBar = (SeekBar) view.findViewById(R.id.seekbar_media);
        voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbar_voice);
        systemSeekBar = (SeekBar) view.findViewById(R.id.seekbar_system);
        vibrateRingCheckBox = (CheckBox) view.findViewById(R.id.volume_vibrate_ring_checkbox);
        modeButton = (Button) view.findViewById(R.id.volume_mode_button);
        // toggleRingerMode redraws the views itself only in profile mode.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRingerMode();
                AnalyticsHelper.trackButtonClick("volume_ringmode");
            }
        });
        systemSettingsButton = (Button) view.findViewById(R.id.volume_system_settings_button);
        systemSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sound settings and falls back to the main settings screen. If neither
                // activity exists, the click does nothing, but the analytics event is still sent.
                try {
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
                } catch (ActivityNotFoundException e1) {
                    try {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (ActivityNotFoundException e2) {
                        /* do nothing */
                    }
                }
                AnalyticsHelper.trackButtonClick("volume_system_settings");
            }
        });
        lockButton = (Button) view.findViewById(R.id.volume_lock_volume_button);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new lock state is the inverse of the stored one, and setProfileActive
                // receives it before the toast and icon follow. The icon is redrawn from
                // isLockVolume, so it shows whatever state setProfileActive left stored.
                boolean locked = !AudioPreferences.getInstance().isLockVolume();
                VolumeSettings.setProfileActive(locked);
                if (locked) {
                    ((BaseActivity) getActivity()).getHelper().showToast(
                            getString(R.string.volume_locked));
                } else {
                    ((BaseActivity) getActivity()).getHelper().showToast(
                            getString(R.string.volume_unlocked));
                }
                updateLockIcon();
                NotificationHelper.showNotificationIfEnabled();
                AnalyticsHelper.trackButtonClick("volume_lock");
            }
        });
        alarmSeekBar.setOnSeekBarChangeListener(alarmListener);
        ringSeekBar.setOnSeekBarChangeListener(ringListener);
        notifySeekBar.setOnSeekBarChangeListener(notifyListener);
        mediaSeekBar.setOnSeekBarChangeListener(mediaListener);
        voiceSeekBar.setOnSeekBarChangeListener(voiceListener);
        systemSeekBar.setOnSeekBarChangeListener(systemListener);
        vibrateRingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An OnClickListener fires only on a user tap, not on setChecked from updateViews,
                // so setVibrate runs only for real changes. A 300 ms buzz confirms turning vibrate
                // on when the vibrate preference is enabled; every other outcome cancels any
                // running vibration.
                CheckBox box = (CheckBox) v;
                boolean vibrate = box.isChecked();
                setVibrate(vibrate);
                if (vibrate && AudioPreferences.getInstance().isVibrate() && !updatingUi) {
                    vibrator.vibrate(300);
                } else {
                    vibrator.cancel();
                }
            }
        });
    }

    /**
     * Does nothing until the fragment is attached, since it reads resources and the host theme. It
     * is public so callers such as syncFromSystem can refresh it. Values come from the device when
     * profileValues is null and from the profile otherwise. The labels, checkbox, sliders and
     * icons are then set in that order.
     */
    public void updateViews() {
        if (isAdded()) {
            int ring = 0;
            int notify = 0;
            int alarm = 0;
            int media = 0;
            int voice = 0;
            int system = 0;
            int vibrate;
            int ringerMode;
            if (profileValues == null) {
                system = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                // With the link setting skipped, ring and notification show the stored
                // VolumeSettings levels, and only in normal ringer mode; in vibrate or silent mode
                // they show 0.
                if (AudioPreferences.getInstance().isLinkSettingSkipped()) {
                    stopPlaybackIfMuted();
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        ring = VolumeSettings.getRingVolume();
                        notify = VolumeSettings.getNotificationVolume();
                    }
                } else {
                    ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    notify = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                }
                alarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                media = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                voice = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                ringerMode = audioManager.getRingerMode();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A missing setting counts as 0 (off); only the value 1 marks
                    // vibrate-when-ringing as on.
                    int vibrateSetting = 0;
                    try {
                        vibrateSetting =
                                Settings.System.getInt(getActivity().getContentResolver(),
                                        Settings.System.VIBRATE_WHEN_RINGING);
                    } catch (Settings.SettingNotFoundException e) {
                        /* do nothing */
                    }
                    vibrate = vibrateSetting == 1 ? 1 : 0;
                } else {
                    // Before Jelly Bean the ringer vibrate setting is read directly, and only its
                    // value 1 checks the box further down.
                    vibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                }
            } else {
                // Each getAsInteger result is unboxed, so the profile must carry every one of
                // these keys.
                ringerMode = profileValues.getAsInteger("ringmode");
                ring = profileValues.getAsInteger("ringer");
                notify = profileValues.getAsInteger("alert");
                alarm = profileValues.getAsInteger("alarm");
                media = profileValues.getAsInteger("media");
                voice = profileValues.getAsInteger("voice");
                system = profileValues.getAsInteger("system");
                // A profile that is not in normal mode shows ring, notification and system at 0.
                // On Jelly Bean and later, a normal profile keeps system at least at 1, and that
                // raise is written back into the profile, so a later save keeps the 1.
                if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                    ring = 0;
                    notify = 0;
                    system = 0;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && system == 0) {
                    system = 1;
                    profileValues.put("system", 1);
                }
                // The profile's vibrate bits are reduced to 1 or -1, and only 1 can check the box
                // below.
                if (ProfileHelper.vibratesWhenRinging(profileValues.getAsInteger("vibrate"))) {
                    vibrate = 1;
                } else {
                    vibrate = -1;
                }
            }
            // Each label gets the level and the stream maximum as its two format arguments, both
            // as stream levels rather than slider percents.
            ringText.setText(getString(R.string.label_ring, ring,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
            alarmText.setText(getString(R.string.label_alarm, alarm,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
            notifyText.setText(getString(R.string.label_notify, notify,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
            mediaText.setText(getString(R.string.label_media, media,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            voiceText.setText(getString(R.string.label_voice, voice,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)));
            systemText.setText(getString(R.string.label_system, system,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)));
            // While this is set, the seek bar moves below push no volume and getVolumeFlags adds no
            // sound. setProgress reaches the listeners with fromUser false in any case.
            updatingUi = true;
            // The ringer mode decides the checkbox first: vibrate mode always checks it and silent
            // mode always clears it. Only normal mode shows the vibrate setting.
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibrateRingCheckBox.setChecked(true);
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                vibrateRingCheckBox.setChecked(false);
            } else {
                vibrateRingCheckBox.setChecked(vibrate == 1);
            }
            // Slider indexes: 0 alarm, 1 ring, 2 notify, 3 voice, 4 media, 5 system
            syncSeekBar(ringSeekBar, 1, ring);
            syncSeekBar(alarmSeekBar, 0, alarm);
            syncSeekBar(notifySeekBar, 2, notify);
            syncSeekBar(mediaSeekBar, 4, media);
            syncSeekBar(voiceSeekBar, 3, voice);
            syncSeekBar(systemSeekBar, 5, system);
            // The icons are drawn after the flag is cleared; they read the ringer mode and lock
            // state directly and move no sliders.
            updatingUi = false;
            updateModeIcon();
            updateLockIcon();
            updatingUi = false;
        }
    }

    /**
     * Compares at level granularity: progress is turned into a level, and only if that level
     * differs is the bar set to the level's percent. A user's exact slider position therefore
     * survives a refresh as long as it still maps to the same level, and no listener callback
     * fires for it.
     */
    private void syncSeekBar(SeekBar seekbar, int streamIndex, int volume) {
        if (VolumeSettings.percentToVolume(streamIndex, seekbar.getProgress()) != volume) {
            seekbar.setProgress(VolumeSettings.volumeToPercent(streamIndex, volume));
        }
    }

    /**
     * Copies the device's ringer mode and its ring, notification and system levels into the stored
     * profile, then redraws. When the link setting is skipped, ring and notification are taken
     * from VolumeSettings instead. Alarm, media and voice are not copied.
     */
    public void syncFromSystem() {
        int ringerMode = audioManager.getRingerMode();
        VolumeSettings.putProfileRingMode(ringerMode);
        if (AudioPreferences.getInstance().isLinkSettingSkipped()) {
            VolumeSettings.putProfileVolume(AudioManager.STREAM_RING, VolumeSettings
                    .getRingVolume());
            VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION, VolumeSettings
                    .getNotificationVolume());
        } else {
            VolumeSettings.putProfileVolume(AudioManager.STREAM_RING, audioManager
                    .getStreamVolume(AudioManager.STREAM_RING));
            VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION, audioManager
                    .getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        }
        VolumeSettings.putProfileVolume(AudioManager.STREAM_SYSTEM, audioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM));
        updateViews();
    }

    /**
     * Handles the hardware volume keys by stepping the ring level, then moves the ring slider and
     * stores the new level. In link mode 1 it also copies the level to the notification stream,
     * slider and stored profile. It returns true for every key code, so callers see any key as
     * handled.
     */
    public boolean handleVolumeKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                int volume;
                if (AudioPreferences.getInstance().isLinkSettingSkipped()) {
                    // With the link setting skipped, the step goes through VolumeSettings, the new
                    // level is read back from its stored ring volume and the notification is
                    // refreshed. Otherwise the device ring stream is stepped and read back.
                    VolumeSettings.adjustVolume(audioManager, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_ALLOW_RINGER_MODES);
                    volume = VolumeSettings.getRingVolume();
                    NotificationHelper.showNotificationIfEnabled();
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                }
                // setProgress runs the ring listener with fromUser false. The listener relabels
                // and, when the link setting is not skipped, moves the system slider, but it does
                // not apply the level again.
                ringSeekBar.setProgress(VolumeSettings.volumeToPercent(1, volume));
                VolumeSettings.putProfileVolume(AudioManager.STREAM_RING, volume);
                if (AudioPreferences.getInstance().getLinkMode() == 1) {
                    // Flags 0 sets the notification stream without showing UI or playing a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                    notifySeekBar.setProgress(VolumeSettings.volumeToPercent(2, volume));
                    VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION, volume);
                }
                break;
            // Same steps as raising, with ADJUST_LOWER. FLAG_ALLOW_RINGER_MODES lets a step below
            // the lowest level change the ringer mode.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (AudioPreferences.getInstance().isLinkSettingSkipped()) {
                    VolumeSettings.adjustVolume(audioManager, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_ALLOW_RINGER_MODES);
                    volume = VolumeSettings.getRingVolume();
                    NotificationHelper.showNotificationIfEnabled();
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                }
                ringSeekBar.setProgress(VolumeSettings.volumeToPercent(1, volume));
                VolumeSettings.putProfileVolume(AudioManager.STREAM_RING, volume);
                if (AudioPreferences.getInstance().getLinkMode() == 1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                    notifySeekBar.setProgress(VolumeSettings.volumeToPercent(2, volume));
                    VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION, volume);
                }
                break;
        }
        return true;
    }

    /**
     * The ringer mode comes from the profile when one is being edited, and from the device
     * otherwise. A mode other than the three handled leaves array null and resId 0, so the button
     * keeps its icon; an unset theme attribute also gives 0 with the same result.
     */
    private void updateModeIcon() {
        int resId = 0;
        int ringerMode = audioManager.getRingerMode();
        if (profileValues != null) {
            ringerMode = profileValues.getAsInteger("ringmode");
        }
        TypedArray array = null;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                array =
                        getActivity().getTheme().obtainStyledAttributes(
                                new int[]{R.attr.volumeOnIcon});
                resId = array.getResourceId(0, 0);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                array =
                        getActivity().getTheme().obtainStyledAttributes(
                                new int[]{R.attr.volumeOffIcon});
                resId = array.getResourceId(0, 0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                array =
                        getActivity().getTheme().obtainStyledAttributes(
                                new int[]{R.attr.volumeVibrateIcon});
                resId = array.getResourceId(0, 0);
                break;
        }
        if (array != null) {
            array.recycle();
        }
        if (resId > 0) {
            Drawable icon = getResources().getDrawable(resId);
            modeButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    /**
     * Cycles normal to vibrate to silent and back to normal, buzzing 300 ms on entering vibrate. A
     * profile stores the new mode and redraws at once; for example, normal becomes vibrate and
     * ring, notification and system then show 0. The device only gets setRingerMode, and this
     * method does not redraw in that case.
     */
    private void toggleRingerMode() {
        int ringerMode = audioManager.getRingerMode();
        if (profileValues != null) {
            ringerMode = profileValues.getAsInteger("ringmode");
        }
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                ringerMode = AudioManager.RINGER_MODE_NORMAL;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ringerMode = AudioManager.RINGER_MODE_SILENT;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
                vibrator.vibrate(300);
                break;
        }
        if (profileValues != null) {
            profileValues.put("ringmode", ringerMode);
            updateViews();
        } else {
            audioManager.setRingerMode(ringerMode);
        }
    }

    /**
     * Skipped while the button is hidden, as in dialog mode. Otherwise the icon follows
     * isLockVolume, and a 0 resource leaves the old icon.
     */
    private void updateLockIcon() {
        if (lockButton.getVisibility() == Button.VISIBLE) {
            TypedArray array;
            int resId;
            if (AudioPreferences.getInstance().isLockVolume()) {
                array = getActivity().getTheme().obtainStyledAttributes(
                        new int[]{R.attr.volumeLockedIcon});
                resId = array.getResourceId(0, 0);
            } else {
                array = getActivity().getTheme().obtainStyledAttributes(
                        new int[]{R.attr.volumeUnlockedIcon});
                resId = array.getResourceId(0, 0);

            }
            if (array != null) {
                array.recycle();
            }
            if (resId > 0) {
                Drawable icon = getResources().getDrawable(resId);
                lockButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
    }

    // Volume change flags for a slider index; adds the sound flag unless a preview is played
    private int getVolumeFlags(int streamIndex) {
        // Trace: outside updateViews with play sounds on, the result is sound plus vibrate when
        // play media is off. With play media on, sliders 1 and 2, and slider 0 on Eclair and
        // later, get vibrate only, because those sliders play a preview. Any other index, such as
        // 6, keeps the sound.
        if (!updatingUi &&
                (!AudioPreferences.getInstance().isPlayMedia() ||
                streamIndex != 1 &&
                streamIndex != 2 &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ||
                    streamIndex != 0
                )) &&
                AudioPreferences.getInstance().isPlaySounds()) {
            return AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE;
        }
        return AudioManager.FLAG_VIBRATE;
    }

    /**
     * Stops, resets and releases the player in that order, then drops the reference.
     * playingStreamIndex is left as it was.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Called from updateViews. With the link setting skipped, a ring preview stops once the stored
     * ring level is 0, and a notification preview once the stored notification level is 0. An
     * index other than 1 or 2 never matches.
     */
    private void stopPlaybackIfMuted() {
        if (AudioPreferences.getInstance().isLinkSettingSkipped() &&
                (playingStreamIndex == 1 &&
                    VolumeSettings.getRingVolume() == 0 ||
                 playingStreamIndex == 2 &&
                    VolumeSettings.getNotificationVolume() == 0 )) {
            stopPlayback();
        }
    }

    /**
     * The whole condition stops the preview only when the slider's new volume is 0, the preview
     * belongs to slider 1 or 2, a player exists and the link setting is skipped.
     */
    private void stopPlaybackFor(int volume, int streamIndex) {
        // Called right after playPreview for the same slider, so a preview just started for a
        // level moved to 0 is stopped again.
        if (volume == 0 &&
                playingStreamIndex == streamIndex && mediaPlayer != null &&
                AudioPreferences.getInstance().isLinkSettingSkipped() &&
                (streamIndex == 1 &&
                    volume == 0 ||
                 streamIndex == 2 &&
                    volume == 0)) {
            stopPlayback();
        }
    }


    /**
     * For the slider that already owns the player, a stopped or finished preview is started again.
     * A running one only gets its gain updated, on Jelly Bean with the link setting skipped or in
     * profile mode. Otherwise a new preview needs both play sounds and play media. It then picks
     * the sound for slider 0, 1 or 2 from the device defaults or the profile, and plays it only if
     * the device stream is not at 0.
     */
    private void playPreview(int streamIndex) {
        if (playingStreamIndex == streamIndex && mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    AudioPreferences.getInstance().isLinkSettingSkipped() ||
                profileValues != null) {
                updatePlayerVolume(VolumeSettings.mapIndexToStream(streamIndex));
            }
        } else if (!AudioPreferences.getInstance().isPlaySounds() ||
                AudioPreferences.getInstance().isPlaySounds() &&
                    !AudioPreferences.getInstance().isPlayMedia()) {
            // Reached exactly when play sounds and play media are not both on.
            stopPlayback();
        } else {
            Uri alert = null;
            int stream = AudioManager.STREAM_RING;
            try {
                // An index other than 0, 1 or 2 leaves alert null, which stops any preview below.
                switch (streamIndex) {
                    case 1:
                        if (profileValues == null) {
                            alert = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_RINGTONE);
                        } else {
                            // A missing sound key gives null, and Uri.parse(null) throws the
                            // NullPointerException caught below, so no preview plays.
                            alert =
                                    Uri.parse(profileValues.getAsString("ring_sound"));
                        }
                        stream = AudioManager.STREAM_RING;
                        break;
                    case 0:
                        if (profileValues == null) {
                            alert = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_ALARM);
                        } else {
                            alert =
                                    Uri.parse(profileValues.getAsString("alarm_sound"));
                        }
                        stream = AudioManager.STREAM_ALARM;
                        break;
                    case 2:
                        if (profileValues == null) {
                            alert = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            alert =
                                    Uri.parse(profileValues.getAsString("alert_sound"));
                        }
                        stream = AudioManager.STREAM_NOTIFICATION;
                        break;
                }
            } catch (NullPointerException e) {
                alert = null;
            }
            // The volume test reads the device stream even in profile mode, so a device stream at
            // 0 plays no preview.
            if (alert != null && alert.toString().length() != 0 &&
                    audioManager.getStreamVolume(stream) != 0) {
                // playingStreamIndex is set before stopPlayback, which releases only the player, so the
                // new slider owns the next preview.
                playingStreamIndex = streamIndex;
                stopPlayback();
                mediaPlayer = new MediaPlayer();
                // On Jelly Bean and later with the link setting skipped, ring and notification
                // previews keep the player's default stream and take their loudness from the
                // stored level through updatePlayerVolume. Every other case plays on the real
                // stream, so the device volume applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        AudioPreferences.getInstance().isLinkSettingSkipped() &&
                        (stream == AudioManager.STREAM_NOTIFICATION ||
                                stream == AudioManager.STREAM_RING)) {
                    updatePlayerVolume(stream);
                } else {
                    mediaPlayer.setAudioStreamType(stream);
                }
                // prepare is synchronous. Any failure in loading, preparing or starting releases
                // the player at once.
                try {
                    mediaPlayer.setDataSource(getActivity(), alert);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopPlayback();
                }
            } else {
                stopPlayback();
            }
        }
    }

    /**
     * Sets the player's gain only in normal ringer mode; in vibrate or silent mode the gain stays
     * as it was. Live mode reads the stored ring or notification level, and profile mode the
     * profile's level for the stream. mediaPlayer must be non-null.
     */
    private void updatePlayerVolume(int stream) {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            int streamVolume = -1;
            int streamMax = audioManager.getStreamMaxVolume(stream);
            if (profileValues == null) {
                if (stream == AudioManager.STREAM_RING) {
                    streamVolume = VolumeSettings.getRingVolume();
                } else if (stream == AudioManager.STREAM_NOTIFICATION) {
                    streamVolume = VolumeSettings.getNotificationVolume();
                }
            } else {
                streamVolume = VolumeSettings.getVolumeFromValues(profileValues, stream);
            }
            // Gain is 1 - ln(max - level) / ln(max), a log curve from 0 to 1. With max 7, level 0
            // gives 0, level 3 gives 1 - ln4/ln7 ≈ 0.29 and level 6 gives 1; level 7 (ln 0) is
            // capped at 1. The -1 left for a stream other than ring or notification in live mode
            // gives 1 - ln8/ln7 ≈ -0.07, which the check below skips.
            float volume = (float) Math.min(1, 1 - (Math.log(streamMax - streamVolume) / Math.log(streamMax)));
            if (volume >= 0) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /**
     * Mirrors the ring slider onto the system slider on Jelly Bean and later. setProgress reaches
     * the system listener with fromUser false, so that listener relabels without mirroring back to
     * the ring slider.
     */
    private void updateSystemVolume(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int systemVolume = VolumeSettings.percentToVolume(5, progress);
            systemText.setText(getString(R.string.label_system, systemVolume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)));
            systemSeekBar.setProgress(progress);
        }
    }

    /**
     * Mirror of updateSystemVolume for the ring slider, called from a user move of the system
     * slider. The ring listener then runs with fromUser false, so it neither previews nor applies
     * the level.
     */
    private void updateRingVolume(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int ringVolume = VolumeSettings.percentToVolume(1, progress);
            ringText.setText(getString(R.string.label_ring, ringVolume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
            ringSeekBar.setProgress(progress);
        }
    }

    /**
     * In live mode, unless updatingUi is set, the change is posted with what 1 for a user move and
     * 0 otherwise, the stream and level as args and the flags boxed in obj. In profile mode only
     * user moves are written, under the stream's key from ProfileHelper.
     */
    private void pushVolume(int stream, int volume, int flags, boolean fromUser) {
        if (profileValues == null && !updatingUi) {
            Message m =
                    handler.obtainMessage(fromUser ? 1 : 0, stream, volume, Integer.valueOf(flags));
            handler.sendMessage(m);
        } else if (profileValues != null && fromUser) {
            profileValues.put(ProfileHelper.getStreamName(stream), volume);
            if (stream == AudioManager.STREAM_RING ||
                    stream == AudioManager.STREAM_NOTIFICATION ||
                    stream == AudioManager.STREAM_SYSTEM) {
                // Raising ring, notification or system above 0 in a profile that is not in normal
                // mode switches it to normal and redraws, which refills the sliders from the
                // profile under updatingUi.
                if (volume > 0 &&
                        profileValues.getAsInteger("ringmode") !=
                                AudioManager.RINGER_MODE_NORMAL) {
                    profileValues.put("ringmode", AudioManager.RINGER_MODE_NORMAL);
                    updateViews();
                } else if (volume == 0 &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Dropping to 0 switches a normal profile to vibrate for ring or notification,
                    // except on Jelly Bean and later with the link setting skipped; system at 0
                    // does so on Jelly Bean and later. For example, on Jelly Bean with the link
                    // setting skipped, ring at 0 keeps normal mode but system at 0 gives vibrate.
                    boolean linkSkipped = AudioPreferences.getInstance().isLinkSettingSkipped();
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                            !linkSkipped || stream == AudioManager.STREAM_SYSTEM) &&
                            (stream == AudioManager.STREAM_RING ||
                                    stream == AudioManager.STREAM_NOTIFICATION ||
                                    stream == AudioManager.STREAM_SYSTEM &&
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) &&
                            profileValues.getAsInteger("ringmode") ==
                                    AudioManager.RINGER_MODE_NORMAL) {
                        profileValues.put("ringmode",
                                AudioManager.RINGER_MODE_VIBRATE);
                        updateViews();
                    }
                }
            }
        }
    }

    /**
     * Runs from VolumeHandler and acts only in live mode on user moves. A write happens only when
     * the new level differs from the device or stored one; with the link setting skipped, ring and
     * notification are also compared against their stored VolumeSettings levels.
     */
    private void applyVolume(int stream, int volume, int flags, boolean fromUser) {
        if (profileValues == null && fromUser) {
            boolean linkSkipped = AudioPreferences.getInstance().isLinkSettingSkipped();
            if (VolumeSettings.getStreamVolumeForProfile(audioManager, stream) != volume ||
                    linkSkipped && stream == AudioManager.STREAM_RING &&
                            VolumeSettings.getRingVolume() != volume ||
                    linkSkipped && stream == AudioManager.STREAM_NOTIFICATION &&
                            VolumeSettings.getNotificationVolume() != volume) {
                if (stream == AudioManager.STREAM_RING ||
                        stream == AudioManager.STREAM_NOTIFICATION ||
                        stream == AudioManager.STREAM_SYSTEM) {
                    // Ring and notification reach the device stream only before Jelly Bean or when
                    // the link setting is not skipped; system always does. The stored profile
                    // level is updated together with the device.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                            !linkSkipped || stream == AudioManager.STREAM_SYSTEM) {
                        audioManager.setStreamVolume(stream, volume, flags);
                        VolumeSettings.putProfileVolume(stream, volume);
                    }
                    // A level above 0 while the device is in vibrate or silent mode marks the
                    // ringer volume as locked, switches the device to normal and stores that mode.
                    if (volume > 0 &&
                            audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        AudioPreferences.getInstance().setRingerVolumeLocked(true);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        VolumeSettings.putProfileRingMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    // With the link setting skipped, ring and notification levels are kept in
                    // VolumeSettings instead, and changing either one drops any active profile.
                    if (linkSkipped) {
                        if (stream == AudioManager.STREAM_NOTIFICATION) {
                            VolumeSettings.setNotificationVolume(volume);
                            resetActiveProfile();
                        } else if (stream == AudioManager.STREAM_RING) {
                            VolumeSettings.setRingVolume(volume);
                            resetActiveProfile();
                        }
                    }
                } else {
                    // Alarm, media and voice are set on the device and stored with no further
                    // rules.
                    audioManager.setStreamVolume(stream, volume, flags);
                    VolumeSettings.putProfileVolume(stream, volume);
                }
            }
        }
    }

    /**
     * Needs a MainActivity host. With an active profile id of 0 or more, it restores the draft
     * profile, marks no profile active (-1) in both the table and the preferences, and broadcasts
     * PROFILE_CHANGED_ACTION. With no active profile it only refreshes the notification.
     */
    private void resetActiveProfile() {
        ProfileTable table = ((MainActivity) getActivity()).getProfileStore();
        if (AudioPreferences.getInstance().getActiveProfileId() >= 0) {
            table.restoreDraftProfile();
            table.setActiveProfile(-1L);
            AudioPreferences.getInstance().setActiveProfileId(-1L);
            getActivity().sendBroadcast(
                    new Intent("com.priberex.audiocustomizer.PROFILE_CHANGED_ACTION"));
        } else {
            NotificationHelper.showNotificationIfEnabled();
        }
    }

    /**
     * Live mode passes the choice to VolumeSettings. Profile mode changes only bit 0 of the
     * vibrate value and keeps the other bits.
     */
    private void setVibrate(boolean vibrate) {
        if (profileValues == null) {
            VolumeSettings.setVibrateWhenRinging(vibrate);
        } else {
            // For example, vibrate 2 turned on gives 2 | 1 = 3, and 3 turned off gives 3 & ~1 = 2.
            int vibrateType = profileValues.getAsInteger("vibrate");
            if (vibrate) {
                // Set flag
                vibrateType = vibrateType | 1;
            } else {
                // Clear flag
                vibrateType = vibrateType & ~1;
            }
            profileValues.put("vibrate", vibrateType);
        }
    }

    /**
     * Ring slider, index 1. Lifting the finger stops the preview when play-on-touch is set. A move
     * relabels the slider, pushes the level, previews the sound and may mirror the level to the
     * system and notification sliders.
     */
    private final SeekBar.OnSeekBarChangeListener ringListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (AudioPreferences.getInstance().isPlayOnTouch()) {
                        stopPlayback();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    /* do nothing */
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int volume = VolumeSettings.percentToVolume(1, progress);
                    ringText.setText(getString(R.string.label_ring, volume,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
                    int soundFlag = 0;
                    if (fromUser) {
                        soundFlag = getVolumeFlags(1);
                    }
                    // Flags stay 0 for programmatic moves, so only user moves can make the system
                    // play its sound.
                    pushVolume(AudioManager.STREAM_RING, volume, soundFlag, fromUser);
                    if (fromUser) {
                        // playPreview runs before stopPlaybackFor, so a move to 0 can start a
                        // preview and stop it at once.
                        playPreview(1);
                        stopPlaybackFor(volume, 1);
                    }
                    // When the link setting is not skipped, the system slider follows the ring
                    // slider on Jelly Bean and later.
                    if (!AudioPreferences.getInstance().isLinkSettingSkipped()) {
                        updateSystemVolume(progress);
                    }
                    // In link mode 1 notification follows ring: its label and slider move, and the
                    // level is pushed with flags 0 and the ring move's fromUser, so a user move
                    // applies to both streams. The notification listener then sets the ring slider
                    // to the same progress, which is no change and so fires no further callback.
                    if (AudioPreferences.getInstance().getLinkMode() == 1) {
                        notifyText.setText(getString(R.string.label_notify, volume,
                                audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
                        notifySeekBar.setProgress(progress);
                        pushVolume(AudioManager.STREAM_NOTIFICATION, volume, 0, fromUser);
                    }
                }
            };

    /**
     * Alarm slider, index 0. It works like the ring slider, without the check for 0 or any
     * linking.
     */
    private final SeekBar.OnSeekBarChangeListener alarmListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (AudioPreferences.getInstance().isPlayOnTouch()) {
                stopPlayback();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int volume = VolumeSettings.percentToVolume(0, progress);
            alarmText.setText(getString(R.string.label_alarm, volume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
            int soundFlag = 0;
            if (fromUser) {
                soundFlag = getVolumeFlags(0);
            }
            pushVolume(AudioManager.STREAM_ALARM, volume, soundFlag, fromUser);
            if (fromUser) {
                playPreview(0);
            }
        }
    };

    /**
     * Notification slider, index 2. It mirrors the ring listener for link mode 1, but no system
     * slider follows it.
     */
    private final SeekBar.OnSeekBarChangeListener notifyListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (AudioPreferences.getInstance().isPlayOnTouch()) {
                stopPlayback();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int volume =
                    VolumeSettings.percentToVolume(2, progress);
            notifyText.setText(getString(R.string.label_notify, volume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)));
            int soundFlag = 0;
            if (fromUser) {
                soundFlag = getVolumeFlags(2);
            }
            pushVolume(AudioManager.STREAM_NOTIFICATION, volume, soundFlag, fromUser);
            if (fromUser) {
                playPreview(2);
                stopPlaybackFor(volume, 2);
            }
            if (AudioPreferences.getInstance().getLinkMode() == 1) {
                ringText.setText(getString(R.string.label_ring, volume, audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_RING)));
                ringSeekBar.setProgress(progress);
                pushVolume(AudioManager.STREAM_RING, volume, 0, fromUser);
            }
        }
    };

    /**
     * Media slider, index 4. A user move stops any preview.
     */
    private final SeekBar.OnSeekBarChangeListener mediaListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int volume = VolumeSettings.percentToVolume(4, progress);
            mediaText.setText(getString(R.string.label_media, volume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            int soundFlag = 0;
            if (fromUser) {
                // 6 is not a preview slider index, so getVolumeFlags never holds back the sound for
                // media, voice or system.
                soundFlag = getVolumeFlags(6);
            }
            pushVolume(AudioManager.STREAM_MUSIC, volume, soundFlag, fromUser);
            if (fromUser) {
                stopPlayback();
            }
        }
    };

    /**
     * Voice call slider, index 3. Like media, it uses index 6 for its flags and stops any preview
     * on a user move.
     */
    private final SeekBar.OnSeekBarChangeListener voiceListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int volume = VolumeSettings.percentToVolume(3, progress);
            voiceText.setText(getString(R.string.label_voice, volume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)));
            int soundFlag = 0;
            if (fromUser) {
                soundFlag = getVolumeFlags(6);
            }
            pushVolume(AudioManager.STREAM_VOICE_CALL, volume, soundFlag, fromUser);
            if (fromUser) {
                stopPlayback();
            }
        }
    };

    /**
     * System slider, index 5. A user move stops any preview and, when the link setting is not
     * skipped, drags the ring slider along. Programmatic moves skip both, which ends the
     * ring-system mirroring.
     */
    private final SeekBar.OnSeekBarChangeListener systemListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* do nothing */
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int volume = VolumeSettings.percentToVolume(5, progress);
            systemText.setText(getString(R.string.label_system, volume,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)));
            boolean linkSkipped = AudioPreferences.getInstance().isLinkSettingSkipped();
            int soundFlag = 0;
            if (fromUser) {
                soundFlag = getVolumeFlags(6);
            }
            pushVolume(AudioManager.STREAM_SYSTEM, volume, soundFlag, fromUser);
            if (fromUser) {
                stopPlayback();
                if (!linkSkipped) {
                    updateRingVolume(progress);
                }
            }
        }
    };

    /**
     * Delivers posted volume changes to applyVolume on the main looper. The weak reference lets a
     * queued message outlive the fragment without holding on to it; once the fragment is
     * collected, messages are dropped.
     */
    static class VolumeHandler extends Handler {

        /**
         * The what values pushVolume uses: 1 for a user move, 0 for any other move.
         */
        static final int APPLY_STREAM_VOLUME = 0;
        static final int APPLY_STREAM_VOLUME_BEFORE_FINISH = 1;

        WeakReference<VolumeFragment> fragmentRef = null;

        VolumeHandler(VolumeFragment fragment, Looper looper) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VolumeFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case APPLY_STREAM_VOLUME_BEFORE_FINISH:
                        fragment.applyVolume(msg.arg1, msg.arg2, (Integer) msg.obj, true);
                        break;
                    // Message 0 reaches applyVolume with fromUser false, which changes nothing.
                    case APPLY_STREAM_VOLUME:
                        fragment.applyVolume(msg.arg1, msg.arg2, (Integer) msg.obj, false);
                        break;
                }
            }
        }
    }
}
