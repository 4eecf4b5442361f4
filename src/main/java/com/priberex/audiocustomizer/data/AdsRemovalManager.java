package com.priberex.audiocustomizer.data;

import android.app.Activity;
import android.content.Intent;

import com.priberex.audiocustomizer.AudioPreferences;
import com.priberex.audiocustomizer.activity.PreferencesActivity;
import com.priberex.audiocustomizer.billing.BillingHelper;
import com.priberex.audiocustomizer.billing.BillingResult;
import com.priberex.audiocustomizer.billing.Inventory;
import com.priberex.audiocustomizer.billing.Purchase;
import com.priberex.audiocustomizer.billing.PurchaseState;

/**
 * Tracks the "remove_ads" purchase. The activity passed to initBilling must be a
 * PreferencesActivity, since every result ends in a cast to it.
 */
public class AdsRemovalManager {
	BillingHelper billingHelper;
	private boolean queryingInventory;
	private Activity activity;

	/**
	 * Setup is asynchronous. Callbacks test billingHelper for null because dispose() may have run
	 * in the meantime.
	 */
	public void initBilling(final Activity activity) {
		this.activity = activity;

		queryingInventory = false;

		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		billingHelper = new BillingHelper(activity, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) {
					return;
				}
				
				// On failure the stored ads state stays as it was; only the screen is refreshed.
				if (result.isFailure()) {
					queryingInventory = false;
					refreshPreferences();
					return;
				}

		        // IAB is fully set up. Now, let's get an inventory of stuff we own.
				queryingInventory = true;
				billingHelper.queryInventoryAsync(inventoryListener);
				
			}
		});
	}

	public boolean isBillingReady() {
		return billingHelper != null && billingHelper.isSetupDone();
	}

	// We will be notified of updates to the user's inventory
    // through this listener.
    private final BillingHelper.InventoryQueryListener inventoryListener = new BillingHelper.InventoryQueryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
            	return;
            }
            
            if (result.isFailure()) {
				queryingInventory = false;
                refreshPreferences();
                return;
            }            

        	// Do we own the remove_ads item?
        	Purchase premiumPurchase = inventory.getPurchase("remove_ads");
			// Only a purchase in state PURCHASED counts. Any other result, including no purchase,
			// stores false and clears an earlier true.
			boolean hasRemoveAds = premiumPurchase != null && premiumPurchase.getPurchaseState() == PurchaseState.PURCHASED.ordinal();
			AudioPreferences.getInstance().setPurchaseAds(hasRemoveAds);

            refreshPreferences();            
        }
    };
	
    public void purchaseRemoveAds() {
		// The activity's onActivityResult must pass this request code to handleActivityResult, or
		// the listener never fires. Call only between initBilling and dispose, as billingHelper is
		// used unchecked.
		billingHelper.launchPurchaseFlow(activity, "remove_ads", 150989, purchaseFinishedListener);
	}

	// Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        	
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;
            
            if (result.isFailure()) {
            	refreshPreferences();
                return;
            }

        	if (purchase == null) {
            	refreshPreferences();
        	} else {      	
                String sku = purchase.getSku();

                if ("remove_ads".equals(sku)) {
                	AudioPreferences.getInstance().setPurchaseAds(purchase != null && purchase.getPurchaseState() == PurchaseState.PURCHASED.ordinal());
	                refreshPreferences();
                }            
        	}
        }
    };

	/**
	 * Pending callbacks check for the null billingHelper, so they return before reaching the
	 * now-null activity.
	 */
	public void dispose() {
		activity = null;
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	public boolean isQueryingInventory() {
		return queryingInventory;
	}

	/**
	 * Returns false after dispose, so the caller handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper == null) return false;
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	

	private void refreshPreferences() {
		((PreferencesActivity)activity).refreshRemoveAdsState();
	}

}
