/*
 * Drives PickerActivity end to end over the fake media store from RingtonePickerTest. It lists the
 * sounds, previews a tapped one, confirms it, and returns a file chosen through the browse button.
 * Each test swaps RxJava's io scheduler: a TestScheduler lets the progress dialog be seen before
 * loading runs, and a trampoline runs the work at once. The After hook restores the default
 * schedulers for later tests. Results are read from the activity shadow as "code uri" strings.
 */
package ru.gg.ringtonepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;

import com.priberex.audiocustomizer.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

public class PickerActivityTest extends AppTestBase {

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /**
     * Launches the activity with the current ringtone URI in the ARG_RINGTONE_URI extra; the
     * second test passes null.
     */
    private static PickerActivity start(String current) {
        return Robolectric.buildActivity(PickerActivity.class, new Intent().putExtra(PickerActivity.ARG_RINGTONE_URI, current)).setup().get();
    }

    private static String result(Activity activity) {
        return shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent().getStringExtra(PickerActivity.ARG_RINGTONE_URI);
    }

    @Test
    public void listsSoundsPreviewsTapAndReturnsIt() throws Exception {
        RingtonePickerTest.FakeMediaStore.register();
        // Loading waits on this scheduler until triggerActions, which keeps the progress dialog
        // showing at the first check.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer that is created, so the first one can be checked after the
        // tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PickerActivity activity = start("content://media/internal/audio/media/3");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        io.triggerActions();
        // Results arrive on the main thread after the io work, so await idles the looper until the
        // dialog has closed.
        RingtonePickerTest.await(() -> !progress.isShowing());
        ListView list = activity.findViewById(R.id.picker_list);
        // Six rows in the loader's order: Alpha, Bell, Chime, Wake, Band - Song, file6.ogg. Memo
        // has no type flag and is left out.
        assertEquals(6, list.getCount());
        assertEquals("Chime", ((Ringtone) list.getItemAtPosition(2)).getName());
        // The current URI internal/audio/media/3 is Chime, the third row at position 2, so it
        // comes up checked.
        assertEquals(2, list.getCheckedItemPosition());

        // Position 5 is file6.ogg, external id 6, whose URI the OK button must return.
        shadowOf(list).performItemClick(5);
        // register gives every data source media info, which ShadowMediaPlayer needs before a
        // player can be prepared and started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        activity.findViewById(R.id.picker_ok_button).performClick();
        assertEquals(Activity.RESULT_OK + " content://media/external/audio/media/6", result(activity));
    }

    @Test
    public void browsedFileReturnsItsMediaUriOrToastsTheFailure() throws Exception {
        RingtonePickerTest.FakeMediaStore store = RingtonePickerTest.FakeMediaStore.register();
        // The trampoline runs io work immediately on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        PickerActivity activity = start(null);
        activity.findViewById(R.id.picker_browse_button).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        // Browse is expected to request any audio file through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", browse.getAction() + " " + browse.getType());
        // The fake scan returns no URI for a path that does not end in .mp3, so the picker must
        // toast the scan error and stay open.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.txt")));
        RingtonePickerTest.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.picker_error_scan), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This provider's external_files path resolves under external storage and ends in .mp3, so
        // the fake scan answers media/9, which becomes the result.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.fileexplorer.myprovider/external_files/Music/new.mp3")));
        RingtonePickerTest.await(activity::isFinishing);
        assertTrue(store.scanned.endsWith("/Music/new.mp3"));
        assertEquals(Activity.RESULT_OK + " content://media/external/audio/media/9", result(activity));
    }
}
