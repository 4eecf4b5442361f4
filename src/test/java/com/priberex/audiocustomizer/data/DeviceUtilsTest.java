/*
 * Checks DeviceUtils.isAccessibilityServiceEnabled against the secure settings. It must report
 * true only when accessibility is switched on and the colon-separated enabled-services list holds
 * this app's NotificationServiceJB entry.
 */
package com.priberex.audiocustomizer.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.priberex.audiocustomizer.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceUtilsTest extends AppTestBase {

    @Test
    public void accessibilityServiceIsFoundInTheEnabledList() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The package half is written in upper case, and a later check still expects a match, so
        // the package is compared without regard to case.
        String jb = "COM.PRIBEREX.AUDIOCUSTOMIZER/com.priberex.audiocustomizer.service.NotificationServiceJB";
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service:" + jb);
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // The entry is listed but the master switch is 0, so the result is false.
        assertFalse(DeviceUtils.isAccessibilityServiceEnabled());

        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(DeviceUtils.isAccessibilityServiceEnabled());
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.priberex.audiocustomizer/com.priberex.audiocustomizer.service.NotificationServicePreJB");
        // Only the PreJB service is listed, and that does not count.
        assertFalse(DeviceUtils.isAccessibilityServiceEnabled());
        // A null list also yields false.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, null);
        assertFalse(DeviceUtils.isAccessibilityServiceEnabled());
    }
}
