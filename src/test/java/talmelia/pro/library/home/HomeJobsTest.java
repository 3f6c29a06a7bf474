/*
 * Robolectric tests of the home screen's multi-step and background work, each driven through the
 * Home helpers against a running backend stub and freshly reset globals. One follows Post through
 * sign-in, the location permission and the wait for a GPS fix into the category, subcategory and
 * ad form screens. Others cover the rating prompt, start-up fetches of remote config, version and
 * account status, cache clean-up after a search, push messages turned into local broadcasts, and
 * the home screen's reaction to those broadcasts. Navigation is checked by popping started Intents
 * and comparing class names.
 */
package talmelia.pro.library.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.home.Home.*;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.FcmListenerService;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.AccountSignIn_cPro;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.posting.Posting_SelectMainCategory;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Before
    public void setUp() throws Exception {
        // The stub must run before any activity starts, because start() already sends requests,
        // such as the config fetch recorded in BackEnd.log.
        BackEnd.ensureStarted();
        freshProcess();
    }

    @Test
    public void postingGoesThroughSignInAndTheGpsWaitToTheForm() throws Exception {
        Activity home = start();
        click(home, R.id.post);
        Intent started = next(home);
        // Signed out, Post opens the sign-in screen, carrying a "message" extra that the sign-in
        // helper later compares against.
        assertEquals(AccountSignIn_cPro.class.getName(), started.getComponent().getClassName());
        assertEquals("Sign in to your cPro account to post a new listing.", started.getStringExtra("message"));
        Activity signIn = open(started);
        signIn(signIn, "ann@example.com", "ann-pass");
        // Returning the sign-in result lets the home screen carry on with the posting it was asked
        // for.
        comeBack(home, started, signIn);

        // signed in and allowed to post, but no GPS fix yet: Android asks for the location permission
        assertEquals(104, shadowOf(home).getLastRequestedPermission().requestCode);
        // Under Robolectric, requestPermissions also records a started Intent with this action;
        // popping it here keeps the next() at the form from returning it instead.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer the request itself, so the grant is made on the application
        // shadow and the result callback is called by hand.
        home.onRequestPermissionsResult(104, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(alert(home, 374));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered listeners; after idle() the waiting alert
        // is gone and the form screen has been started.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertNull(alert(home, 374));
        Intent form = next(home);
        assertEquals(Posting_SelectMainCategory.class.getName(), form.getComponent().getClassName());
        Activity categories = open(form);
        assertFalse(categories.isFinishing());
        // the posting flow: a category, then its subcategory, then the form
        android.widget.ListView list = categories.findViewById(R.id.listview);
        // Position 0's row is built detached, and its R.id.open button is clicked to pick that
        // category.
        list.getAdapter().getView(0, null, list).findViewById(R.id.open).performClick();
        idle();
        Intent sub = next(categories);
        assertEquals("talmelia.pro.library.posting.Posting_SelectSubCategory", sub.getComponent().getClassName());
        Activity subcategories = open(sub);
        android.widget.ListView subList = Home.find(subcategories.getWindow().getDecorView(), android.widget.ListView.class);
        // Position 1 of the subcategory list is the row whose button leads to PostAnAd_cPro.
        View subRow = subList.getAdapter().getView(1, null, subList);
        subRow.findViewById(R.id.rowButton).performClick();
        idle();
        Intent post = next(subcategories);
        assertEquals("talmelia.pro.library.posting.PostAnAd_cPro", post.getComponent().getClassName());
        Activity postForm = open(post);
        assertFalse(postForm.isFinishing());
    }

    @Test
    public void ratingPromptAfterFourSessionsAndRateIt() {
        // three earlier sessions, the last ten minutes ago, as the app saved them (the test can't
        // move the clock System.currentTimeMillis reads)
        RuntimeEnvironment.getApplication().getSharedPreferences("cpro_main", Context.MODE_PRIVATE).edit()
                .putInt("sessionCount", 3).putLong("lastSessionTime", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        Activity home = start();
        assertEquals("We are working hard on making sure you are happy with cPro. Do you like the app and find it matching your expectations?",
                message(alert(home, 23)));
        // Answering yes to alert 23 leads to alert 24; answering yes there sets ratingState to 1
        // and starts the store Intent checked below.
        answer(alert(home, 23), true);
        assertTrue(message(alert(home, 24)).startsWith("We are super happy you enjoy the app."));
        answer(alert(home, 24), true);
        assertEquals(1, AppGlobals.ratingState);
        Intent store = next(home);
        assertEquals("market://details?id=talmelia.pro.library", store.getDataString());
        // Reloads the rating state from storage and checks it still reads 1 afterwards.
        ActivityHelper.loadRatingState(home);
        assertEquals(1, AppGlobals.ratingState);
    }

    @Test
    public void backgroundWorkAtTheStart() throws Exception {
        Activity home = start();
        // The config arrives from a background request, so the test waits for the header instead
        // of idling once.
        Waits.until("the remote config", () -> "cPro config 2".equals(AppGlobals.configHeader));
        assertEquals("minimumVersion", AppGlobals.pairedConfigFirst);
        assertEquals("1", AppGlobals.pairedConfigSecond);
        boolean fetched = false;
        // Iterates the request log while holding its monitor, so the scan sees a consistent list.
        synchronized (BackEnd.log) {
            for (BackEnd.Request r : BackEnd.log) {
                fetched |= r.path.equals("/dx/Z.txt") && r.host.startsWith("www.app-config.example");
            }
        }
        assertTrue(fetched);
        // Clearing the header and reloading it through loadConfig shows the fetched config was
        // also stored.
        AppGlobals.configHeader = "";
        ActivityHelper.loadConfig(home);
        assertEquals("cPro config 2", AppGlobals.configHeader);
        // the update check: the installed version is not below the required one
        final Activity h = home;
        // The update check ends by hiding its progress view; the update button stays hidden
        // because the installed version meets the minimum.
        Waits.until("the version check", () -> h.findViewById(R.id.cProVersionProgress).getVisibility() == android.view.View.GONE);
        assertEquals(android.view.View.GONE, home.findViewById(R.id.cProUpdate).getVisibility());

        // account and dating status run once signed in
        click(home, R.id.account);
        accountOption(home, "Login");
        Intent started = next(home);
        Activity signIn = open(started);
        signIn(signIn, "ann@example.com", "ann-pass");
        comeBack(home, started, signIn);
        // A second start() builds a new home activity; the signed-in account lets that launch
        // fetch the account status.
        start();
        Waits.until("the account status", () -> "1001".equals(AppGlobals.statusAccountId));
        assertEquals(0, AppGlobals.penguinLevel);
        assertFalse(AppGlobals.datingStatus);
    }

    @Test
    public void cacheCleanUpAfterASearchKeepsTodayAndYesterday() throws Exception {
        Activity home = start();
        // Day folders 1 to 31 are created; after the clean-up only two remain, and each day in
        // activeDays() must be among them.
        File dir = storage.cache.CacheStore.cacheDir(home);
        for (int day = 1; day <= 31; day++) {
            new File(dir, "" + day).mkdirs();
        }
        Home.chooseCities(home, "Boston, MA");
        click(home, R.id.search);
        Intent results = next(home);
        // The results screen comes back cancelled; the clean-up follows that return.
        shadowOf(home).receiveResult(results, Activity.RESULT_CANCELED, null);
        Waits.until("the clean-up", () -> dir.list().length == 2);
        for (Integer day : storage.cache.CacheStore.activeDays()) {
            assertTrue(new File(dir, "" + day).exists());
        }
    }

    @Test
    public void pushMessagesBecomeLocalBroadcasts() {
        List<Intent> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        f.addAction("ShowGlobalAlert");
        f.addAction("MessageReceived");
        f.addAction("DataMessageReceived");
        // The receiver collects every matching broadcast in arrival order on the application's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, f);
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "New message");
        data.put("body", "Is it still for sale?");
        data.put("params", "message_type:77::chat::0::1::0::1700000000");
        // The service is called directly with a data-only RemoteMessage, so no messaging server is
        // involved.
        service.onMessageReceived(new RemoteMessage(data));
        idle();
        // A chat notification yields two broadcasts in order: the alert carrying the body text,
        // then MessageReceived.
        assertEquals("ShowGlobalAlert", got.get(0).getAction());
        assertEquals("Is it still for sale?", got.get(0).getStringExtra("text"));
        assertEquals("MessageReceived", got.get(1).getAction());
        // The expected extra is the params text without its "message_type:" prefix and without its
        // last "::" part.
        assertEquals("77::chat::0::1::0", got.get(1).getStringExtra("msg_components"));

        got.clear();
        data.clear();
        data.put("silent_data_message", "1");
        data.put("ping_type", "new_stories");
        // A silent data message yields exactly one broadcast, which carries its ping_type.
        service.onMessageReceived(new RemoteMessage(data));
        idle();
        assertEquals(1, got.size());
        assertEquals("new_stories", got.get(0).getStringExtra("ping_type"));
    }

    @Test
    public void homeScreenActsOnTheLocalBroadcasts() {
        Activity home = start();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(home);
        // The home screen's receivers are registered by start(); a device_id response stores its
        // parameter as AppGlobals.deviceId.
        lbm.sendBroadcast(new Intent("cProServiceResponse").putExtra("localNotificationType", "device_id").putExtra("notificationParamStr", "push-42"));
        idle();
        assertEquals("push-42", AppGlobals.deviceId);
        lbm.sendBroadcast(new Intent("OpenWalletView"));
        idle();
        assertEquals("talmelia.pro.library.account.Wallet", next(home).getComponent().getClassName());
        lbm.sendBroadcast(new Intent("OpenMyPostings"));
        idle();
        assertEquals("talmelia.pro.library.account.MyPostings_cPro", next(home).getComponent().getClassName());
        lbm.sendBroadcast(new Intent("OpenMessagingInterface").putExtra("conversation_id", "c9").putExtra("other_name", "Bob"));
        idle();
        Intent chat = next(home);
        assertEquals("talmelia.pro.library.MessagingInterface", chat.getComponent().getClassName());
        assertEquals("c9", chat.getStringExtra("conversation_id"));
        lbm.sendBroadcast(new Intent("ShowLogin"));
        idle();
        assertEquals(AccountSignIn_cPro.class.getName(), next(home).getComponent().getClassName());
        // Asking for a new posting while signed out leads to sign-in, the same as ShowLogin.
        lbm.sendBroadcast(new Intent("OpenNewPosting"));
        idle();
        assertEquals(AccountSignIn_cPro.class.getName(), next(home).getComponent().getClassName());
    }
}
