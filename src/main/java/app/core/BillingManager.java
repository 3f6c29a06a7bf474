/*
 * Runs the Google Play Billing flow for coin-pack in-app products. initBilling builds the client
 * and connects, and a successful connection queries owned purchases; both that query and the
 * purchase listener feed processPurchases. Each recognized purchase is cached by order id and sent
 * encrypted to the server by PurchaseVerifyTask. A reply naming a cached order leads to
 * acknowledge, consume and PurchaseConsumeTask, which reports the new balance. Status and errors
 * reach the UI as local broadcasts through appContext, so a BillingManager must be constructed
 * before any broadcast is sent.
 */
package app.core;

import app.net.HttpClient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BillingManager {

    /**
     * Maps order id to the field string from buildPurchaseInfo, read back after consumption so the
     * consume request sends the same fields; nothing in this class removes entries.
     */
    public static HashMap	purchaseDetails 		= new HashMap();
    /**
     * Maps order id to its Purchase, so a verify reply that decodes to an order id can find what
     * to acknowledge; a decoded value with no entry is ignored.
     */
    public static HashMap	pendingPurchases 		= new HashMap();	
    /**
     * Set by the constructor and used by every broadcast this class sends.
     */
    public static Context	appContext;

    public BillingManager(Context context) {
        super();
        BillingManager.appContext = context;
    }

    /**
     * Registered on the client in initBilling. Code 0 is BillingResponseCode.OK; an OK result with
     * a null list broadcasts PurchasesChecked, while a non-null list goes to processPurchases
     * without that broadcast.
     */
    public static PurchasesUpdatedListener purchaseQueryListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult dResult, List purchases) {
            if (dResult.getResponseCode() == 0) {
                if (purchases != null) {
                    processPurchases(purchases);
                } else {
                    Intent purchaseIntent = new Intent("PurchasesChecked");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(purchaseIntent);
                }
            } else {
                postMessage("error::Unable to connect to Google Play Billing.");
            }
        }
    };

    /**
     * While an attempt is in flight, a call re-schedules itself on the main looper every 250 ms
     * until AppUtils.billingConnecting clears, then starts its own connection. Both callbacks
     * clear the flag, so a disconnect also lets a later attempt run.
     */
    public static void connectToBilling() {
        if (AppUtils.billingConnecting) {
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    retryConnection();
                }, 250);
            return;
        }

        AppUtils.billingConnecting = true;
        AppUtils.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    postMessage("error::Unable to connect to Google Play Billing.");
                }
                AppUtils.billingConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.billingConnecting = false;
                postMessage("error::Unable to connect to Google Play Billing.");
            }
        });
    }

    /**
     * Asks for owned one-time (inapp) purchases and passes the returned list to processPurchases
     * through handlePurchasesUpdate.
     */
    public static void queryPurchases() {
        AppUtils.billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build(),
            (result, list) -> BillingManager.handlePurchasesUpdate(result, list)
        );
    }

    /**
     * Skips null or empty lists. A purchase whose info string is empty is dropped; others are
     * cached in both maps before their verify task starts, so the task's later lookup by order id
     * can find them. One verify task runs per purchase.
     */
    public static void processPurchases(List purchases) {
        String purchaseStatus = "";

        if (purchases != null && purchases.size() != 0) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;
                purchaseStatus = buildPurchaseInfo(purchase);
                if (!"".equals(purchaseStatus)) {
                    purchaseDetails.put(purchase.getOrderId(), purchaseStatus);
                    pendingPurchases.put(purchase.getOrderId(), purchase);
                    new PurchaseVerifyTask().execute(new String[]{purchaseStatus});
                }
            }
        }
    }

    /**
     * doInBackground returns either a reply starting with p1:ok: or an error:: message, and
     * onPostExecute hands it to handleVerifyResponse.
     */
    public static class PurchaseVerifyTask extends BackgroundTask {

        @Override
        public Object doInBackground(final Object[] args) {
            return this.requestVerification((String[]) args);
        }

        @Override
        public void onPostExecute(final Object response) {
            this.handleVerifyResponse((String) response);
        }

        /**
         * Returns a login error, with no network call, when the session id or user id is empty.
         * Otherwise user id and session key are prefixed to the purchase fields, encrypted with
         * AES/CBC/PKCS5Padding, Base64-encoded, then passed through AppUtils.encodePayload before
         * posting.
         */
        public String requestVerification(final String... strings) {
            String purchaseInfo = strings[0];
            if (AppUtils.session.sessionId.length() == 0 || AppUtils.session.userId.length() == 0) {
                return "error::Please login to your Orbit account to complete your purchase.";
            }
            String purchaseStatus = "u=" + AppUtils.session.userId + AppUtils.separator + "k=" + AppUtils.session.key + AppUtils.separator + purchaseInfo;

            // A derived string shorter than 16 characters throws here, before the try block.
            String key = AppUtils.deriveSecret(AppUtils.keySource(1), false).substring(0, 16);
            String result = "";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.deriveSecret(AppUtils.aliasValue(AppUtils.KeyAlias.BLUE), false).getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF8"), "AES"), ivSpec);
                String encodedKey = Base64.encodeToString(cipher.doFinal(purchaseStatus.getBytes("UTF8")), Base64.DEFAULT);
                String encData = AppUtils.encodePayload(encodedKey);
                HashMap postData = new HashMap();
                String url = "https://" + AppUtils.serverHost + "/c/p1n.php";
                postData.put("e", encData);
                postData.put("p", appContext.getPackageName());
                result = HttpClient.request("POST", url, postData).trim();
            } catch (Exception e) {
                // Any failure ends in the error message below.
            }
            // An exception leaves result empty, and any reply without the p1:ok: prefix is handled
            // the same way, so callers see only success or the generic server error.
            if (result.startsWith("p1:ok:")) {
                return result;
            }
            return "error::Server not responding. Please try again in a few minutes.";
        }

        /**
         * Error strings are broadcast as in-app messages. Otherwise the text after p1:ok: is
         * decoded and used as an order id into pendingPurchases; only a match is acknowledged.
         */
        public void handleVerifyResponse(final String response) {
            if (response.startsWith("error")) {
                postMessage(response);
                return;
            }
            String responseInfo = AppUtils.decodeResponse(response.replace("p1:ok:", ""));
            Purchase purchase = (Purchase)pendingPurchases.get(responseInfo);
            if (purchase != null) {
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Pending or already acknowledged purchases return at once. Acknowledgement is followed by
     * consumption, which lets a coin pack be bought again, and only a successful consume starts
     * the server's consume request.
     */
    public static void acknowledgePurchase(Purchase purchase) {
        
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        AppUtils.billingClient.acknowledgePurchase(acknowledge, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                ConsumeParams consume = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AppUtils.billingClient.consumeAsync(consume, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Reuses the string cached by processPurchases, rebuilding it when the
                            // entry is missing or empty.
                            String response = (String) purchaseDetails.get(purchase.getOrderId());
                            if (response == null || "".equals(response)) {
                                response = buildPurchaseInfo(purchase);
                            }
                            new PurchaseConsumeTask().execute(new String[]{response});
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the same encrypted user, key and purchase fields as the verify task, without the
     * package name, to the consume endpoint.
     */
    public static class PurchaseConsumeTask extends BackgroundTask {

        @Override
        public Object doInBackground(final Object[] args) {
            return this.requestConsume((String[]) args);
        }

        @Override
        public void onPostExecute(final Object response) {
            this.handleConsumeResponse((String) response);
        }

        public String requestConsume(final String... strings) {
            String purchaseInfo = strings[0];
            String purchaseStatus = "u=" + AppUtils.session.userId + AppUtils.separator + "k=" + AppUtils.session.key + AppUtils.separator
                + purchaseInfo;
            
            String key = AppUtils.deriveSecret(AppUtils.keySource(1), false).substring(0, 16);
            String result = "";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(AppUtils.deriveSecret(AppUtils.aliasValue(AppUtils.KeyAlias.BLUE), false).getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF8"), "AES"), ivSpec);
                String encodedKey = Base64.encodeToString(cipher.doFinal(purchaseStatus.getBytes("UTF8")), Base64.DEFAULT);
                String encData = AppUtils.encodePayload(encodedKey);
                HashMap postData = new HashMap();
                String url = "https://" + AppUtils.serverHost + "/c/p2.php";
                postData.put("e", encData);
                result = HttpClient.request("POST", url, postData).trim();
            } catch (Exception e) {
                // Any failure ends in the error message below.
            }
            if (result.startsWith("p2:")) {
                // replace removes every p2: occurrence; e.g. a reply p2:1350:XYZ is returned as
                // ok::1350:XYZ.
                result = result.replace("p2:", "");
                return "ok::" + result;    
            }
            
            return "error::Server not responding. Please try again in a few minutes.";
        }

        /**
         * Expects exactly two colon-separated tokens after ok::, the new coin balance and an
         * encoded value; any other count ends silently. Example: ok::1350:XYZ sends updatedBalance
         * 1350 in a CompletedPurchase broadcast, and the decoded result of XYZ is discarded.
         */
        public void handleConsumeResponse(final String response) {
            if (response.startsWith("error")) {
                postMessage(response);
                return;
            }
            String payload = response.replaceFirst("ok::", "");
            String[] tokens = payload.split(":");
            if (tokens.length == 2) {
                String coinBalance = tokens[0];
                AppUtils.decodeResponse(tokens[1]);

                Intent purchaseIntent = new Intent("CompletedPurchase");
                purchaseIntent.putExtra("updatedBalance", coinBalance);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(purchaseIntent);
            }
        }
    }

    private static void handlePurchasesUpdate(BillingResult billingResult, List purchases) {
        processPurchases(purchases);
    }

    /**
     * Builds one inapp product entry per id in AppUtils.productIds and passes the caller's
     * listener straight to the async details query.
     */
    public static void querySkuDetails(ProductDetailsResponseListener skuDetailsResponseListener) {
        ArrayList skuList = new ArrayList<QueryProductDetailsParams.Product>();
        for (String sku : AppUtils.productIds) {
            skuList.add(
                QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(sku)
                    .setProductType("inapp")
                    .build()
            );
        }

        QueryProductDetailsParams queryDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList)
            .build();

        AppUtils.billingClient.queryProductDetailsAsync(queryDetailsParams, skuDetailsResponseListener);
    }

    /**
     * Must run before the other billing calls here, since they all read AppUtils.billingClient;
     * purchaseQueryListener becomes the update listener before connecting.
     */
    public static void initBilling(Context context) {
        ArrayList itemList = AppUtils.itemList;
        AppUtils.billingClient = BillingClient
                    .newBuilder(context)
                    .setListener(purchaseQueryListener)
                    .enablePendingPurchases()
                    .build();
        connectToBilling();
    }

    /**
     * Returns an empty string, meaning skip, for a null purchase, a first product id not starting
     * with coin_pack, or an unmapped pack; only the first product id is used. Example: coin_pack_2
     * gives n=350, o=order id, t=purchase seconds, x=token and p=coin_pack_2, joined by
     * AppUtils.separator.
     */
    public static String buildPurchaseInfo(Purchase purchase) {
        if (purchase == null) {
            return "";
        }
        String purchaseStatus = "";
        ArrayList skus = purchase.getSkus();
        if (!((String) skus.get(0)).startsWith("coin_pack")) {
            return "";
        }

        String productIds = (String) purchase.getSkus().get(0);

        int coinAmount = 0;
        if (productIds.equals("coin_pack_1")) {
            coinAmount = 100;
        }
        else if (productIds.equals("coin_pack_2")) {
            coinAmount = 350;
        }
        else if (productIds.equals("coin_pack_3")) {
            coinAmount = 1500;
        }
        if (coinAmount == 0) {
            return "";
        }

        // Purchase time is in milliseconds; e.g. 5123 becomes 5 seconds.
        long purchaseTime = purchase.getPurchaseTime() / 1000;
        String purchaseToken = purchase.getPurchaseToken();
        String purchaseId = purchase.getOrderId();
        
        purchaseStatus = "n=" + coinAmount + AppUtils.separator + "o=" + purchaseId + AppUtils.separator + "t=" + purchaseTime + AppUtils.separator
            + "x=" + purchaseToken +  AppUtils.separator + "p=" + productIds;
    
        return purchaseStatus;
    }

    /**
     * Re-enters connectToBilling so the billingConnecting check runs again after the delay.
     */
    private static void retryConnection() {
        connectToBilling();
    }

    /**
     * Posts to the main looper so billing callbacks and background tasks all broadcast from the
     * main thread.
     */
    public static void postMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            broadcastMessage(message);
        });
    }

    /**
     * Sends InAppMessage with the text under the message extra.
     */
    private static void broadcastMessage(final String data) {
        Intent pushNotification = new Intent("InAppMessage");
        pushNotification.putExtra("message", data);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(pushNotification);
    }
}
