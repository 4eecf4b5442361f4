/*
 * Checks the launcher-shortcut entry point: ProfileShortcutActivity is started with an intent
 * carrying a profile id, applies that profile and finishes at once. An id with no row must leave
 * the volume, the active profile and the service untouched and only show a failure toast. A valid
 * id sets the volume, records the active profile, starts AudioService and makes the Profiles list
 * draw that row bold.
 */
package com.priberex.audiocustomizer.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.service.AudioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.media.AudioManager.STREAM_MUSIC;
import static com.priberex.audiocustomizer.data.ProfileHelperTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileShortcutActivityTest extends AppTestBase {

    private static ProfileShortcutActivity start(long profileId) {
        // The id travels as an int extra, so the long row id is narrowed here, matching the int
        // the Profiles page puts in its shortcut.
        Intent intent = new Intent("com.priberex.audiocustomizer.PROFILE_SHORTCUT_ACTION")
                .setClassName(RuntimeEnvironment.getApplication(), ProfileShortcutActivity.class.getName())
                .putExtra("EXTRA_PROFILE_ID", (int) profileId);
        return Robolectric.buildActivity(ProfileShortcutActivity.class, intent).setup().get();
    }

    @Test
    public void shortcutAppliesItsProfileAndClosesOrToastsAnUnknownId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int music = audio().getStreamVolume(STREAM_MUSIC);
        insert(profile("Library", 3, 1, 1, 0, 0));
        long car = insert(profile("Car", 3, 2, 5, 0, 0));
        // car + 1 is one past the last inserted row id, so no profile has it.
        assertTrue(start(car + 1).isFinishing());
        assertEquals("Could not apply the profile", ShadowToast.getTextOfLatestToast());
        assertEquals(music, audio().getStreamVolume(STREAM_MUSIC));
        assertNull(shadowOf(app).getNextStartedService());

        assertTrue(start(car).isFinishing());
        assertEquals(5, audio().getStreamVolume(STREAM_MUSIC));
        assertEquals("Profile Car activated", ShadowToast.getTextOfLatestToast());
        assertEquals(car, AudioPreferences.getInstance().getActiveProfileId());
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the Profiles page shows Car's row as the active one
        ListView list = ProfilesFragmentTest.loadedList(ProfilesFragmentTest.launch(), null);
        // Car was inserted second, so its row is at position 1.
        assertTrue(ProfilesFragmentTest.bold(list, 1));
        assertFalse(ProfilesFragmentTest.bold(list, 0));
    }
}
