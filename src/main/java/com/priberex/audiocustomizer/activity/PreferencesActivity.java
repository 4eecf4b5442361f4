/*
 * Builds the settings screen from XML and wires a listener to each item. Some listeners act at
 * once: showing or cancelling the notification, linking ring and notification volumes, sharing,
 * opening more apps, emailing support, and setting the profile title. Theme and language changes
 * close this screen and restart MainActivity. An AdsRemovalManager is created in onCreate, gets
 * the first claim on activity results and is disposed in onDestroy. refreshRemoveAdsState sets the
 * remove-ads item from the purchase and billing state and sets the result code to 2 after purchase
 * and 1 otherwise.
 */
package com.priberex.audiocustomizer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.AnalyticsHelper;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.AdsRemovalManager;
import com.priberex.audiocustomizer.data.DeviceUtils;
import com.priberex.audiocustomizer.data.NotificationHelper;
import com.priberex.audiocustomizer.data.VolumeSettings;

import ru.gg.lib.core.AboutInfo;
import ru.gg.lib.core.PromoManager;
import ru.gg.lib.social.SocialDialog;
import ru.gg.lib.utils.LocaleHelper;
import ru.gg.lib.utils.ThemeColors;

/**
 * This activity shows all application preferences for user.  
 */
public class PreferencesActivity extends BasePreferencesActivity {

	/**
	 * Created and initialised in onCreate; it must exist before onActivityResult,
	 * refreshRemoveAdsState or a remove-ads click use it.
	 */
	private AdsRemovalManager billingManager;
	private Preference removeAdsPreference;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		findPreference("about").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAboutDialog();
                AnalyticsHelper.trackPrefChanged("pref_about");
                return true;
            }
        });

		CheckBoxPreference showNotificationPref =
                (CheckBoxPreference) findPreference("show_notification");
        showNotificationPref.setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The change listener runs before the new value is stored, so the
                        // notification state follows the value the user just picked.
                        if((Boolean) newValue) {
                            NotificationHelper.showNotification();
                        }
                        else {
                            NotificationHelper.cancelNotification();
                        }
                        AnalyticsHelper.trackPrefChanged("pref_show_notification");
                        return true;
                    }
                }
        );
		
		CheckBoxPreference linkRingPref = (CheckBoxPreference) findPreference("notifications_use_ring_volume");
		// Checked only when the stored link mode is 1; any other mode shows the checkbox
		// unchecked.
		linkRingPref.setChecked(AudioPreferences.getInstance().getLinkMode() == 1);
		linkRingPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean linkEnabled = (Boolean) newValue;
				AudioPreferences.getInstance().applySystemLinkSetting(linkEnabled);
                AudioManager audioManager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Both volumes are read before any change so they can be saved into the profile
                // and written back unchanged.
                int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

				if(linkEnabled) {
					VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION,
                            notificationVolume);
					VolumeSettings.putProfileVolume(AudioManager.STREAM_RING,
                            ringVolume);
					AudioPreferences.getInstance().setStreamLocked(
                            AudioManager.STREAM_NOTIFICATION, true);
					AudioPreferences.getInstance().setStreamLocked(
                            AudioManager.STREAM_RING, true);

                    // A zero on either stream also locks the ringer volume; for example ring 5 and
                    // notification 0 sets that lock.
                    if((ringVolume == 0) || (notificationVolume == 0)) {
                        AudioPreferences.getInstance().setRingerVolumeLocked(true);
                    }

					// Re-setting each stream to its own current level with flags 0 applies the new
					// link setting without showing volume UI.
					audioManager.setStreamVolume(
                            AudioManager.STREAM_NOTIFICATION, notificationVolume, 0);
					audioManager.setStreamVolume(
                            AudioManager.STREAM_RING, ringVolume, 0);
				}
				else if(AudioPreferences.getInstance().isLinkSettingSkipped()) {
					VolumeSettings.setNotificationVolume(audioManager.
                            getStreamVolume(
                            AudioManager.STREAM_NOTIFICATION));
					VolumeSettings.setRingVolume(audioManager.getStreamVolume(
                            AudioManager.STREAM_RING));

					VolumeSettings.putProfileVolume(AudioManager.STREAM_NOTIFICATION,
                            notificationVolume);
					VolumeSettings.putProfileVolume(AudioManager.STREAM_RING,
                            ringVolume);

                    if(!DeviceUtils.isAccessibilityServiceEnabled()) {
                        showAccessibilityDialog();
                        AudioPreferences.getInstance().applySystemLinkSetting(true);
                        return false;
                    }
				}
				AnalyticsHelper.trackPrefChanged("pref_link_ring");
				return true;
			}
		});
		
		Preference sharePref = findPreference("share_app");
		final String shareUrl = PromoManager.getInstance().getMarketAppUrl();
		// With no market URL the share item is removed rather than left without a handler.
		if(shareUrl == null){
			getPreferenceScreen().removePreference(sharePref);
		}
		else {
			sharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                shareIntent.setType("text/plain");
	                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
	                String preText = getString(R.string.share_text);
	               
	                // The shared text is the share_text string, a space, then the market URL.
	                shareIntent.putExtra(Intent.EXTRA_TEXT, preText + " " + shareUrl);
	                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
	                AnalyticsHelper.trackPrefChanged("pref_share");
	                return true;
				}
			});
		}

		Preference moreApps = findPreference("more_apps");
		if(!PromoManager.getInstance().hasMoreAppsLink()) {
			getPreferenceScreen().removePreference(moreApps);
		}
		else {
			moreApps.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(!PromoManager.getInstance().openMoreApps(PreferencesActivity.this)){
						Toast.makeText(PreferencesActivity.this, getString(R.string.failed_to_open_link), Toast.LENGTH_SHORT).show();
					}
					AnalyticsHelper.trackPrefChanged("pref_more");
					return true;
				}
			});
		}
		
		Preference contactPref = findPreference("contact_developer");
		contactPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				// The subject is the app name, a space and the current version name.
				emailIntent.setData(Uri.parse("mailto:" +
                        "support@mail.example" +
                        "?subject=" + getString(R.string.app_name) + " " +
                        AudioPreferences.getInstance().getVersionName()));
				startActivity(Intent.createChooser(emailIntent, 
						getString(R.string.contact_developer)));
				AnalyticsHelper.trackPrefChanged("pref_contact");
				return true;
			}
		});
		
		Preference themeList = findPreference("theme");
		themeList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The chosen value is a resource name, resolved to an id and compared with the
				// active theme; picking the current theme returns false, so nothing is stored and
				// the screen stays.
				if (getResources().getIdentifier((String) newValue, null, null)
						!= AudioPreferences.getInstance().getThemeResId()) {
					PreferencesActivity.this.finish();
					Intent intent = new Intent(PreferencesActivity.this, 
							MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP with the theme_changed extra restarts MainActivity
					// so the new theme applies, after this screen has already finished.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("theme_changed", true);
					startActivity(intent);
					AnalyticsHelper.trackPrefChanged("pref_skin");
					return true;
				} else {
					return false;
				}
			}
		});
		
		Preference languagePref = findPreference("language");
		languagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Language changes reuse the theme_changed extra and restart MainActivity in the
				// same way, and are always accepted.
				LocaleHelper.setLocale(getBaseContext(), (String) newValue);
				PreferencesActivity.this.finish();
				Intent intent = new Intent(PreferencesActivity.this, 
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("theme_changed", true);
				startActivity(intent);
				AnalyticsHelper.trackPrefChanged("pref_language");
				return true;
			}
		});
		
		Preference profileNamePref =
                findPreference("show_profile_name");
		profileNamePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateProfileTitle((Boolean) newValue);
				AnalyticsHelper.trackPrefChanged("pref_show_profile_name");
				return true;
			}
		});
		
		Preference volumeLockPref = findPreference("lock_volume_pref");
		// Both volume items open their own activities through the preference's intent, each with
		// its own widget layout.
		volumeLockPref.setIntent(new Intent(this, PreferencesVolumeLockActivity.class));
		volumeLockPref.setWidgetLayoutResource(R.layout.preference_widget_volume_lock);
		
		Preference volumeChangePref = findPreference("volume_change_pref");
		volumeChangePref.setIntent(new Intent(this, 
				PreferencesChangeActivity.class));
		volumeChangePref.setWidgetLayoutResource(R.layout.preference_widget_volume_change);

		removeAdsPreference = findPreference("remove_ads");
        billingManager = new AdsRemovalManager();
        billingManager.initBilling(this);

        // The item stays disabled with a loading suffix until refreshRemoveAdsState sets its real
        // state.
        removeAdsPreference.setEnabled(false);
        removeAdsPreference.setTitle(buildLoadingTitle());
        removeAdsPreference.setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!AudioPreferences.getInstance().isPurchaseAds()) {
                    getHelper().showProgress(getString(R.string.please_wait));
                    billingManager.purchaseRemoveAds();
                }
                AnalyticsHelper.trackPrefChanged("pref_remove_ads");
                return true;
            }
        });

        Intent intent = getIntent();
        // When opened with extra_remove_ads and billing is not ready yet, only the progress is
        // shown; the extra stays in the intent so refreshRemoveAdsState can start the purchase
        // later.
        if((intent != null) && (intent.getBooleanExtra("extra_remove_ads", false))) {
            if(!AudioPreferences.getInstance().isPurchaseAds()) {
                getHelper().showProgress(getString(R.string.please_wait));
                if(billingManager.isBillingReady()) {
                    billingManager.purchaseRemoveAds();
                }
            }
            AnalyticsHelper.trackPrefChanged("dialog_remove_ads");
        }
	}

	@Override
	protected void onDestroy() {
		dismissAccessibilityDialog();
        if(billingManager != null) {
            billingManager.dispose();
        }
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager gets the result first; only results it does not handle reach the
        // superclass.
        if (billingManager == null
                || !billingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	private void showAboutDialog() {
		String aboutText = AboutInfo.getAboutText(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.social_dialog, null);
        View socialText = dialogView.findViewById(R.id.social_text);
        socialText.setVisibility(View.GONE);
        SocialDialog.bindSocialButtons(this, dialogView);

		// The message view exists only once the dialog is shown, so linkify and the text colour
		// are applied after show().
		AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setPositiveButton(getString(android.R.string.ok), null)
                .setMessage(aboutText)
                .setView(dialogView)
                .show();

        TextView messageView =
                (TextView) dialog.findViewById(android.R.id.message);
        if(messageView != null) {
            Linkify.addLinks(messageView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            messageView.setTextColor(ThemeColors.getPrimaryTextColor(dialog.getContext()));
        }
	}

    public void refreshRemoveAdsState() {
        getHelper().dismissProgress();
        // If ads have been already removed, change text of button
        if(AudioPreferences.getInstance().isPurchaseAds()) {
            removeAdsPreference.setEnabled(false);
            removeAdsPreference.setTitle(R.string.ads_removed);
            removeAdsPreference.setSummary(R.string.thank_you);
            // Result code 2 reports that ads are removed and 1 that they are not; the purchased
            // case also disables the item so it cannot be bought again.
            setResult(2);
        }
        else if(!billingManager.isQueryingInventory()) {
            removeAdsPreference.setEnabled(false);
            removeAdsPreference.setTitle(R.string.billing_not_supported);
            removeAdsPreference.setSummary(null);
            setResult(1);
        }
        else {
            removeAdsPreference.setEnabled(true);
            removeAdsPreference.setTitle(R.string.remove_ads);
            removeAdsPreference.setSummary(null);
            setResult(1);
            if(getIntent() != null &&
                    getIntent().getBooleanExtra("extra_remove_ads", false)) {
                // The extra is removed before purchasing so a later refresh does not start the
                // purchase again.
                getIntent().removeExtra("extra_remove_ads");
                billingManager.purchaseRemoveAds();
            }
        }

        getHelper().refreshBanner();
    }

    private boolean updateProfileTitle(boolean showCurrentProfile){
		boolean profileActive = true;
		ActionBar actionBar = getSupportActionBar();
		
		if(!showCurrentProfile){
			actionBar.setTitle(getString(R.string.app_name));
		}
		else {
			String profileName = AudioPreferences.getInstance().getActiveProfileName();
			long profileId = AudioPreferences.getInstance().getActiveProfileId();
			actionBar.setTitle(getString(R.string.current_profile) + " " + profileName);
			// In profile mode the title shows the active profile's name, and the result is false
			// when its id is negative; hiding the name always returns true.
			profileActive = profileId >= 0;
		}

		return profileActive;
	}

    private String buildLoadingTitle() {
        String titleText = String.valueOf(removeAdsPreference.getTitle());
        String loadingText = getString(R.string.loading);
        // Adds the loading suffix only once; for example "Remove ads" and "Loading" give "Remove
        // ads (Loading...)", and a title already containing "Loading" is returned unchanged.
        if(!titleText.contains(loadingText)) {
            return String.format("%s (%s...)", titleText, loadingText);
        }
        return titleText;
    }
	
}
