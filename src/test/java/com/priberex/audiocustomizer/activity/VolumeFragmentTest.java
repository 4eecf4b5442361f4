/*
 * Tests the Volume page: six sliders on a percent scale that set their audio streams and show
 * "level/max" labels, the ringer-mode, vibrate, lock and settings buttons, and the hardware volume
 * keys handled by MainActivity. Ring and notification are linked by default, so moving either
 * slider or pressing a key moves both; with the link off each keeps its own level. The page helper
 * finds the fragment in a freshly built MainActivity, and the main looper is run after each slider
 * change so any posted label update is seen.
 */
package com.priberex.audiocustomizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VolumeFragmentTest extends AppTestBase {

    /**
     * Returns the first attached fragment of type, or fails with an AssertionError naming the type
     * if the activity holds none.
     */
    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError(type);
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void slidersSetTheirStreamsAndShowLevels() {
        View view = page(Robolectric.buildActivity(MainActivity.class).setup().get(), VolumeFragment.class).getView();
        int[] bars = {R.id.seekbar_ring, R.id.seekbar_alarm, R.id.seekbar_media, R.id.seekbar_voice, R.id.seekbar_system, R.id.seekbar_alert};
        int[] texts = {R.id.text_ring, R.id.text_alarm, R.id.text_media, R.id.text_voice, R.id.text_system, R.id.text_notify};
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION};
        // Each percent maps to the nearest level of its stream's max: 30% of 7 is 2.1 → 2, 40% is
        // 2.8 → 3, 60% of 15 is 9, 57% of 7 is 3.99 → 4, 70% is 4.9 → 5, 15% is 1.05 → 1.
        int[] percents = {30, 40, 60, 57, 70, 15};
        String[] labels = {"Ring: 2/7", "Alarm: 3/7", "Media: 9/15", "Voice call: 4/7", "System: 5/7", "Notification: 1/7"};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = view.findViewById(bars[i]);
            bar.setProgress(percents[i]);
            // The listener is also called with fromUser true, as a drag by the user would call it.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, percents[i], true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(labels[i], ((TextView) view.findViewById(texts[i])).getText().toString());
            // Pulls the level out of the label, e.g. "Media: 9/15" gives 9, and checks that the
            // stream holds it; the label doubles as the assertion message.
            int level = Integer.parseInt(labels[i].replaceAll(".* (\\d+)/.*", "$1"));
            assertEquals(labels[i], level, audio.getStreamVolume(streams[i]));
            // ring and notification are linked by default
            if (i == 0 || i == 5)
                assertEquals(level, audio.getStreamVolume(streams[5 - i]));
        }

        // unlinked, ring and notification keep their own levels when the page is shown again
        AudioPreferences.getInstance().setLinkAlertRing(false);
        // 86% of 7 is 6.02 → 6 and 43% is 3.01 → 3; if the link were still on, the second move
        // would also pull ring down to 3.
        for (int[] move : new int[][]{{R.id.seekbar_ring, 86}, {R.id.seekbar_alert, 43}}) {
            SeekBar bar = view.findViewById(move[0]);
            bar.setProgress(move[1]);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, move[1], true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A new activity builds the page afresh, so these labels show the levels left by the moves
        // above.
        view = page(Robolectric.buildActivity(MainActivity.class).setup().get(), VolumeFragment.class).getView();
        assertEquals("Ring: 6/7", ((TextView) view.findViewById(R.id.text_ring)).getText().toString());
        assertEquals("Notification: 3/7", ((TextView) view.findViewById(R.id.text_notify)).getText().toString());
    }

    @Test
    public void buttonsCycleRingerSetVibrateLockAndOpenSettings() {
        // show_notification is turned on so that locking the volume posts notification 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_notification", true).commit();
        View view = page(Robolectric.buildActivity(MainActivity.class).setup().get(), VolumeFragment.class).getView();
        // Each tap moves the ringer one step: normal to vibrate, vibrate to silent, then silent
        // back to normal.
        for (int mode : new int[]{AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL}) {
            view.findViewById(R.id.volume_mode_button).performClick();
            assertEquals(mode, audio.getRingerMode());
        }
        view.findViewById(R.id.volume_vibrate_ring_checkbox).performClick();
        // The default of 0 makes this check fail if the checkbox wrote nothing.
        assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cleared so that notification 1 found below must come from the
        // lock tap.
        notifications.cancelAll();
        view.findViewById(R.id.volume_lock_volume_button).performClick();
        assertEquals(true, AudioPreferences.getInstance().isLockVolume());
        assertEquals("Volume locked", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(notifications).getNotification(1));
        // A second tap turns the lock off again.
        view.findViewById(R.id.volume_lock_volume_button).performClick();
        assertEquals(false, AudioPreferences.getInstance().isLockVolume());
        assertEquals("Volume unlocked", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.volume_system_settings_button).performClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void volumeKeysStepRingAndLinkedNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Flags 0 means no volume UI is shown for this direct change.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Ring level 4 of 7 shows as 57 on the percent slider, since 4/7 is 57.1%.
        assertEquals(57, ((SeekBar) page(activity, VolumeFragment.class).getView().findViewById(R.id.seekbar_ring)).getProgress());
        // Two down presses take ring from 4 to 2, and notification follows because the link is on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
