/*
 * Drives the profile-save screen end to end under Robolectric. The main screen's first menu item
 * starts ProfileSaveActivity for a result. The test fills in its form and two dialogs, saves, and
 * checks the stored row, then hands the result back so the main list reloads. The open and close
 * helpers run the main looper after each click or dismiss, because the dialog fragments are shown
 * and removed through queued transactions.
 */
package com.priberex.audiocustomizer.activity;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.*;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import static com.priberex.audiocustomizer.activity.ProfilesFragmentTest.*;
import static com.priberex.audiocustomizer.data.ProfileHelperTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileSaveActivityTest extends AppTestBase {

    /**
     * Clicks viewId, then returns the dialog of the fragment found under tag; if the click showed
     * no DialogFragment with that tag, the cast or the null lookup fails here.
     */
    private static Dialog open(ProfileSaveActivity save, int viewId, String tag) {
        save.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) save.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void close(Dialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuSaveRefusesABlankNameStoresTheProfileReloadsAndArms() throws Exception {
        MainActivity main = launch();
        ListView list = loadedList(main, null);
        shadowOf(main).clickMenuItem(0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        ProfileSaveActivity save = Robolectric.buildActivity(ProfileSaveActivity.class, request.intent).setup().get();
        EditText name = (EditText) save.findViewById(R.id.profile_save_name_text);
        // A name of spaces only counts as blank, so the save item shows a toast and the activity
        // keeps running.
        name.setText("  ");
        shadowOf(save).clickMenuItem(0);
        assertEquals("Please enter a profile name", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isFinishing());

        name.setText("Night");
        ((CheckBox) save.findViewById(R.id.profile_save_checkbox_media)).setChecked(false);
        ((CheckBox) save.findViewById(R.id.profile_save_checkbox_schedule)).setChecked(true);
        Dialog volume = open(save, R.id.profile_save_volume_preview, "fragment_volume");
        // One tap on the mode button inside the volume dialog, which the stored row checked below
        // expects as RINGER_MODE_VIBRATE.
        volume.findViewById(R.id.volume_mode_button).performClick();
        close(volume);
        Dialog schedule = open(save, R.id.profile_save_schedule_container, "fragment_schedule");
        TimePicker picker = (TimePicker) schedule.findViewById(R.id.schedule_time_picker);
        picker.setCurrentHour(22);
        picker.setCurrentMinute(30);
        for (int i = 0; i < 7; i++)  // Monday to Sunday
            ((CheckBox) ((ViewGroup) picker.getParent()).getChildAt(i + 1)).setChecked(i == 0 || i == 2);
        close(schedule);

        shadowOf(save).clickMenuItem(0);
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // The stored time is minutes since midnight times M, here 22 * 60 + 30 = 1350.
        assertEquals(1, count("name=? AND profile_type=? AND time=? AND days=? AND ringmode=?",
                "Night", 2 | 8, (22 * 60 + 30) * M, 1 | 4, AudioManager.RINGER_MODE_VIBRATE));
        // The ringer change made in the dialog lands only in the profile; the device ringer stays
        // normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        // The current cursor is captured first so that loadedList waits for the reload the result
        // triggers, instead of returning the list as it was.
        Cursor old = cursor(list);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        assertEquals(1, loadedList(main, old).getCount());
        onlyAlarm("Night");
    }
}
