/*
 * Base for AppCompat screens that applies the theme chosen in AudioPreferences, owns an AdManager
 * for the activity's lifetime, and keeps ads in step with resume and pause. The helper exists from
 * onCreate until onDestroy nulls it, so getHelper returns null after destruction.
 */
package com.priberex.audiocustomizer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

/**
 * A base activity that defers the necessary functionality to the helper class
 */
public class BaseActivity extends AppCompatActivity {

    private AdManager helper;
    /**
     * Shared by every BaseActivity instance: true from an onResume until the next onPause of
     * whichever activity ran last.
     */
    public static boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(AudioPreferences.getInstance().getThemeResId());
        helper = new AdManager(this);
    }

    public AdManager getHelper() {

        return helper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        helper.resumeAds();
        helper.refreshBanner();
    }

    @Override
    protected void onPause() {
        resumed = false;
        helper.pauseAds();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        helper.release();

        helper = null;
        super.onDestroy();
    }

    /**
     * Returns false only when profile names are shown and the active profile id is negative; with
     * names hidden it returns true without checking the profile. For example, id -1 with names
     * shown sets the title to the current-profile label, a space and the name, and returns false.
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
