/*
 * Tests PromoManager's start counter and the stored start counts at which it offers the rate, ads
 * and social dialogs. It also covers how answers to the rate dialog change later offers, and where
 * the more-apps link opens. Each check seeds PROMO_APP_START_COUNTER in default shared preferences
 * through atStart and then asks the singleton, so the assertions rely on the manager seeing the
 * stored value. reset is called between phases before the next expectations.
 */
package ru.gg.lib.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PromoManagerTest extends AppTestBase {

    /**
     * commit writes synchronously, so the counter is stored before the singleton is asked
     * anything.
     */
    private static PromoManager atStart(int counter) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PROMO_APP_START_COUNTER", counter).commit();
        return PromoManager.getInstance();
    }

    /**
     * Clicks an AlertDialog button and drains the main looper so the click's handling has
     * finished; the cast fails on any other dialog type.
     */
    private static void click(DialogInterface dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsEachStartOnceAndRestartsANegativeCounter() {
        PromoManager promo = atStart(0);
        // Starting from 0, two calls leave the counter at 1, so a second increment without reset
        // is not counted.
        promo.incrementStartCounter();
        promo.incrementStartCounter();
        assertEquals(1, promo.getStartCounter());
        promo.reset();
        promo.incrementStartCounter();
        assertEquals(2, promo.getStartCounter());

        // With -5 stored, reset followed by one increment is expected to give 0, not -4, so a
        // negative counter restarts from zero.
        atStart(-5).reset();
        promo.incrementStartCounter();
        assertEquals(0, promo.getStartCounter());
        assertFalse(atStart(5).shouldShowRateDialog());
    }

    @Test
    public void dialogsByStartCountAndAnswers() {
        // Expected schedule by stored count: rate at 5, ads at 7 and 14, social at 11; 6 and 8
        // show none of the dialogs asked for.
        assertTrue(atStart(5).shouldShowRateDialog());
        assertFalse(atStart(5).shouldShowAdsDialog() || atStart(5).shouldShowSocialDialog());
        assertFalse(atStart(6).shouldShowRateDialog());
        assertTrue(atStart(7).shouldShowAdsDialog());
        assertFalse(atStart(7).shouldShowRateDialog() || atStart(8).shouldShowAdsDialog());
        assertTrue(atStart(11).shouldShowSocialDialog());
        assertTrue(atStart(14).shouldShowAdsDialog());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromoManager promo = atStart(10);
        // Declining the rate dialog is expected to suppress both the social offer and the later
        // ads offer at 14.
        click(promo.showRateDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(promo.shouldShowSocialDialog() || atStart(14).shouldShowAdsDialog());
        promo.reset();
        // After reset, 15 is expected to be a rate count again.
        assertTrue(atStart(15).shouldShowRateDialog());
        click(promo.showRateDialog(activity), DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the market link from R.string.market_link_app.
        assertEquals(activity.getString(R.string.market_link_app), shadowOf(activity).getNextStartedActivity().getDataString());
        promo.reset();
        // After the positive answer, the test expects no rate offer at 20.
        assertFalse(atStart(20).shouldShowRateDialog());
    }

    @Test
    public void moreAppsFallsBackToWebLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String web = activity.getString(R.string.market_link_more_fallback);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Only the web fallback URL resolves, to the fake browser; with checkActivities on,
        // starting an unresolvable intent throws, so openMoreApps must fall back to this URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // openMoreApps is expected to return true once the fallback opens.
        assertTrue(PromoManager.getInstance().openMoreApps(activity));
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
