/*
 * Tests the media page. Its three buttons show the titles of the current default sounds. A pick
 * from PickerActivity becomes the system default, while an empty result leaves the default alone
 * and reports an error. The clock button needs an installed clock activity. A profile opened as a
 * dialog keeps picks in its own values without touching the system sound. A recording can be
 * assigned to several uses at once and then appears on the history page. FakeMediaStore supplies a
 * title for each media uri, and activity results are fed back through receiveResult on the
 * activity shadow.
 */
package com.priberex.audiocustomizer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.ProfileHelperTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.gg.ringtonepicker.PickerActivity;
import ru.gg.ringtonepicker.RingtonePickerTest;
import ru.gg.ringtonepicker.RingtonePickerTest.FakeMediaStore;

public class MediaFragmentTest extends AppTestBase {

    private static final String MEDIA = "content://media/";
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the system default for a type directly, independent of what the fragment shows.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    @Test
    public void buttonsShowDefaultsAndPickedSoundBecomesDefault() {
        FakeMediaStore.register();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++)
            RingtoneManager.setActualDefaultRingtoneUri(context, types[i], Uri.parse(MEDIA + "internal/audio/media/" + "134".charAt(i)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View view = VolumeFragmentTest.page(activity, MediaFragment.class).getView();
        assertEquals("Bell Chime Wake", text(view, R.id.ringtoneButton) + " " + text(view, R.id.notificationButton) + " " + text(view, R.id.alarmButton));

        view.findViewById(R.id.ringtoneButton).performClick();
        // The picker is started explicitly and receives the current ringtone uri, internal media
        // 1, under ARG_RINGTONE_URI.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, PickerActivity.class), pick.getComponent());
        assertEquals(MEDIA + "internal/audio/media/1", pick.getStringExtra(PickerActivity.ARG_RINGTONE_URI));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PickerActivity.ARG_RINGTONE_URI, MEDIA + "external/audio/media/2"));
        // The button title is read only after pause and resume, so a refresh done in onResume is
        // included.
        controller.pause().resume();
        assertEquals(Uri.parse(MEDIA + "external/audio/media/2"), sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Alpha", text(view, R.id.ringtoneButton));

        view.findViewById(R.id.alarmButton).performClick();
        // A result with no uri extra leaves the alarm at internal media 4 and shows
        // error_set_ringtone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(context.getString(R.string.error_set_ringtone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Uri.parse(MEDIA + "internal/audio/media/4"), sound(RingtoneManager.TYPE_ALARM));

        view.findViewById(R.id.media_open_clock_button).performClick();
        // With no clock activity installed, the click only shows a toast. Once a deskclock
        // AlarmClock activity is registered with the package manager, the same click starts it by
        // explicit component.
        assertEquals(context.getString(R.string.open_alarm_app_error), ShadowToast.getTextOfLatestToast());
        ActivityInfo clock = new ActivityInfo();
        clock.packageName = "com.android.deskclock";
        clock.name = "com.android.deskclock.AlarmClock";
        shadowOf(context.getPackageManager()).addOrUpdateActivity(clock);
        view.findViewById(R.id.media_open_clock_button).performClick();
        assertEquals(new ComponentName(clock.packageName, clock.name), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void profileGivenAsArgumentsTakesThePickInsteadOfTheSystem() {
        FakeMediaStore.register();
        Uri ring = Uri.parse(MEDIA + "internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ring);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The profile named Car has ProfileHelperTest.RING as its ringtone, and the picker
        // receives that instead of the system's media 1.
        MediaFragment media = MediaFragment.newInstanceWithValues(ProfileHelperTest.profile("Car", 0, 2, 5, 0, 0));
        // The fragment is shown as a dialog, and the idle lets it create its view before getView
        // is used.
        media.show(activity.getSupportFragmentManager(), "media");
        shadowOf(Looper.getMainLooper()).idle();
        media.getView().findViewById(R.id.ringtoneButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileHelperTest.RING, pick.getStringExtra(PickerActivity.ARG_RINGTONE_URI));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PickerActivity.ARG_RINGTONE_URI, MEDIA + "external/audio/media/2"));
        controller.pause().resume();
        assertEquals("Alpha", text(media.getView(), R.id.ringtoneButton));
        // The pick changes only the profile values and the button title, so the system ringtone is
        // still media 1.
        assertEquals(ring, sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void recordedSoundGetsChosenUsesAndJoinsTheHistory() throws Exception {
        FakeMediaStore.register();
        Uri notification = Uri.parse(MEDIA + "internal/audio/media/3");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, notification);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = VolumeFragmentTest.page(activity, MediaFragment.class).getView();
        // The record button fires the sound-recorder action, and its result carries the new
        // sound's uri as the intent data.
        view.findViewById(R.id.recordButton).performClick();
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.getAction());
        Uri memo = Uri.parse(MEDIA + "external/audio/media/7");
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(memo));
        AlertDialog uses = ShadowAlertDialog.getLatestAlertDialog();
        // Items 0 and 2 of the uses dialog are ringtone and alarm, so the notification keeps its
        // earlier default, media 3.
        shadowOf(uses).clickOnItem(0);
        shadowOf(uses).clickOnItem(2);
        uses.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(memo, sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(memo, sound(RingtoneManager.TYPE_ALARM));
        assertEquals(notification, sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Memo", text(view, R.id.ringtoneButton));

        // The history list is looked up before switching to page 3, and await then waits for it to
        // fill.
        ListView history = VolumeFragmentTest.page(activity, HistoryFragment.class).getView().findViewById(R.id.history_list);
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        RingtonePickerTest.await(() -> history.getCount() > 0);
        // Ringtone and alarm are marked, matching the two uses chosen above.
        assertEquals("Memo+-+;", HistoryFragmentTest.rows(history));
    }
}
