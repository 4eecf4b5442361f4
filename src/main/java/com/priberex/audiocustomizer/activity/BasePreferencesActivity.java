/*
 * Base for preference screens built on the AppCompat preference activity: it applies the saved
 * theme, loads the shared preferences layout, shows an ad banner and enables Up navigation in the
 * support action bar. Each resume refreshes the title from the active profile and resumes ads,
 * while pause and destroy pause and release them. Subclasses can prompt the user to open the
 * system accessibility settings and close that prompt later through the stored dialog reference.
 */
package com.priberex.audiocustomizer.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

public class BasePreferencesActivity extends AppCompatPreferenceActivity {

    /**
     * Holds the prompt last shown so dismissAccessibilityDialog can close it; null when none is
     * shown or it was already dismissed.
     */
    private AlertDialog accessibilityDialog = null;
    private AdManager helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the delegate and the window are
        // created.
        this.setTheme(AudioPreferences.getInstance().getThemeResId());
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_preferences);
        helper = new AdManager(this);
        helper.showBanner();
        getListView().setScrollingCacheEnabled(false);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Together these show the Up arrow, whose press reaches onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    public AdManager getHelper() {
        return helper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so a change to the active profile or to the show-name setting
        // made while this screen was paused appears on return; the returned flag is ignored here.
        updateActionBarTitle();
        helper.resumeAds();
        helper.refreshBanner();
    }

    @Override
    protected void onPause() {
        helper.pauseAds();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        helper.release();
        helper = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Home goes up to the parent activity declared for this one through NavUtils. Every other
        // id falls to the platform handling, and its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // allow users to navigate up one level in the application
                // structure.

                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * The positive button tries the accessibility settings screen and falls back to the general
     * settings screen if no activity handles that intent. If neither exists, nothing happens. The
     * negative button only closes the dialog. Each call builds a new dialog and replaces the
     * stored reference.
     */
    protected void showAccessibilityDialog() {
        accessibilityDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.accesibility_service)
                .setMessage(getString(R.string.accesibility_notice) + "\n\n"
                        + getString(R.string.would_like_do_now))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    startActivity(new Intent(
                                            Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                } catch (ActivityNotFoundException e1) {
                                    try {
                                        startActivity(new Intent(
                                                Settings.ACTION_SETTINGS));
                                    } catch (ActivityNotFoundException e2) {
                                        // ignore
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.no, null).create();
        accessibilityDialog.show();

    }

    /**
     * Does nothing when no prompt is stored; clearing the field makes a second call a no-op.
     */
    protected void dismissAccessibilityDialog() {
        if (null != accessibilityDialog) {
            accessibilityDialog.dismiss();
            accessibilityDialog = null;
        }
    }

    /**
     * Same rule as in BaseActivity: returns false only when the profile name is shown and the
     * active profile id is below zero, for example -1; otherwise returns true.
     */
    protected boolean updateActionBarTitle() {
        boolean profileActive = true;
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (!AudioPreferences.getInstance().isShowProfileName()) {
            actionBar.setTitle(getString(R.string.app_name));

        } else {
            String profileName = AudioPreferences.getInstance().getActiveProfileName();
            long profileId = AudioPreferences.getInstance().getActiveProfileId();
            actionBar.setTitle(getString(R.string.current_profile) + " " + profileName);
            if (profileId < 0) {
                profileActive = false;
            }

        }
        return profileActive;

    }
}
