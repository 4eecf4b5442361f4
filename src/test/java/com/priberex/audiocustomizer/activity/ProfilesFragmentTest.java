/*
 * Exercises the Profiles page of MainActivity, whose list is filled by a cursor loaded in the
 * background. The helpers here are shared with the other activity tests: launch starts the app
 * through its launcher intent, loadedList waits for a fresh cursor, and bold reads whether a row
 * is drawn as the active profile. One test taps rows to apply profiles. The other walks the
 * long-press menu through shortcut, edit, disable, enable and delete, and waits for a reload after
 * each change that alters the list.
 */
package com.priberex.audiocustomizer.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.widget.CursorAdapter;
import android.widget.*;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.List;

import static com.priberex.audiocustomizer.data.ProfileHelperTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesFragmentTest extends AppTestBase {

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Building from the package's launcher intent gives the activity the same intent it gets
        // when started from the home screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Cursor cursor(ListView list) {
        return ((CursorAdapter) list.getAdapter()).getCursor();
    }

    /** The Profiles page's list, once its background load has replaced the cursor old. */
    public static ListView loadedList(MainActivity main, Cursor old) throws InterruptedException {
        ListView list = (ListView) main.findViewById(R.id.profiles_list);
        // Polls up to 500 times with a 10 ms sleep, about five seconds, and runs queued
        // main-looper work each time so the loader's result can be delivered; passing null waits
        // for the first cursor. On timeout the list is returned anyway and the caller's next
        // assertion fails.
        for (int i = 0; i < 500 && cursor(list) == old; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    static boolean bold(ListView list, int position) {
        // Gets a fresh row view from the adapter for position and checks its name's typeface; a
        // null typeface counts as not bold.
        TextView name = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.profiles_item_name);
        return name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static ShadowAlertDialog longPress(ListView list) {
        // Calls the long-click listener directly for position 0 with a null view and returns the
        // shadow of the menu dialog it opened, so every long press here targets the first row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void tapAppliesAProfileAndADisabledOneIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager am = audio();
        insert(profile("Home", 3, 1, 1, 0, 0));
        long work = insert(profile("Work", 3, 2, 3, 0, 0));
        insert(profile("Off", 3, 3, 5, 0, 0));
        insert(profile("Draft", 3, 4, 6, 0, 0));
        MainActivity main = launch();
        ListView list = loadedList(main, null);
        // Four rows are inserted but only three appear, so one of them is left out of the list.
        assertEquals(3, list.getCount());
        // Before any tap, row 0 is already drawn bold.
        assertTrue(bold(list, 0));

        Cursor old = cursor(list);
        // Tapping the second row applies Work: the checks below expect music volume 3, the vibrate
        // ringer, vibrate-when-ringing on, RING as the default ringtone, a 300 ms vibration, and
        // the stored active id and name.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1));
        assertEquals(Uri.parse(RING), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Profile Work activated", ShadowToast.getTextOfLatestToast());
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(work, AudioPreferences.getInstance().getActiveProfileId());
        assertEquals("Work", AudioPreferences.getInstance().getActiveProfileName());
        // the broadcast makes MainActivity reload the page, where the stored active row is bold
        loadedList(main, old);
        assertTrue(bold(list, 1));
        assertFalse(bold(list, 0));

        // The row at position 2 is disabled, so tapping it only shows a toast and Work stays
        // active.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals("This profile is disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(work, AudioPreferences.getInstance().getActiveProfileId());
    }

    @Test
    public void longPressMakesAShortcutEditsDisablesEnablesAndDeletes() throws Exception {
        long home = insert(profile("Home", 3, 1, 1, 0, 0));
        insert(profile("Work", 3, 2, 3, 0, 0));
        MainActivity main = launch();
        ListView list = loadedList(main, null);

        // The menu items are indexed 0 edit, 1 delete, 2 disable or enable, and 3 shortcut; the
        // shortcut goes out as the launcher's INSTALL_SHORTCUT broadcast, so the last broadcast is
        // read.
        longPress(list).clickOnItem(3);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Home", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ProfileShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(home, shortcut.getIntExtra("EXTRA_PROFILE_ID", -1));

        // edit: the active profile's row is updated, and its name refreshed
        longPress(list).clickOnItem(0);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        // Edit uses request code 2, while the save item on the main screen uses 1.
        assertEquals(2, edit.requestCode);
        ProfileSaveActivity save = Robolectric.buildActivity(ProfileSaveActivity.class, edit.intent).setup().get();
        assertEquals("Edit profile", save.getSupportActionBar().getTitle());
        ((EditText) save.findViewById(R.id.profile_save_name_text)).setText("Office");
        shadowOf(save).clickMenuItem(0);
        // The edit rewrites the same row id and the row count stays at 2, so editing inserts
        // nothing.
        assertEquals(1, count("_id=? AND name=? AND state=1", home, "Office"));
        assertEquals(2, count(null));
        // Home is the active profile here, so its stored active name follows the rename.
        assertEquals("Office", AudioPreferences.getInstance().getActiveProfileName());

        // Item 2 reads Disable while the row is enabled and Enable after; state 3 marks the row
        // disabled and 2 enabled, and each pass waits for the reload before the next long press.
        for (String toggle : new String[]{"Disable", "Enable"}) {
            Cursor old = cursor(list);
            ShadowAlertDialog menu = longPress(list);
            assertEquals(toggle, menu.getItems()[2].toString());
            menu.clickOnItem(2);
            assertEquals(1, count("_id=? AND state=?", home, toggle.equals("Disable") ? 3 : 2));
            loadedList(main, old);
        }

        Cursor old = cursor(list);
        longPress(list).clickOnItem(1);
        assertEquals(0, count("_id=?", home));
        // Delete removes Home, and the reloaded list drops to one row.
        assertEquals(1, loadedList(main, old).getCount());
    }
}
