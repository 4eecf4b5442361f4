/*
 * Tests the settings screens, which are PreferenceActivity lists, by clicking rows the way a user
 * taps them, then reading back AudioPreferences, system service state and started intents. The
 * helpers find a preference's list position, click it, idle the main looper so posted work and
 * dialogs settle, and pick items in the dialog that opens. The tests cover the main entries, theme
 * and language restarts, the accessibility service check, the volume lock and escalation
 * subscreens, and the remove-ads state driven through BillingHelper.
 */
package com.priberex.audiocustomizer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.billing.BillingHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;
import com.priberex.audiocustomizer.widget.NumberPickerDialog;
import com.priberex.audiocustomizer.widget.VolumeChangeDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class PreferencesActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioPreferences prefs = AudioPreferences.getInstance();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Clears the owned item even if an assertion failed, so a recorded purchase never reaches the
     * next test.
     */
    @After
    public void clearOwnedItems() {
        BillingHelper.recordOwnedItemForTest(null);
    }

    private static <T extends PreferenceActivity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Scans adapter positions from 0 and compares each item by identity with findPreference, so
     * the index counts every row the adapter lists.
     */
    private static int position(PreferenceActivity activity, String key) {
        int i = 0;
        while (activity.getListView().getItemAtPosition(i) != activity.findPreference(key)) i++;
        return i;
    }

    private static void click(ListView list, int i) {
        // ListView.performItemClick sends the tap to the preference's click handling without
        // needing a laid-out row view.
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(PreferenceActivity activity, String key) {
        click(activity.getListView(), position(activity, key));
    }

    private static void choose(PreferenceActivity activity, String key, int item) {
        click(activity, key);
        // The clicked list preference opens an alert dialog, and its list view is clicked by item
        // index.
        click(ShadowAlertDialog.getLatestAlertDialog().getListView(), item);
    }

    private static boolean checked(PreferenceActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Dialogs with a non-empty title are identified by that title, the others by their message.
     */
    private static CharSequence alert() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle().length() > 0 ? dialog.getTitle() : dialog.getMessage();
    }

    @Test
    public void settingsEntries() {
        prefs.setActiveProfileName("Home");
        PreferencesActivity activity = open(PreferencesActivity.class, null).get();
        click(activity, "show_profile_name");
        // The asterisk appears because the profile name was set without an id.
        assertEquals("Current profile: Home*", activity.getSupportActionBar().getTitle());
        click(activity, "about");
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(about.startsWith("Audio Customizer\nVersion: 1.0\n\nCopyright"));
        // Toggling show_notification posts the status notification and then removes it.
        click(activity, "show_notification");
        assertEquals(1, shadowOf(nm).size());
        click(activity, "show_notification");
        assertEquals(0, shadowOf(nm).size());

        click(activity, "share_app");
        // share_app starts a chooser whose EXTRA_INTENT holds the share text, and that text ends
        // with the fallback market link.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.market_link_app_fallback)));
        click(activity, "more_apps");
        assertEquals(app.getString(R.string.market_link_more), next().getDataString());
        click(activity, "contact_developer");
        assertEquals("mailto", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getScheme());
        click(activity, "lock_volume_pref");
        assertEquals(PreferencesVolumeLockActivity.class.getName(), next().getComponent().getClassName());
        click(activity, "volume_change_pref");
        assertEquals(PreferencesChangeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void themeAndLanguageRestartMain() {
        PreferencesActivity activity = open(PreferencesActivity.class, null).get();
        // Choosing theme 0, the current one, starts nothing. Theme 1 stores Skin_Dark, finishes
        // settings and restarts MainActivity with theme_changed.
        choose(activity, "theme", 0);
        assertNull(next());
        choose(activity, "theme", 1);
        assertTrue(activity.isFinishing());
        Intent restart = next();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("theme_changed", false));
        assertEquals(R.style.Skin_Dark, prefs.getThemeResId());

        // The default Locale is shared across the JVM, so it is restored in finally and the
        // language change cannot leak into later tests.
        Locale locale = Locale.getDefault();
        try {
            choose(activity, "language", 1);
            assertEquals("ru", Locale.getDefault().getLanguage());
            assertTrue(next().getBooleanExtra("theme_changed", false));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void unlinkingNeedsAccessibilityService() {
        // Ring and notification are set to different levels, 6 and 3, so the unlink can be seen
        // keeping each stream's own level.
        am.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        PreferencesActivity activity = open(PreferencesActivity.class, null).get();
        // Without the accessibility service enabled, the click shows the service prompt and
        // linking stays on.
        click(activity, "notifications_use_ring_volume");
        assertEquals("Accessibility service", alert());
        assertTrue(checked(activity, "notifications_use_ring_volume") && prefs.isLinkAlertRing());

        // Once accessibility is enabled and NotificationServiceJB is listed for the app's package,
        // the unlink goes through, and the cached notification and ring volumes keep 3 and 6.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.priberex.audiocustomizer/com.priberex.audiocustomizer.service.NotificationServiceJB");
        click(activity, "notifications_use_ring_volume");
        assertFalse(checked(activity, "notifications_use_ring_volume") || prefs.isLinkAlertRing());
        assertEquals(3, VolumeSettings.getNotificationVolume());
        assertEquals(6, VolumeSettings.getRingVolume());
        // Linking again also marks the ring stream as locked.
        click(activity, "notifications_use_ring_volume");
        assertTrue(prefs.isLinkAlertRing() && prefs.isStreamLocked(AudioManager.STREAM_RING));
    }

    @Test
    public void volumeLockSwitchAndStreamMask() {
        // Each stream has one bit at its stream number, so this mask holds the alarm stream only.
        prefs.setLockVolumeStreams(1 << AudioManager.STREAM_ALARM);
        // The file name is the package name plus _preferences, the default preferences file that
        // show_notification is read from.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("show_notification", true).commit();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<PreferencesVolumeLockActivity> controller = open(PreferencesVolumeLockActivity.class, null);
        PreferencesVolumeLockActivity activity = controller.get();
        assertFalse(checked(activity, "lock_volume_ring"));
        assertTrue(checked(activity, "lock_volume_alarm"));
        // Turning the lock on stores the current music level 5 as its profile volume and, with
        // show_notification on, posts the status notification.
        click(activity, "lock_volume");
        assertTrue(prefs.isLockVolume());
        assertEquals(5, VolumeSettings.getProfileVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, shadowOf(nm).size());

        click(activity, "lock_volume_ring");
        // The mask is read after pause, so a save made in onPause is included; the mask is then
        // the alarm bit plus the ring bit.
        controller.pause();
        assertEquals((1 << AudioManager.STREAM_ALARM) | (1 << AudioManager.STREAM_RING), prefs.getLockVolumeStreams());
        click(activity, "lock_volume");
        assertFalse(prefs.isLockVolume());
    }

    @Test
    public void escalationSettings() {
        // Ring level 5 is what the test button must restore after its run.
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        PreferencesChangeActivity activity = open(PreferencesChangeActivity.class, null).get();
        click(activity, "volume_change");
        assertTrue(prefs.isVolumeChange());
        // The alarm option needs the accessibility service, so the prompt appears and the box
        // stays unchecked.
        click(activity, "volume_change_alarm");
        assertEquals("Accessibility service", alert());
        assertFalse(checked(activity, "volume_change_alarm"));
        assertEquals("Ringtone: 1  ", activity.findPreference("volume_change_start_volume_dialog").getSummary());
        // The start levels are set directly as 1, -1 and 1 before the dialog opens.
        prefs.setVolumeChangeStarts(1, -1, 1);
        click(activity, "volume_change_start_volume_dialog");
        assertTrue(ShadowDialog.getLatestDialog() instanceof VolumeChangeDialog);
        ShadowDialog.getLatestDialog().cancel();  // saves; the hidden notification row keeps "current"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, prefs.getVolumeChangeAlertStart());
        click(activity, "volume_change_duration_dialog");
        assertTrue(ShadowDialog.getLatestDialog() instanceof NumberPickerDialog);

        // The test button sits inside the row's own view, so the row is built through the adapter
        // and the button is clicked directly.
        ListView list = activity.getListView();
        View ringTest = list.getAdapter().getView(position(activity, "volume_change_test"), null, list)
                .findViewById(R.id.buttonPrefButton1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first click drops ring to its start level 1 and schedules an alarm. The second click
        // cancels that alarm and puts ring back to 5.
        ringTest.performClick();
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        ringTest.performClick();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Clearing ring leaves the stream mask at 0, so the end volume dialog asks for a stream to
        // be selected instead of opening.
        click(activity, "volume_change_ring");
        assertEquals(0, prefs.getVolumeChangeStreams());
        click(activity, "volume_change_end_volume_dialog");
        assertEquals(app.getString(R.string.volume_change_select_stream), alert());
    }

    /**
     * The banner is the first child of ads_container.
     */
    private static int bannerVisibility(PreferenceActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.ads_container)).getChildAt(0).getVisibility();
    }

    @Test
    public void removeAdsStaysUnpaid() {
        Intent promo = new Intent(app, PreferencesActivity.class).putExtra("extra_remove_ads", true);
        // Only create runs at first, so the loading title and the disabled state can be checked
        // before billing finishes; the later idle completes it.
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, promo).create();
        Preference removeAds = controller.get().findPreference("remove_ads");
        assertEquals("Remove ads (Loading...)", removeAds.getTitle());
        assertFalse(removeAds.isEnabled());
        PreferencesActivity activity = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once handled, the extra is removed from the activity's intent.
        assertFalse(activity.getIntent().hasExtra("extra_remove_ads"));
        click(activity, "remove_ads");
        // With nothing owned, the purchase dialog is not left showing, the preference returns to
        // enabled, no purchase is stored and the banner stays visible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remove ads", removeAds.getTitle());
        assertTrue(removeAds.isEnabled());
        assertFalse(prefs.isPurchaseAds());
        assertEquals(View.VISIBLE, bannerVisibility(activity));
    }

    @Test
    public void ownedItemRemovesAds() {
        // With remove_ads recorded as owned, the screen shows ads removed, disables the
        // preference, sets result code 2 and hides the banner.
        BillingHelper.recordOwnedItemForTest("remove_ads");
        PreferencesActivity activity = open(PreferencesActivity.class, null).get();
        Preference removeAds = activity.findPreference("remove_ads");
        assertEquals("Ads removed", removeAds.getTitle());
        assertEquals(app.getString(R.string.thank_you), removeAds.getSummary());
        assertFalse(removeAds.isEnabled());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(View.GONE, bannerVisibility(activity));

        // After the record is cleared, a fresh screen shows the unpaid title, and no purchase flag
        // is stored.
        BillingHelper.recordOwnedItemForTest(null);
        assertEquals("Remove ads", open(PreferencesActivity.class, null).get().findPreference("remove_ads").getTitle());
        assertFalse(prefs.isPurchaseAds());
    }
}
