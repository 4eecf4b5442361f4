package com.priberex.audiocustomizer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.R;

/**
 * Screen helper: the ad banner in the screen's ads container, plus toasts and dialogs.
 */
public class AdManager {

    private Activity activity;
    private AdView adView;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Puts the banner into R.id.ads_container; call after setContentView.
     */
    public void showBanner() {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.ads_container);
        adView = new AdView(activity);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        container.addView(adView);
        refreshBanner();
    }

    /**
     * Hides the banner once ads are removed.
     */
    public void refreshBanner() {
        if (adView != null) {
            adView.setVisibility(AudioPreferences.getInstance().isPurchaseAds() ? View.GONE : View.VISIBLE);
        }
    }

    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void release() {
        dismissErrorDialog();
        dismissProgress();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        activity = null;
    }

    /**
     * Starts the ads action count again.
     */
    public void reset() {
        AudioPreferences.getInstance().setAdsActionCounter(0);
    }

    public void showToast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        showDialog(null, activity.getString(resId));
    }

    public void showError(String message) {
        showDialog(activity.getString(R.string.error), message);
    }

    public void dismissErrorDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void showProgress(String message) {
        dismissProgress();
        progressDialog = ProgressDialog.show(activity, null, message, true, false);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showDialog(String title, String message) {
        dismissErrorDialog();
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
