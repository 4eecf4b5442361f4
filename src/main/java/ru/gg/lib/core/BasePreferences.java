/*
 * Base wrapper over the app's default SharedPreferences, bound to the application context, with
 * getters for settings that subclasses share.
 */
package ru.gg.lib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.gg.lib.utils.AppUtils;

public class BasePreferences {
	protected final Context context;
	protected final SharedPreferences preferences;

	protected BasePreferences(Context context) {
		if (context == null)
			throw new AssertionError();

		// Storing the application context means this object outlives any activity passed in
		// without keeping that activity.
		this.context = context.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public Context getContext() {
		return context;
	}

	public String getVersionName() {
		return AppUtils.getVersionName(context);
	}

	public boolean isShowNotification() {
		return preferences.getBoolean("show_notification", false);
	}

	public String getLanguage() {
		// With no stored choice, the language of the device's default locale is returned.
		return preferences.getString("language", Locale.getDefault().getLanguage());
	}

	public void setPurchaseAds(boolean value) {
		final SharedPreferences.Editor e = preferences.edit();

		// False is stored by removing the key, so it reads back through the false default;
		// commit() writes synchronously.
		if (value)
			e.putBoolean("purchase_ads", value);
		else
			e.remove("purchase_ads");

		e.commit();
	}

	public boolean isPurchaseAds() {
		return preferences.getBoolean("purchase_ads", false);
	}
}
