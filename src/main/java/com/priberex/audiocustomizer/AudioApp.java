/*
 * Sets up app-wide services once per process when the Application is created.
 * AudioPreferences.init must come before the lines that call getInstance, which restore saved
 * volumes through VolumeSettings and set the locale from the stored language.
 */
package com.priberex.audiocustomizer;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.MobileAds;
import com.priberex.audiocustomizer.data.DatabaseHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;

import io.fabric.sdk.android.Fabric;
import ru.gg.lib.core.AppInitializer;
import ru.gg.lib.utils.EnvironmentSetup;
import ru.gg.lib.utils.LocaleHelper;

public class AudioApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setAppContext(getApplicationContext());
        // Crash reporting and Answers start through Fabric before the remaining setup steps run.
        Fabric.with(this, new Crashlytics(), new Answers());
        EnvironmentSetup.init();
        AnalyticsHelper.init(this);
        AudioPreferences.init(this);
        AudioPreferences.getInstance().restoreVolumes();
        LocaleHelper.setLocale(getBaseContext(), AudioPreferences.getInstance().getLanguage());
        AppInitializer.init(this);
        VolumeSettings.initMaxVolumes(this);
        DatabaseHelper.init(this);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }
}
