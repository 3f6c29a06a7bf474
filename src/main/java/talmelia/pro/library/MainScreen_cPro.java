/*
 * Runs the app's main screen. It shows the search header (location, category, filter text and
 * search field), the main buttons, a slide-out drawer and an account menu, and it starts
 * sub-activities with numeric request codes whose answers return through onActivityResult.
 * Background AsyncTasks load remote config, estimate an approximate position, reverse-geocode GPS
 * fixes, refresh account and dating status, sync favorites and prune cache folders. They write
 * into AppGlobals static fields and persist through ActivityHelper. Dialogs are
 * AlertDialogFragments tagged "alert:" plus an id, and onResult dispatches on that id. Startup
 * work waits until AppGlobals.initialized is set, then runs on each resume behind per-task timers.
 */
package talmelia.pro.library;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;

import talmelia.pro.library.account.AccountApi;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.Offers;
import talmelia.pro.library.posting.PostAnAd_cPro;
import talmelia.pro.library.posting.Posting_SelectMainCategory;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import talmelia.pro.library.commons.AppGlobals;
import app.core.AlertDialogFragment;
import app.core.AppUtils;
import talmelia.pro.library.commons.Http;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.search.agents.SearchAgentScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import storage.cache.CacheStore;

/**
 * Serves as its own click listener for the main buttons wired in bindMainButtons, its own
 * LocationListener for the GPS updates requested in requestGpsLocation, and the
 * DialogResultListener that receives every alert answer in onResult.
 */
public class MainScreen_cPro extends FragmentActivity implements View.OnClickListener, LocationListener, DialogResultListener {

    /**
     * The list inside the account menu, filled by accountAdapter from accountOptions.
     */
    ListView accountOptionList;
    /**
     * Each row is "Title :: drawableResourceId". toggleAccountMenu rebuilds the list each time the
     * menu opens or closes, and bindRow splits it on " :: ".
     */
    ArrayList<String> accountOptions;

    /**
     * Holds the section code captured when the category selector opens. On the 9007 result it is
     * compared with the current section, and the search text is cleared if they differ.
     */
    private String previousCategoryCode = "";


    /**
     * Created lazily by initLocationHelper and unregistered and nulled in onDestroy, so at most
     * one instance is registered per activity.
     */
    private LocationHelper locationHelper = null;
    /**
     * Incremented on each startNewPosting call, which gives up after the fourth. User-driven entry
     * points reset it to 0 so a fresh tap always gets through.
     */
    private int postAttempts = 0;
    /**
     * While false, the adapter reports zero rows, so the menu list is empty even though
     * accountOptions still holds entries.
     */
    private boolean accountMenuOpen = false;

    AccountOptionsAdapter accountAdapter;
    RelativeLayout mainOverlay;
    /**
     * Starts true and flips in onResume and onPause. The reopenAndOpen* methods use it to decide
     * whether the screen must be brought to the front before opening a sub-screen.
     */
    boolean paused = true;
    /**
     * Set while a LocationNameTask runs, so a new GPS fix does not start a second reverse lookup.
     */
    boolean fetchingCityName = false;

    /**
     * Set by the first position received, so requestGpsLocation seeds from the last known fix only
     * once per activity.
     */
    boolean gpsLocationKnown = false;
    /**
     * Maximum number of entries kept in the stored search history before the oldest are dropped.
     */
    private int maxSearchHistory = 10;
    /**
     * Holds the opposite of the mode that setSearchMode last applied. The method runs its view
     * changes only when the requested mode equals this value, so repeated requests for the current
     * mode are skipped.
     */
    boolean searchModeActive = false;
    /**
     * A single Toast, created on first use and reused, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    Toast toastMessage = null;

    Button filterButton;
    Button locationButton;
    Button categoryButton;

    Button searchButton;
    Button alertsButton;
    TextView filteringText;

    Button postButton;
    Button favsButton;
    Button searchesButton;
    Button accountButton;

    /**
     * Set from the "startAlertsView" deep link in onCreate and consumed once by setupViews, after
     * the views exist.
     */
    boolean openAlertsOnResume = false;

    //gps location
    public LocationManager locationManager = null;
    /**
     * The repeating sweep shown under the header while the screen waits for a position.
     */
    TranslateAnimation gpsAnimation = null;
    /**
     * Set by onLocationUnavailable and cleared by the next position. While it is set and no search
     * location exists, the header shows the "No GPS information" prompt instead of the waiting
     * animation.
     */
    private boolean gpsUnavailable = false;

    /**
     * Registered on LocalBroadcastManager in onCreate for the actions listed there and
     * unregistered in onDestroy. Each branch handles one action and returns, so an intent triggers
     * at most one handler.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String localNotificationType = intent.getStringExtra("localNotificationType");
            String notificationParamStr = intent.getStringExtra("notificationParamStr");
            String action = intent.getAction();

            // Checked before the action, so any registered action carrying a "device_id"
            // notification type and a non-empty parameter only registers the device.
            if (localNotificationType != null && localNotificationType.equals("device_id") && notificationParamStr.length() > 0) {
                registerDeviceId(notificationParamStr);
                return;
            }
            // Only requests a sync; syncFavoritesAndSearches applies its own login check and
            // timers.
            if (action.equals("SyncFavorites")) {
                syncFavoritesAndSearches();
                return;
            }
            if (action.equals("OpenWalletView")) {
                reopenAndOpenWallet();
                return;
            }
            if (action.equals("OpenNewPosting")) {
                reopenAndOpenNewPosting();
                return;
            }
            if (action.equals("OpenMyPostings")) {
                reopenAndOpenMyPostings();
                return;
            }
            if (action.equals("RefreshPenguinStatus")) {
                updatePenguinStatus();
                return;
            }

            // The parameter is a "latitude,longitude" string, the same format requestGpsLocation
            // and onLocationChanged build.
            if (action.equals("GeoMapDevicePosition")) {
                onGpsPositionReceived(notificationParamStr);
                return;
            }

            // Passing true skips the 15-minute gate in refreshDeviceStatus, so the device update
            // is requested at once.
            if (action.equals("CheckDevicePosition")) {
                refreshDeviceStatus(true);
                return;
            }
            if (action.equals("fetchDatingStatus")) {
                fetchDatingStatus(true);
                return;
            }
            if (action.equals("OpenMyDatingProfileWithAlert")) {

                String alertMessage = intent.getStringExtra("alertMessage");
                openDatingProfile(alertMessage);
                return;
            }

            // Opens the login screen with the same code as the account menu's Login row, so its
            // result is handled the same way.
            if (action.equals("ShowLogin")) {

                showLoginDialog();
                return;
            }
            // the conversation list asks for the blocked users and the unread conversations this device holds
            if (action.equals("fetchBlockedUsers")) {
                // Replies with an empty broadcast; nothing is attached here for the listener to
                // read.
                LocalBroadcastManager.getInstance(MainScreen_cPro.this).sendBroadcast(new Intent("blockedUsersReceived"));
                return;
            }
            if (action.equals("fetchUnreadConversations")) {
                LocalBroadcastManager.getInstance(MainScreen_cPro.this).sendBroadcast(new Intent("unreadConversationsUpdated"));
                return;
            }

            // Forwards the conversation extras to the messaging screen. Only extras present on the
            // incoming intent are copied, so the receiving screen sees missing keys rather than
            // null values.
            if (action.equals("OpenMessagingInterface")) {

                Intent int3 = new Intent(MainScreen_cPro.this, MessagingInterface.class);

                if (intent.getStringExtra("other_user_id") != null) {
                    int3.putExtra("other_user_id", intent.getStringExtra("other_user_id"));
                }
                if (intent.getStringExtra("conversation_id") != null) {
                    int3.putExtra("conversation_id", intent.getStringExtra("conversation_id"));
                }
                if (intent.getStringExtra("posting_title") != null) {
                    int3.putExtra("posting_title", intent.getStringExtra("posting_title"));
                }
                if (intent.getStringExtra("posting_id") != null) {
                    int3.putExtra("posting_id", intent.getStringExtra("posting_id"));
                }
                if (intent.getStringExtra("other_name") != null) {
                    int3.putExtra("other_name", intent.getStringExtra("other_name"));
                }

                if (intent.getStringExtra("other_location") != null) {
                    int3.putExtra("other_location", intent.getStringExtra("other_location"));
                }

                if (intent.getStringExtra("other_gps_on") != null) {
                    int3.putExtra("other_gps_on", intent.getStringExtra("other_gps_on"));
                }


                // Started without a request code, so nothing comes back to onActivityResult.
                startActivity(int3);


                return;
            }

            // Fills the search field and clicks the search button, so the query goes through
            // onClick and performSearch with the same location, adult-content and promo checks as
            // a manual search.
            if (action.equals("reuseQuery")) {

                String query = intent.getStringExtra("query");
                EditText textField = (EditText) findViewById(R.id.textField);
                if (textField != null) {
                    textField.setText(query);
                }

                Button searchButton = (Button) findViewById(R.id.search);
                if (searchButton != null) {
                    searchButton.performClick();
                }


            }


        }
    };

    /**
     * Called when My Postings was requested while the screen was paused. The background step only
     * waits 100 ms. onPostExecute then re-enters reopenAndOpenMyPostings, which opens the screen
     * if onResume has run, or otherwise brings this activity forward again and schedules another
     * task. This repeats every 100 ms until the activity is resumed.
     */
    private class ReopenMyPostingsTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            //allows activity to load as needed
            try {
                Thread.sleep(100);
            } catch (Exception ex) {

            }

            // The parameter is passed through; onPostExecute does not read it.
            return params[0];
        }

        @Override
        public void onPostExecute(String strParam) {

            // Runs on the UI thread, where paused has been updated by the lifecycle callbacks.
            reopenAndOpenMyPostings();
        }

    };

    /**
     * Same 100 ms retry as ReopenMyPostingsTask, ending in startNewPosting once the activity is
     * resumed.
     */
    private class ReopenNewPostingTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            //allows activity to load as needed
            try {
                Thread.sleep(100);
            } catch (Exception ex) {

            }

            return params[0];
        }

        @Override
        public void onPostExecute(String strParam) {

            reopenAndOpenNewPosting();
        }

    };

    /**
     * Same 100 ms retry as ReopenMyPostingsTask, ending in openWallet once the activity is
     * resumed.
     */
    private class ReopenWalletTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            //allows activity to load as needed
            try {
                Thread.sleep(100);
            } catch (Exception ex) {

            }

            return params[0];
        }

        @Override
        public void onPostExecute(String strParam) {

            reopenAndOpenWallet();
        }

    };

    /**
     * Downloads a line-based config text and copies it into AppGlobals. The parsed values and
     * remote strings are saved through ActivityHelper, and applyRemoteConfig then applies them.
     */
    private class RemoteConfigTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {

            // Runs on a pool thread; the text is handed to onPostExecute on the UI thread.
            String rs = Http.fetchText("http://www.app-config.example/dx/Z.txt");
            return rs;

        }

        @Override
        public void onPostExecute(String rs) {

            // A response without any ':' is not parsed, so the stored values from the previous
            // load stay in place.
            if (rs.contains(":")) {

                String[] nw = rs.split("\n");
                boolean configLoaded = false;

                // The configLoaded flag makes the first line the header and routes every later
                // line through the prefix checks.
                for (String str : nw) {

                    //1st line is kept as the config header, the following lines are prefixed entries

                    if (!configLoaded) {
                        configLoaded = true;
                        AppGlobals.configHeader = str;
                    } else if (str.startsWith("")) {
                        str = str.replaceAll("", "");
                        // Example: "first::second::third" gives r.length 3; only r[0] and r[1] are
                        // kept.
                        String[] r = str.split("::");

                        if (r.length >= 2) {
                            AppGlobals.pairedConfigFirst = r[0];
                            AppGlobals.pairedConfigSecond = r[1];
                        }
                    } else if (str.startsWith("")) {
                        AppGlobals.requiredConfigValue = str.replaceAll("", "");
                    } else if (str.startsWith("")) {
                        AppGlobals.remoteValueAlpha = str.replaceAll("", "");
                    } else if (str.startsWith("")) {
                        AppGlobals.remoteValueBeta = str.replaceAll("", "");
                    } else if (str.startsWith("")) {
                        AppGlobals.remoteValueGamma = str.replaceAll("", "");
                    } else if (str.startsWith("")) {
                        AppGlobals.remoteValueDelta = str.replaceAll("", "");

                    } else if (str.startsWith("")) {
                        AppGlobals.remoteValueEpsilon = str.replaceAll("", "");
                    } else if (str.startsWith("")) {


                    } else if (str.contains(":***:")) {

                        // Example: "greeting:***:Hello" splits into "greeting" and "Hello". A line
                        // with the separator twice yields three parts and is skipped.
                        String[] keyAndText = str.split(":\\*\\*\\*:");
                        if (keyAndText.length == 2) {

                            // Later lines with the same key overwrite earlier ones in
                            // remoteStrings.
                            AppGlobals.remoteStrings.put(keyAndText[0], keyAndText[1]);


                        }


                    }


                }


                // Both stores are written only after a parse, so a rejected response leaves the
                // persisted copies untouched.
                ActivityHelper.saveRemoteStrings(MainScreen_cPro.this);

                ActivityHelper.saveRemoteConfig(MainScreen_cPro.this);


            }

            // Runs even when nothing was parsed, so the values already held in AppGlobals take
            // effect for this run.
            AppGlobals.applyRemoteConfig();

        }
    };

    /**
     * Started from onCreate when no search location exists. It fetches a comma-separated location
     * record and, if no location has been set meanwhile, stores the result as the first search
     * location.
     */
    private class GpsLookupFallbackTask extends AsyncTask<Location, Void, String> {

        /**
         * Written on the pool thread in doInBackground and read in onPostExecute, which runs after
         * it completes.
         */
        double lat = 0.00d;
        double lng = 0.00d;

        @Override
        public String doInBackground(Location... params) {

            // Sent with a fixed mobile browser user-agent string.
            String jsonOutput = Http.fetchWithAgent("", "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36", "\n");

            // StringUtils.split from commons-lang3 treats adjacent commas as one separator, so an
            // empty field shifts every later index down by one.
            String[] nw = org.apache.commons.lang3.StringUtils.split(jsonOutput, ",");

            String tLocationName = "";

            // Fewer than nine fields, or a first field other than "success" (any case), leaves the
            // name empty, and onPostExecute then does nothing.
            if (nw.length >= 9) {

                if ("success".equalsIgnoreCase(nw[0])) {

                    String continent = nw[1].replace("\"", "");
                    String continentCode = nw[2].replace("\"", "");
                    String country = nw[3].replace("\"", "");
                    String countryCode = nw[4].replace("\"", "");
                    String regionName = nw[5].replace("\"", "");
                    String region = nw[6];
                    // Parsed with default 0 and clamped to the range -180..180. Example: field
                    // "48.137" gives 48.137.
                    lat = AppGlobals.parseDouble(nw[7], 0, -180.00d, 180.00d);
                    lng = AppGlobals.parseDouble(nw[8], 0, -180.00d, 180.00d);

                    if ("".equalsIgnoreCase(continentCode)) {
                        tLocationName = regionName + ", " + country;
                    } else {

                        tLocationName = regionName + ", " + continent;

                    }

                }
            }
            // Returned on the pool thread; only onPostExecute touches the UI and the search
            // locations.
            return tLocationName;
        }

        @Override
        public void onPostExecute(final String tLocationName) {

            // Checks again that the list is empty, because a GPS city name may have added a
            // location while the request ran.
            if (!"".equals(tLocationName) && AppGlobals.searchLocations.size() == 0) {

                AppGlobals.searchLocations.add(new FilterState(lat, lng, tLocationName));
                ActivityHelper.saveSearchLocations(MainScreen_cPro.this);

                //refresh to capture change
                refreshSearchHeader(true);

            }

        }

    }

    /**
     * Started with the GPS-wait alert (id 374). It fetches the same record as the fallback task
     * but stores the position and name in AppGlobals.ip* fields. It then reveals a "Post to …"
     * option in that alert, so the user can post without waiting for GPS.
     */
    private class GpsLookupTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {

            String jsonOutput = Http.fetchWithAgent("", "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36", "\n");
            String[] nw = org.apache.commons.lang3.StringUtils.split(jsonOutput, ",");

            if (nw.length >= 9) {

                if ("success".equalsIgnoreCase(nw[0])) {

                    String continent = nw[1].replace("\"", "");
                    String continentCode = nw[2].replace("\"", "");
                    String country = nw[3].replace("\"", "");
                    String countryCode = nw[4].replace("\"", "");
                    String regionName = nw[5].replace("\"", "");

                    String locationName = "";

                    // Fields 7 and 8 hold latitude and longitude, each clamped to -180..180 with
                    // default 0.
                    AppGlobals.ipLatitude = AppGlobals.parseDouble(nw[7], 0, -180.00d, 180.00d);
                    AppGlobals.ipLongitude = AppGlobals.parseDouble(nw[8], 0, -180.00d, 180.00d);

                    if ("".equalsIgnoreCase(continentCode)) {
                        locationName = regionName + ", " + country;
                    } else {

                        locationName = regionName + ", " + continent;

                    }

                    // Written only on a "success" record with at least nine fields; otherwise the
                    // previous value stays.
                    AppGlobals.ipLocationName = locationName;

                }

            }


            return null;
        }

        @Override
        public void onPostExecute(final Void emptyParam) {

            // A coordinate within 0.01 of zero on both axes is treated as no position, so the
            // button is not offered.
            if (!"".equals(AppGlobals.ipLocationName) && (Math.abs(AppGlobals.ipLatitude) > 0.01 || Math.abs(AppGlobals.ipLongitude) > 0.01)) {

                //show city-related option to post now in alert button
                AlertDialogFragment fragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert:" + 374);
                // The alert may already be closed, for example after a GPS fix made
                // openPostAfterAlert dismiss it; then nothing is shown.
                if (fragment != null) {

                    if (fragment.contentView != null) {

                        // Both views come from the custom layout inflated into the alert. If
                        // either is missing, the alert stays unchanged.
                        TextView ipLocationText = (TextView) fragment.contentView.findViewById(R.id.ipLocationText);
                        Button btnPostUsingIPLocation = (Button) fragment.contentView.findViewById(R.id.btnPostUsingIPLocation);

                        if (ipLocationText != null && btnPostUsingIPLocation != null) {

                            ipLocationText.setVisibility(View.VISIBLE);


                            btnPostUsingIPLocation.setVisibility(View.VISIBLE);

                            // Tapping this button returns to onResult with alert id 374, which
                            // opens the posting form with the ip_location extra.
                            String text = "Post to " + AppGlobals.ipLocationName;


                            btnPostUsingIPLocation.setText(text);

                        }


                    }
                }


            }


        }

    }

    /**
     * Deletes per-day cache subfolders whose day number is not among CacheStore.activeDays. It
     * runs at most every 12 hours through cleanOldCacheFiles.
     */
    private class CacheCleanupTask extends AsyncTask<Void, Void, String> {

        /**
         * Resolved in onPreExecute on the UI thread and read by doInBackground on the pool thread.
         */
        File dir;

        @Override

        public void onPreExecute() {


            dir = CacheStore.cacheDir(MainScreen_cPro.this);

        }

        @Override
        public String doInBackground(Void... params) {

            if (dir != null) {

                //1-31 day range
                int daysBack = 31;

                // The day numbers that still hold live data; every other number from 1 to 31 is
                // purged.
                Integer[] txtFiles = CacheStore.activeDays();

                //loop each day back
                //if not in txtFiles --> unset
                for (int ix = 1; ix <= daysBack; ix++) {

                    // Example: activeDays {3, 4} keeps folders "3" and "4" and deletes "1", "2"
                    // and "5" through "31".
                    boolean keep = false;

                    //if found, then flag keep
                    for (int jx = 0; jx < txtFiles.length; jx++) {

                        if (txtFiles[jx] == ix) {
                            keep = true;
                        }

                    }

                    // Folders are named by the bare day number under the cache directory.
                    if (!keep) {

                        //purge unused cache files

                        File fn = new File(dir, "" + ix);

                        try {
                            // deleteDirectory throws for I/O failures; the exception is ignored,
                            // so an undeletable folder is tried again on the next run.
                            org.apache.commons.io.FileUtils.deleteDirectory(fn);
                        } catch (Exception ex) {
                        }


                    }


                }


            }

            // The result is unused; onPostExecute does nothing.
            return "";
        }

        @Override
        public void onPostExecute(String handledResult) {

        }

    };

    /**
     * Turns the current GPS position into a display name. It tries the platform Geocoder first and
     * falls back to the nearest entry in AppGlobals.areaCoordinates. The name is stored in
     * gpsCityName, may seed the first search location, and is announced with a "GPSCityNamed"
     * broadcast.
     */
    private class LocationNameTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            // Set on the UI thread before the task starts, so onGpsPositionReceived sees it at
            // once and does not start a second lookup.
            fetchingCityName = true;
        }

        @Override
        public String doInBackground(Void... params) {

            String country = "";
            String locality = "";

            String tLocationName = "";

            // Without a GPS position the name stays empty, and onPostExecute only saves the
            // position and clears the flag.
            if (AppGlobals.hasGpsLocation()) {

                Geocoder gcd = new Geocoder(MainScreen_cPro.this, Locale.getDefault());
                List<Address> addresses = null;

                try {
                    // Asks for one address. Geocoder throws IOException when its service is
                    // unreachable, and the catch below then leaves the name empty.
                    addresses = gcd.getFromLocation(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, 1);

                    if (addresses != null && addresses.size() > 0) {

                        Address address = addresses.get(0);
                        country = address.getCountryCode();
                        String countryName = address.getCountryName();

                        String adminArea = address.getAdminArea();

                        locality = address.getLocality();

                        // The country code picks one of two formats: locality with the abbreviated
                        // admin area, or locality with the country name. A null country code
                        // throws here and is swallowed by the catch, leaving the name empty.
                        if ("".equals(country.toUpperCase())) {
                            tLocationName = locality + ", " + AppGlobals.abbreviateRegion(adminArea);
                        } else {

                            tLocationName = locality + ", " + countryName;

                        }
                    }

                } catch (Exception ex) {

                }


                //fall back to the nearest known area
                if (tLocationName.length() == 0) {

                    // Starts far above any real distance, so the first area that parses becomes
                    // the candidate.
                    double shortestDistance = 10000000000.00d;
                    double distance = 0.00d;

                    for (String key : AppGlobals.areaCoordinates.keySet()) {

                        String area = AppGlobals.areaCoordinates.get(key);

                        // Each value is "latitude\tlongitude\tcity"; entries with fewer than three
                        // parts are skipped. The map key is the area name, with ", city" appended
                        // when the city is non-empty.
                        String[] areaParts = area.split("\t");

                        if (areaParts.length >= 3) {

                            try {
                                double lat = Double.parseDouble(areaParts[0]);
                                double lng = Double.parseDouble(areaParts[1]);
                                String city = areaParts[2];
                                String nearbyAreaName = key;

                                if (city.length() > 0) {
                                    nearbyAreaName += ", " + city;
                                }

                                // Keeps the area with the smallest distance. Example: areas at 12
                                // and 40 leave the one at 12, whatever the map's iteration order.
                                distance = AppGlobals.distanceBetween(lat, lng, AppGlobals.gpsLatitude, AppGlobals.gpsLongitude);
                                if (distance < shortestDistance) {
                                    tLocationName = nearbyAreaName;
                                    shortestDistance = distance;
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            return tLocationName;
        }

        @Override
        public void onPostExecute(final String tLocationName) {

            // An empty name changes neither gpsCityName nor the search locations.
            if (tLocationName.length() > 0) {
                AppGlobals.gpsCityName = tLocationName;

                //only auto-populate when no search location is set
                if (AppGlobals.searchLocations.size() == 0) {
                    // Uses the position the name was computed for, so the first search location
                    // matches its label.
                    AppGlobals.searchLocations.add(new FilterState(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, tLocationName));
                    ActivityHelper.saveSearchLocations(MainScreen_cPro.this);
                    //refresh to capture change
                    refreshSearchHeader(true);
                }

                // Sent with sendBroadcast, not the local manager, so it reaches receivers
                // registered on the context rather than this screen's local receiver.
                Intent resultIntent = new Intent("GPSCityNamed");

                sendBroadcast(resultIntent);
            }

            // Runs whether or not a name was found, so the position is persisted and later fixes
            // can start a new lookup.
            ActivityHelper.saveGpsLocation(MainScreen_cPro.this);
            fetchingCityName = false;

        }

    }

    /**
     * Fetches the signed-in account's status record and parses its penguin fields into AppGlobals.
     * It persists them and updates the penguin badge. Level 5 also turns premium features on.
     */
    private class AccountStatusTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {

            // The URL is built from the status host and the current user id; the response is a
            // key-value text.
            String rs = Http.get("http://" + AppGlobals.accountStatusHost + "" + AppGlobals.account.userId);


            return rs;
        }

        @Override
        public void onPostExecute(String remoteConfigString) {

            // AppGlobals.parseKeyValues turns the text into a map; missing keys fall back to the
            // defaults below.
            HashMap<String, String> txtData = AppGlobals.parseKeyValues(remoteConfigString);

            int penguinValue = 0;
            if (txtData.containsKey("")) {
                // Parsed with default 0 and clamped to 0..1000 before the check below.
                penguinValue = AppGlobals.parseInt(txtData.get(""), 0, 0, 1000);
            }

            // Only levels 0..5 survive. Example: 7 becomes 0, 3 stays 3.
            if (penguinValue > 5) {
                penguinValue = 0;
            }

            // updatePenguinStatus maps this value to a badge.
            AppGlobals.penguinLevel = penguinValue;

            String penguinDetail = (txtData.containsKey("") && !"".equals(txtData.get(""))) ? txtData.get("") : "";
            AppGlobals.penguinDetail = penguinDetail;

            String penguinExtra = (txtData.containsKey("") && !"".equals(txtData.get(""))) ? txtData.get("") : "";
            AppGlobals.penguinExtra = penguinExtra;

            // Records which account the status belongs to, so fetchAccountStatus can discard it
            // after a different user signs in.
            AppGlobals.statusAccountId = AppGlobals.account.userId;
            AppGlobals.lastAccountStatusTime = (System.currentTimeMillis() / 1000);

            // Premium is only switched on here, never off.
            if (AppGlobals.penguinLevel == 5 && !AppGlobals.premiumEnabled) {

                AppGlobals.premiumEnabled = true;

                ActivityHelper.savePremiumState(MainScreen_cPro.this);

            }

            // Persists level, detail, extra, account id and time together.
            ActivityHelper.saveAccountStatus(MainScreen_cPro.this);

            // Posts to the UI thread itself, so calling it from onPostExecute is fine.
            updatePenguinStatus();

        }
    };

    /**
     * Uploads queued favorite changes and, on success, applies them to the local favorites. Only
     * the entries that were sent are removed from the queue.
     */
    private class FavoritesSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // Shared flag showing that a favorites upload is running; cleared in onPostExecute.
            AppUtils.syncRunning = true;


        }

        @Override
        public Void doInBackground(Void... voids) {

            // Rows sent to the server, with their UPDATE:/DELETE: prefix removed.
            ArrayList<String> updateArray = new ArrayList<String>();

            Map<String, String> localCopy = new HashMap<String, String>();

            // The queue is locked only while it is copied. The network request runs outside the
            // lock, so other code can queue changes during the upload.
            synchronized (AppGlobals.pendingFavoriteChanges) {

                for (String key : AppGlobals.pendingFavoriteChanges.keySet()) {

                    localCopy.put(key, AppGlobals.pendingFavoriteChanges.get(key));

                    //collect the update parts

                    //target row
                    String nextRow = AppGlobals.pendingFavoriteChanges.get(key);

                    // Example: "UPDATE:row" sends "row", and "DELETE:row" sends "row" as well; the
                    // local copy keeps the prefix to decide the action later.
                    if (nextRow.startsWith("UPDATE:")) {

                        nextRow = "" + nextRow.replaceAll("^UPDATE:", "");

                    } else if (nextRow.startsWith("DELETE:")) {

                        nextRow = "" + nextRow.replaceAll("^DELETE:", "");

                    } else {
                        // Entries with any other prefix are copied but not sent, and the success
                        // branch skips them without changing favorites.
                        continue;
                    }

                    updateArray.add(nextRow);


                }


            }

            // Example: rows "r1" and "r2" become "r1_:#_r2"; an empty queue sends an empty string.
            String updateStr = org.apache.commons.lang3.StringUtils.join(updateArray, "_:#_");

            HashMap<String, String> postFields = new HashMap<String, String>();
            // Credentials and payload are sent as POST fields through AccountApi.
            String url = "https://" + AppGlobals.favoritesSyncHost + "";
            postFields.put("", AppGlobals.account.userId);
            postFields.put("", AppGlobals.account.authToken);
            postFields.put("", updateStr);

            // Runs synchronously on the pool thread; the result string decides whether the changes
            // are applied.
            String r = AccountApi.request("POST", url, postFields, false);
            if (r.startsWith("")) {

                //sync succeeded - pending changes can be applied
                synchronized (AppGlobals.pendingFavoriteChanges) {

                    // Iterates over a snapshot of the keys sent, not the live queue.
                    ArrayList<String> keysCopy = new ArrayList<String>(localCopy.keySet());

                    String nextRow = "";

                    for (String key : keysCopy) {

                        nextRow = localCopy.get(key);
                        if (nextRow.startsWith("UPDATE:")) {

                            nextRow = nextRow.replaceAll("^UPDATE:", "");
                            //set favorite
                            AppGlobals.favorites.put(key, nextRow);


                        } else if (nextRow.startsWith("DELETE:")) {

                            //remove from favorites
                            AppGlobals.favorites.remove(key);
                        }

                    }

                    //changes made while the request ran stay pending for the next sync
                    AppGlobals.pendingFavoriteChanges.entrySet().removeAll(localCopy.entrySet());


                    // Saved while the queue lock is still held, so the stored favorites reflect
                    // exactly the changes that were applied.
                    ActivityHelper.saveFavorites(MainScreen_cPro.this);


                }

            }

            return null;

        }

        @Override
        public void onPostExecute(Void emptyVoid) {
            // Cleared on the UI thread whether the upload succeeded or not.
            AppUtils.syncRunning = false;


        }

    }

    /**
     * Reloads favorites from storage on a pool thread; syncFavoritesAndSearches starts it at most
     * once an hour.
     */
    private class LocalDataLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {


        }

        @Override
        public Void doInBackground(Void... voids) {

            // The only work; pre- and post-execute do nothing.
            AppGlobals.reloadFavorites(MainScreen_cPro.this);

            return null;


        }

        @Override
        public void onPostExecute(Void emptyVoid) {


        }

    }

    /**
     * Checks the installed version in the background and, if it is outdated, offers an update in
     * alert 7. A positive answer in onResult opens the store listing.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {


        private boolean isUpToDate = true;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... voids) {

            // Evaluated off the UI thread; the field is read in onPostExecute after it completes.
            isUpToDate = AppGlobals.isAppUpToDate(MainScreen_cPro.this);

            return null;
        }

        @Override
        public void onPostExecute(Void emptyVoid) {

            if (!isUpToDate) {


                // The dialog is tagged "alert:7", which onResult parses back into id 7.
                showTwoButtonAlert(7, "", "A new version of the app is available. Would you like to update the app now?", "UPDATE", "LATER");

            }


        }
    }

    /**
     * The drawer's version check: it hides the spinner and shows the update button only when the
     * app is outdated.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, Void> {


        private boolean isUpToDate = true;

        @Override
        public Void doInBackground(Void... voids) {

            isUpToDate = AppGlobals.isAppUpToDate(MainScreen_cPro.this);

            return null;
        }

        @Override
        public void onPostExecute(Void emptyVoid) {

            // Both views are looked up at completion, so after a configuration change the current
            // layout's views are updated.
            ProgressBar progBar = (ProgressBar) findViewById(R.id.cProVersionProgress);
            progBar.setVisibility(View.GONE);

            Button updateButton = (Button) findViewById(R.id.cProUpdate);

            updateButton.setVisibility(!isUpToDate ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Fetches the dating availability for the session token and stores it in
     * AppGlobals.datingStatus. The value is persisted from the background thread.
     */
    private class DatingStatusTask extends AsyncTask<Void, Void, String> {

        private Map<String, String> subStrs = new HashMap<String, String>();


        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... voids) {

            // Synchronous request on a pool thread; the response prefix decides the flag.
            String rs = Http.get("https://" + AppGlobals.datingStatusHost + "" + AppGlobals.account.sessionToken);

            boolean isAvailable = false;

            if (rs.startsWith("")) {
                isAvailable = false;
            } else if (rs.startsWith("")) {
                isAvailable = true;
            } else {
                return "";
            }

            // Written and saved on the pool thread; the empty onPostExecute means no UI reacts
            // here.
            AppGlobals.datingStatus = isAvailable;
            ActivityHelper.saveDatingStatus(MainScreen_cPro.this);

            return "";
        }

        @Override
        public void onPostExecute(String handledResult) {


        }

    }

    /**
     * Supplies the account menu rows from accountOptions. Each row is inflated once, rebound per
     * position, and routes a tap back into handleAccountOption by its title text.
     */
    public class AccountOptionsAdapter extends BaseAdapter {

        /**
         * Recycles convertView when the list passes one, and binds data and a click listener on
         * every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation happens only for new rows; recycled rows skip straight to binding.
            if (convertView == null) {

                convertView = createRow(position, parent);

            }


            // Binding runs for recycled rows too, so no stale title or icon remains.
            bindRow(position, convertView);


            return convertView;
        }

        private View createRow(int position, ViewGroup parent) {


            return getLayoutInflater().inflate(R.layout.account_option_row, parent, false);


        }

        /**
         * Fills a row from "Title :: iconId" and installs the click handler that reads the title
         * back.
         */
        private void bindRow(int position, View convertView) {

            ImageView optionIcon = (ImageView) convertView.findViewById(R.id.optionIcon);
            TextView optionText = (TextView) convertView.findViewById(R.id.optionText);


            // getCount can exceed the list only while it is being rebuilt, so a blank row is bound
            // instead of reading past the end.
            if (position < accountOptions.size()) {

                String nextOption = accountOptions.get(position);

                // Example: "Wallet :: <id>" gives title "Wallet" and the drawable id string,
                // parsed and clamped to 0..Integer.MAX_VALUE.
                String[] nw = nextOption.split(" :: ");
                String title = nw[0];

                //update imageview for icon
                int iconId = AppGlobals.parseInt(nw[1], 0, 0, Integer.MAX_VALUE);

                optionText.setText(title);

                // The parsed id is used as a drawable resource id; the tint below recolours every
                // icon the same way.
                optionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconId, null));

                optionIcon.setColorFilter(getResources().getColor(R.color.cpro_purple));

            } else {

                // Clears both views so a recycled row does not keep an old option.
                optionIcon.setImageBitmap(null);

                optionText.setText("");

            }

            // A new listener replaces the old one on each bind, so a recycled row acts on its
            // current title.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    View textRow = view.findViewById(R.id.optionText);

                    TextView t = (TextView) textRow;
                    // The visible title is the key handleAccountOption matches on, so a row's
                    // title and its branch there must agree.
                    String text = t.getText().toString();

                    handleAccountOption(text);
                }
            });

        }

        /**
         * Items are not exposed through getItem or getItemId; rows act only through their click
         * listeners.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Closing the menu makes the list empty even before the fade-out finishes.
         */
        @Override
        public int getCount() {

            return (accountMenuOpen ? accountOptions.size() : 0);
        }

    }

    /**
     * Starts a version check at most once every 6 hours (21,600,000 ms). The timestamp is only in
     * memory and is set before the task starts, so a failing check still waits the full interval.
     */
    private void checkForAppUpdate() {

        //checks for updates every 6 hours
        long nowInMilliseconds = System.currentTimeMillis();

        // The first call after start compares against the initial timestamp, so the check runs if
        // that value is far enough in the past.
        if (nowInMilliseconds - AppGlobals.lastUpdateCheckTime > (6 * 60 * 60 * 1000)) {
            AppGlobals.lastUpdateCheckTime = nowInMilliseconds;

            new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }


    }

    /**
     * Fetches remote config when a required value or the header is missing, or when the last load
     * is more than 172,800 seconds (48 hours) old.
     */
    private void loadRemoteConfig() {

        //reload remote config data every 2 days or when it is missing

        Context context = this;
        // Loads the stored config first, so the checks below see the persisted values rather than
        // blanks.
        ActivityHelper.loadConfig(context);
        // Seconds since the epoch in an int, matching the int lastConfigLoadTime.
        int tNow2 = (int) (System.currentTimeMillis() / 1000);
        int tLastLoad = tNow2 - AppGlobals.lastConfigLoadTime;

        // Example: last load 50 hours ago gives tLastLoad 180,000 > 172,800, so a reload starts
        // even if both values are present.
        if (AppGlobals.requiredConfigValue == null || AppGlobals.configHeader == null || AppGlobals.requiredConfigValue.length() == 0 || AppGlobals.configHeader.length() == 0 || tLastLoad > 172800) {

            // The load time is saved before the fetch, so a failed download is only retried early
            // if the required values are missing.
            AppGlobals.lastConfigLoadTime = tNow2;

            ActivityHelper.saveConfigLoadTime(this);

            new RemoteConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Starts a DatingStatusTask for a signed-in user. Passing true skips the hourly gate but still
     * requires initialization.
     */
    private void fetchDatingStatus(boolean ignoreTiming) {

        //if not logged-in stop
        if (AppGlobals.account.sessionToken.length() == 0 || AppGlobals.account.loginName.length() == 0) {
            return;
        }

        // The immediate path is used by the "fetchDatingStatus" broadcast, so it resets the hourly
        // timer as well.
        if (ignoreTiming) {

            // Before initialization the request is dropped, not queued.
            if (!AppGlobals.initialized) {
                return;
            }

            // Set before the task starts, so another call within the hour is skipped even if this
            // one fails.
            AppGlobals.lastDatingStatusTime = System.currentTimeMillis() / 1000;

            new DatingStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            //only every 1 hour
            long nowInSeconds = (System.currentTimeMillis() / 1000);

            // Example: last check 3,000 s ago skips; 3,700 s ago runs.
            if (nowInSeconds - AppGlobals.lastDatingStatusTime > (60 * 60)) {

                if (!AppGlobals.initialized) {
                    return;
                }

                AppGlobals.lastDatingStatusTime = nowInSeconds;

                new DatingStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }


        }


    }

    /**
     * Refreshes the penguin status of the signed-in account at most once every 24 hours, after
     * discarding a status stored for a different account.
     */
    private void fetchAccountStatus() {

        //if not logged-in stop
        if (AppGlobals.account.sessionToken.length() == 0 || AppGlobals.account.loginName.length() == 0) {
            return;
        }

        // An empty or different stored account id means the cached level, detail and extra belong
        // to someone else.
        if (AppGlobals.statusAccountId.length() == 0 || !AppGlobals.account.userId.equals(AppGlobals.statusAccountId)) {

            //stored status belongs to another account
            ActivityHelper.clearAccountStatus();

            ActivityHelper.saveAccountStatus(this);

        }

        // Seconds since the epoch; the gate below is 86,400 seconds.
        long nowInSeconds = (System.currentTimeMillis() / 1000);


        //refresh every 24 hours
        if (nowInSeconds - AppGlobals.lastAccountStatusTime > (60 * 60 * 24)) {

            // Set before the task runs, so a failed request is not retried within 24 hours.
            AppGlobals.lastAccountStatusTime = nowInSeconds;

            new AccountStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }


    }

    /**
     * Starts the cache purge at most once every 12 hours (43,200,000 ms); called when returning
     * from results or favorites.
     */
    private void cleanOldCacheFiles() {

        //run maintenance task once every 12 hours
        long nowInMilliseconds = System.currentTimeMillis();
        // The timestamp is in memory only, so the first call after start runs if the stored
        // default is far enough in the past.
        if (nowInMilliseconds - AppGlobals.lastCacheCleanupTime > (12 * 60 * 60 * 1000)) {

            AppGlobals.lastCacheCleanupTime = nowInMilliseconds;

            new CacheCleanupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Called on every GPS fix. It only acts while the GPS-wait alert 374 is showing, closing it
     * and continuing into category selection, so a posting requested without a position resumes
     * once one arrives.
     */
    private void openPostAfterAlert() {

        // Without a stored position the alert stays open.
        if (AppGlobals.hasGpsLocation()) {

            // Found by the tag that showStringIdAlert gave it.
            AlertDialogFragment fragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert:" + 374);
            if (fragment != null) {

                //close the waiting-for-gps alert
                fragment.dismiss();

                //a new posting starts with choosing its category; that flow ends in the posting form
                Intent int2 = new Intent(MainScreen_cPro.this, Posting_SelectMainCategory.class);

                int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Uses request code 9003, whose result refreshes the header and may open the city
                // selector.
                startActivityForResult(int2, 9003);

            }
        }

    }

    /**
     * Idempotent: a second call while a helper exists does nothing. openOffers and openWallet rely
     * on this too.
     */
    private void initLocationHelper() {

        if (locationHelper == null) {

            locationHelper = new LocationHelper();
            locationHelper.register(this);

        }

    }

    /**
     * Starts continuous GPS updates into onLocationChanged and seeds the position from the
     * provider's last known fix once per activity. A missing location permission marks GPS as
     * unavailable.
     */
    private void requestGpsLocation() {


        // The manager is fetched once and kept until onDestroy nulls it.
        if (locationManager == null) {
            locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        }

        try {

            Location location = null;

            // May return null when the provider has no cached fix; then only live updates can
            // supply a position.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            //seed location outside of GPS
            if (location != null && !gpsLocationKnown) {
                String locStr = location.getLatitude() + "," + location.getLongitude();
                onGpsPositionReceived(locStr);
            }

            // Zero interval and zero distance deliver every fix until removeUpdates runs after an
            // accurate one, on provider disable, or in onDestroy.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this);
        } catch (SecurityException ex) {
            // Raised by both location calls when permission is missing.
            onLocationUnavailable();
        }
    }

    /**
     * Marks GPS as unavailable and redraws the header. The redraw is posted to the UI thread
     * because callers include location callbacks.
     */
    private void onLocationUnavailable() {
        gpsUnavailable = true;

        // refreshSearchHeader(false) does not call refreshDeviceStatus, so this redraw cannot
        // trigger another location request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshSearchHeader(false);
            }
        });
    }

    /**
     * Closes the account menu through the same toggle, so its fade-out and option reset also
     * happen when another button is tapped.
     */
    private void closeAccountMenuIfOpen() {

        if (accountMenuOpen) {
            toggleAccountMenu();
        }
    }

    /**
     * Binds every view of the inflated layout. It runs from onCreate and again from
     * onConfigurationChanged after each setContentView, so all listeners and references must be
     * reset here.
     */
    private void setupViews() {

        // Clears any earlier exit request whenever the screen is rebuilt.
        AppGlobals.exitRequested = false;

        bindMainButtons();

        accountOptionList = (ListView) findViewById(R.id.accountOptionList);

        //generate dynamic list of items for account options
        accountAdapter = new AccountOptionsAdapter();

        // The adapter reads accountOptions lazily, so it can be attached before the list is built.
        accountOptionList.setAdapter(accountAdapter);


        setupSearchField();

        Button searchButton = (Button) findViewById(R.id.search);
        searchButton.setTypeface(AppGlobals.typeface);

        EditText editText = (EditText) findViewById(R.id.textField);
        editText.setTypeface(AppGlobals.typeface);

        Button cancelSearchTyping = (Button) findViewById(R.id.cancelSearchTyping);
        cancelSearchTyping.setTypeface(AppGlobals.typeface);

        cancelSearchTyping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearSearchText();

            }
        });


        // true lets the header start a device status refresh if no location is known yet.
        refreshSearchHeader(true);

        // The overlay covers the page while the drawer is open; tapping it closes the drawer.
        mainOverlay = (RelativeLayout) findViewById(R.id.semiTransparentOverlay);
        mainOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateMenuDrawer(false);
            }
        });
        mainOverlay.setVisibility(View.INVISIBLE);

        Button menuButton = (Button) findViewById(R.id.menuButton);
        menuButton.setTypeface(AppGlobals.typeface);

        View menuView = findViewById(R.id.menuButton);

        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateMenuDrawer(true);
            }
        });

        setupVersionInfo();

        // Sends a package-scoped broadcast to activate the search agents, on every rebuild
        // including rotations.
        Intent notifier = new Intent();
        String actionName = getPackageName() + ".ACTIVATE_SEARCH_AGENTS";
        notifier.setAction(actionName);
        sendBroadcast(notifier);


        // Consumed here rather than in onCreate because setupViews runs at the end of onCreate,
        // when the views exist.
        if (openAlertsOnResume) {
            openAlertsOnResume = false;
            openSavedNotifiers();
        }

        findViewById(R.id.penguinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openMyProfileIfSignedIn();

            }
        });
        //prepare user agent for first time use
        if (AppGlobals.userAgent.length() == 0) {
            // Creating a WebView requires the UI thread; setupViews only runs there.
            AppGlobals.userAgent = new WebView(this).getSettings().getUserAgentString();
        }

    }

    /**
     * Request code 9034; a result of 9991 redirects to the blocked users screen in
     * onActivityResult.
     */
    private void openMessaging() {

        Intent int3 = new Intent(MainScreen_cPro.this, Messaging.class);
        int3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(int3, 9034);

    }

    /**
     * Request code 9023; its result may restart posting or ask for a new login.
     */
    private void openMyPostings() {

        Intent int2 = new Intent(MainScreen_cPro.this, MyPostings_cPro.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(int2, 9023);

    }

    /**
     * Request code 9024; its result may ask for a new login and may run a pending rate or share
     * action.
     */
    private void openMyProfile() {

        Intent int2 = new Intent(MainScreen_cPro.this, MyProfile_cPro.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(int2, 9024);


    }

    /**
     * Opens or closes the account menu. It flips the flag, rebuilds the options for the current
     * login state, refreshes the adapter and animates the holder.
     */
    private void toggleAccountMenu() {

        final RelativeLayout accountView = (RelativeLayout) findViewById(R.id.myAccountMenuHolder);

        // Flipped first, so getCount and the rebuilt list below agree on the new state.
        accountMenuOpen = !accountMenuOpen;
        //setup dynamic menu
        accountOptions = new ArrayList<String>();

        // When closing, the list is left empty.
        if (accountMenuOpen) {

            // A signed-out user, or no account object, only sees Login and Sign up.
            if (AppGlobals.account == null || AppGlobals.account.sessionToken.length() == 0) {

                accountOptions.add("Login :: " + R.drawable.ic_forward_gray_24dp);
                accountOptions.add("Sign up :: " + R.drawable.ic_add_gray_24dp);

            } else {

                accountOptions.add("My Postings :: " + R.drawable.ic_create_gray_24dp);
                accountOptions.add("Messages :: " + R.drawable.baseline_email_gray_24);

                if (AppGlobals.offersEnabled) {

                    accountOptions.add("Offers :: " + R.drawable.ic_markunread_mailbox_gray_24dp);

                }

                accountOptions.add("My Profile :: " + R.drawable.ic_account_circle_gray_24dp);
                accountOptions.add("My Dating Profile :: " + R.drawable.baseline_favorite_gray_24);

                accountOptions.add("Wallet :: " + R.drawable.ic_credit_card_gray_24dp);
                // handleAccountOption has no branch for this title, so tapping it only closes the
                // menu.
                accountOptions.add("Unused :: " + R.drawable.ic_share_gray_24dp);
                //sign out is "static"
                accountOptions.add("Sign out :: " + R.drawable.ic_eject_gray_24dp);

            }

        }

        // Called after the list is rebuilt, so the adapter redraws with the new count.
        accountAdapter.notifyDataSetChanged();

        if (accountMenuOpen) {

            // Starts fully transparent and visible so the fade-in shows; the list also slides up
            // by 300 px over the same 250 ms.
            accountView.setAlpha(0.00f);
            accountView.setVisibility(View.VISIBLE);

            accountView.animate().alpha(1.00f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });

            // A fixed 300 px offset, independent of screen density.
            accountOptionList.setTranslationY(300);
            float yOfTrans = 0.00f;

            accountOptionList.animate().translationY(yOfTrans).setDuration(250);

        } else {

            // The holder is hidden only when the fade-out ends. Alpha is then reset to 1, so a
            // later open that sets alpha 0 first starts from a known value.
            accountView.animate().alpha(0.00f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    accountView.setVisibility(View.GONE);
                    //reset the alpha
                    accountView.setAlpha(1.00f);
                }
            });


        }

    }

    /**
     * Ensures location updates are registered before the offers screen opens; request code 9033
     * has no result handling here.
     */
    private void openOffers() {

        this.initLocationHelper();

        Intent int2 = new Intent(MainScreen_cPro.this, Offers.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(int2, 9033);

    }

    /**
     * Runs the resume-time checks once AppGlobals is initialized. Until then it reschedules itself
     * every 100 ms on the main thread. Each step below has its own timer, so calling this on every
     * resume is cheap.
     */
    private void runStartupChecks() {

        if (!AppGlobals.initialized) {

            // Bound to the current thread's looper, the main thread since this runs from
            // onPostResume.
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runStartupChecks();
                        }
                    });
                }
            }, 100);

            // The checks run only once initialization has completed.
            return;
        }

        //determine online device status
        refreshDeviceStatus(false);

        //determine dating status if account is detected
        fetchDatingStatus(false);

        //update penguin icon on load
        updatePenguinStatus();

        //fetch account information - is for penguin status
        fetchAccountStatus();

        //count user session
        countSession();

        //show rating prompt if due
        maybeShowRatingPrompt();

        //get latest config values
        loadRemoteConfig();

        //check for a newer app version
        checkForAppUpdate();

        // Runs last, after the status refreshes and config load have been started.
        AppGlobals.runDeferredTasks(this);


    }

    /**
     * Opens My Postings now if the screen is in the foreground. Otherwise it brings this screen
     * forward with CLEAR_TOP | SINGLE_TOP and retries through ReopenMyPostingsTask until onResume
     * clears paused.
     */
    private void reopenAndOpenMyPostings() {

        if (paused) {
            Intent int2 = new Intent(this, MainScreen_cPro.class);
            int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(int2);
            // The empty string is only a required argument; the task does not use it.
            new ReopenMyPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            openMyPostings();
        }

    }

    /**
     * Same foreground check and retry as reopenAndOpenMyPostings, ending in startNewPosting.
     */
    private void reopenAndOpenNewPosting() {

        if (paused) {
            Intent int2 = new Intent(this, MainScreen_cPro.class);
            int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(int2);
            new ReopenNewPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            startNewPosting();
        }


    }

    /**
     * Same foreground check and retry as reopenAndOpenMyPostings, ending in openWallet.
     */
    private void reopenAndOpenWallet() {

        if (paused) {
            Intent int2 = new Intent(this, MainScreen_cPro.class);
            int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(int2);
            new ReopenWalletTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            openWallet();
        }

    }

    /**
     * Opens the profile only for a signed-in user. When ensureSignedIn returns false it has
     * handled the sign-in prompt with the given request codes, and nothing else happens here.
     */
    private void openMyProfileIfSignedIn() {

        //cancel if not logged-in
        if (!AppGlobals.ensureSignedIn(this, 1705, 1704, "Sign in to your cPro account to access your profile.")) {
            return;
        }

        openMyProfile();


    }

    /**
     * Alert 81. PROCEED sets adultContentAccepted and re-runs the search in onResult; CANCEL
     * resets the section and category to "All For Sale".
     */
    private void showAdultContentWarning() {

        String message = "By proceeding you confirm that you are at least 18 years old and understand that dating might contain content of an adult nature that some users might find offensive.\n\nThis section is for dating only. Absolutely no prostitution related postings allowed.\n\nPlease flag all offensive postings.\n";

        showTwoButtonAlert(81, "", message, "PROCEED", "CANCEL");

    }

    /**
     * Starts GPS updates, shows the GPS-wait alert 374, and starts the IP lookup that may add a
     * "Post to …" button to it.
     */
    private void startGpsLocationFlow() {
        requestGpsLocation();
        // Shown before the IP task starts, so the alert exists by the time the task looks it up.
        showStringIdAlert(374, "", R.layout.gpsWaitingDialog, false, false);
        // Runs in parallel with GPS; whichever finishes first decides how the user continues.
        new GpsLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Entry point for creating a posting. In order it requires sign-in, posting permission and a
     * GPS position, then opens category selection with code 9003. Each gate that stops it starts a
     * flow that may call back into this method.
     */
    private void startNewPosting() {

        //postAttempts prevents an endless loop of alerts
        ActivityHelper.saveSearchSettings(this);
        // Counted before every gate, so callbacks that re-enter after sign-in or qualification
        // count too. Example: without a reset, the fifth call in a row returns here.
        postAttempts++;
        // User-driven callers reset the counter to 0 before calling.
        if (postAttempts > 4) {
            return;
        }

        //cancel if not logged-in
        if (!AppGlobals.ensureSignedIn(this, 1702, 1701, "Sign in to your cPro account to post a new listing.")) {
            return;
        }

        // Any value other than 1 sends the user to qualification with code 1703. A 9022 result
        // returning 1703 re-enters here.
        if (AppGlobals.account.postingPermission != 1) {

            AppGlobals.requestQualification(this, "Posting", 1703);

        } else {

            // With a stored position the flow goes straight to category selection.
            if (AppGlobals.hasGpsLocation()) {

                //a new posting starts with choosing its category; that flow ends in the posting form
                Intent int2 = new Intent(MainScreen_cPro.this, Posting_SelectMainCategory.class);
                int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(int2, 9003);


                return;
            }

            //no gps position yet - request it before posting
            requestGpsLocation();
            // Either asks for permission or goes directly to startGpsLocationFlow. Posting then
            // continues from openPostAfterAlert on the next fix, or from the IP-based button.
            requestLocationPermission();


        }

    }

    /**
     * Wires the search field. Enter runs the search, focus changes the text gravity, each edit
     * mirrors the text into AppGlobals.searchQuery, and a layout listener switches search mode as
     * the keyboard shows or hides.
     */
    private void setupSearchField() {

        EditText searchField = (EditText) findViewById(R.id.textField);
        searchField.setText(AppGlobals.searchQuery);
        //capture when user sets text
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacts on key release only; the key-down is passed on by returning false.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    //just hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.textField).getWindowToken(), 0);


                    // Runs the search through the button, so onClick and performSearch handle it
                    // exactly like a tap.
                    Button searchButton = (Button) findViewById(R.id.search);

                    searchButton.performClick();

                    return true;

                } else {
                    return false;
                }

            }
        });

        // Left-aligned while typing, centred otherwise.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    searchField.setGravity(Gravity.CENTER);
                }

            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit, including a programmatic setText, rewrites the stored query.
                // Backslashes become "|" before storing.
                AppGlobals.searchQuery = s.toString().replace("", "|").replace("\\", "|");
                Button cancel = (Button) findViewById(R.id.cancelSearchTyping);
                int cancelBtnVisibility = (AppGlobals.searchQuery.length() > 0) ? (View.VISIBLE) : (View.GONE);
                cancel.setVisibility(cancelBtnVisibility);
            }
        });

        // Called on every layout pass of the page holder, which includes keyboard show and hide.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainPageHolder);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        layout.getWindowVisibleDisplayFrame(r);
                        // The root view height includes the area the keyboard covers, while the
                        // visible frame does not.
                        int screenHeight = layout.getRootView().getHeight();
                        // Example: root 1920 px, visible frame 0..1100 gives 820 px, above 200, so
                        // the keyboard counts as shown.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight > 200) {// if more than 200 pixels, its probably a keyboard...
                            // A keyboard opened for another field leaves search mode unchanged.
                            if (searchField.hasFocus()) {
                                setSearchMode(true);
                                ((Button) findViewById(R.id.search)).setVisibility(View.GONE);
                            } else {
                                return;
                            }
                        } else {
                            // Runs on every layout pass without a keyboard. setSearchMode skips
                            // its view work when the mode is already applied.
                            setSearchMode(false);
                            ((Button) findViewById(R.id.search)).setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Records the rating event and coin action with local broadcasts before leaving for the store,
     * so receivers get them while this activity is still in front.
     */
    private void recordRatingAndRate() {

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "19"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "app"));
        openPlayStoreListing();

    }

    /**
     * Opens the store app for this package. Without a handler for the market scheme, it opens the
     * web listing instead.
     */
    final void openPlayStoreListing() {
        String appId = getPackageName();
        try {
            // The package name identifies the listing, so it follows the installed application id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException ex) {
            // if GP not present on device, open web browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * Shows a dialog built from a layout resource, tagged "alert:" plus the id so other code can
     * find it and onResult can dispatch on it. The timestamp also delays maybeShowRatingPrompt by
     * 60 s.
     */
    private void showStringIdAlert(int id, String strParam, int stringId, boolean dismissAfterClick, boolean onWhiteBackground) {

        //prevents re-showing alert window on rotate
        AppGlobals.lastAlertTime = AppGlobals.nowSeconds();

        // The layout's own buttons report back as "embeddedButton:" plus the view id.
        DialogFragment newFragment = AlertDialogFragment.newViewAlert(strParam, stringId, dismissAfterClick, onWhiteBackground);
        // the GPS-wait dialog answers its post-from-IP-location button to this screen
        ((AlertDialogFragment) newFragment).mainScreen = this;

        // Show the dialog.

        try {
            // Failures from show, such as a call after the activity state was saved, are ignored
            // and no dialog appears.
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {

            //failed to show the alert
        }


    }

    /**
     * Two-button dialog; the right button reports a positive result and the left a cancel in
     * onResult.
     */
    private void showTwoButtonAlert(int id, String strParam, String strParam2, String strParamRightButton, String strParamLeftButton) {

        //prevents re-showing alert window on rotate
        AppGlobals.lastAlertTime = AppGlobals.nowSeconds();

        // Show the dialog.

        try {
            DialogFragment newFragment = AlertDialogFragment.newCustomButtonAlert(strParam, strParam2, strParamRightButton, strParamLeftButton);
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {

            //failed to show the alert
        }

    }

    /**
     * Message dialog tagged like the others; ids shown only for information have no branch in
     * onResult.
     */
    private void showMessageAlert(int id, String strParam, String strParam2, boolean dismissAfterClick, boolean onWhiteBackground) {

        //prevents re-showing alert window on rotate
        AppGlobals.lastAlertTime = AppGlobals.nowSeconds();

        // Show the dialog.

        try {
            DialogFragment newFragment = AlertDialogFragment.newMessageAlert(strParam, strParam2, dismissAfterClick, onWhiteBackground);
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {

        }


    }

    /**
     * Maps AppGlobals.penguinLevel to a badge label and image. It posts to the UI thread because
     * the broadcast receiver and AsyncTasks also call it.
     */
    private void updatePenguinStatus() {

        // The views are looked up inside the runnable, so the current layout is used after a
        // rotation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ImageView penguinIcon = (ImageView) findViewById(R.id.penguinIcon);
                TextView penguinText = (TextView) findViewById(R.id.penguinText);


                //0-none
                switch (AppGlobals.penguinLevel) {

                    case 1:
                        penguinText.setText("master");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
                        break;
                    case 2:
                        penguinText.setText("expert");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
                        break;
                    case 3:
                        penguinText.setText("wizard");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
                        break;
                    case 4:
                        penguinText.setText("knight");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
                        break;
                    case 5:
                        penguinText.setText("royalty");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
                        break;
                    case 0:
                        penguinText.setText("novice");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
                        break;
                    // Any value outside 0..5 shows the novice badge, the same as 0.
                    default:
                        penguinText.setText("novice");
                        penguinIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
                        break;

                }

            }
        });


    }

    /**
     * Requests two device status updates at most every 15 minutes (900 s), unless forced. It
     * restarts GPS updates on every call.
     */
    private void refreshDeviceStatus(boolean ignoreTimingParam) {

        //also updates device location
        int tNow = (int) (System.currentTimeMillis() / 1000);

        //fetch every 15 minutes by default
        if (ignoreTimingParam || (AppGlobals.lastDeviceStatusTime < tNow - (15 * 60))) {

            // Example: last update at t, call at t+600 skips and at t+1000 runs.
            AppGlobals.lastDeviceStatusTime = tNow;

            // Posted to the UI thread because broadcast handlers and result callbacks also call
            // this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.requestDeviceUpdate(MainScreen_cPro.this, 3);
                    AppGlobals.requestDeviceUpdate(MainScreen_cPro.this, 4);
                }
            });
        }


        //refresh location each time to get most accurate position report

        requestGpsLocation();

    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs the action for a tapped account menu row, matching on its title text. Order matters:
     * "My Dating Profile" does not start with "My Profile", so it reaches the Dating Profile
     * branch.
     */
    private void handleAccountOption(String e) {

        //close the dialog
        toggleAccountMenu();

        // The toggle above closes the menu because rows are only tappable while it is open.
        if (e.contains("Sign out")) {

            AppGlobals.signOut(this, false);
            showMessageAlert(1, "", "You have signed out from your cPro account.", true, false);

        } else if (e.contains("Login")) {
            AppGlobals.showLogin(this, 1704, "");
        } else if (e.contains("Sign up")) {

            AppGlobals.showSignUp(this, 1705, "");

        } else if (e.contains("My Postings")) {
            openMyPostings();
        } else if (e.startsWith("Profile") || e.startsWith("My Profile")) {
            // Checked before "Dating Profile", and matched by prefix so the dating row falls
            // through.
            openMyProfile();
        } else if (e.contains("Dating Profile")) {

            // An empty alert message means the dating profile opens without an alert.
            openDatingProfile("");

        } else if (e.contains("Offers")) {

            openOffers();

        } else if (e.contains("Wallet")) {

            openWallet();

        } else if (e.contains("User blocking")) {

            openBlockedUsers();

        } else if (e.contains("Messages")) {

            openMessaging();
        }


    }

    /**
     * Offers the two-step rating prompt once four counted sessions have passed while rating state
     * is 0. It skips while another alert is showing or within 60 s of the last one.
     */
    private void maybeShowRatingPrompt() {

        //stop if app is not initialized
        if (!AppGlobals.initialized) {
            return;
        }

        // Any fragment tagged with the "alert:" prefix counts as showing.
        boolean alertShowing = AppGlobals.isAlertShowing(this, "alert:");
        if (alertShowing) {
            return;
        }

        //prevent 2 alerts from showing in a row
        long nowInSeconds1 = AppGlobals.nowSeconds();
        // The alert timestamp is moved even when no prompt follows, so other alerts also wait 60 s
        // after this check.
        if (nowInSeconds1 > AppGlobals.lastAlertTime + 60) {
            AppGlobals.lastAlertTime = nowInSeconds1;
        } else {
            return;
        }

        //if not rated and 4 app-sessions have accumulated - show app rating alert

        if (AppGlobals.ratingState == 0 && AppGlobals.sessionCount >= 4) {

            // Reset before showing, so the prompt is not repeated on the next resume. "Maybe
            // later" sets the count to -5, so nine more sessions are needed to reach 4 again.
            AppGlobals.sessionCount = 0;
            AppGlobals.lastSessionTime = System.currentTimeMillis();
            AppGlobals.lastRatingPromptTime = System.currentTimeMillis();
            ActivityHelper.saveRatingState(this);

            //1st phase - are you enjoying cPro yes/no
            String title = "Enjoying cPro Marketplace?";

            String longDescription = "We are working hard on making sure you are happy with cPro. Do you like the app and find it matching your expectations?";

            // Alert 23 starts the rating chain that onResult continues with 24 or 25.
            showTwoButtonAlert(23, title, longDescription, "I like it!", "Not really.");

        }
    }

    /**
     * Handles the drawer's update, support and share buttons. It closes the drawer first and acts
     * 300 ms later, after the 250 ms close animation.
     */
    private void handleSupportOption(final int action) {


        animateMenuDrawer(false);

        // Bound to the main looper, so the delayed action runs on the UI thread.
        Handler someHandler = new Handler(Looper.getMainLooper());
        someHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //1 - update, 2 - support, 3 - share
                if (action == 1) {
                    openPlayStoreListing();
                } else if (action == 2) {
                    handleRatingChoice(2);
                } else if (action == 3) {
                    promptShareWithFriends();
                }
            }
        }, 300);

    }

    /**
     * Request code 9035; a result asking for a new login opens the login screen with code 1706.
     */
    private void openDatingProfile(String alertMessage) {

        Intent int2 = new Intent(MainScreen_cPro.this, DatingProfile_cPro.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Always passed, even when empty.
        int2.putExtra("alertMessage", alertMessage);
        startActivityForResult(int2, 9035);


    }

    /**
     * Slides the whole main page to the left by 65% of its width to reveal the drawer underneath,
     * or slides it back.
     */
    private void animateMenuDrawer(final boolean open) {


        final int width = mainOverlay.getWidth();
        // Example: width 1000 px gives offset 650, so the page moves to -650 and the under-layer
        // gets a left margin of 350.
        final int offset = (int) (width * 0.65);
        float xDelta = (open) ? (-offset) : 0;
        final TranslateAnimation anim = new TranslateAnimation(0, xDelta, 0, 0);
        anim.setDuration(250);
        // A TranslateAnimation moves only the drawing, so fill-after keeps the page shifted after
        // the animation ends.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay changes at the start, so taps on the page are caught as soon as
                // opening begins.
                mainOverlay.setVisibility((open) ? View.VISIBLE : View.INVISIBLE);

                RelativeLayout underLayer = (RelativeLayout) findViewById(R.id.menuUnderLayer);
                if (!open) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) underLayer.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    underLayer.setLayoutParams(lp);
                } else {
                    underLayer.setVisibility(View.INVISIBLE);
                }


            }

            @Override
            public void onAnimationEnd(Animation animation) {

                RelativeLayout underLayer = (RelativeLayout) findViewById(R.id.menuUnderLayer);
                if (open) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) underLayer.getLayoutParams();
                    // The under-layer is placed and shown only after the slide ends; when closing
                    // it is hidden and its margin reset at the start.
                    lp.setMargins(width - offset, 0, 0, 0);
                    underLayer.setLayoutParams(lp);
                    underLayer.setVisibility(View.VISIBLE);
                } else {
                    underLayer.setVisibility(View.INVISIBLE);
                }


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainPageHolder);
        layout.startAnimation(anim);
    }

    /**
     * Appends the current search to the stored comma-separated history as "query~~categoryCode".
     * It keeps at most maxSearchHistory entries and drops any entry without a category part.
     */
    private void saveSearchHistory() {

        String newSearch = AppGlobals.searchQuery;

        // Without a category code, the new entry has no "~~" and is dropped by the last step.
        String savedSeachesDetail = AppGlobals.currentSearch.category.code;
        if (savedSeachesDetail.length() > 0) {
            newSearch += "~~" + savedSeachesDetail;
        }

        //append the search to the stored search history
        String oldSearch = ActivityHelper.loadSearchHistory(this);

        if (oldSearch.length() > 0) {
            // An existing entry containing the query text counts as a duplicate. Example: "car"
            // matches "cars~~x", so nothing is added.
            boolean itemOnStack = false;
            String[] nw = oldSearch.split(",");
            for (String nextQuery : nw) {
                // Compares against the raw query, not the query with its category part.
                if (nextQuery.contains(AppGlobals.searchQuery)) {
                    itemOnStack = true;
                    break;
                }
            }
            if (!itemOnStack) {
                newSearch = oldSearch + "," + newSearch;
            } else {
                newSearch = oldSearch;
            }
        }
        //throw out the oldest entries
        ArrayList<String> queryHistory = new ArrayList<String>(Arrays.asList(newSearch.split(",")));
        // Trims from the front, where the oldest entries are. Example: 12 entries keep the last
        // 10.
        while (queryHistory.size() > maxSearchHistory) {
            queryHistory.remove(0);
        }

        //drop searches without detail
        for (int ix = 0; ix < queryHistory.size(); ix++) {
            String nextQuery = queryHistory.get(ix);
            // Example: "a~~x,b,c~~y" becomes "a~~x,c~~y". The index steps back after a removal so
            // the next entry is not skipped.
            if (!nextQuery.contains("~~")) {
                queryHistory.remove(ix);
                ix--;
            }
        }

        String csv = org.apache.commons.lang3.StringUtils.join(queryHistory, ",");
        ActivityHelper.storeSearchHistory(this, csv);
    }

    /**
     * Records the answer in the rating chain: 1 declines, 2 opens an email composer and declines,
     * 3 postpones by five sessions, 4 marks the app rated and opens the store. The state and
     * prompt time are saved afterwards.
     */
    private void handleRatingChoice(int b) {
        boolean openPlayStore = false;
        try {
            switch (b) {
                // An unknown value changes no state but still updates the prompt time and saves.
                case 1:
                    AppGlobals.ratingState = -1;
                    break;
                case 2:
                    //email support
                    String emailAddress = "";
                    Intent itdoes = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    itdoes.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                    itdoes.putExtra(Intent.EXTRA_SUBJECT, "cPro Improvement Suggestion");
                    itdoes.putExtra(Intent.EXTRA_TEXT, "\n\n[please specify the details of the problem that you have experienced]\n");

                    try {
                        startActivity(Intent.createChooser(itdoes, "Send email..."));
                    } catch (ActivityNotFoundException ex) {

                        if (toastMessage == null) {
                            toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }

                        toastMessage.setText("Email is not supported on this device");
                        toastMessage.show();
                    }

                    AppGlobals.ratingState = -1;
                    break;
                // not now, maybe next time
                case 3:
                    //5 sessions to wait
                    AppGlobals.sessionCount = -5;
                    // With sessionCount at -5, maybeShowRatingPrompt needs nine more counted
                    // sessions before it prompts again.
                    AppGlobals.ratingState = 0;

                    break;
                // rate the app
                case 4:
                    AppGlobals.ratingState = 1;
                    openPlayStore = true;
                    break;
            }
            // Saved for every choice, so the outcome survives restarts.
            AppGlobals.lastRatingPromptTime = System.currentTimeMillis();
            ActivityHelper.saveRatingState(this);

            if (openPlayStore) {
                recordRatingAndRate();
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Registers the device id from a service broadcast. Before initialization it retries every
     * second, and an empty id is ignored.
     */
    private void registerDeviceId(final String deviceId) {

        if (deviceId.length() == 0) {
            return;
        }

        // Each retry re-checks the flag, so the call waits as long as initialization does.
        if (!AppGlobals.initialized) {
            Handler someHandler = new Handler(Looper.getMainLooper());
            someHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerDeviceId(deviceId);
                }
            }, 1000);
            return;

        }

        //register - but do not report to user
        AppGlobals.registerDeviceId(deviceId, this);

    }

    /**
     * Switches the search field between typing and idle. While typing it rounds only the top
     * corners, shows the recent-search fragment and shows the full-screen covers; idle reverses
     * each.
     */
    private void setSearchMode(boolean searchModeOn) {

        // Runs only when the requested mode equals the stored opposite, that is, when the mode
        // changes.
        if (searchModeOn == searchModeActive) {

            // Stores the opposite of the mode being applied.
            searchModeActive = !searchModeOn;

            Drawable searchImage = ResourcesCompat.getDrawable(getResources(), (searchModeOn) ? R.drawable.round_top_corners_edittext : R.drawable.round_corners_edittext, null);

            findViewById(R.id.textField).setBackground(searchImage);

            if (!searchModeOn) {

                findViewById(R.id.textField).clearFocus();

            }

            try {
                // The fragment swap runs on the UI thread. Exceptions from scheduling it are
                // ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SearchHistoryFragment f = (SearchHistoryFragment) getSupportFragmentManager().findFragmentByTag("searchHistoryFragmentTag");

                        if (f != null) {
                            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                            t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                            t.remove(f);
                            t.commit();
                            // Executed at once so removing and re-adding under the same tag does
                            // not collide.
                            getSupportFragmentManager().executePendingTransactions();
                            findViewById(R.id.searchHistoryFragmentHolder).setVisibility(View.GONE);
                        }

                        if (searchModeOn) {
                            //show recent searches section
                            SearchHistoryFragment fragment = new SearchHistoryFragment();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                            transaction.add(R.id.searchHistoryFragmentHolder, fragment, "searchHistoryFragmentTag");
                            // Commit the transaction
                            transaction.commit();
                            // Executed at once so the fragment's views exist before showHistory is
                            // called.
                            getSupportFragmentManager().executePendingTransactions();
                            findViewById(R.id.searchHistoryFragmentHolder).setVisibility(View.VISIBLE);
                            // Fills the history list.
                            fragment.showHistory();
                        }
                    }
                });
            } catch (Exception ex) {
            }


            // Both covers follow the mode.
            findViewById(R.id.fullScreenCoverForKeyboard_part1).setVisibility((searchModeOn) ? View.VISIBLE : View.GONE);
            findViewById(R.id.fullScreenCoverForKeyboard_part2).setVisibility((searchModeOn) ? View.VISIBLE : View.GONE);
        }

        // The cancel button is updated even when the mode did not change.
        if (!searchModeOn) {
            ((Button) findViewById(R.id.cancelSearchTyping)).setVisibility(View.GONE);
        } else {
            EditText searchText = (EditText) findViewById(R.id.textField);
            int cancelBtnVisibility = (searchText.getText().toString().equals("")) ? (View.GONE) : (View.VISIBLE);
            ((Button) findViewById(R.id.cancelSearchTyping)).setVisibility(cancelBtnVisibility);
        }

    }

    /**
     * Runs a search from the header state. It first applies the adult-content consent and location
     * checks, handles a promo code typed into the field, then stores the query and title and opens
     * the results screen with code 9008.
     */
    private void performSearch() {

        // The section coded "ppp" needs consent; a positive answer in onResult sets it and clicks
        // search again.
        if (!AppGlobals.adultContentAccepted && AppGlobals.currentSearch.section.code.equals("ppp")) {

            showAdultContentWarning();

        } else {

            ActivityHelper.saveSearchSettings(this);

            // Without a location, the search stops at alert 4.
            if (AppGlobals.searchLocations.size() == 0) {
                //no search location set yet

                showMessageAlert(4, "", "Please start by selecting your search location.", true, false);

            } else {

                EditText text = (EditText) findViewById(R.id.textField);

                if (!text.getText().toString().equals("")) {
                    // Read from the field rather than the watcher's copy, then rewritten the same
                    // way.
                    AppGlobals.searchQuery = text.getText().toString().replace("", "|").replace("\\", "|");

                    saveSearchHistory();

                    //promo code entered as search term
                    if (AppGlobals.searchQuery.startsWith("promo:")) {

                        // Only a query starting with "promo:" plus the current code counts; other
                        // "promo:" text runs as a normal search.
                        String promoCode = "promo:" + AppGlobals.currentPromoCode();


                        if (AppGlobals.searchQuery.startsWith(promoCode)) {

                            AppGlobals.premiumEnabled = true;
                            ActivityHelper.savePremiumState(this);

                            //hide keyboard
                            text.setText("");
                            hideKeyboard();

                            if (toastMessage == null) {
                                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                            }
                            toastMessage.setText("Premium Features activated");
                            toastMessage.show();

                            // The promo text has been cleared and no search runs.
                            return;
                        }
                    }


                } else {
                    AppGlobals.searchQuery = "";
                }

                // Copied by field, so later category changes do not alter the recorded one.
                AppGlobals.lastSearchCategory.name = AppGlobals.currentSearch.category.name;
                AppGlobals.lastSearchCategory.code = AppGlobals.currentSearch.category.code;

                //define default name from the search term or the category name
                AppGlobals.lastSearchQuery = AppGlobals.searchQuery;
                String defaultName = AppGlobals.searchQuery;

                // A query shorter than two characters uses the category name as the title instead.
                if (defaultName == null || defaultName.length() < 2) {
                    //is category name with odd suffix
                    defaultName = AppGlobals.currentSearch.category.name;
                    // Case-insensitive. Example: "Cars - by owner" becomes "Cars " with the
                    // trailing space kept.
                    defaultName = defaultName.replaceAll("(?i)- by owner", "");
                    defaultName = defaultName.replaceAll("(?i)- by dealer", "");
                }
                AppGlobals.searchTitle = defaultName;

                // Resets paging and expansion so the results screen starts a fresh search.
                AppGlobals.searchInProgress = false;
                AppGlobals.searchExpanded = false;
                AppGlobals.searchRestored = false;
                AppGlobals.searchPage = 0;

                // Clearing the field fires the text watcher, which blanks AppGlobals.searchQuery;
                // the line below restores it.
                text.setText("");

                AppGlobals.savedSearchMode = false;
                // clearing the field set the query through its watcher: the search keeps the one typed
                AppGlobals.searchQuery = AppGlobals.lastSearchQuery;
                // Request code 9008; its result refreshes the header, may resume posting and
                // triggers cache cleanup.
                Intent int4 = new Intent(MainScreen_cPro.this, SearchResults_cPro.class);
                int4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(int4, 9008);
            }

        }

    }

    /**
     * Stores a "lat,lng" position as the GPS location. It starts a reverse lookup when no city
     * name is known or the position moved more than 5.00 units of distanceBetween; otherwise it
     * saves the position and redraws the header.
     */
    private void onGpsPositionReceived(final String positionStr) {

        // Set even for a malformed string, so the last known fix is not used as a seed afterwards.
        gpsLocationKnown = true;
        String[] gpsParts = positionStr.split(",");
        if (gpsParts.length == 2) {
            // Parsed without a range limit; the default 0 applies to unparsable text.
            final double updatedGpsLat = AppGlobals.parseDouble(gpsParts[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
            final double updatedGpsLng = AppGlobals.parseDouble(gpsParts[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
            double gpsDist = 100000;
            // A point within 0.01 of 0,0 on both axes keeps the distance at 100000, which forces a
            // lookup.
            if (Math.abs(updatedGpsLat) > 0.010d || Math.abs(updatedGpsLng) > 0.010d) {
                gpsDist = AppGlobals.distanceBetween(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, updatedGpsLat, updatedGpsLng);
            }

            // Stored before the lookup, which reads these fields on its pool thread.
            AppGlobals.gpsLatitude = updatedGpsLat;
            AppGlobals.gpsLongitude = updatedGpsLng;
            // Marks the position as coming from GPS.
            AppGlobals.locationSource = 1;
            gpsUnavailable = false;

            //look up the city name unless it is known and the position barely moved
            if (("".equals(AppGlobals.gpsCityName) || gpsDist > 5.00d) && !fetchingCityName) {
                // Example: a known city and a move of 3.0 skips the lookup; a move of 8.0 starts
                // one unless a lookup is already running.
                new LocationNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                ActivityHelper.saveGpsLocation(this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSearchHeader(false);
                    }
                });
            }
        }
    }

    /**
     * Same request code as the menu's Login row, so the 9022 handling shows the welcome message.
     */
    private void showLoginDialog() {

        AppGlobals.showLogin(MainScreen_cPro.this, 1704, "");

    }

    /**
     * Hides the progress strip and stops its sweep animation.
     */
    private void hideGpsProgress() {

        ((RelativeLayout) findViewById(R.id.gpsProgressBar)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.gpsProgressBarIndicator)).clearAnimation();

    }

    /**
     * For a signed-in user, reloads favorites from storage at most hourly. Otherwise it uploads
     * pending changes at most every 10 seconds. Only one of the two happens per call.
     */
    private void syncFavoritesAndSearches() {

        if (AppGlobals.account.sessionToken.length() == 0) {
            return;
        }

        //every 60 minutes reload data
        long currentTime = System.currentTimeMillis();
        // The hourly reload returns early, so the upload waits for the next call.
        if ((currentTime - AppGlobals.lastFavoritesLoadTime) > (1000 * 60 * 60)) {
            AppGlobals.lastFavoritesLoadTime = currentTime;
            new LocalDataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // Example: pending changes and a last sync 15 s ago start an upload; 5 s ago waits.
        if (AppGlobals.pendingFavoriteChanges.size() > 0 && (currentTime - AppGlobals.lastFavoritesSyncTime) > (1000 * 10)) {
            AppGlobals.lastFavoritesSyncTime = currentTime;
            new FavoritesSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    /**
     * Request code 9028 has no result handling here.
     */
    private void openBlockedUsers() {

        Intent int2 = new Intent(MainScreen_cPro.this, BlockedUsers_cPro.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(int2, 9028);

    }

    /**
     * Ensures location updates are registered first; the 9029 result may run a pending rate or
     * share action.
     */
    private void openWallet() {

        this.initLocationHelper();

        Intent int2 = new Intent(MainScreen_cPro.this, Wallet.class);
        int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(int2, 9029);

    }

    /**
     * Stores the main buttons in fields and routes their taps to onClick; the menu holder's
     * background closes the account menu.
     */
    private void bindMainButtons() {


        //register button fragments
        filterButton = (Button) findViewById(R.id.filtering);
        filterButton.setOnClickListener(this);

        filteringText = (TextView) findViewById(R.id.filteringText);

        postButton = (Button) findViewById(R.id.post);
        postButton.setOnClickListener(this);

        favsButton = (Button) findViewById(R.id.favs);
        favsButton.setOnClickListener(this);

        searchesButton = (Button) findViewById(R.id.searches);
        searchesButton.setOnClickListener(this);

        accountButton = (Button) findViewById(R.id.account);
        accountButton.setOnClickListener(this);

        searchButton = (Button) findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        alertsButton = (Button) findViewById(R.id.alerts);
        alertsButton.setOnClickListener(this);
        locationButton = (Button) findViewById(R.id.location);
        locationButton.setOnClickListener(this);
        categoryButton = (Button) findViewById(R.id.category);
        categoryButton.setOnClickListener(this);

        final RelativeLayout holder = (RelativeLayout) findViewById(R.id.myAccountMenuHolder);

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleAccountMenu();
            }
        });

    }

    /**
     * Shows the progress strip and sweeps its indicator from 20 dp to the screen width plus 20 dp
     * every 2 seconds, repeating until hideGpsProgress clears it.
     */
    private void startGpsProgressAnimation() {

        (findViewById(R.id.gpsProgressBar)).setVisibility(RelativeLayout.VISIBLE);

        RelativeLayout indicator = (RelativeLayout) findViewById(R.id.gpsProgressBarIndicator);

        // dp values are converted with +0.5 before truncation to round. Example: density 2 gives
        // (int)(40.5) = 40 px.
        gpsAnimation = new TranslateAnimation((int) (20 * AppUtils.density + 0.5), AppUtils.screenWidth + (int) (20 * AppUtils.density + 0.5), 0, 0);
        gpsAnimation.setDuration(2000);
        gpsAnimation.setFillAfter(true);
        // Repeats without limit; only clearAnimation stops it.
        gpsAnimation.setRepeatCount(Animation.INFINITE);
        gpsAnimation.setRepeatMode(Animation.INFINITE);

        indicator.startAnimation(gpsAnimation);


    }

    /**
     * Plays a one-second pulse on each resume: a 10 dp circle grows to 15 times its size and back,
     * then is hidden.
     */
    private void playCircleAnimation() {

        final RelativeLayout circle = (RelativeLayout) findViewById(R.id.circleForAnimation);

        circle.getLayoutParams().height = AppGlobals.dpToPx(10);
        circle.getLayoutParams().width = AppGlobals.dpToPx(10);
        circle.setVisibility(View.VISIBLE);

        // Scales both axes together, so the circle stays round.
        ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(
                circle,
                PropertyValuesHolder.ofFloat("scaleX", (float) 15),
                PropertyValuesHolder.ofFloat("scaleY", (float) 15));

        // REVERSE with one repeat plays the grow and the shrink once each, 500 ms apiece.
        bounceAnim.setRepeatMode(ValueAnimator.REVERSE);
        bounceAnim.setRepeatCount(1);

        bounceAnim.setDuration(500);
        bounceAnim.start();
        // Added after start; the end callback still fires because the animation ends later.
        bounceAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                circle.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Shows the installed version name and starts the drawer's version check. It binds the update,
     * support and share buttons to handleSupportOption codes 1, 2 and 3.
     */
    private void setupVersionInfo() {

        String value = "";

        try {
            value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }

        ((TextView) findViewById(R.id.cProVersion)).setText("version " + value);

        // Started on each rebuild, so every rotation checks again.
        new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Button btn1 = (Button) findViewById(R.id.cProUpdate);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSupportOption(1);
            }
        });

        Button btn2 = (Button) findViewById(R.id.cProSupport);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSupportOption(2);
            }
        });

        Button btn3 = (Button) findViewById(R.id.cProShare);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSupportOption(3);
            }
        });
    }

    /**
     * Clearing the text fires the watcher, which blanks the stored query and hides the cancel
     * button.
     */
    private void clearSearchText() {

        EditText searchField = (EditText) findViewById(R.id.textField);
        if (searchField != null) {
            searchField.setText("");
        }

    }

    /**
     * Receives every alert answer. The alert id is parsed from the "alert:N" tag and the
     * actionCode names the pressed button, and positive and cancel answers are dispatched
     * separately.
     */
    @Override
    public void onResult(String strParam, boolean cancelButtonClicked, CharSequence actionCode) {


        // Tags without the "alert:" prefix are ignored.
        if (!cancelButtonClicked && strParam.startsWith("alert:")) {

            int alertId = -1;
            try {
                // Example: "alert:374" splits into "alert" and "374", giving 374; a parse failure
                // leaves -1 and returns.
                alertId = Integer.parseInt(strParam.split(":")[1]);
            } catch (Exception ex) {
            }

            if (alertId < 0) {
                return;
            }

            // The share dialog's buttons come from the "Text::Email" headline, so actionCode
            // starts with the tapped label.
            if (alertId == 6) {

                if (actionCode.toString().startsWith("Text")) {
                    shareAppVia(0);
                } else if (actionCode.toString().startsWith("Email")) {
                    shareAppVia(1);
                }
            } else if (alertId == 7) {

                openPlayStoreListing();

            } else if (alertId == 53) {
                // Does not reset postAttempts, so this path counts toward the limit of four.
                startNewPosting();
            } else if (alertId == 81) {
                // Saved with the filter, so the consent persists; the re-click re-enters
                // performSearch, which now passes the check.
                AppGlobals.adultContentAccepted = true;
                ActivityHelper.saveSearchFilter(this);
                //need to restart search action
                findViewById(R.id.search).performClick();
            } else if (alertId == 333) {

                // Forced, so a device status update is requested whichever button was pressed.
                refreshDeviceStatus(true);

                if (actionCode.toString().equals("embeddedButton:" + R.id.btnGpsSettings)) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

            } else if (alertId == 63) {

                // Only the layout's own share buttons act; other answers are ignored.
                if (!actionCode.toString().startsWith("embeddedButton:")) {
                    return;
                }

                int buttonId = -1;
                try {
                    buttonId = Integer.parseInt(actionCode.toString().replace("embeddedButton:", ""));
                } catch (Exception ex) {
                }


                if (buttonId == R.id.shareByEmail) {

                    shareAppVia(1);

                } else if (buttonId == R.id.shareByText) {

                    shareAppVia(0);

                }

            } else if (alertId == 64) {

                if (!actionCode.toString().startsWith("embeddedButton:")) {
                    return;
                }

                int buttonId = -1;
                try {
                    buttonId = Integer.parseInt(actionCode.toString().replace("embeddedButton:", ""));
                } catch (Exception ex) {
                }


                if (buttonId == R.id.shareViaEmail) {

                    shareAppVia(1);

                } else if (buttonId == R.id.shareViaText) {

                    shareAppVia(0);

                }


            } else if (alertId == 373) {

                // Asks the system directly after the rationale alert 373. The result goes to
                // onRequestPermissionsResult with code 104.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        104);

            } else if (alertId == 374) {

                // Accepts both the named action and the embedded button, and opens the posting
                // form with the IP location instead of waiting for GPS.
                if (actionCode.toString().equals("postUsingIPLocation") || actionCode.toString().equals("embeddedButton:" + R.id.btnPostUsingIPLocation)) {
                    //enter with ip aware optional data
                    Intent int2 = new Intent(MainScreen_cPro.this, PostAnAd_cPro.class);
                    int2.putExtra("ip_location", true);
                    int2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(int2, 9003);
                }

            } else if (alertId == 22) {

                // Star-rating alert: each embedded button sets the rating state; the five-star
                // button also opens the store.
                if (actionCode.toString().startsWith("embeddedButton:")) {


                    int buttonId = -1;
                    try {
                        buttonId = Integer.parseInt(actionCode.toString().replace("embeddedButton:", ""));
                    } catch (Exception ex) {
                    }


                    if (buttonId != -1) {

                        // Same postponement as "Not now" in the text prompts.
                        if (buttonId == R.id.maybeLaterBtn) {
                            //5 sessions to wait
                            AppGlobals.sessionCount = -5;

                            AppGlobals.ratingState = 0;

                        } else if (buttonId == R.id.dontAskAgainBtn || buttonId == R.id.rate1StarBtn) {
                            AppGlobals.ratingState = -1;
                        } else if (buttonId == R.id.rate5StarBtn) {
                            AppGlobals.ratingState = 1;
                        }

                        // Saved only when a button id was parsed.
                        AppGlobals.lastRatingPromptTime = System.currentTimeMillis();

                        ActivityHelper.saveRatingState(this);

                        if (buttonId == R.id.rate5StarBtn) {
                            recordRatingAndRate();
                        }

                    }
                }


            }


            String title = "";
            String longDescription = "";

            // Runs after the id-specific branches above, so ids 23 to 25 only act here.
            switch (alertId) {

                //23 "Enjoying cPro?" --> yes --> 24 "Thank you!" --> rate
                //23 --> no --> 25 "Improvement suggestion?" --> email support

                case 23:
                    title = "Thank you!";
                    longDescription = "We are super happy you enjoy the app. Would you have a few seconds to review the app? A 5-star review would help a lot!";
                    showTwoButtonAlert(24, title, longDescription, "Rate it", "Not now");
                    break;
                case 24:
                    handleRatingChoice(4);
                    break;
                case 25:
                    handleRatingChoice(2);
                    break;

            }

        } else if (cancelButtonClicked && strParam.startsWith("alert:")) {

            // Parsed the same way as in the positive branch.
            int alertId = -1;
            try {
                alertId = Integer.parseInt(strParam.split(":")[1]);
            } catch (Exception ex) {
            }

            if (alertId < 0) {
                return;
            }

            //share cancelled
            if (alertId == 6) {

                // Clears the statement queued for sharing, as shareAppVia would after sending.
                AppGlobals.shareStatement = "";

            } else if (alertId == 81) {

                // Declining consent moves the search to "All For Sale" and saves a reset filter
                // value, so the adult section is not searched without consent.
                AppGlobals.currentSearch.section.name = "All For Sale";
                AppGlobals.currentSearch.section.code = "";
                AppGlobals.currentSearch.category.name = "All For Sale";
                AppGlobals.currentSearch.category.code = "";
                ActivityHelper.saveSearchFilter(this);
                refreshSearchHeader(true);
                ActivityHelper.saveFilterValues(this, "0:0:0:0");

            } else {

                String title = "";
                String longDescription = "";

                // Declining 23 leads to the support offer 25; declining 24 postpones; declining 25
                // ends the chain.
                switch (alertId) {
                    case 23:
                        //offer email support

                        title = "Improvement suggestion?";
                        longDescription = "We are sorry your experience with cPro is not that positive. Would you like to share your thoughts with us?";
                        showTwoButtonAlert(25, title, longDescription, "Email support", "Not now");
                        break;
                    case 24: // not now
                        handleRatingChoice(3);
                        break;
                    case 25: // not now
                        handleRatingChoice(1);
                        break;

                }

            }

        }


    }

    // the search filter panel's "Clear all" and "Done", when the panel is shown on this screen:
    // the header shows the filters again
    public void requestForcedRefresh() {
        // Redraws the header with isNotFirstTimeRun true, which may also start a device status
        // refresh.
        refreshSearchHeader(true);
    }

    /**
     * Same redraw as requestForcedRefresh.
     */
    public void refreshList() {
        refreshSearchHeader(true);
    }

    /**
     * Draws the header from AppGlobals. With no search location it shows either the "No GPS
     * information" prompt or the waiting animation; otherwise it shows the first location name and
     * a count of the rest. It then shows the category name and filter text.
     */
    public void refreshSearchHeader(boolean isNotFirstTimeRun) {


        // Any exception ends the redraw silently, leaving the views partly updated.
        try {

            TextView cityTextView = (TextView) findViewById(R.id.cityText);
            TextView underCityTextView = (TextView) findViewById(R.id.underCityText);

            // Cleared first so a stale "+ N more" does not stay when fewer locations remain.
            underCityTextView.setText("");

            // The three header states depend on the number of locations and gpsUnavailable.
            if (AppGlobals.searchLocations.size() == 0) {
                if (gpsUnavailable) {
                    //no gps information
                    cityTextView.setText("No GPS information.\nTap to select search location.");
                    cityTextView.setTextColor(Color.parseColor(""));
                    cityTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    hideGpsProgress();
                } else {

                    // A known position with a city name seeds the first search location, but this
                    // pass still draws the waiting state; the next redraw shows the name.
                    if (AppGlobals.hasGpsLocation() && !"".equals(AppGlobals.gpsCityName)) {
                        AppGlobals.searchLocations.add(new FilterState(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, AppGlobals.gpsCityName));
                        ActivityHelper.saveSearchLocations(this);
                    }

                    cityTextView.setText("waiting for your GPS position...");
                    cityTextView.setTextColor(Color.parseColor(""));
                    cityTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    startGpsProgressAnimation();
                    // Only true callers start a device status refresh. GPS callbacks pass false,
                    // so a redraw cannot trigger a new location request.
                    if (isNotFirstTimeRun) {
                        refreshDeviceStatus(false);
                    }
                }
            } else {
                String title = AppGlobals.searchLocations.get(0).name;
                // Example: a 30-character name shows its first 23 characters plus "...", 26 in
                // total.
                if (title.length() > 26) {
                    title = title.substring(0, 23) + "...";
                }
                cityTextView.setText(title);
                cityTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
                cityTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                hideGpsProgress();
                // Example: three locations add "+ 2 more".
                if (AppGlobals.searchLocations.size() > 1) {
                    underCityTextView.setText("+ " + (AppGlobals.searchLocations.size() - 1) + " more");
                }

            }

            TextView catTextView = (TextView) findViewById(R.id.categoryText);
            catTextView.setText(AppGlobals.currentSearch.category.name);

            // ActivityHelper builds the filter summary from the current category and section
            // codes.
            String fetchTxt = ActivityHelper.describeFilters(AppGlobals.currentSearch.category.code, AppGlobals.currentSearch.section.code);

            //orientation

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                fetchTxt = fetchTxt.replaceAll("", "");

            }

            setFilteringText(fetchTxt);


        } catch (Exception ex) {
        }


    }

    /**
     * Shows the filter summary and shrinks the text as it gets longer: 16 sp, 14 sp above 28
     * characters, 12 sp above 46, and a 79-character cut above 78.
     */
    public void setFilteringText(String txt3) {

        // Looked up again if bindMainButtons has not stored it yet.
        if (filteringText == null) {
            filteringText = (TextView) findViewById(R.id.filteringText);
        }

        // A null summary leaves the previous text.
        if (filteringText != null && txt3 != null) {

            filteringText.setText(txt3);
            filteringText.setTextSize(16);
            // Example: a 50-character summary passes both checks and ends at 12 sp.
            if (filteringText.length() > 28) {
                filteringText.setTextSize(14);
            }
            if (filteringText.length() > 46) {
                filteringText.setTextSize(12);
            }
            // Cut to 76 characters plus "..." so the line stays within the header.
            if (filteringText.length() > 78) {
                filteringText.setText(txt3.substring(0, 76) + "...");
            }
        }


    }

    /**
     * Opens an email or text message recommending the app. It uses email-specific store links for
     * email and text-specific links for SMS, and records the share with local broadcasts.
     */
    public void shareAppVia(int messageType) {

        //textType:
        //0 - sms
        //1 - email

        String statement = AppGlobals.shareStatement;
        // The queued statement is cleared whatever the message type.
        AppGlobals.shareStatement = "";

        // Two link sets are built: the email set with the email link and the text set with the
        // text link.
        String androidAppLink = "Android: " + AppGlobals.androidEmailLink(this);
        String iphoneAppLink = "iPhone: " + AppGlobals.iosEmailLink;

        String fullText = androidAppLink + "\n" + iphoneAppLink;

        String androidAppLink2 = "Android: " + AppGlobals.androidTextLink(this);
        String iphoneAppLink2 = "iPhone: " + AppGlobals.iosTextLink;

        String fullText2 = androidAppLink2 + "\n" + iphoneAppLink2;


        // Values other than 0 and 1 send nothing.
        if (messageType == 1) {

            String messageBody = "\ncPro Marketplace is awesome. Easy selling and buying. Renting and dating. Posting in less than a minute. Get the app:\n";

            messageBody += fullText + "\n\n";

            String messageTo = "";

            Intent itdoes = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            itdoes.putExtra(Intent.EXTRA_EMAIL, new String[]{messageTo});
            itdoes.putExtra(Intent.EXTRA_SUBJECT, "cPro Marketplace app");
            itdoes.putExtra(Intent.EXTRA_TEXT, messageBody);

            try {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "16"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", ""));

                startActivity(Intent.createChooser(itdoes, "Send email..."));
            } catch (ActivityNotFoundException ex) {

                if (toastMessage == null) {
                    toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                toastMessage.setText("Email is not supported on this device");
                toastMessage.show();
            }


        } else if (messageType == 0) {

            String messageBody = "cPro Marketplace is awesome. Easy selling and buying. Renting and dating. Posting in less than a minute. Get the app:\n";
            messageBody += fullText2 + "\n\n";


            // The SMS body is passed as the "sms_body" extra to a view intent typed for the
            // messaging app.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", messageBody);
            sendIntent.setType("vnd.android-dir/mms-sms");


            try {

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "15"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", ""));


                startActivity(sendIntent);
            } catch (android.content.ActivityNotFoundException ex) {

                if (toastMessage == null) {
                    toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                toastMessage.setText("Texting is not supported on this device");
                toastMessage.show();
            }


        }

    }

    /**
     * Handles results from the sub-screens this activity starts. Several codes share handling, and
     * a few branches return early so later checks are skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // The return code names the flow that requested sign-in: 1701 to 1703 resume posting; 1704
        // and 1706 greet the user.
        if (requestCode == 9022) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {

                        String code = extras.getString("return_code");
                        // Resumes posting without resetting postAttempts, so a repeated sign-in
                        // loop still stops at the limit.
                        if (code.equals("1701") || code.equals("1702") || code.equals("1703")) {
                            startNewPosting();
                        } else if (code.equals("1704") || code.equals("1706")) {

                            String username = AppGlobals.account.getDisplayName();
                            showMessageAlert(1, "", "Welcome back to cPro, " + username + ".", true, false);


                        }


                    }
                }


            }
        }

        // The city selector changed the search locations, so the header is redrawn.
        if (requestCode == 9002) {

            //process city selection - refresh the page
            refreshSearchHeader(true);

        }

        // Posting screens can ask for the city selector, which opens with code 9002.
        if (requestCode == 9003) {

            //process post selection - refresh the page
            refreshSearchHeader(true);

            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    // Only the exact value "yes" opens it.
                    String openCitySelector = extras.getString("openCitySelector");
                    if (openCitySelector != null && openCitySelector.equals("yes")) {
                        openCitySelector();
                        return;
                    }
                }
            }
        }

        // A "yes" in openPostClass clicks the post button, which resets postAttempts and starts a
        // posting.
        if (requestCode == 9004) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {

                        String openPostNow = extras.getString("openPostClass");
                        if (openPostNow != null && openPostNow.equals("yes")) {

                            Button postAdBtn = postButton;
                            if (postAdBtn != null) {
                                postAdBtn.performClick();
                            }

                            return;
                        }
                    }
                }


            }
        }

        // Category selector result: the header is redrawn, and the search text is cleared if the
        // section changed.
        if (requestCode == 9007) {

            if (resultCode == RESULT_OK) {

                if (AppGlobals.currentSearch != null) {
                    //clear field if category change
                    if (!previousCategoryCode.equals(AppGlobals.currentSearch.section.code)) {
                        EditText textField = (EditText) findViewById(R.id.textField);
                        textField.setText("");
                    }
                }

                refreshSearchHeader(true);

            }

        }

        // Shared by the results and favorites screens, both started with 9008.
        if (requestCode == 9008) {

            refreshSearchHeader(true);

            if (AppGlobals.openPostingRequested) {
                //open post-dialog
                postAttempts = 0;
                startNewPosting();
            }

            // Returning from results is when stale cache folders are pruned, at most every 12
            // hours.
            this.cleanOldCacheFiles();

        }


        // Opens the chosen saved search in saved-search mode and again returns its results with
        // code 9008. The int id is sent as a string.
        if (requestCode == 9026) {

            // a saved search that was opened runs in the results screen, in saved-search mode
            if (resultCode == RESULT_OK && intent != null && intent.hasExtra("savedSearch")) {
                AppGlobals.savedSearchMode = true;
                Intent savedResults = new Intent(MainScreen_cPro.this, SearchResults_cPro.class);
                savedResults.putExtra("saved_search", "" + intent.getIntExtra("savedSearch", -1));
                savedResults.putExtra("searchLastChecked", intent.getLongExtra("searchLastChecked", 0));
                startActivityForResult(savedResults, 9008);
            }

            if (AppGlobals.openPostingRequested) {
                //open post-dialog
                postAttempts = 0;
                startNewPosting();
            }

        }

        // Restarts this screen on top of its task with CLEAR_TOP | SINGLE_TOP.
        if (requestCode == 9014) {
            if (resultCode == RESULT_OK) {

                Intent myIntent = new Intent(this, MainScreen_cPro.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
            }
        }

        // Shown as a message only; alert 7 also has the update action in onResult.
        if (requestCode == 9015) {
            if (resultCode == RESULT_OK) {

                showMessageAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
            }
        }

        // Either restarts posting with a fresh attempt count or asks for a new login.
        if (requestCode == 9023) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {

                        String redirectToNewPosting = extras.getString("redirectToNewPosting");
                        if (redirectToNewPosting != null && redirectToNewPosting.equals("1")) {
                            //reopen posting
                            postAttempts = 0;
                            startNewPosting();


                        } else {

                            String needRelogin = extras.getString("needRelogin");
                            if (needRelogin != null && needRelogin.equals("1")) {

                                AppGlobals.showLogin(MainScreen_cPro.this, 1704, "");

                            }
                        }

                    }
                }
            }
        }

        //modified profile - or dating profile
        if (requestCode == 9024 || requestCode == 9035) {
            // A "needRelogin" of "1" opens login with code 1706, which shows the welcome message
            // on return.
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {

                        String needRelogin = extras.getString("needRelogin");
                        if (needRelogin != null && needRelogin.equals("1")) {

                            AppGlobals.showLogin(MainScreen_cPro.this, 1706, "");

                        }

                    }
                }
            }
        }

        // A pending action queued while the profile or wallet was open runs now: 1 rates the app,
        // 2 prompts to share.
        if (requestCode == 9024 || requestCode == 9029) {

            int statement = AppGlobals.pendingAction;
            // Cleared before acting, so each pending action runs once.
            AppGlobals.pendingAction = -1;

            if (statement > 0) {

                if (statement == 1) {
                    recordRatingAndRate();
                    return;
                } else if (statement == 2) {
                    promptShareWithFriends();
                    return;
                }

            }


        }

        // The messaging screen returns 9991 to ask for the blocked users list.
        if (requestCode == 9034) {

            if (resultCode == 9991) {

                //redirect to the blocked users page
                openBlockedUsers();


            }


        }

    }

    /**
     * Handles the main buttons. Branches that open a sub-screen set the intent and request code,
     * which the shared call at the end starts. The location and search branches return on their
     * own.
     */
    @Override
    public void onClick(View v) {

        // Stays null when a branch shows an alert instead, so nothing is started.
        Intent int0 = null;
        int codeReference = 0;
        if (v.getId() == R.id.searches) {

            closeAccountMenuIfOpen();

            ActivityHelper.saveSearchSettings(this);


            // false counts plain saved searches; true counts notifiers.
            int c = AppGlobals.countSavedSearches(false);
            if (c == 0) {
                //alert that there are no save searches
                showMessageAlert(1, "", "No previously saved searches...", true, false);

            } else {

                int0 = new Intent(MainScreen_cPro.this, SavedSearches_cPro.class);
                int0.putExtra("notifierInterface", false);
                int0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                codeReference = 9026;
            }
        } else if (v.getId() == R.id.alerts) {

            closeAccountMenuIfOpen();

            ActivityHelper.saveSearchSettings(this);


            // Notifiers are saved searches flagged for notification.
            int c = AppGlobals.countSavedSearches(true);

            if (c == 0) {
                showMessageAlert(2, "No notifiers", "You don't have any active Notifiers. Run a search, tap the '3-line' button, and record a " +
                        "Notifier to receive new match notifications.", true, false);
            } else {
                openSavedNotifiers();
            }


        } else if (v.getId() == R.id.favs) {
            closeAccountMenuIfOpen();

            ActivityHelper.saveSearchSettings(this);

            // Favorites are opened with 9008, so returning redraws the header like returning from
            // results.
            if (AppGlobals.favorites.size() == 0) {
                showMessageAlert(0, "", "Favorites are empty...", true, false);
            } else {

                int0 = new Intent(MainScreen_cPro.this, Favorites_cPro.class);
                int0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                codeReference = 9008;
            }
        } else if (v.getId() == R.id.account) {

            toggleAccountMenu();

        } else if (v.getId() == R.id.post) {
            closeAccountMenuIfOpen();
            // A tap always gets a fresh attempt count.
            postAttempts = 0;
            startNewPosting();
        } else if (v.getId() == R.id.location) {
            openCitySelector();


            // The city selector starts itself with code 9002.
            return;

        } else if (v.getId() == R.id.category) {

            //note previous category - search text is cleared if it changes
            previousCategoryCode = "";
            if (AppGlobals.currentSearch != null) {
                previousCategoryCode = AppGlobals.currentSearch.section.code;
            }

            int0 = new Intent(MainScreen_cPro.this, CategorySelector_cpro.class);
            int0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            codeReference = 9007;

        } else if (v.getId() == R.id.search) {
            performSearch();
            return;
        }

        // Sub-screens started here send their results to onActivityResult.
        if (int0 != null) {
            startActivityForResult(int0, codeReference);

        }
    }

    /**
     * Rebuilds the layout in place on a configuration change. Every view reference and listener is
     * renewed by setupViews, while state in fields and AppGlobals carries over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.main_screen_cpro);
        adjustTopBlockLayout();
        setupViews();
    }

    /**
     * Inflates the screen, wires the views, registers the local broadcast receiver and app
     * observers, and schedules the search agents. If no search location exists, it starts the
     * IP-based fallback lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The deep link is compared as the whole data string.
        String deepLink = (getIntent().getData() != null ? getIntent().getData().toString() : "");

        if (deepLink.equals("startAlertsView")) {
            //notifiers are opened once the views are set up
            openAlertsOnResume = true;
        }

        setContentView(R.layout.main_screen_cpro);

        // Applies the idle search style before the views are wired; it flips searchModeActive so
        // the first keyboard detection can turn search mode on.
        setSearchMode(false);

        adjustTopBlockLayout();

        setupViews();

        // Register to receive local broadcasts.

        IntentFilter filter = new IntentFilter();
        // This action arrives through the device_id check at the top of the receiver; the other
        // actions match the branches there.
        filter.addAction("cProServiceResponse");
        filter.addAction("SyncFavorites");
        filter.addAction("OpenWalletView");
        filter.addAction("OpenNewPosting");
        filter.addAction("OpenMyPostings");
        filter.addAction("RefreshPenguinStatus");
        filter.addAction("GeoMapDevicePosition");
        filter.addAction("CheckDevicePosition");
        filter.addAction("OpenMessagingInterface");
        filter.addAction("reuseQuery");
        filter.addAction("fetchDatingStatus");
        filter.addAction("OpenMyDatingProfileWithAlert");

        filter.addAction("ShowLogin");
        filter.addAction("fetchBlockedUsers");
        filter.addAction("fetchUnreadConversations");

        // Local registration only receives broadcasts sent through LocalBroadcastManager within
        // this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Both are unregistered in onDestroy.
        AppGlobals.appObserver.register(this);
        AppGlobals.coinsHandler.register(this);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "10"));

        initLocationHelper();


        // Scheduling runs on every create of this screen.
        SearchAgentScheduler.schedule(this);

        MobileAds.initialize(this, AppGlobals.adMobAppId);

        // An IP-based position is only needed when the user has no search location yet.
        if (AppGlobals.searchLocations.size() == 0) {
            //look up an approximate position without a dialog
            new GpsLookupFallbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }


    /**
     * Stops location updates, unregisters observers, the location helper and the broadcast
     * receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        // removeUpdates can throw SecurityException if permission was revoked; the manager is
        // released either way.
        if (locationManager != null) {

            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ex) {
            }
            locationManager = null;

        }


        // Unregister since the activity is about to be closed.
        if (AppGlobals.appObserver != null) {
            AppGlobals.appObserver.unregister(this);
            AppGlobals.coinsHandler.unregister(this);
        }

        if (locationHelper != null) {
            locationHelper.unregister(this);
            locationHelper = null;
        }

        // Unregistered last so broadcasts delivered during teardown still find the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    /**
     * Back closes the account menu first, then the drawer, and only then falls through to the
     * default behaviour.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (accountMenuOpen) {
                toggleAccountMenu();
                return true;
            }

            // The overlay is visible exactly while the drawer is open.
            if (mainOverlay.getVisibility() == View.VISIBLE) {
                animateMenuDrawer(false);
                return true;
            }


        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A running instance receives deep links here because the screen is reopened with SINGLE_TOP.
     * The views already exist, so notifiers open directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        String deepLink = (intent.getData() != null ? intent.getData().toString() : "");

        if (deepLink.equals("startAlertsView")) {
            openSavedNotifiers();
        }

    }

    /**
     * Marks the screen as backgrounded for the reopenAndOpen* checks.
     */
    @Override
    public void onPause() {

        paused = true;
        super.onPause();
    }

    /**
     * Runs the startup checks, favorites sync and pulse after each resume completes.
     */
    @Override
    public void onPostResume() {

        super.onPostResume();

        // Without initialization the activity is finished; the calls below still run, and
        // runStartupChecks keeps polling until the flag is set.
        if (!AppGlobals.initialized) {
            finish();
        }

        // Each step has its own timer, so frequent resumes do not repeat network work.
        runStartupChecks();
        syncFavoritesAndSearches();

        playCircleAnimation();

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Treated like a missing permission: GPS is marked unavailable and updates stop.
     */
    @Override
    public void onProviderDisabled(String provider) {
        onLocationUnavailable();
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ex) {
            }
        }
    }

    /**
     * Stores each fix, resumes a waiting posting if the GPS-wait alert is open, and stops updates
     * once a fix is within 1,000 m accuracy.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            onLocationUnavailable();
            return;
        }

        onGpsPositionReceived(location.getLatitude() + "," + location.getLongitude());

        // Called for each fix; it acts only while alert 374 is showing.
        openPostAfterAlert();

        // Coarser fixes keep updates running so a better one can replace them.
        if (location.getAccuracy() < 1000) {
            //stop updates once the position is accurate enough
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(this);
                } catch (SecurityException ex) {
                }
            }
        }
    }

    /**
     * Ensures location permission before starting the GPS flow. On API 23 and later it shows the
     * rationale alert 373 or asks the system directly, and otherwise it starts the flow at once.
     */
    public void requestLocationPermission() {

        // Older versions grant permissions at install, so the flow starts directly.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The rationale alert is shown only when both permissions ask for one.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    showStringIdAlert(373, "", R.layout.gps_required_alert, false, false);


                } else {

                    // Code 104 is handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 104);

                }

                // The flow starts later from the permission result, not here.
                return;

            }

        }

        // Reached when both permissions are granted or the platform is older.
        startGpsLocationFlow();


    }

    /**
     * Starts the GPS flow for code 104 whatever the grant result. If permission was denied,
     * requestGpsLocation catches the SecurityException and marks GPS unavailable, while the alert
     * and IP lookup still run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 104: {
                // Shows alert 374 and starts the IP lookup, so a "Post to …" option can still
                // appear.
                startGpsLocationFlow();

            }
            break;
        }

    }

    /**
     * Marks the screen as foreground, ending any reopen retry loop.
     */
    @Override
    public void onResume() {

        paused = false;
        super.onResume();


    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Request code 9002; its result redraws the header.
     */
    public void openCitySelector() {

        Intent int0 = new Intent(MainScreen_cPro.this, CitySelector_cPro.class);

        int0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(int0, 9002);

    }

    /**
     * Counts an app session when more than 5 minutes (300,000 ms) have passed since the last
     * counted one, for the rating prompt.
     */
    public void countSession() {

        ActivityHelper.loadRatingState(this);

        long nowInMilliseconds = System.currentTimeMillis();

        //if more than 5 minutes passed
        if (nowInMilliseconds - AppGlobals.lastSessionTime > 5 * 60 * 1000) {

            // Example: resumes 2 minutes apart count once; 6 minutes apart count twice.
            AppGlobals.sessionCount++;

            AppGlobals.lastSessionTime = nowInMilliseconds;

            ActivityHelper.saveRatingState(this);

        }

    }

    /**
     * Alert 6 is shown on a white background and stays open after a click. Its answers go to
     * shareAppVia, and cancel clears shareStatement.
     */
    public void promptShareWithFriends() {

        String l_title = "Share cPro with friends!";
        // The "::"-separated headline supplies the two choices whose labels come back as
        // actionCode.
        String l_headline = "Text::Email";
        showMessageAlert(6, l_title, l_headline, false, true);

    }

    /**
     * Opens the saved searches screen in notifier mode with code 9026, the same result path as
     * plain saved searches.
     */
    public void openSavedNotifiers() {

        Intent int0 = new Intent(MainScreen_cPro.this, SavedSearches_cPro.class);
        int0.putExtra("notifierInterface", true);
        int0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(int0, 9026);

    }

    /**
     * Collapses the top block on short screens and gives it a 14 dp top margin otherwise, so small
     * devices keep room for content.
     */
    public void adjustTopBlockLayout() {

        boolean is_landscape = getResources().getBoolean(R.bool.is_landscape);
        // Example: density 3 gives (int)(42.5) = 42 px.
        int y_pixels = (int) (14 * AppUtils.density + 0.5);

        RelativeLayout topBlock = (RelativeLayout) findViewById(R.id.topBlock);

        // Landscape compares width and portrait compares height. Example: portrait at 470 dp
        // height collapses the block.
        boolean isHighContentScreen = (is_landscape) ? (AppUtils.dpWidth < 359) : (AppUtils.dpHeight < 479);

        if (topBlock != null) {

            if (isHighContentScreen) {

                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                rl.setMargins(0, 0, 0, 0);
                topBlock.setLayoutParams(rl);

            } else {

                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rl.setMargins(0, y_pixels, 0, 0);
                topBlock.setLayoutParams(rl);

            }

        }

    }

}
