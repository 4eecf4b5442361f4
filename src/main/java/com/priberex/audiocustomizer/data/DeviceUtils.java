/*
 * Wraps platform calls whose behaviour depends on the device or OS release, all reaching the
 * Android context through the AudioPreferences singleton. One method checks whether this app's
 * accessibility service is switched on in secure settings. Another probes a fixed list of known
 * clock apps and builds a launch or chooser intent from those installed. The last loads a drawable
 * resource and rescales it by separate width and height factors; the methods share no state and
 * need no call order.
 */
package com.priberex.audiocustomizer.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import com.priberex.audiocustomizer.AudioPreferences;

import java.util.ArrayList;
import java.util.List;

/*
 * Audio Customizer
 * 
 * Utility class that contains code that is hardware or OS dependent.
 */
public class DeviceUtils {
	public static boolean isAccessibilityServiceEnabled() {
		// The component to look for depends on the API level: releases before Jelly Bean use the
		// PreJB service class and later ones the JB class.
		String service =
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
					? "com.priberex.audiocustomizer/com.priberex.audiocustomizer.service.NotificationServicePreJB"
					: "com.priberex.audiocustomizer/com.priberex.audiocustomizer.service.NotificationServiceJB");
		// Stays 0 when the setting does not exist, so a missing setting reads as accessibility
		// being off.
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					AudioPreferences.getInstance().getContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(
					AudioPreferences.getInstance().getContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
			   	// The setting lists enabled services as package/class names joined by colons; each
			   	// one is compared case-insensitively with the expected component, and the first
			   	// match returns true.
			   	while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();

			        if (accessabilityService.equalsIgnoreCase(service))	{
			        	return true;
			   		}
				}
			}
		}
		return false;
			
	}

    public static Intent createAlarmClockIntent() {
        PackageManager pm = AudioPreferences.getInstance().getContext().getPackageManager();
        // Each row holds a label, a package and an activity class; a row is kept only if that
        // activity resolves on this device.
        String[][] alarmPackages = {
                {"HTC Alarm Clock", "com.htc.android.worldclock", 
            "com.htc.android.worldclock.WorldClockTabControl"},
                {"Standar Alarm Clock", "com.android.deskclock", 
                "com.android.deskclock.AlarmClock"},
                {"Standar Alarm Clock2", "com.google.android.deskclock", 
            "com.android.deskclock.AlarmClock"},
                {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", 
                "com.android.deskclock.DeskClock"},
                {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", 
            "com.motorola.blur.alarmclock.AlarmClock"},
            			{"Samsung Galaxy Clock", "com.sec.android.app.clockpackage", 
        "com.sec.android.app.clockpackage.ClockPackage"}
        };
            
        List<Intent> appsInfo = new ArrayList<Intent>();
        for (int i = 0; i < alarmPackages.length; i++) {
                String name = alarmPackages[i][0];
                String app = alarmPackages[i][1];
                String cls = alarmPackages[i][2];
                try {
                    ComponentName cn = new ComponentName(app, cls);
                    // Throws NameNotFoundException when the package or activity is absent, which
                    // skips the row before any intent is built.
                    pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            Intent intent = new Intent();
            intent.setPackage(app);
            intent.setClassName(app, cls);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            appsInfo.add(intent);
        } catch (PackageManager.NameNotFoundException e) {
        }
        }
        Intent i = null;
        // With two or more matches the first becomes the chooser's target and the rest are offered
        // as extra initial intents; with exactly one it is returned directly; with none the result
        // is null.
        if(appsInfo.size() > 1) {
            i=Intent.createChooser(appsInfo.remove(0), "Select app to share");
            i.putExtra(Intent.EXTRA_INITIAL_INTENTS,appsInfo.toArray(new Parcelable[]{}));
        } else if (appsInfo.size() > 0) {
            i = appsInfo.remove(0);
        }
        return i;
    }
    
    public static Bitmap loadScaledBitmap(int id, float scaleWidth, float scaleHeight) {
    	Resources res = AudioPreferences.getInstance().getContext().getResources();
        Bitmap ret = null;
        try {
            BitmapDrawable bmxDrawable = (BitmapDrawable)res.getDrawable(id);
            // Target size is the intrinsic size times each factor, truncated by the int cast: a
            // 100x33 image scaled by 0.75 and 0.5 becomes 75x16. A missing resource id yields
            // null.
            ret = Bitmap.createScaledBitmap(bmxDrawable.getBitmap(), 
            		(int)(bmxDrawable.getIntrinsicWidth()*scaleWidth), 
            		(int)(bmxDrawable.getIntrinsicHeight()*scaleHeight), true);
        } catch (Resources.NotFoundException e) {
        }
    	return ret;
    }
    
}
