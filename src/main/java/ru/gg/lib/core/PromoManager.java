/*
 * Decides when to offer the remove-ads, rate and social dialogs, based on a persistent app start
 * counter, and opens market links. init creates the single instance and getInstance returns it.
 * Once the user answers any offer, the dialogShown flag makes every should-show check return false
 * until reset(), which also re-enables start counting. Permanent opt-outs are kept as shared
 * preferences keys beside the counter, and a stored version code lets callers detect an update.
 */
package ru.gg.lib.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.priberex.audiocustomizer.R;
import ru.gg.lib.social.SocialDialog;
import ru.gg.lib.utils.AppUtils;

public class PromoManager {
	private final Context context;
	private final SharedPreferences preferences;

	/**
	 * Set once by init. A second init, or getInstance before init, throws AssertionError.
	 */
	private static PromoManager instance = null;

	/**
	 * Both flags last for one session and are cleared by reset(). dialogShown is set by any answer
	 * in the three dialogs.
	 */
	private boolean dialogShown = false;
	private boolean startCounted = false;

	public PromoManager(Context context) {
		if (context == null)
			throw new AssertionError();

		this.context = context.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static void init(Context context) {
		if (instance != null)
			throw new AssertionError();

		instance = new PromoManager(context);
	}

	public static PromoManager getInstance() {
		if (instance == null)
			throw new AssertionError();

		return instance;
	}

	// Counts a start only once until reset() is called
	public void incrementStartCounter() {
		if (!startCounted) {
			startCounted = true;

			int counter = getStartCounter();
			// A negative stored counter is reset to 0 and the rate dialog is marked as shown, so
			// rating is never offered after that.
			if (counter >= 0)
				preferences.edit().putInt("PROMO_APP_START_COUNTER", ++counter).commit();
			else {
				final SharedPreferences.Editor e = preferences.edit();
				e.putInt("PROMO_APP_START_COUNTER", 0);
				e.putBoolean("rate_dialog_shown", true);
				e.commit();
			}
		}
	}

	public int getStartCounter() {
		return preferences.getInt("PROMO_APP_START_COUNTER", 0);
	}

	public void reset() {
		startCounted = false;
		dialogShown = false;
	}

	public boolean shouldShowAdsDialog() {
		int counter = getStartCounter();
		// Example: a counter of 14 passes (14 >= 7 and 14 % 7 == 0), while 15 does not. 35 also
		// passes the rate check, so the order in which the caller checks decides which offer
		// appears.
		return !dialogShown && counter >= 7 && (counter % 7) == 0 && isRemoveAdsAvailable();
	}

	public AlertDialog showAdsDialog(final Context context, final Intent intent) {
		// Either button sets dialogShown; closing the dialog without a button leaves it unset. Yes
		// adds extra_remove_ads to the caller's intent and starts it.
		return new AlertDialog.Builder(context).setMessage(R.string.ads_dialog_text).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShown = true;
				intent.putExtra("extra_remove_ads", true);
				context.startActivity(intent);
			}
		}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShown = true;
			}
		}).show();
	}

	public boolean shouldShowRateDialog() {
		int counter = getStartCounter();
		// Example: counters 5, 10 and 15 qualify. A yes or no answer is stored in
		// rate_dialog_shown and ends this offer for good, while later only lasts until reset().
		return counter >= 5 && (counter % 5) == 0 && !dialogShown && hasMarketAppLink() && !preferences.getBoolean("rate_dialog_shown", false);
	}

	public AlertDialog showRateDialog(final Context context) {
		return new AlertDialog.Builder(context).setMessage(R.string.rate_dialog_text).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShown = true;
				openMarketApp(context);
				preferences.edit().putBoolean("rate_dialog_shown", true).commit();
			}
		}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShown = true;
			}
		}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogShown = true;
				preferences.edit().putBoolean("rate_dialog_shown", true).commit();
			}
		}).show();
	}

	public Dialog showSocialDialog(Context context) {
		SocialDialog dialog = new SocialDialog(context);
		// Any dismissal, with or without a choice, marks the social offer as shown for good.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShown = true;
				preferences.edit().putBoolean("social_dialog_shown", true).commit();
			}
		});
		dialog.show();
		return dialog;
	}

	public boolean shouldShowSocialDialog() {
		// Applies from the tenth start on, with no multiple required, until the first dismissal.
		return getStartCounter() >= 10 && !dialogShown && !preferences.getBoolean("social_dialog_shown", false);
	}

	/**
	 * Returns true once an activity has been started. If launching the primary link throws, the
	 * fallback link is tried, and an exception from that launch is not caught. An empty primary
	 * link returns false without trying the fallback.
	 */
	private boolean openMarketApp(final Context context) {
		boolean r = false;
		String uri;
		Intent intent;
		uri = context.getString(R.string.market_link_app);
		if (!TextUtils.isEmpty(uri)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			try {
				context.startActivity(intent);
			} catch (Exception e) {
				uri = context.getString(R.string.market_link_app_fallback);

				if (!TextUtils.isEmpty(uri))
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				else
					return r;
			}

			r = true;
		}

		return r;
	}

	public boolean hasMarketAppLink() {
		// True when either the primary or the fallback link is non-empty.
		return !TextUtils.isEmpty(context.getString(R.string.market_link_app)) || !TextUtils.isEmpty(context.getString(R.string.market_link_app_fallback));
	}

	public boolean hasMoreAppsLink() {
		return !TextUtils.isEmpty(context.getString(R.string.market_link_more)) || !TextUtils.isEmpty(context.getString(R.string.market_link_more_fallback));
	}

	public String getMarketAppUrl() {
		String uri;
		uri = context.getString(R.string.market_link_app_fallback);
		// The fallback link is preferred when it starts with http, which also matches https;
		// otherwise the primary link is used under the same test, and null is returned when
		// neither passes.
		if (!uri.startsWith("http")) {
			uri = context.getString(R.string.market_link_app);
			if (!uri.startsWith("http"))
				uri = null;
		}
		return uri;
	}

	public boolean isRemoveAdsAvailable() {
		return context.getResources().getBoolean(R.bool.is_removeads_available);
	}

	/**
	 * Same launch and fallback rule as openMarketApp, using the more-apps links.
	 */
	public boolean openMoreApps(final Context context) {
		boolean r = false;
		String uri;
		Intent intent;
		uri = context.getString(R.string.market_link_more);
		if (!TextUtils.isEmpty(uri)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setData(Uri.parse(uri));

			try {
				context.startActivity(intent);
			} catch (Exception e) {
				uri = context.getString(R.string.market_link_more_fallback);

				if (!TextUtils.isEmpty(uri))
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				else
					return r;
			}

			r = true;
		}

		return r;
	}

	public boolean isVersionChanged() {
		final int version = AppUtils.getVersionCode(context);
		// With a default of 1, a first run whose version code is 1 reports no change, while any
		// other code reports a change until saveVersion stores it.
		final int savedVersion = preferences.getInt("saved_version", 1);

		return savedVersion != version;
	}

	public void saveVersion() {
		final int version = AppUtils.getVersionCode(context);
		preferences.edit().putInt("saved_version", version).commit();
	}
}
