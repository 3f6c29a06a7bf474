// Stand-in for Play Billing's BillingClient: a store that sells nothing. Every answer comes on the
// main thread; the connection succeeds, and the only purchases it reports are those a test put in
// with addTestPurchase. No purchase can be made through it.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The ready flag is never checked: before startConnection or after endConnection, calls still
 * answer OK, whereas Play Billing answers SERVICE_DISCONNECTED.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Purchases the store holds; only addTestPurchase fills it. */
    private static final List<Purchase> testPurchases = new ArrayList<Purchase>();

    /**
     * For tests only: makes the store report this purchase as owned until it is consumed or
     * clearTestPurchases is called. Nothing in the app calls it.
     */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: forgets every purchase added with addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The product type in params is ignored, so test purchases of every type come back together.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned = ownedPurchases();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        // Nothing is on sale.
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<ProductDetails>()));
    }

    /**
     * Answers OK for an owned token but leaves the purchase's acknowledged field unchanged, so
     * isAcknowledged reads the same afterwards.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = findByToken(params.getPurchaseToken()) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        Purchase owned = findByToken(token);
        final int code;
        if (owned != null) {
            synchronized (BillingClient.class) {
                testPurchases.remove(owned);
            }
            code = BillingResponseCode.OK;
        } else {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code, ""), token));
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<Purchase>(testPurchases);
    }

    private static synchronized Purchase findByToken(String token) {
        for (Purchase p : testPurchases)
            if (p.getPurchaseToken().equals(token))
                return p;
        return null;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set, whereas Play Billing throws; the listener is never
         * called here.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
