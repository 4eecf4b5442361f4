/*
 * Checks AudioPreferences getters against values written straight into the default
 * SharedPreferences, so each test covers the default, a valid stored value and a fallback. Edits
 * use commit rather than apply, so the write is in place before the next getter reads it.
 */
package com.priberex.audiocustomizer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.priberex.audiocustomizer.data.VolumeSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AudioPreferencesTest extends AppTestBase {

    private static SharedPreferences.Editor edit() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    @Test
    public void linkModeFollowsAppSetting() {
        AudioPreferences prefs = AudioPreferences.getInstance();
        // Link mode starts at 1 and the skipped flag starts false; applySystemLinkSetting(false)
        // drops the mode to 0 and sets the skipped flag.
        assertEquals(1, prefs.getLinkMode());
        assertFalse(prefs.isLinkSettingSkipped());
        prefs.applySystemLinkSetting(false);
        assertEquals(0, prefs.getLinkMode());
        assertTrue(prefs.isLinkSettingSkipped());
    }

    @Test
    public void activeProfileNameMarksUnsavedState() {
        AudioPreferences prefs = AudioPreferences.getInstance();
        // An empty name reads back as the dash. A stored name gets a trailing asterisk until
        // setActiveProfileId(0) is called, after which it reads back bare.
        assertEquals("-", prefs.getActiveProfileName());
        prefs.setActiveProfileName("");
        assertEquals("-", prefs.getActiveProfileName());
        prefs.setActiveProfileName("Home");
        assertEquals("Home*", prefs.getActiveProfileName());
        prefs.setActiveProfileId(0);
        assertEquals("Home", prefs.getActiveProfileName());
    }

    @Test
    public void scrollApplyProfileFallsBackOnBadValue() {
        AudioPreferences prefs = AudioPreferences.getInstance();
        assertEquals(-1, prefs.getScrollApplyProfile());
        // The value is stored as a string and parsed on read. A non-numeric value such as top
        // falls back to -1 instead of throwing.
        edit().putString("scroll_apply_profile", "2").commit();
        assertEquals(2, prefs.getScrollApplyProfile());
        edit().putString("scroll_apply_profile", "top").commit();
        assertEquals(-1, prefs.getScrollApplyProfile());
    }

    @Test
    public void adjustVolumeGates() {
        AudioPreferences prefs = AudioPreferences.getInstance();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // volume_change defaults to false, so nothing is adjusted, even in normal ringer mode,
        // until it is set. Once it is set, ring qualifies with the default stream mask but alarm
        // does not.
        assertFalse(prefs.shouldAdjustVolume(AudioManager.STREAM_RING));
        edit().putBoolean("volume_change", true).commit();
        assertTrue(prefs.shouldAdjustVolume(AudioManager.STREAM_RING));
        assertFalse(prefs.shouldAdjustVolume(AudioManager.STREAM_ALARM));
        // Nesting setBit from 0 builds one mask holding the ring, notification and alarm bits.
        prefs.setVolumeChangeStreams(VolumeSettings.setBit(AudioManager.STREAM_ALARM,
                VolumeSettings.setBit(AudioManager.STREAM_NOTIFICATION, VolumeSettings.setBit(AudioManager.STREAM_RING, 0))));

        // In silent mode only the alarm stream still qualifies. volume_change_ignore_ring_mode
        // then lifts the ringer-mode check, so ring qualifies again.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(prefs.shouldAdjustVolume(AudioManager.STREAM_RING));
        assertFalse(prefs.shouldAdjustVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(prefs.shouldAdjustVolume(AudioManager.STREAM_ALARM));
        edit().putBoolean("volume_change_ignore_ring_mode", true).commit();
        assertTrue(prefs.shouldAdjustVolume(AudioManager.STREAM_RING));

        // An empty mask turns every stream off, even with volume_change and the ignore flag both
        // still true.
        prefs.setVolumeChangeStreams(0);
        assertFalse(prefs.shouldAdjustVolume(AudioManager.STREAM_RING));
    }
}
