/*
 * Passes coin-server requests from local broadcasts to the network. A receiver attached by
 * register listens for "CoinsServerRequest" and "CpaServerRequest" intents, and each recognized
 * request type starts its own thread for a blocking call. Balance and spend requests build a
 * payload from the shared AppUtils.session, encrypt it with AES/CBC and Base64, and POST it as
 * field "e". Their outcome comes back as a "CoinsServerResponse" local broadcast carrying
 * responseType and responseMessage extras. The email check uses a GET instead, and on a "v:1"
 * reply it marks the session validated and saves it.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.net.HttpClient;

public class CoinsRequestHandler {

    /**
     * Dispatches first on the action and then on the requestType extra, and drops any unknown type
     * silently. Senders must supply requestType, because it is compared with equals directly. For
     * "CpaServerRequest" the parameters extra is read but not passed on.
     */
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("CoinsServerRequest"))  {
                String requestType = intent.getStringExtra("requestType");
                String parameters = intent.getStringExtra("parameters");

                if (requestType.equals("getCoinsBalance")) {
                    // The parameters extra goes on as requestParameters, and the value "x" selects
                    // the premium variant.
                    startBalanceQuery(context, parameters);
                } else if (requestType.equals("coinsSpent")) {
                    startSpendCoins(context, parameters);
                }
            } else if (action.equals("CpaServerRequest"))  {
                String requestType = intent.getStringExtra("requestType");
                String parameters = intent.getStringExtra("parameters");

                if (requestType.equals("checkEmailValidation")) {
                    startEmailCheck();
                }
            }


        }
    };

    /**
     * The plaintext is userId, key and a premium flag joined by AppUtils.separator, and the flag
     * is "1" only when requestParameters equals "x". The AES key is the first 16 characters of the
     * transformed raw key, and the IV comes from the BLUE alias. Cipher.init throws unless both
     * encode to a valid AES key and a 16-byte IV. Any exception leaves result empty, and that
     * empty result is still broadcast.
     */
    private void queryBalance(Context context, String requestParameters) {
        String krComplete = AppUtils.rawKey(1);
        String ek = AppUtils.transform(krComplete, false).substring(0, 16);

        String premium = "x".equals(requestParameters) ? "1" : "0";

        String result = "";

        String eval = AppUtils.session.userId + AppUtils.separator + AppUtils.session.key + AppUtils.separator + premium;
        try{
            Cipher ec = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec eiv = new IvParameterSpec( (AppUtils.transform(AppUtils.keyFor(AppUtils.KeyAlias.BLUE),false)).getBytes("UTF8"));
            SecretKeySpec eskey = new SecretKeySpec(ek.getBytes("UTF8"), "AES");

            ec.init(Cipher.ENCRYPT_MODE, eskey, eiv);
            // Base64.DEFAULT inserts line breaks, and the encoded text passes through
            // AppUtils.sanitize before it is posted.
            String ed = AppUtils.sanitize(Base64.encodeToString(ec.doFinal(eval.getBytes("UTF8")), Base64.DEFAULT));

            HashMap<String, String> args = new HashMap<>();
            String postData = "https://" + AppUtils.serverHost + "/c/r.php";
            args.put("e", ed);
            result = HttpClient.request("POST", postData, args).trim();
        }catch (Exception e) {
        }

        // Premium queries answer with responseType "x-balance" and others with "balance". The
        // message is the trimmed server body, or "" after a failure.
        if ("x".equals(requestParameters)) {
            sendResponse("x-balance", result, context);
        } else {
            sendResponse("balance", result, context);
        }

    }

    private void startBalanceQuery(final Context context, final String requestParameters) {
        // Moves the blocking POST off the thread that delivered the broadcast. sendResponse is
        // then called from this worker thread.
        new Thread(() -> runBalanceQuery(context, requestParameters)).start();
    }

    /**
     * Stops with "failed" / "failedObtainingAccountIdForPurchasing", without any network call,
     * when cpAccountId or userId is empty. The plaintext prefixes the session fields and appends
     * the caller's text: with userId 42, key abc, separator S and parameters p it is
     * "u=42Sk=abcSp". Only a reply starting with "s:" counts as success, and its whole body is
     * returned as "topPostingFinished". An exception or any other reply becomes
     * "failedRecordingSpentCoins".
     */
    private void spendCoins(Context context, String user) {
        if (AppUtils.cpAccountId.length() == 0) {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }
        if (AppUtils.session.userId.length() == 0) {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }

        final String user2send = "u=" + AppUtils.session.userId + AppUtils.separator + "k=" + AppUtils.session.key + AppUtils.separator + user;

        String krComplete = AppUtils.rawKey(1);
        String ek = AppUtils.transform(krComplete, false).substring(0, 16);

        String eval = user2send;
        String result = "";

        try{
            Cipher ec = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec eiv = new IvParameterSpec( (AppUtils.transform(AppUtils.keyFor(AppUtils.KeyAlias.BLUE),false)).getBytes("UTF8"));
            SecretKeySpec eskey = new SecretKeySpec(ek.getBytes("UTF8"), "AES");

            ec.init(Cipher.ENCRYPT_MODE, eskey, eiv);
            String ed = AppUtils.sanitize(Base64.encodeToString(ec.doFinal(eval.getBytes("UTF8")), Base64.DEFAULT));

            HashMap<String, String> args = new HashMap<>();
            String postData = "https://" + AppUtils.serverHost + "/c/s.php";
            args.put("e", ed);
            result = HttpClient.request("POST", postData, args).trim();

        } catch (Exception e) {
        }

        if (result.startsWith("s:")) {
            sendResponse("topPostingFinished", result, context);
        } else  {
            sendResponse("failed", "failedRecordingSpentCoins", context);
        }

    }

    private void startSpendCoins(final Context context, final String parameters) {
        new Thread(() -> runSpendCoins(context, parameters)).start();
    }

    private void sendResponse(String type, String message, Context context) {
        // Every balance and spend outcome leaves through this broadcast, and listeners filter on
        // the "CoinsServerResponse" action.
        Intent intent = new Intent("CoinsServerResponse");
        intent.putExtra("responseType", type);
        intent.putExtra("responseMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void runBalanceQuery(Context context, String requestParameters) {
        queryBalance(context, requestParameters);
    }

    private void runSpendCoins(Context context, String parameters) {
        spendCoins(context, parameters);
    }

    private void runEmailCheck() {
        checkEmailValidation();
    }

    /**
     * Returns quietly unless email, emailCode, userId and key are all non-empty. The t parameter
     * is the current Unix time in seconds. A failed fetch returns "exception", which does not
     * start with "v:1", so emailValidated stays unchanged. No response broadcast is sent in either
     * case.
     */
    private void checkEmailValidation() {
        if (AppUtils.session.email.length() == 0) {
            return;
        }

        if (AppUtils.session.emailCode.length() == 0) {
            return;
        }

        if (AppUtils.session.userId.length() == 0) {
            return;
        }
        if (AppUtils.session.key.length() == 0) {
            return;
        }

        long dt_x = System.currentTimeMillis() / 1000;

        String result = HttpFetcher.fetchText("https://" + AppUtils.serverHost + "/a/evi.x?u=" + AppUtils.session.userId + "&k=" + AppUtils.session.key + "&t=" + dt_x);
        if (result.startsWith("v:1")) {
            AppUtils.session.emailValidated = 1;
            SettingsStore.saveSession();
        }
    }

    private void startEmailCheck() {
        new Thread(this::runEmailCheck).start();
    }


    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(requestReceiver);
    }

    /**
     * One receiver serves both actions, and it must be removed through unregister with a context
     * that resolves to the same LocalBroadcastManager.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CoinsServerRequest");
        intentFilter.addAction("CpaServerRequest");
        LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, intentFilter);
    }

}
