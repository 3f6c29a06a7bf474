package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppUtils;
import app.core.EventRecorder;
import talmelia.pro.library.FilterState;
import talmelia.pro.library.account.Account;
import talmelia.pro.library.account.AccountSignIn_cPro;

/**
 * The app's shared state (account, search, location, config, counters) and the small helpers the
 * screens share. ActivityHelper saves and loads the parts that outlive the process.
 */
public class AppGlobals {

    // A name with its code: a search section or category.
    public static class Choice {
        public String name = "";
        public String code = "";

        public Choice() {
        }

        public Choice(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    // What the next search looks in.
    public static class SearchSettings {
        public Choice section = new Choice("All For Sale", "");
        public Choice category = new Choice("All For Sale", "");
        public Choice subcategory = new Choice("", "");
    }

    // set once the settings are loaded; the main screen waits for it
    public static boolean initialized = false;
    public static boolean exitRequested = false;

    // remote config
    public static String configHeader = "";
    public static String pairedConfigFirst = "";
    public static String pairedConfigSecond = "";
    public static String requiredConfigValue = "";
    public static String remoteValueAlpha = "";
    public static String remoteValueBeta = "";
    public static String remoteValueGamma = "";
    public static String remoteValueDelta = "";
    public static String remoteValueEpsilon = "";
    public static Map<String, String> remoteStrings = new HashMap<String, String>();
    public static int lastConfigLoadTime = 0;

    // hosts of the app's back end
    public static String accountHost = "";
    public static String accountStatusHost = "";
    public static String datingStatusHost = "";
    public static String favoritesSyncHost = "";
    public static String adMobAppId = "";

    // account and its status
    public static Account account = new Account();
    public static String statusAccountId = "";
    public static long lastAccountStatusTime = 0;
    public static int penguinLevel = 0;
    public static String penguinDetail = "";
    public static String penguinExtra = "";
    public static boolean premiumEnabled = false;
    public static boolean offersEnabled = false;
    public static boolean datingStatus = false;
    public static long lastDatingStatusTime = 0;
    public static String deviceId = "";
    public static int lastDeviceStatusTime = 0;

    // favourites: key -> row; pending changes: key -> "UPDATE:<row>" or "DELETE:<row>"
    public static Map<String, String> favorites = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static final Map<String, String> pendingFavoriteChanges = new LinkedHashMap<String, String>();
    public static long lastFavoritesLoadTime = 0;
    public static long lastFavoritesSyncTime = 0;

    // location
    // the same list as AppUtils.selectedCities, which SettingsStore and the saved searches read
    @SuppressWarnings("unchecked")
    public static List<FilterState> searchLocations = AppUtils.selectedCities;
    // the same list as searchLocations, under the name the map screens read
    public static List<FilterState> selectedCities = searchLocations;
    public static double gpsLatitude = 0;
    public static double gpsLongitude = 0;
    public static String gpsCityName = "";
    // 0 none, 1 GPS
    public static int locationSource = 0;
    public static double ipLatitude = 0;
    public static double ipLongitude = 0;
    public static String ipLocationName = "";
    // area name -> "lat\tlng\tcity"
    public static Map<String, String> areaCoordinates = new LinkedHashMap<String, String>();

    // search
    public static SearchSettings currentSearch = new SearchSettings();
    // the same object as currentSearch, under the name the result and map screens read
    public static SearchSettings searchSettings = currentSearch;
    public static Choice lastSearchCategory = new Choice();
    public static String searchQuery = "";
    public static String lastSearchQuery = "";
    public static String searchTitle = "";
    public static boolean searchInProgress = false;
    public static boolean searchExpanded = false;
    public static boolean searchRestored = false;
    public static int searchPage = 0;
    public static boolean adultContentAccepted = false;
    public static boolean openPostingRequested = false;

    // timing, rating and sharing
    public static long lastUpdateCheckTime = 0;
    public static long lastCacheCleanupTime = 0;
    public static long lastAlertTime = 0;
    public static int ratingState = 0;
    public static int sessionCount = 0;
    public static long lastSessionTime = 0;
    public static long lastRatingPromptTime = 0;
    // what to do after a returning screen: 1 rate, 2 share
    public static int pendingAction = 0;
    public static String shareStatement = "";
    public static String iosEmailLink = "";
    public static String iosTextLink = "";

    public static Typeface typeface = null;
    public static String userAgent = "";

    // the external classifieds site: the saved accounts, the one in use, and the HTTP client whose
    // cookies (the site's session, sessionCookie) the sign-in and the posting pages share
    public static List<talmelia.pro.library.account.AccountCredentials> accounts = new ArrayList<talmelia.pro.library.account.AccountCredentials>();
    public static int selectedAccount = -1;
    public static org.apache.http.cookie.Cookie sessionCookie = null;
    public static org.apache.http.impl.client.DefaultHttpClient httpClient = talmelia.pro.library.account.CraigslistAccount.newHttpClient();
    // the offer to post an ad to the partner dating app too, and that app's page (remote config)
    public static boolean dateePromoEnabled = false;
    public static String dateeUrl = "";

    // Opens the partner dating app's page, when one is configured.
    public static void openDatee(Activity activity) {
        if (dateeUrl == null || dateeUrl.length() == 0) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(dateeUrl)));
        } catch (Exception e) {
        }
    }

    public static EventRecorder appObserver = new EventRecorder();
    // answers the coins requests screens broadcast; registered beside appObserver
    public static app.core.CoinsRequestHandler coinsHandler = new app.core.CoinsRequestHandler();
    public static final List<Runnable> deferredTasks = new ArrayList<Runnable>();

    private static String promoCode = null;

    // ---- the map screens ----
    // tokens of the newest map request; replies carrying an older one are dropped
    public static int requestId = 0;
    public static int activeSessionId = 0;
    // what the map screens search: the site category and the chosen filter/section
    public static Choice currentCategory = new Choice();
    public static class SearchOptions {
        public Choice filter = new Choice();
        public Choice section = new Choice();
    }
    public static SearchOptions searchOptions = new SearchOptions();
    // query suffix per filter (MapBrowser) and per section (ResultsOnMap)
    public static HashMap<String, String> filterSuffixes = new HashMap<String, String>();
    public static HashMap<String, String> sectionQueryParams = new HashMap<String, String>();
    // "city:<index>:::<suffix>": a query suffix for one city
    public static String cityFilter = "";
    public static String cityQueryExtra = "";
    // the cities and urls come from the screen's "cities" and "urls" extras
    public static boolean multiCityMode = false;
    public static boolean searchFromExtras = false;
    public static boolean citiesFromExtras = false;
    // parser settings by name ("JS3" ...); a missing one leaves the screen's default in place
    public static HashMap<String, String> parserPatterns = new HashMap<String, String>();
    // dc:date of the results feed, and the date shown in the list
    public static java.text.DateFormat rssDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    public static java.text.DateFormat listDateFormat = new java.text.SimpleDateFormat("MMM d, h:mm a", Locale.US);

    // The parsed feed date already names its instant; the list formats it in the device's zone.
    public static java.util.Date toLocalTime(java.util.Date date) {
        return new java.util.Date(date.getTime());
    }

    // "//host/x" and "host/x" become http urls; urls with a scheme stay as they are
    public static String resolveUrl(String url) {
        if (url == null) return "";
        if (url.startsWith("//")) return "http:" + url;
        if (url.length() > 0 && !url.contains("://")) return "http://" + url;
        return url;
    }

    public static String checkUrl(String url) {
        return resolveUrl(url);
    }

    // personals show their asking value without a "$"
    public static boolean isPlainPriceCategory(String code) {
        return code != null && code.startsWith("ppp");
    }

    // "5 minutes", "1 hour", "3 days": the time from then to now
    public static String timeSince(java.util.Date then, java.util.Date now) {
        long seconds = Math.max(0, (now.getTime() - then.getTime()) / 1000);
        long n;
        String unit;
        if (seconds < 60) { n = seconds; unit = "second"; }
        else if (seconds < 3600) { n = seconds / 60; unit = "minute"; }
        else if (seconds < 86400) { n = seconds / 3600; unit = "hour"; }
        else { n = seconds / 86400; unit = "day"; }
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    // the text of a raw resource, or "" when it can't be read
    public static String readRawText(int resId, Context context) {
        java.io.InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    // ---- the search results screen ----
    public enum ViewMode { PHOTO_WALL, PHOTO_ROW, REGULAR }
    public static ViewMode viewMode = ViewMode.REGULAR;
    // index into searchLocations of the place the results show
    public static int cityIndex = 0;
    // the listing opened from the results, and the token of the search on screen
    public static app.listing.Listing currentListing = null;
    public static int currentSearchToken = 0;
    // the filter string ("&k=v&k2=v2") chosen for each category code
    public static HashMap<String, String> settingsByCategory = new HashMap<String, String>();
    // the category a saved search targets, while one is shown
    public static Choice categoryTarget = new Choice();
    public static boolean savedSearchMode = false;
    // posting ids the user hid (long tap) and ones already opened
    public static Map<String, String> hiddenListings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static Map<String, String> viewedListings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static boolean hideStatus = false;
    // how often the results screen was opened (hint shown on the 3rd and 9th) and whether the
    // settings help was shown
    public static int hideHintCount = 0;
    public static int settingsInfoShown = 0;
    // the past search the listing viewer suggests, and its results as returned by the server
    public static String interestedQuery = "";
    public static String interestedSubcategory = "";
    public static String interestedListings = "";
    // the dating search's own gender and the gender looked for
    public static String genderSelf = "";
    public static String genderOther = "";
    // banner kind (0, 3 and 4 are the tall ones) and the search ads' unit
    public static int bannerType = 0;
    public static String adUnitId = "";
    // category codes whose listings have no photos
    public static java.util.HashSet<String> textOnlyCategories = new java.util.HashSet<String>();

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static int dpToPx(float dp) {
        return AppUtils.dpToPx(dp);
    }

    public static int pxToDp(float px) {
        return (int) (px / AppUtils.density + 0.5f);
    }

    public static android.text.Spanned fromHtml(String html) {
        return AppUtils.fromHtml(html);
    }

    public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
        app.core.BitmapLoader.copyStream(in, out);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        app.core.BitmapLoader.closeQuietly(closeable);
    }

    // OtherApps: "x##pkgA~~pkgB" gives the listed packages a highlighted row
    public static String highlightInfo = "";

    // Info's status check: true when the device has a network connection
    public static boolean checkStatus(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        AppUtils.hideKeyboard(activity);
    }

    // the shown name of a category code, or the code itself when unknown
    public static String categoryLabel(String code) {
        String title = AppUtils.getCategoryTitle(code);
        return title.length() > 0 ? title : code;
    }

    // the shown name of a subcategory, else of its category
    public static String categoryTitle(String categoryCode, String subcategoryCode) {
        String name = subcategoryCode == null ? "" : AppUtils.subcategoryName(subcategoryCode);
        return name.length() > 0 ? name : AppUtils.getCategoryTitle(categoryCode);
    }

    public static boolean isTextOnlyCategory(String code) {
        return textOnlyCategories.contains(code);
    }

    public static boolean isFavorite(String postingId) {
        return postingId != null && favorites.containsKey(postingId);
    }

    // the maps stand-in is always there
    public static boolean isPlayServicesAvailable(Context context) {
        return true;
    }

    // makes the search state usable by a screen: a place index in range and the app font
    public static void init() {
        if (cityIndex < 0 || cityIndex >= searchLocations.size())
            cityIndex = 0;
        if (typeface == null)
            typeface = AppUtils.fontRegular;
    }

    public static int dpToPx(int dp) {
        return (int) (dp * AppUtils.density + 0.5f);
    }

    public static double parseDouble(String value, double defaultValue, double min, double max) {
        double d;
        try {
            d = Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
        if (Double.isNaN(d)) {
            return defaultValue;
        }
        return Math.max(min, Math.min(max, d));
    }

    public static int parseInt(String value, int defaultValue, int min, int max) {
        int i;
        try {
            i = Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
        return Math.max(min, Math.min(max, i));
    }

    // "key=value" lines (or "key:value") into a map; lines without a separator are skipped
    public static HashMap<String, String> parseKeyValues(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (text == null) {
            return map;
        }
        for (String line : text.split("\n")) {
            int ix = line.indexOf('=');
            if (ix < 0) {
                ix = line.indexOf(':');
            }
            if (ix < 0) {
                continue;
            }
            map.put(line.substring(0, ix).trim(), line.substring(ix + 1).trim());
        }
        return map;
    }

    public static void applyRemoteConfig() {
        String v = remoteStrings.get("shareStatement");
        if (v != null && shareStatement.length() == 0) {
            shareStatement = v;
        }
        v = remoteStrings.get("iosLink");
        if (v != null) {
            iosEmailLink = v;
            iosTextLink = v;
        }
        v = remoteStrings.get("offersEnabled");
        if (v != null) {
            offersEnabled = v.equals("1");
        }
    }

    public static boolean hasGpsLocation() {
        return locationSource == 1 && (Math.abs(gpsLatitude) > 0.0001 || Math.abs(gpsLongitude) > 0.0001);
    }

    // distance in miles
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static final String[] US_STATES = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
            "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC", "Florida", "FL",
            "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA",
            "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD",
            "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO",
            "Montana", "MT", "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
            "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH",
            "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC",
            "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT",
            "Virginia", "VA", "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};

    // US state name -> its two-letter code; other names unchanged
    public static String abbreviateRegion(String region) {
        if (region == null) {
            return "";
        }
        for (int i = 0; i < US_STATES.length; i += 2) {
            if (US_STATES[i].equalsIgnoreCase(region.trim())) {
                return US_STATES[i + 1];
            }
        }
        return region;
    }

    public static boolean isSignedIn() {
        return account != null && account.isSignedIn();
    }

    // true when signed in; else opens the sign-in screen (result 9022, return_code loginCode or signUpCode)
    public static boolean ensureSignedIn(Activity activity, int signUpCode, int loginCode, String message) {
        if (isSignedIn()) {
            return true;
        }
        Intent intent = new Intent(activity, AccountSignIn_cPro.class);
        intent.putExtra("message", message);
        intent.putExtra("return_code", "" + loginCode);
        intent.putExtra("signup_code", "" + signUpCode);
        activity.startActivityForResult(intent, 9022);
        return false;
    }

    public static void showLogin(Activity activity, int returnCode, String message) {
        Intent intent = new Intent(activity, AccountSignIn_cPro.class);
        intent.putExtra("message", message);
        intent.putExtra("return_code", "" + returnCode);
        activity.startActivityForResult(intent, 9022);
    }

    public static void showSignUp(Activity activity, int returnCode, String message) {
        Intent intent = new Intent(activity, AccountSignIn_cPro.class);
        intent.putExtra("message", message);
        intent.putExtra("signup_code", "" + returnCode);
        intent.putExtra("signUp", true);
        activity.startActivityForResult(intent, 9022);
    }

    // the account lacks a permission (e.g. "Posting"): the account screen tells the user, and a sign-in there returns returnCode; nothing is granted here
    public static void requestQualification(Activity activity, String permission, int returnCode) {
        showLogin(activity, returnCode, permission + " is not enabled for your cPro account yet.");
    }

    public static void signOut(Activity activity, boolean showLoginAfter) {
        account.clear();
        app.core.AppUtils.resetSession(activity, true, true);
        statusAccountId = "";
        penguinLevel = 0;
        penguinDetail = "";
        penguinExtra = "";
        datingStatus = false;
        synchronized (pendingFavoriteChanges) {
            pendingFavoriteChanges.clear();
        }
        ActivityHelper.saveAccount(activity);
        ActivityHelper.clearAccountStatus();
        if (showLoginAfter) {
            showLogin(activity, 1704, "");
        }
    }

    // kind 3: the push id again; kind 4: the device position
    public static void requestDeviceUpdate(Activity activity, int kind) {
        if (kind == 3 && deviceId.length() > 0) {
            registerDeviceId(deviceId, activity);
        } else if (kind == 4 && hasGpsLocation()) {
            ActivityHelper.saveGpsLocation(activity);
        }
    }

    public static void registerDeviceId(String id, Context context) {
        deviceId = id;
        ActivityHelper.saveDeviceId(context);
    }

    public static void runDeferredTasks(Activity activity) {
        ArrayList<Runnable> tasks;
        synchronized (deferredTasks) {
            tasks = new ArrayList<Runnable>(deferredTasks);
            deferredTasks.clear();
        }
        for (Runnable r : tasks) {
            activity.runOnUiThread(r);
        }
    }

    public static boolean isAlertShowing(FragmentActivity activity, String tagPrefix) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getTag() != null && f.getTag().startsWith(tagPrefix)
                    && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    // the installed version against the lowest one the remote config asks for
    public static boolean isAppUpToDate(Context context) {
        int required = parseInt(requiredConfigValue, 0, 0, Integer.MAX_VALUE);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode >= required;
        } catch (Exception e) {
            return true;
        }
    }

    public static int countSavedSearches(boolean notifiers) {
        int n = 0;
        for (Object search : AppUtils.savedSearches) {
            if (!notifiers || ((app.res.SavedSearch) search).isNotifier) n++;
        }
        return n;
    }

    public static void reloadFavorites(Context context) {
        ActivityHelper.loadFavorites(context);
    }

    // a code made fresh for each run of the app
    public static synchronized String currentPromoCode() {
        if (promoCode == null) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format(Locale.US, "%02x", x));
            }
            promoCode = sb.toString();
        }
        return promoCode;
    }

    public static String androidEmailLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    // ---- the listing screen (AdDisplay) ----
    // favorites mode: the saved listing shown alone
    public static boolean inFavorites = false;
    public static talmelia.pro.library.model.Listing favoriteListing = null;
    // the listings it steps through and the index of the one shown (the map screens set them)
    public static ArrayList<talmelia.pro.library.model.Listing> listings = new ArrayList<talmelia.pro.library.model.Listing>();
    public static int listingIndex = 0;
    // the listing handed to the map screen
    public static String mapLocation = "";
    public static String mapTitle = "";
    public static String mapUrl = "";
    // 500 ms steps the ad opener waits after a listing opens
    public static int adDelayFactor = 0;
    // the email templates, each "name" + EmailTemplate.separator + "body"
    public static ArrayList<String> emailTemplates = new ArrayList<String>();

    // a setting the user switches on or off, named by its key
    public static class Setting {
        public final String key;
        public boolean enabled;

        public Setting(String key, boolean enabled) {
            this.key = key;
            this.enabled = enabled;
        }
    }

    public static class BrowserSettings {
        // open postings in the device's browser instead of the app's own viewer
        public Setting external = new Setting("browser.external", false);
    }

    public static class AppSettings {
        public BrowserSettings browser = new BrowserSettings();
    }

    public static AppSettings settings = new AppSettings();

    public static boolean isEnabled(Setting setting) {
        return setting != null && setting.enabled;
    }

    // ---- in-app purchases ----
    // the store's public key for the purchase helpers, and the payload every purchase must carry
    public static String billingKey = "";
    public static String purchasePayload = "";
    // the premium upgrade bought on PurchaseProPlusView (ActivityHelper.savePurchaseState keeps it)
    public static boolean proUpgradePurchased = false;
    // the posting fee notice is not to be shown again
    public static boolean doNotShowDisclaimer = false;

    public static String decodeKey(String source, boolean flag) {
        return AppUtils.decodeKey(source, flag);
    }

    // the same as parseInt
    public static int parseBoundedInt(String value, int defaultValue, int min, int max) {
        return parseInt(value, defaultValue, min, max);
    }

    // cP credits a posting costs: the remote config's "postingFee", 10 when it has none
    public static int postingFee() {
        return parseInt(remoteStrings.get("postingFee"), 10, 1, 1000000);
    }

    // the order id carried in the server's answer to a credit purchase
    public static String extractOrderId(String response) {
        return AppUtils.decodeResponse(response);
    }

    // ads are shown when an ad unit is configured
    public static boolean shouldShowAds(Context context) {
        return adUnitId.length() > 0;
    }

    // "2024-03-05T14:07:00-0800" or "2024-03-05 14:07" gives "Mar 5, 2024 2:07 PM"; a date
    // alone gives "Mar 5, 2024"; anything else is returned as it is
    public static String formatPostedDate(String date) {
        if (date == null)
            return "";
        String d = date.trim();
        String[] withTime = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String pattern : withTime) {
            try {
                java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                java.util.Date parsed = in.parse(d);
                return new java.text.SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(parsed);
            } catch (Exception e) {
            }
        }
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            in.setLenient(false);
            return new java.text.SimpleDateFormat("MMM d, yyyy", Locale.US).format(in.parse(d));
        } catch (Exception e) {
        }
        return d;
    }

    // colour of the tappable values on the listing screen
    public static int getLinkColor(Context context) {
        return context.getResources().getColor(talmelia.pro.library.R.color.listing_link_color);
    }

    // the line added under shared listings, with the app's store links when withLinks is set
    public static String getShareFooter(boolean withLinks, Context context) {
        String footer = "Sent with " + context.getString(talmelia.pro.library.R.string.app_name);
        if (withLinks) {
            footer += "\nAndroid: " + androidTextLink(context);
            if (iosTextLink.length() > 0)
                footer += "\niPhone: " + iosTextLink;
        }
        return footer;
    }

    // opens the url in the device's browser; false when no app can show it
    public static boolean openInBrowser(String url, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // true when the permission for the job is granted; otherwise asks for it (the answer comes to
    // the activity's onRequestPermissionsResult with the job as request code) and says false.
    // Jobs: 1 calling a phone number.
    public static boolean checkPermission(Activity activity, int job) {
        String permission;
        switch (job) {
            case 1:
                permission = android.Manifest.permission.CALL_PHONE;
                break;
            default:
                return true;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, job);
        return false;
    }

    public static String androidTextLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
