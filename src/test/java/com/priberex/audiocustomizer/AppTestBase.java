/*
 * Base class for the app's Robolectric tests. Its @After hook clears the singletons, the cached
 * VolumeSettings values and the activity flags, so each test starts the way a fresh process would.
 */
package com.priberex.audiocustomizer;

import com.priberex.audiocustomizer.activity.BaseActivity;
import com.priberex.audiocustomizer.activity.MainActivity;
import com.priberex.audiocustomizer.billing.BillingHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import ru.gg.lib.core.PromoManager;

/**
 * Robolectric starts AudioApp before every test and keeps statics between the tests of one
 * sandbox: the statics that the app keeps on purpose are put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetStatics() throws Exception {
        setStatic(AudioPreferences.class, "instance", null);
        setStatic(PromoManager.class, "instance", null);
        setStatic(VolumeSettings.class, "notificationVolume", 0);
        setStatic(VolumeSettings.class, "ringVolume", 0);
        // The five saved ringer, alarm and alert values go back to -1, while the two volumes above
        // go back to 0.
        for (String name : new String[]{"ringerSavedVolume", "alarmSavedVolume", "alertSavedVolume", "ringerSavedMode", "alertSavedMode"})
            setStatic(VolumeSettings.class, name, -1);
        setStatic(VolumeSettings.class, "profileValues", null);
        setStatic(VolumeSettings.class, "maxVolumes", null);
        MainActivity.isActive = false;
        BaseActivity.resumed = false;
        BillingHelper.recordOwnedItemForTest(null);
    }

    /**
     * Private static fields are reached through reflection, and setAccessible is needed for that.
     * set with a null receiver works only because the field is static. Boxed 0 and -1 unbox into
     * int fields. If a field is renamed, getDeclaredField throws NoSuchFieldException and every
     * test fails in teardown.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
