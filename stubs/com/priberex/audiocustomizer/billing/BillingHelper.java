// Stand-in for the Play in-app billing client: a store with no payment, so every purchase ends unpaid.
package com.priberex.audiocustomizer.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryQueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    // The SKUs the store holds as owned; only tests add to it.
    private static final Set<String> ownedSkus = new HashSet<>();

    // Answers reach the listeners later on the main thread, as from the real client.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String publicKey;
    private boolean setupDone;
    private int purchaseRequestCode;
    private String purchaseSku;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Activity activity, String publicKey) {
        this.activity = activity;
        this.publicKey = publicKey;
    }

    /**
     * Records the SKU as owned by the user (null clears every owned item). For tests only.
     */
    public static void recordOwnedItemForTest(String sku) {
        synchronized (ownedSkus) {
            if (sku == null) {
                ownedSkus.clear();
            } else {
                ownedSkus.add(sku);
            }
        }
    }

    private static boolean isOwned(String sku) {
        synchronized (ownedSkus) {
            return ownedSkus.contains(sku);
        }
    }

    public void startSetup(final SetupFinishedListener listener) {
        // Setup always reports OK here because no connection to the Play store is made, so the
        // setup errors Play billing can give never arise.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void queryInventoryAsync(final InventoryQueryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (ownedSkus) {
            for (String sku : ownedSkus) {
                inventory.addPurchase(new Purchase(sku, PurchaseState.PURCHASED.ordinal()));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        // There is no store screen to pay on, so the flow ends at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishPurchase();
            }
        });
    }

    /**
     * Handles the result of this helper's purchase flow; false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        finishPurchase();
        return true;
    }

    private void finishPurchase() {
        PurchaseFinishedListener listener = purchaseListener;
        if (listener == null) {
            return;
        }
        purchaseListener = null;
        // Every purchase ends as a failure in this stub: USER_CANCELED, or ITEM_ALREADY_OWNED for
        // a SKU recorded by recordOwnedItemForTest. The purchase handed on is always null, whereas
        // Play billing hands back the purchase once it is paid.
        BillingResult result = isOwned(purchaseSku)
                ? new BillingResult(BillingResult.ITEM_ALREADY_OWNED, "Item already owned: " + purchaseSku)
                : new BillingResult(BillingResult.USER_CANCELED, "Purchase not paid: " + purchaseSku);
        listener.onPurchaseFinished(result, null);
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        setupDone = false;
        purchaseListener = null;
    }
}
