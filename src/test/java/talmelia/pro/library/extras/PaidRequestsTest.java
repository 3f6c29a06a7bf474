/*
 * Checks work done by app parts that have no screen of their own: billing, the coins request
 * handler and the event recorder. The listener on the app's LocalBroadcastManager collects each
 * reply broadcast in arrival order, and heard(action) returns the first one of an action, so a
 * test triggers a request and then waits for its reply. The billing test seeds a purchase in the
 * billing library's test store, which tearDown empties. The other tests open the home screen,
 * which registers the handlers, and scan the back end log for requests that must not be sent.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppUtils;
import app.core.BillingManager;
import app.core.EventRecorder;
import stubs.backend.BackEnd;
import talmelia.pro.library.Waits;

/**
 * What runs behind the screens: billing started with the app, the coins request handler and the
 * event recorder registered by the home screen, each answering the broadcasts it listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidRequestsTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
        IntentFilter filter = new IntentFilter();
        filter.addAction("InAppMessage");
        filter.addAction("CompletedPurchase");
        filter.addAction("PurchasesChecked");
        filter.addAction("CoinsServerResponse");
        // Only these four reply actions reach the listener; request actions such as
        // CoinsServerRequest are sent by the tests and are not collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // Emptying the test store keeps a seeded purchase from being found by billing in a later
        // test.
        BillingClient.clearTestPurchases();
    }

    private Intent heard(String action) {
        // Returns the first intent of the action in arrival order, or null while none has arrived,
        // which Waits.until polls on.
        for (Intent i : new ArrayList<>(heard)) {
            if (i.getAction().equals(action)) return i;
        }
        return null;
    }

    @Test
    public void billingStartedWithTheAppTakesAnOwnedCoinPackAndAsksTheSignedOutToSignIn() throws Exception {
        // the store holds a coin pack when the app's billing connection (made at its start) asks
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"GPA.0101\",\"productId\":\"coin_pack_2\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok-101\",\"acknowledged\":false}", "sig"));
        // Billing connects when the app starts, so seeding the purchase before this wait is enough
        // for it to be picked up.
        Waits.until("billing's answer", () -> heard("InAppMessage") != null);

        assertNotNull(AppUtils.billingClient);
        assertTrue(AppUtils.billingClient.isReady());
        // Details are kept under the order id, with fields joined by AppUtils.separator:
        // purchaseTime 1700000000000 ms becomes t=1700000000 seconds, token tok-101 becomes x=,
        // and product coin_pack_2 comes with n=350.
        assertEquals("n=350" + AppUtils.separator + "o=GPA.0101" + AppUtils.separator + "t=1700000000" + AppUtils.separator
                + "x=tok-101" + AppUtils.separator + "p=coin_pack_2", BillingManager.purchaseDetails.get("GPA.0101"));
        // With no one signed in, billing broadcasts an error asking the user to sign in instead of
        // completing the purchase.
        assertEquals("error::Please login to your Orbit account to complete your purchase.",
                heard("InAppMessage").getStringExtra("message"));
        // nothing was verified, so nothing is credited
        assertEquals(null, heard("CompletedPurchase"));
    }

    @Test
    public void coinsRequestsAreAnsweredOnceTheHomeScreenRegistersTheHandler() throws Exception {
        // The home screen registers the handlers; requests sent before it opens would get no
        // reply.
        Screens.home();
        // spending coins needs the cP account: without it the handler answers "failed"
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("CoinsServerRequest")
                .putExtra("requestType", "coinsSpent").putExtra("parameters", "t=1"));
        Waits.until("the coins answer", () -> heard("CoinsServerResponse") != null);
        assertEquals("failed", heard("CoinsServerResponse").getStringExtra("responseType"));
        assertEquals("failedObtainingAccountIdForPurchasing", heard("CoinsServerResponse").getStringExtra("responseMessage"));

        // the e-mail check asks nothing of the server without a session
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("CpaServerRequest")
                .putExtra("requestType", "checkEmailValidation").putExtra("parameters", ""));
        Thread.sleep(300);
        Screens.idle();
        for (BackEnd.Request r : new ArrayList<>(BackEnd.log)) {
            // The path is the failure message, so a failed check names the request that went out.
            assertFalse(r.path, r.path.startsWith("/a/evi") || r.path.startsWith("/c/"));
        }
    }

    @Test
    public void theHomeScreensEventIsNotCountedWithoutAnAccount() throws Exception {
        // The event log is a static string, so an equal value before and after opening home shows
        // that no event was recorded.
        String before = EventRecorder.eventLog;
        Screens.home();
        Thread.sleep(300);
        Screens.idle();
        assertEquals(before, EventRecorder.eventLog);
        for (BackEnd.Request r : new ArrayList<>(BackEnd.log)) {
            assertFalse(r.path, r.path.startsWith("/s/a.x") || r.path.startsWith("/c/e.php"));
        }
    }
}
