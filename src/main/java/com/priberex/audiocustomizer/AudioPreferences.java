/*
 * Keeps the app's settings as a process-wide singleton over SharedPreferences, whose typed getters
 * return fixed defaults for unset keys and whose setters write at once. Alongside stored values it
 * holds in-memory state lost on restart: per-stream lock flags, a ringer-volume lock and two
 * pending-work flags. For the link between notification and ring volume it uses its own preference
 * or, on older devices, finds and remembers a system settings key, so reads and writes hit the
 * same key. Saved volumes move to and from VolumeSettings, and volume-change rules join a flag, a
 * stream bitmask and the ringer mode.
 */
package com.priberex.audiocustomizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.priberex.audiocustomizer.data.VolumeSettings;

import ru.gg.lib.core.BasePreferences;
import ru.gg.lib.utils.ThemeColors;

public class AudioPreferences extends BasePreferences {
    /**
     * Public and not final, so it can be changed at runtime; 63 is binary 111111, the low six bits
     * set.
     */
    public static int defaultLockStreams = 63;
    protected static AudioPreferences instance = null;
    private String linkSettingKey = null;
    /**
     * Indexed through VolumeSettings.mapStreamToIndex, so that mapping must stay within 0 to 5;
     * these flags and ringerVolumeLocked start false and are never stored.
     */
    private boolean[] streamLocks = new boolean[6];
    /**
     * Both start true so the first check after process start sees work to do.
     */
    private boolean historyReloadPending = true;
    private boolean mediaChanged = true;
    private boolean ringerVolumeLocked = false;

    protected AudioPreferences(Context context) {
        super(context);
    }

    /**
     * Must be called once before any getInstance; a second call throws AssertionError instead of
     * replacing the instance.
     */
    public static void init(Context context) {
        if (instance != null) {
            throw new AssertionError();
        }
        instance = new AudioPreferences(context);
    }

    public static AudioPreferences getInstance() {
        if (instance == null) {
            throw new AssertionError();
        }
        return instance;
    }

    public boolean isPlaySounds() {
        return this.preferences.getBoolean("play_sounds", true);
    }

    public boolean isPlayMedia() {
        return this.preferences.getBoolean("play_media", true);
    }

    public boolean isVibrate() {
        return this.preferences.getBoolean("vibrate", true);
    }

    public boolean isHistoryReloadPending() {
        return this.historyReloadPending;
    }

    public void setHistoryReloadPending(boolean historyReloadPending) {
        this.historyReloadPending = historyReloadPending;
    }

    public boolean isMediaChanged() {
        return this.mediaChanged;
    }

    public void setMediaChanged(boolean mediaChanged) {
        this.mediaChanged = mediaChanged;
    }

    public void setLinkAlertRing(boolean link) {
        this.preferences.edit().putBoolean("link_alert_ring", link).commit();
    }

    /**
     * Defaults to true, so on Honeycomb and later getLinkMode reports linked until this is set
     * false.
     */
    public boolean isLinkAlertRing() {
        return this.preferences.getBoolean("link_alert_ring", true);
    }

    // Returns 1 if the notification volume follows the ring volume, 0 if not, 2 if unknown.
    public int getLinkMode() {
        // On Honeycomb and later the app's own preference decides and 2 is never returned;
        // clearing the key also steers applySystemLinkSetting to that preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean linked = isLinkAlertRing();
            this.linkSettingKey = null;
            return linked ? 1 : 0;
        } else if (this.linkSettingKey == null) {
            boolean linked;
            try {
                linked = Settings.System.getInt(context.getContentResolver(), "notifications_use_ring_volume") == 1;
                this.linkSettingKey = "notifications_use_ring_volume";
                return linked ? 1 : 0;
            } catch (Settings.SettingNotFoundException e) {
                try {
                    linked = Settings.System.getInt(context.getContentResolver(), "volume_link_notification") == 1;
                    this.linkSettingKey = "volume_link_notification";
                    return linked ? 1 : 0;
                } catch (Settings.SettingNotFoundException e2) {
                    try {
                        // This key has the opposite sense: 0 means linked.
                        linked = Settings.System.getInt(context.getContentResolver(), "unlink_volumes_together") == 0;
                        this.linkSettingKey = "unlink_volumes_together";
                        return linked ? 1 : 0;
                    } catch (Settings.SettingNotFoundException e3) {
                        // None exists, so the key stays null and the next call probes all three
                        // again.
                        return 2;
                    }
                }
            }
        } else {
            // A key is known, so only it is read; if it has since disappeared, it is cleared and 2
            // is returned.
            boolean linked;
            try {
                int value = Settings.System.getInt(context.getContentResolver(), this.linkSettingKey);
                // "unlink_volumes_together" has the inverted meaning
                linked = "unlink_volumes_together".equals(this.linkSettingKey) ? value == 0 : value == 1;
            } catch (Settings.SettingNotFoundException e) {
                this.linkSettingKey = null;
                return 2;
            }
            return linked ? 1 : 0;
        }
    }

    /**
     * Writes to the place getLinkMode last used: the app preference from Honeycomb on, or the
     * remembered system key in that key's own sense. Before Honeycomb with no known key nothing is
     * written, so getLinkMode should run first. Any exception during the write is caught and
     * ignored, and the stored value may stay as it was.
     */
    public void applySystemLinkSetting(boolean linked) {
        try {
            if (this.linkSettingKey == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setLinkAlertRing(linked);
                }
            } else if (this.linkSettingKey.equals("notifications_use_ring_volume")) {
                Settings.System.putInt(context.getContentResolver(), "notifications_use_ring_volume", linked ? 1 : 0);
            } else if (this.linkSettingKey.equals("volume_link_notification")) {
                Settings.System.putInt(context.getContentResolver(), "volume_link_notification", linked ? 1 : 0);
            } else if (this.linkSettingKey.equals("unlink_volumes_together")) {
                // Inverted key: linked is written as 0, unlinked as 1.
                Settings.System.putInt(context.getContentResolver(), "unlink_volumes_together", linked ? 0 : 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only on Honeycomb and later, with no system key in use and the app preference set to
     * not linked.
     */
    public boolean isLinkSettingSkipped() {
        return this.linkSettingKey == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isLinkAlertRing();
    }

    @Override
    public boolean isShowNotification() {
        return this.preferences.getBoolean("show_notification", false);
    }

    public boolean isProfilesVibrate() {
        return this.preferences.getBoolean("profiles_vibrate", true);
    }

    public int getThemeResId() {
        // The stored value is a full resource name in package:type/name form, resolved to an id at
        // runtime; getIdentifier yields 0 when no such style exists.
        return context.getResources().getIdentifier(this.preferences.getString("theme", "com.priberex.audiocustomizer:style/Skin.Light"), null, null);
    }

    /**
     * Removes every ".Styled" from the stored name and appends ".Dialog"; a name without
     * ".Styled", like the default, just gains the suffix, and 0 comes back if no such style
     * exists.
     */
    public int getDialogThemeResId() {
        // For example, "com.priberex.audiocustomizer:style/Skin.Light.Styled" becomes
        // "com.priberex.audiocustomizer:style/Skin.Light.Dialog".
        return context.getResources().getIdentifier(this.preferences.getString("theme", "com.priberex.audiocustomizer:style/Skin.Light").replace(".Styled", "") + ".Dialog", null, null);
    }

    public boolean isScrollHorizontal() {
        return this.preferences.getBoolean("scroll_horizontal", true);
    }

    public void setActiveProfileName(String name) {
        this.preferences.edit().putString("active_profile_name", name).commit();
    }

    /**
     * Gives "-" for a missing or empty name; a name whose stored profile id is negative, including
     * the -1 default, gets "*" added, so "Work" with no saved id shows as "Work*".
     */
    public String getActiveProfileName() {
        String name = this.preferences.getString("active_profile_name", null);
        if (TextUtils.isEmpty(name)) {
            return "-";
        }
        if (getActiveProfileId() < 0) {
            return name + "*";
        }
        return name;
    }

    public void setActiveProfileId(long profileId) {
        this.preferences.edit().putLong("active_profile_id", profileId).commit();
    }

    public long getActiveProfileId() {
        return this.preferences.getLong("active_profile_id", -1);
    }

    public void setStreamLocked(int streamType, boolean locked) {
        this.streamLocks[VolumeSettings.mapStreamToIndex(streamType)] = locked;
    }

    public boolean isStreamLocked(int streamType) {
        return this.streamLocks[VolumeSettings.mapStreamToIndex(streamType)];
    }

    public void setRingerVolumeLocked(boolean locked) {
        this.ringerVolumeLocked = locked;
    }

    public boolean isRingerVolumeLocked() {
        return this.ringerVolumeLocked;
    }

    public void setAllStreamsLocked(boolean locked) {
        for (int i = 0; i < this.streamLocks.length; i++) {
            this.streamLocks[i] = locked;
        }
    }

    public boolean isShowProfileName() {
        return this.preferences.getBoolean("show_profile_name", false);
    }

    /**
     * Stored as text; a missing, empty or non-numeric value gives -1, so "2" returns 2 and "top"
     * returns -1.
     */
    public int getScrollApplyProfile() {
        String pos = this.preferences.getString("scroll_apply_profile", null);
        if (!TextUtils.isEmpty(pos)) {
            try {
                return Integer.parseInt(pos);
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    public void saveVolumes() {
        SharedPreferences.Editor editor = this.preferences.edit();
        // The notification volume goes under the alert key and the ring volume under the ring
        // key. restoreVolumes reads them back in the same pairing, with -1 when nothing was saved.
        editor.putInt("saved_alert_volume", VolumeSettings.getNotificationVolume());
        editor.putInt("saved_ring_volume", VolumeSettings.getRingVolume());
        // commit saves both values in one synchronous write before returning.
        editor.commit();
    }

    /**
     * A volume that was never saved is passed on as -1.
     */
    public void restoreVolumes() {
        VolumeSettings.setNotificationVolume(this.preferences.getInt("saved_alert_volume", -1));
        VolumeSettings.setRingVolume(this.preferences.getInt("saved_ring_volume", -1));
    }

    public boolean isPlayOnTouch() {
        return this.preferences.getBoolean("play_on_touch", false);
    }

    public boolean isLockVolume() {
        return this.preferences.getBoolean("lock_volume", false);
    }

    public void setLockVolume(boolean lock) {
        this.preferences.edit().putBoolean("lock_volume", lock).commit();
    }

    /**
     * Falls back to defaultLockStreams as it is at call time, since that field can change.
     */
    public int getLockVolumeStreams() {
        return this.preferences.getInt("lock_volume_streams", defaultLockStreams);
    }

    public void setLockVolumeStreams(int streams) {
        this.preferences.edit().putInt("lock_volume_streams", streams).commit();
    }

    public boolean isLockVolumeRingMode() {
        return this.preferences.getBoolean("lock_volume_ringmode", true);
    }

    public boolean isVolumeChange() {
        return this.preferences.getBoolean("volume_change", false);
    }

    /**
     * Example: with the feature on, the default ring-only mask and the phone on vibrate,
     * STREAM_RING returns false unless ignore-ring-mode is on, while STREAM_MUSIC fails the mask
     * check first.
     */
    public boolean shouldAdjustVolume(int streamType) {
        // The feature flag and the stream's bit in the stream mask.
        if (!isVolumeChange() || !VolumeSettings.isBitSet(streamType, getVolumeChangeStreams())) {
            return false;
        }
        if (isVolumeChangeIgnoreRingMode()) {
            return true;
        }
        // Ring and notification change only in normal ringer mode.
        if ((streamType == AudioManager.STREAM_RING || streamType == AudioManager.STREAM_NOTIFICATION) && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return false;
        }
        return true;
    }

    public int getVolumeChangeDuration() {
        return this.preferences.getInt("volume_change_duration", 12);
    }

    public void setVolumeChangeDuration(int duration) {
        this.preferences.edit().putInt("volume_change_duration", duration).commit();
    }

    /**
     * Ring, alert and alarm each have a start and an end level, defaulting to 1 and 7; starts and
     * ends are saved by separate setters.
     */
    public int getVolumeChangeRingStart() {
        return this.preferences.getInt("volume_change_ring_start", 1);
    }

    public int getVolumeChangeRingEnd() {
        return this.preferences.getInt("volume_change_ring_end", 7);
    }

    public int getVolumeChangeAlertStart() {
        return this.preferences.getInt("volume_change_alert_start", 1);
    }

    public int getVolumeChangeAlertEnd() {
        return this.preferences.getInt("volume_change_alert_end", 7);
    }

    public int getVolumeChangeAlarmStart() {
        return this.preferences.getInt("volume_change_alarm_start", 1);
    }

    public int getVolumeChangeAlarmEnd() {
        return this.preferences.getInt("volume_change_alarm_end", 7);
    }

    /**
     * One commit for all three, so the starts are replaced together.
     */
    public void setVolumeChangeStarts(int ringStart, int alertStart, int alarmStart) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("volume_change_ring_start", ringStart);
        editor.putInt("volume_change_alert_start", alertStart);
        editor.putInt("volume_change_alarm_start", alarmStart);
        editor.commit();
    }

    public void setVolumeChangeEnds(int ringEnd, int alertEnd, int alarmEnd) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("volume_change_ring_end", ringEnd);
        editor.putInt("volume_change_alert_end", alertEnd);
        editor.putInt("volume_change_alarm_end", alarmEnd);
        editor.commit();
    }

    public int getVolumeChangeStreams() {
        // The default mask holds the ring stream only.
        return this.preferences.getInt("volume_change_streams", VolumeSettings.setBit(AudioManager.STREAM_RING, 0));
    }

    public void setVolumeChangeStreams(int streams) {
        this.preferences.edit().putInt("volume_change_streams", streams).commit();
    }

    public boolean isVolumeChangeIgnoreRingMode() {
        return this.preferences.getBoolean("volume_change_ignore_ring_mode", false);
    }

    public int getNotificationTextColor() {
        // An unset value is fetched from the theme's text colour and written back. Opaque colours
        // are negative ints, so the key's presence tells whether it is set.
        int textColor = this.preferences.getInt("notification_text_color", -1);
        // Example: the first call with nothing stored takes the theme's text colour and saves it,
        // so later calls return that saved colour even after a theme change.
        if (!this.preferences.contains("notification_text_color")) {
            textColor = ThemeColors.getThemeTextColor(context);
            this.preferences.edit().putInt("notification_text_color", textColor).commit();
        }
        return textColor;
    }

    public long getAdsActionCounter() {
        return this.preferences.getLong("PREF_ADS_ACTION_COUNTER", 0);
    }

    /**
     * Saved with apply, which writes in the background, unlike the commit used by every other
     * setter in this class.
     */
    public void setAdsActionCounter(long value) {
        this.preferences.edit().putLong("PREF_ADS_ACTION_COUNTER", value).apply();
    }
}
