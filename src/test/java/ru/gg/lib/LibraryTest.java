/*
 * Exercises helpers from the app and the ru.gg.lib library under Robolectric: the event bus
 * helper, the intent factory's class substitution, and the what's-new, social and progress dialogs
 * shown from MainActivity. It also covers the analytics and crash-report hooks, whose output lands
 * in the Android log. Dialog checks use ShadowDialog.getLatestDialog and idle the main looper
 * after each show or dismiss, so posted work has run before the assertion. Log checks read
 * ShadowLog by tag, so they depend on the tags that the Tracker and Crashlytics classes write
 * with.
 */
package ru.gg.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.EventBusHelper;
import com.priberex.audiocustomizer.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.gg.lib.core.PromoManager;
import ru.gg.lib.utils.IntentFactory;
import ru.gg.ringtonepicker.dialog.ProgressDialogFragment;

public class LibraryTest extends AppTestBase {

    /**
     * Records every string passed to onEvent, in arrival order, so the test can compare exactly
     * what was delivered.
     */
    public static class Subscriber {
        final List<String> events = new ArrayList<>();

        public void onEvent(String event) {
            events.add(event);
        }
    }

    /**
     * Empty classes used only as arguments to IntentFactory; the test expects a request for Screen
     * to resolve to ScreenExtended.
     */
    static class Screen {
    }

    static class ScreenExtended {
    }

    /**
     * Runs every task queued on the main looper, such as click handlers and posted fragment work,
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventBusHelperDeliversToRegisteredSubscribersOnly() {
        Subscriber subscriber = new Subscriber();
        EventBusHelper.register(subscriber);
        EventBusHelper.post("first");
        // After unregistering, "second" must not arrive, so the list must hold exactly one
        // element.
        EventBusHelper.unregister(subscriber);
        EventBusHelper.post("second");
        assertEquals(List.of("first"), subscriber.events);
    }

    @Test
    public void intentFactoryPrefersExtendedClass() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the base class and the extended class must resolve to ScreenExtended, so an already
        // extended class stays unchanged.
        assertEquals(ScreenExtended.class.getName(), IntentFactory.createIntent(app, Screen.class).getComponent().getClassName());
        assertEquals(ScreenExtended.class.getName(), IntentFactory.createIntent(app, ScreenExtended.class).getComponent().getClassName());
    }

    @Test
    public void dialogsShowAndClose() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores saved_version as 0 with a synchronous commit before the activity starts; the test
        // then expects MainActivity to show the what's-new dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("saved_version", 0).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        assertEquals(app.getString(com.priberex.audiocustomizer.R.string.whats_new), shadowOf(whatsNew).getTitle().toString());
        // The neutral button is expected to close the dialog; idling runs any dismissal that was
        // posted to the looper.
        whatsNew.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(whatsNew.isShowing());

        Dialog social = PromoManager.getInstance().showSocialDialog(activity);
        assertTrue(social.isShowing());
        // This R is ru.gg.lib.R, the library's resources, unlike the fully qualified app R used
        // for the title above.
        social.findViewById(R.id.social_fb_button).performClick();
        // The shadow records started intents instead of launching them; the Facebook button must
        // produce ACTION_VIEW with an fb: URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("fb", started.getData().getScheme());
        social.dismiss();
        assertFalse(social.isShowing());

        // Companion is the Kotlin companion object, reached from Java by that name.
        ProgressDialogFragment.Companion.show(activity);
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ProgressDialogFragment.Companion.dismiss(activity);
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void analyticsAndCrashReportsReachStandIns() {
        AnalyticsHelper.trackButtonClick("lib_test");
        // Takes the newest Analytics entry, so earlier hits do not matter; an empty log would
        // throw IndexOutOfBoundsException here.
        ShadowLog.LogItem hit = ShadowLog.getLogsForTag("Analytics").get(ShadowLog.getLogsForTag("Analytics").size() - 1);
        assertTrue(hit.msg, hit.msg.contains("label=lib_test") && hit.msg.contains("action=button_click"));

        // Showing the progress dialog after the activity stopped fails; the error goes to the crash reporter.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop();
        ProgressDialogFragment.Companion.show(controller.get());
        // Exactly one entry is expected, at error level with the IllegalStateException attached;
        // the Crashlytics class's logException writes entries in this form.
        List<ShadowLog.LogItem> crashes = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(1, crashes.size());
        assertEquals(Log.ERROR, crashes.get(0).type);
        assertTrue(crashes.get(0).throwable instanceof IllegalStateException);
    }
}
