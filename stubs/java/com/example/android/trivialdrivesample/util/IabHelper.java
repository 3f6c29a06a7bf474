// Stand-in for the in-app billing helper IabHelper: a store that sells nothing. Setup succeeds,
// every answer comes on the main thread, and the only items owned are those a test put in with
// addTestPurchase; a purchase flow for any other SKU fails.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Items the store holds as owned; only addTestPurchase fills it. */
    private static final List<Purchase> testPurchases = new ArrayList<Purchase>();

    /**
     * For tests only: makes the store report this item as owned (and lets a purchase flow for its
     * SKU succeed with it) until it is consumed or clearTestPurchases is called. Nothing in the
     * app calls it.
     */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: forgets every item added with addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String signatureBase64;
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean debugLogging = false;

    public IabHelper(Context context, String base64PublicKey) {
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        if (listener != null)
            mainHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase p : testPurchases)
                inventory.addPurchase(p);
        }
        if (listener != null)
            mainHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        final Purchase owned = findBySku(sku);
        final IabResult result = owned != null ?
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Success") :
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item is not available for purchase: " + sku);
        if (listener != null)
            mainHandler.post(() -> listener.onIabPurchaseFinished(result, owned));
    }

    /** No purchase flow starts an activity here, so no result is ever the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        boolean removed;
        synchronized (IabHelper.class) {
            removed = testPurchases.remove(purchase);
        }
        final IabResult result = removed ?
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()) :
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        if (listener != null)
            mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private static synchronized Purchase findBySku(String sku) {
        for (Purchase p : testPurchases)
            if (p.getSku().equals(sku))
                return p;
        return null;
    }

    private void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
