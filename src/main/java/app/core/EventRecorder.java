/*
 * Counts usage events and claims coin rewards that are announced as local broadcasts. The receiver
 * ignores every broadcast until cpAccountId, userId and key are all set. It then hands
 * "recordEvent" to EventCounterTask and "recordCoinAction" to CoinActionTask, each run as a
 * BackgroundTask. Event counts build up in the static eventLog string, which SettingsStore saves;
 * the counts are sent encrypted to the server when due and reset once the server acknowledges
 * them. Coin actions are throttled per code by timestamps in AppUtils.coinEarningTimestamps, which
 * are written before the request and rolled back if it fails.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.net.HttpClient;

public class EventRecorder {

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive before these session values exist are dropped, not queued.
            if (AppUtils.cpAccountId.length() == 0 || AppUtils.session.userId.length() == 0 || AppUtils.session.key.length() == 0) {
                return;
            }

            if (action.equals("recordEvent")) {
                String eventType = intent.getStringExtra("eventType");
                EventCounterTask task = new EventCounterTask();
                String[] args = {eventType};
                // The single extra reaches doInBackground as args[0].
                task.execute(args);
            } else if (action.equals("recordCoinAction")) {
                String actionCode = intent.getStringExtra("actionCode");
                CoinActionTask task = new CoinActionTask();
                String[] args = {actionCode};
                task.execute(args);
            }
        }
    };

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("recordEvent");
        intentFilter.addAction("recordCoinAction");
        LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter);
    }

    // Format: "<last upload time>~<count of type 0>:_<count of type 1>:_..."
    public static String eventLog  = "";

    /**
     * Increments one event type's counter inside eventLog and uploads all counters when an upload
     * is due.
     */
    private class EventCounterTask extends BackgroundTask {
        @Override
        public Object runInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        public Void  doInBackground(String... args) {
            // The result indexes the counter list, so it has to be non-negative for the set call
            // below.
            int type = AppUtils.parseIntClamped(args[0], -1, 0, Integer.MAX_VALUE);

            long t_now = new Date().getTime() / 1000;

            String eFile;
            long eFileTime = 0;
            ArrayList eLastEvents = new ArrayList();
            // An empty log splits into one empty string, so the counter list starts empty. A log
            // of the form "t~" also yields one element, because split drops trailing empties.
            String[] eSplit = eventLog.split("~");
            if (eSplit.length >= 1) {
                eFileTime = AppUtils.parseLongClamped(eSplit[0], 0, 0, Long.MAX_VALUE);
                if (eSplit.length >= 2) {
                    String[] es = eSplit[1].split(":_");
                    for(String en : es) eLastEvents.add(en);
                }
            }

            // Pads with "0" until index type exists. For example, ["4","1"] with type 4 grows to
            // ["4","1","0","0","0"], and the next line sets index 4 to "1".
            for (int a = eLastEvents.size(); a <= type; a++) eLastEvents.add("0");

            eLastEvents.set(type, "" + (AppUtils.parseIntClamped((String) eLastEvents.get(type), 0, 0, Integer.MAX_VALUE) + 1));

            eFile = TextUtils.join(":_", eLastEvents);
            // Keeps the old upload time, so counts survive a restart even when no upload follows.
            eventLog = eFileTime + "~" + eFile;
            SettingsStore.saveStatsParameters();

            // Upload at once for types 15-19, otherwise at most every 180 seconds.
            if (type >= 15 && type <= 19 || t_now - eFileTime > 180) {
                // Since && binds tighter than ||, the block runs for types 15-19, or when more
                // than 180 s have passed. For example, eFileTime 1000 and t_now 1181 give 181,
                // which is due. This path uses rawKey(3) and the ORANGE alias without transform,
                // unlike the coin requests. The plaintext is time~userId~key~counts.
                String ek = AppUtils.rawKey(3).substring(0, 16);

                String eval = t_now + "~" + AppUtils.session.userId + "~" + AppUtils.session.key + "~" + eFile;

                try{
                    Cipher ec = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    IvParameterSpec eiv = new IvParameterSpec( (AppUtils.keyFor(AppUtils.KeyAlias.ORANGE)).getBytes("UTF8"));
                    SecretKeySpec eskey = new SecretKeySpec(ek.getBytes("UTF8"), "AES");

                    ec.init(Cipher.ENCRYPT_MODE, eskey, eiv);
                    String ed = AppUtils.sanitize(Base64.encodeToString(ec.doFinal(eval.getBytes("UTF8")), Base64.DEFAULT));

                    // The new upload time is stored before the request. A failed or unacknowledged
                    // upload therefore still restarts the 180 s wait while keeping the counts.
                    eFile = t_now + "~" + eFile;
                    eventLog = eFile;
                    SettingsStore.saveStatsParameters();

                    String rdata = HttpFetcher.fetchText("https://" + AppUtils.serverHost + "/s/a.x?e=" + ed);

                    HashMap<String, String> parsed = AppUtils.parseQuery(rdata);

                    // Only a non-empty "s" value in the reply clears the counters, which leaves
                    // just "<t_now>~".
                    if (parsed.containsKey("s") && !"".equals(parsed.get("s"))) {
                        eFile = t_now + "~";
                        eventLog = eFile;
                        SettingsStore.saveStatsParameters();
                    }

                }catch (Exception e) {
                }
            }
            return null;
        }
    }

    /**
     * Claims the reward for one action code at most once per interval configured for it.
     */
    private class CoinActionTask extends BackgroundTask {
        @Override
        public Object runInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        public Void  doInBackground(String... args) {
            String actionCode = args[0];

            // "<coins>::<hours between rewards>", -1 hours: rewarded only once.
            HashMap<String, String> limits = new HashMap<>();

            limits.put("pst", "10::24");
            limits.put("cnt", "5::1");
            limits.put("rev", "5::1");
            limits.put("shr", "20::24");
            limits.put("app", "100::-1");

            limits.put("em1", "1500::-1");
            limits.put("e12", "1500::-1");
            limits.put("emX", "1500::-1");

            // Unknown codes return before any timestamp is touched.
            if (!limits.containsKey(actionCode)) {
                return null;
            }

            String[] settingFragments = limits.get(actionCode).split("::");

            if (settingFragments.length != 2) {
                return null;
            }

            // Both values are read with parseIntClamped, using 0..3000 for coins and -1..24 for
            // hours.
            int coinsPerAction = AppUtils.parseIntClamped(settingFragments[0], 0, 0, 3000);
            int actionInterval = AppUtils.parseIntClamped(settingFragments[1], 1, -1, 24);

            // A negative interval becomes -1 (a single reward). Otherwise the value is hours times
            // 3600, so "24" gives 86400 and "1" gives 3600.
            long actionIntervalSeconds = actionInterval < 0 ? -1 : actionInterval * 3600;

            long t_now = System.currentTimeMillis() / 1000;

            // A code with no stored time always proceeds. For example, a "pst" claim last made at
            // 1000 and checked at 50000 gives 49000 < 86400, so it is skipped. One-time codes with
            // a stored time are always skipped.
            if (AppUtils.coinEarningTimestamps.containsKey(actionCode)) {
                long lastActionTime = AppUtils.parseLongClamped((String) AppUtils.coinEarningTimestamps.get(actionCode), 0, 0, Long.MAX_VALUE);
                if (actionIntervalSeconds < 0 || t_now - lastActionTime < actionIntervalSeconds) {
                    return null;
                }
            }

            // The slot is claimed and saved before the network call, so a repeat broadcast handled
            // after this point is throttled. previousTimestamp, which is null on first use, is
            // kept for rollback.
            String previousTimestamp = (String) AppUtils.coinEarningTimestamps.get(actionCode);
            AppUtils.coinEarningTimestamps.put(actionCode, "" + t_now);
            SettingsStore.saveCoinEarningTimestamps();

            String ek = AppUtils.transform(AppUtils.rawKey(1), false).substring(0, 16);

            // Fields are joined by the literal "~=#:~", not by AppUtils.separator.
            String eval = AppUtils.session.userId + "~=#:~" + AppUtils.session.key + "~=#:~" + actionCode + "~=#:~" + coinsPerAction;

            try{
                Cipher ec = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec eiv = new IvParameterSpec( (AppUtils.transform(AppUtils.keyFor(AppUtils.KeyAlias.BLUE),false)).getBytes("UTF8"));
                SecretKeySpec eskey = new SecretKeySpec(ek.getBytes("UTF8"), "AES");

                ec.init(Cipher.ENCRYPT_MODE, eskey, eiv);
                String ed = AppUtils.sanitize(Base64.encodeToString(ec.doFinal(eval.getBytes("UTF8")), Base64.DEFAULT));

                HashMap<String, String> args2 = new HashMap<>();
                String postData = "https://" + AppUtils.serverHost + "/c/e.php";
                args2.put("e", ed);
                String result = HttpClient.request("POST", postData, args2).trim();

                // A "cc:" reply keeps the new timestamp. Any other reply, or an exception, puts
                // the previous timestamp back.
                if (result.startsWith("cc:")) {
                    int coinCount = AppUtils.parseIntClamped(result.replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
                } else {
                    restoreTimestamp(actionCode, previousTimestamp);
                }

            }catch (Exception e) {
                restoreTimestamp(actionCode, previousTimestamp);
            }

            return null;
        }

        /**
         * Removes the entry when none existed before, so a first-time action can be retried, and
         * saves the map in both cases.
         */
        private void restoreTimestamp(String actionCode, String previousTimestamp) {
            if (previousTimestamp == null) {
                AppUtils.coinEarningTimestamps.remove(actionCode);
            } else {
                AppUtils.coinEarningTimestamps.put(actionCode, previousTimestamp);
            }
            SettingsStore.saveCoinEarningTimestamps();
        }
    }

}
