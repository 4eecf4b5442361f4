/*
 * Launches MainActivity the way the launcher does and checks the start-up side effects, the four
 * pages and the title. It then checks the start-counter dialogs: the rate prompt, the remove-ads
 * offer together with what's new, and the social dialog once ads are bought. Each start idles the
 * main looper so that dialogs and posted work appear before the asserts. The counter lives in
 * default SharedPreferences under PROMO_APP_START_COUNTER and is seeded one below the start under
 * test.
 */
package com.priberex.audiocustomizer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.DatabaseHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;
import com.priberex.audiocustomizer.service.AudioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.gg.lib.core.PromoManager;
import ru.gg.lib.social.SocialDialog;

public class MainActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup runs the activity through create, start, resume and visible; the idle afterwards
     * flushes work that those callbacks post.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Unlike a bare class intent, this intent carries the MAIN action and LAUNCHER category.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void startInitialisesAppAndShowsPages() {
        prefs.edit().putBoolean("show_notification", true).commit();
        ActivityController<MainActivity> controller = start(launcher());
        MainActivity activity = controller.get();

        assertEquals(-1, VolumeSettings.getNotificationVolume());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(100, VolumeSettings.volumeToPercent(1, am.getStreamMaxVolume(AudioManager.STREAM_RING)));
        assertTrue(DatabaseHelper.getInstance().isOpen());
        assertEquals(1, PromoManager.getInstance().getStartCounter());
        // AudioService is started, and an ongoing notification with id 1 is posted, because
        // show_notification was set before launch.
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification status = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        String[] titles = {"Volume", "Media", "Profile", "Added items"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("Audio Customizer", activity.getSupportActionBar().getTitle());

        // A name and a non-zero id are stored, and show_profile_name is turned on. Pause and
        // resume let the title be rebuilt. No asterisk appears because an id is set.
        AudioPreferences.getInstance().setActiveProfileName("Home");
        AudioPreferences.getInstance().setActiveProfileId(3);
        prefs.edit().putBoolean("show_profile_name", true).commit();
        controller.pause().resume();
        assertEquals("Current profile: Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void seventhStartOffersRemoveAdsAndNewVersionShowsWhatsNew() {
        // Counter 6 makes this the seventh start. With saved_version at 0, what's new is also
        // shown, and afterwards the stored version reads 1.
        prefs.edit().putInt("PROMO_APP_START_COUNTER", 6).putInt("saved_version", 0).commit();
        MainActivity activity = start(launcher()).get();
        // Several dialogs are shown at once, so the remove-ads offer is found by its message
        // rather than by taking the latest dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (app.getString(R.string.ads_dialog_text).equals(shadowOf((AlertDialog) dialog).getMessage())) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The offer's positive button opens PreferencesActivity with extra_remove_ads set to true.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_remove_ads", false));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("whats_new"));
        assertEquals(1, prefs.getInt("saved_version", 0));
    }

    @Test
    public void fifthStartRatesThemeRestartIsNotCountedPurchaseSkipsAds() {
        // Counter 4 makes the first start the fifth, which brings up the rate dialog.
        prefs.edit().putInt("PROMO_APP_START_COUNTER", 4).commit();
        ActivityController<MainActivity> first = start(launcher());
        assertEquals(app.getString(R.string.rate_dialog_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        first.get().finish();
        first.pause().stop().destroy();
        // A start carrying theme_changed leaves the counter at 5, so a theme restart is not
        // counted as a start.
        start(new Intent(app, MainActivity.class).putExtra("theme_changed", true));
        assertEquals(5, PromoManager.getInstance().getStartCounter());

        // With ads bought, start 14 is counted and its latest dialog is a SocialDialog instead of
        // an ads offer.
        prefs.edit().putInt("PROMO_APP_START_COUNTER", 13).commit();
        AudioPreferences.getInstance().setPurchaseAds(true);
        start(launcher());
        assertEquals(14, PromoManager.getInstance().getStartCounter());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SocialDialog);
    }
}
