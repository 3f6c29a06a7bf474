package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import app.res.SearchParams;
import app.service.SessionInfo;
import talmelia.pro.library.cPro;

/**
 * The app's shared state: fonts, screen metrics, hosts and settings read by the screens.
 */
public class AppUtils {
    public static Typeface fontBrands;
    public static Typeface fontRegular;
    public static Typeface fontSolid;
    public static Typeface materialIcons;
    public static Typeface materialIconsOutlined;
    public static Typeface materialIconsRound;
    public static Typeface materialIconsSharp;
    public static Typeface materialIconsTwoTone;
    // the text font of the screens (and of the filter drop-downs' marker): the system font
    public static Typeface typeface = Typeface.DEFAULT;

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int dpWidth;
    public static int dpHeight;

    // true while one of the app's screens is resumed
    public static boolean appInForeground = false;
    // joins the parts of a pushed message in the "MessageReceived" broadcast
    public static String componentSeparator = "::";
    // the limited edition's categories: "label :: code" of each group to its "code :: label" entries
    public static java.util.LinkedHashMap<String, java.util.List<String>> limitedCategories = new java.util.LinkedHashMap<>();

    // ---- posting: the ad being written and its photos ----

    // codes of the category and subcategory of the ad being written (posting screens and the ad form)
    public static String category = "";
    public static String subcategory = "";
    // subcategories that need a service license photo, and subcategories not offered for posting
    public static java.util.HashSet<String> licenseSubcategories = new java.util.HashSet<>();
    public static java.util.HashSet<String> excludedSubcategories = new java.util.HashSet<>();
    // "key=value" data of a posting opened for editing; empty for a new ad
    public static String editPostingData = "";
    // host that takes new postings, and the photo hosts as "host1:host2:..."
    public static String postingHost = "";
    public static String photoHosts = "";
    // name start of the app's own photo copies: "<prefix>.<unixSeconds>.<n>.jpg"
    public static String recycledImagePrefix = "cpro_photo";
    private static int imageCounter = 0;

    /** Title of the posting category (appCategoryLists) with this code ("" if unknown). */
    public static String getCategoryTitle(String code) {
        for (Object key : appCategoryLists.keySet()) {
            String[] parts = ((String) key).split(" : ")[0].split(" :: ");
            if (parts.length >= 2 && parts[0].equals(code)) return parts[1];
        }
        return "";
    }

    /** Name of the posting subcategory (appCategoryLists) with this code ("" if unknown). */
    public static String subcategoryName(String code) {
        for (Object subs : appCategoryLists.values()) {
            for (Object item : (java.util.List) subs) {
                String[] parts = ((String) item).split(" :: ");
                if (parts.length >= 2 && parts[0].equals(code)) return parts[1];
            }
        }
        return "";
    }

    /** Code of the posting category (appCategoryLists) that holds the current search's category ("" if none does). */
    public static String getMainCategory() {
        String code = searchParams.category.code;
        for (Object key : appCategoryLists.keySet()) {
            String mainCode = ((String) key).split(" : ")[0].split(" :: ")[0];
            if (mainCode.equals(code)) return mainCode;
            for (Object item : (java.util.List) appCategoryLists.get(key)) {
                if (((String) item).split(" :: ")[0].equals(code)) return mainCode;
            }
        }
        return "";
    }

    /** The posting screens' resume step: marks the app as in the foreground. */
    public static void applyTheme(android.app.Activity activity) {
        markActive(activity);
    }

    public static void applyScreenSettings(android.app.Activity activity) {
        markActive(activity);
    }

    public static void applyActivitySettings(android.app.Activity activity) {
        markActive(activity);
    }

    /** Drops the expired session before signing in again (see resetSession). */
    public static void refreshSession(android.content.Context context, boolean save, boolean forget) {
        resetSession(context, save, forget);
    }

    public static boolean isExcludedSubCategory(String code) {
        return excludedSubcategories.contains(code);
    }

    public static boolean requiresLicense(String code) {
        return licenseSubcategories.contains(code);
    }

    public static int newViewId() {
        return android.view.View.generateViewId();
    }

    /** Form-encodes a value for a POST field. */
    public static String escapeText(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    public static android.text.Spanned decodeHtml(String s) {
        return android.text.Html.fromHtml(s == null ? "" : s, android.text.Html.FROM_HTML_MODE_LEGACY);
    }

    /** Folder for the app's photo copies; null when external storage is not available. */
    public static java.io.File photoFolder(android.content.Context context) {
        return context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
    }

    /** A new, unused path for a photo copy. */
    public static synchronized String newImagePath(android.content.Context context) {
        java.io.File folder = photoFolder(context);
        if (folder == null) folder = context.getFilesDir();
        folder.mkdirs();
        long seconds = System.currentTimeMillis() / 1000;
        java.io.File file;
        do {
            file = new java.io.File(folder, recycledImagePrefix + "." + seconds + "." + (imageCounter++) + ".jpg");
        } while (file.exists());
        return file.getPath();
    }

    /** Rotation in degrees of the image at path: from the MediaStore if it lists the file, else from its EXIF data. */
    public static int readImageOrientation(android.content.Context context, String path) {
        try (android.database.Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Images.Media.ORIENTATION},
                android.provider.MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getInt(0);
        } catch (Exception e) {
        }
        try {
            int tag = new android.media.ExifInterface(path).getAttributeInt(
                    android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
            if (tag == android.media.ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (tag == android.media.ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (tag == android.media.ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception e) {
        }
        return 0;
    }

    /** Writes the rotation (0, 90, 180 or 270 degrees) into the EXIF data of the JPEG at path. */
    public static void setImageOrientation(String path, int degrees) {
        int tag = android.media.ExifInterface.ORIENTATION_NORMAL;
        if (degrees == 90) tag = android.media.ExifInterface.ORIENTATION_ROTATE_90;
        else if (degrees == 180) tag = android.media.ExifInterface.ORIENTATION_ROTATE_180;
        else if (degrees == 270) tag = android.media.ExifInterface.ORIENTATION_ROTATE_270;
        try {
            android.media.ExifInterface exif = new android.media.ExifInterface(path);
            exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(tag));
            exif.saveAttributes();
        } catch (Exception e) {
        }
    }

    // ---- Hosts of the app's back end ----
    public static String apiHost = "";
    public static String serverHost = "";
    public static String messageHost = "";
    public static String archiveHost = "";
    public static String activityHost = "";
    public static String listingHost = "";

    // ---- Session and search state ----
    /** The signed-in user's session; SettingsStore loads and saves it. */
    public static SessionInfo session = new SessionInfo();
    /** The current search: category, filters and general settings. */
    public static SearchParams searchParams = new SearchParams();
    public static SearchParams currentSearchParams = searchParams;
    /** Recently used categories (app.res.Category), newest first. */
    public static ArrayList recentCategories = new ArrayList();
    public static int maxRecentCategories = 10;
    /** Selected cities (app.city.SelectedCity), searched together. */
    public static ArrayList selectedCities = new ArrayList();
    /** Recently used cities by code (app.city.SelectedCity). */
    public static HashMap recentCities = new HashMap();
    /** Places the user searched around (app.res.CityEntry). */
    public static ArrayList cityList = new ArrayList();
    public static int maxCityListSize = 20;
    /** Saved searches (app.res.SavedSearch). */
    public static ArrayList savedSearches = new ArrayList();
    /** Saved search parameters by tag: "&k=v&..." strings. */
    public static HashMap searchParameters = new HashMap();
    public static HashMap alreadySeenAds = new HashMap();
    public static HashMap activeFavorites = new HashMap();
    public static HashMap versionedRules = new HashMap();
    public static HashMap coinEarningTimestamps = new HashMap();
    /** Category index: key to "field\tfield\tfield". */
    public static HashMap categoryIndex = new HashMap();
    public static CategorySearchIndex categorySearchIndex = new CategorySearchIndex();
    /** "id :: name" of a parent category to its list of "code :: name" entries. */
    public static LinkedHashMap allCategoryLists = new LinkedHashMap();
    public static LinkedHashMap appCategoryLists = new LinkedHashMap();
    /** Category code to "code :: name", over the full list. */
    public static LinkedHashMap categoryCodeMap = new LinkedHashMap();
    public static String filteringPersonals = "";
    public static boolean personalsDisclaimerAccepted = false;
    public static String locationTag = "";

    public static enum ViewType {
        REGULAR
    }

    public static ViewType resultsViewType = ViewType.REGULAR;

    // ---- Device location ----
    public static int deviceLocationStatus = 0;
    public static double deviceLatitude = 0;
    public static double deviceLongitude = 0;
    public static String deviceLocationName = "";
    /** The position last sent to the server. */
    public static double postedLatitude = 0;
    public static double postedLongitude = 0;
    public static long lastGpsPostTime = 0;

    // ---- Stored settings and counters ----
    public static ArrayList<String> initializationFlags = null;
    public static boolean settingsLoading = false;
    public static boolean settingsLoaded = false;
    public static boolean exiting = false;
    public static int settingsInfoFlag = 0;
    public static int randomUserId = -1;
    public static String deviceId = "";
    public static String cpAccountId = "";
    public static boolean hideConvenienceFeeWarning = false;
    public static boolean paidVersion = false;
    public static long oneDayPassExpiration = 0;
    public static boolean photoUploadPurchased = false;
    public static int currencyType = 0;
    public static String userAgent = "";
    public static int returnToSearchCount = 0;
    public static int searchCounter = 0;
    public static int askToPayInCoinsCounter = 0;
    public static long lastMoneyBackAlertTimestamp = 0;
    public static int moneyBackAlertsShown = 0;
    public static long lastSellSomethingAlertTimestamp = 0;
    public static long lastReLoginTimestamp = 0;
    public static boolean selfieExplained = false;
    public static boolean initialCategoryOffered = false;
    public static boolean initialLaunch = true;
    public static long lastDeviceAppIdUpdate = 0;
    public static long lastPushPermissionRequestTimestamp = 0;
    public static int pushPermissionRequestCount = 0;
    public static int startCount = 0;
    public static int lastRatingType = 0;
    public static int lastRatingVersion = 0;
    public static long lastMilliSecond = 0;
    public static long lastRatingTime = 0;
    /** Dating: own gender and the sought gender ("w" or "m"), and whether the profile is ready. */
    public static String genderSelf = "";
    public static String genderOther = "";
    public static boolean datingReady = false;
    /** Ids of the users followed, each followed by ":" (SettingsStore saves it). */
    public static String following = "";
    /** Story id to 1 for each story the user liked. */
    public static HashMap likedStories = new HashMap();
    /** User id (Integer) to the time (Long, epoch seconds) their stories were last checked. */
    public static HashMap lastFollowingChecks = new HashMap();
    /** Account status ("penguins"): level -1 when unknown. */
    public static int statusLevel = -1;
    public static boolean statusLoaded = false;
    public static long lastStatusCheckTimestamp = -1;
    public static String statRecords = "";
    public static String statRules = "";
    public static String statusOfUserId = "";

    // ---- App launch ----
    /** The extras of the intent that launched the app (a copy), or null. */
    public static android.os.Bundle launchExtras = null;
    /** The query a new search starts with. */
    public static String defaultQuery = "";
    public static BillingManager billingManager = null;
    // Play Billing: the client BillingManager connects, whether a connection is under way, the
    // coin packs on sale, and their details once queried
    public static com.android.billingclient.api.BillingClient billingClient = null;
    public static boolean billingConnecting = false;
    public static String[] productIds = {"coin_pack_1", "coin_pack_2", "coin_pack_3"};
    public static java.util.ArrayList<com.android.billingclient.api.ProductDetails> itemList = new java.util.ArrayList<com.android.billingclient.api.ProductDetails>();
    public static boolean billingReady = false;

    /** Forgets the loaded settings state, so the next load starts from the beginning. */
    public static void resetState() {
        initializationFlags = null;
        settingsLoaded = false;
        settingsLoading = false;
        exiting = false;
        launchExtras = null;
    }

    // ---- Screen ----
    public static float displayDensity = 1f;
    public static int statusBarPx = 0;
    public static int statusBarDp = 0;
    public static int navBarPx = 0;
    public static int navBarDp = 0;
    public static boolean insetsApplied = false;

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isExiting() {
        return exiting;
    }

    /** Dating is active when a user is signed in and both genders and the ready flag are set. */
    public static boolean isDatingActive() {
        return session.userId.length() > 0
                && ("w".equals(genderSelf) || "m".equals(genderSelf))
                && ("w".equals(genderOther) || "m".equals(genderOther))
                && datingReady;
    }

    /** Distance in kilometres between two positions (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        return distance(lat1, lng1, lat2, lng2) * 0.621371;
    }

    // ---- Parsing: the value, or the default when it is missing, unparsable or out of [min, max] ----
    public static int parseIntInRange(String s, int def, int min, int max) {
        try {
            int v = Integer.parseInt(s.trim());
            return (v < min || v > max) ? def : v;
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseLongInRange(String s, long def, long min, long max) {
        try {
            long v = Long.parseLong(s.trim());
            return (v < min || v > max) ? def : v;
        } catch (Exception e) {
            return def;
        }
    }

    public static double parseDoubleInRange(String s, double def, double min, double max) {
        try {
            double v = Double.parseDouble(s.trim());
            return (Double.isNaN(v) || v < min || v > max) ? def : v;
        } catch (Exception e) {
            return def;
        }
    }

    public static int parseInt(String s, int def, int min, int max) {
        return parseIntInRange(s, def, min, max);
    }

    public static int parseIntClamped(String s, int def, int min, int max) {
        return parseIntInRange(s, def, min, max);
    }

    public static int parseIntSafe(String s, int def, int min, int max) {
        return parseIntInRange(s, def, min, max);
    }

    public static int parseIntOr(String s, int def, int min, int max) {
        return parseIntInRange(s, def, min, max);
    }

    public static long parseLong(String s, long def, long min, long max) {
        return parseLongInRange(s, def, min, max);
    }

    public static long parseLongClamped(String s, long def, long min, long max) {
        return parseLongInRange(s, def, min, max);
    }

    public static long parseLongSafe(String s, long def, long min, long max) {
        return parseLongInRange(s, def, min, max);
    }

    public static double parseDouble(String s, double def, double min, double max) {
        return parseDoubleInRange(s, def, min, max);
    }

    public static double parseDoubleSafe(String s, double def, double min, double max) {
        return parseDoubleInRange(s, def, min, max);
    }

    public static double parseDoubleClamped(String s, double def, double min, double max) {
        return parseDoubleInRange(s, def, min, max);
    }

    // ---- Text ----
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned formatHtml(String html) {
        return fromHtml(html);
    }

    /** The settings key of a category code: its section's code in the category index, the code itself, or "sss" (all for sale) for none. */
    public static String categoryKey(String categoryCode) {
        if (categoryCode == null || categoryCode.length() == 0)
            return "sss";
        for (Object row : categoryIndex.values()) {
            String[] fields = row.toString().split("\t");
            if (fields[0].equals(categoryCode))
                return fields[1];
        }
        return categoryCode;
    }

    // ---- Views ----
    public static int dpToPx(float dp) {
        return (int) (dp * density + 0.5f);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int generateViewId() {
        return newViewId();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    /** The text of a data file bundled in the assets (see app.res.ResourceFile), or "" when absent. */
    public static String readResource(String assetName) {
        try {
            InputStream in = cPro.getAppContext().getAssets().open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- Keys for the encrypted requests ----
    // The key material and its transforms are hidden in this build: every source below answers
    // "" and every transform answers "", so the requests that need a key stop there.
    /** Joins the fields of an encrypted request ("u=...", "k=...", ...). */
    public static String separator = "~=#:~";

    public static enum KeyAlias {
        BLUE,
        ORANGE
    }

    public static enum KeyColor {
        BLUE
    }

    public static enum Shade {
        BLUE
    }

    public static String keyPart(int index) {
        return "";
    }

    public static String keyPart(KeyColor color) {
        return "";
    }

    public static String secretPart(int index) {
        return "";
    }

    public static String secretAt(int index) {
        return "";
    }

    public static String keyFor(KeyAlias alias) {
        return "";
    }

    public static String secretFor(KeyAlias alias) {
        return "";
    }

    public static String ivPart(Shade shade) {
        return "";
    }

    public static String decodeSecret(String source, boolean flag) {
        return "";
    }

    public static String encodeKey(String source, boolean flag) {
        return "";
    }

    public static String keySource(int index) {
        return "";
    }

    public static String rawKey(int index) {
        return "";
    }

    public static String ivSource(KeyAlias alias) {
        return "";
    }

    public static String aliasValue(KeyAlias alias) {
        return "";
    }

    public static String decodeKey(String source, boolean flag) {
        return "";
    }

    public static String deriveSecret(String source, boolean flag) {
        return "";
    }

    public static String transform(String source, boolean flag) {
        return "";
    }

    public static String decode(String source, boolean flag) {
        return "";
    }

    /** "a=1&b=x" as a map of its names and (URL-decoded) values; parts without "=" are skipped. */
    public static HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (query == null)
            return map;
        for (String part : query.trim().split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                map.put(urlDecode(part.substring(0, eq)), urlDecode(part.substring(eq + 1)));
        }
        return map;
    }

    /** Base64 text made safe as a form value: the same as sanitize. */
    public static String encodePayload(String base64) {
        return sanitize(base64);
    }

    /** The order id in the server's encrypted answer to a purchase; hidden like the keys above. */
    public static String decodeResponse(String response) {
        return "";
    }

    /** Makes Base64 text safe as a form value (URL-encodes it). */
    public static String sanitize(String base64) {
        return urlEncode(base64);
    }

    /** The app's accent colour (values: accent). */
    public static int accentColor() {
        return cPro.getAppContext().getResources().getColor(talmelia.pro.library.R.color.accent, null);
    }

    /** The background colour of the app's buttons (values: buttonColor). */
    public static int buttonColor() {
        return cPro.getAppContext().getResources().getColor(talmelia.pro.library.R.color.buttonColor, null);
    }

    /** Gives the button with this id under root, if any, the app's button colours and font. */
    public static void styleButton(int id, View root) {
        View v = root == null ? null : root.findViewById(id);
        if (v instanceof android.widget.TextView) {
            v.setBackgroundColor(buttonColor());
            ((android.widget.TextView) v).setTextColor(android.graphics.Color.WHITE);
            if (typeface != null) ((android.widget.TextView) v).setTypeface(typeface);
        }
    }

    /** Gives the button with this id under root, if any, the secondary look: accent text, no fill. */
    public static void styleSecondaryButton(int id, View root) {
        View v = root == null ? null : root.findViewById(id);
        if (v instanceof android.widget.TextView) {
            v.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            ((android.widget.TextView) v).setTextColor(accentColor());
            if (typeface != null) ((android.widget.TextView) v).setTypeface(typeface);
        }
    }

    /** Colours the view with this id under root, if any: text in the accent colour, other views filled with it. */
    public static void styleAccentView(int id, View root) {
        View v = root == null ? null : root.findViewById(id);
        if (v instanceof android.widget.TextView) {
            ((android.widget.TextView) v).setTextColor(accentColor());
        } else if (v != null) {
            v.setBackgroundColor(accentColor());
        }
    }

    /** True when the pro upgrade has been bought (stored by SettingsStore as paid_version). */
    public static boolean isUnlocked(Context context) {
        return paidVersion;
    }

    // ---- stories: the story feed, own stories, story entry and replies ----

    // the image servers a story photo may go to ("host1:host2:...")
    public static String serverHosts = "";
    // story records: records are joined by recordSeparator, their "name=::=value" fields by
    // fieldSeparator, and the comments inside combined_comments by commentSeparator. Escaped
    // fields (escapeField) never hold any of them.
    public static String recordSeparator = "~#r#~";
    public static String fieldSeparator = "~#f#~";
    public static final String FIELD_SEPARATOR = "~#f#~";
    public static String commentSeparator = "~#c#~";
    // heights in pixels: the status bar (kept in step with statusBarPx by applyInsets), the
    // screens' header and top bar (56dp), the stories page footer, and the window
    private static final android.util.DisplayMetrics systemMetrics = android.content.res.Resources.getSystem().getDisplayMetrics();
    public static int statusBarHeight = 0;
    public static int headerHeight = Math.round(56 * systemMetrics.density);
    public static int headerHeightPx = headerHeight;
    public static int topBarHeight = headerHeight;
    public static int footerHeightPx = 0;
    public static int windowHeight = Math.max(1, systemMetrics.heightPixels);
    // the app's variant; "ppp" is the dating variant, where posting a story needs a dating profile
    public static String appType = "";
    public static boolean datingProfileSkipped = false;
    // set when the user was asked to complete the dating profile
    public static boolean datingProfilePrompted = false;
    // blocked users: id -> "escapedName,escapedLocation"; blockedChanged until they are saved
    public static java.util.HashMap<String, String> blockedUsers = new java.util.HashMap<String, String>();
    public static boolean blockedChanged = false;
    public static long lastFollowingCheck = 0;

    // ---- the map screens and another user's page ----
    // the text font of the map screens' buttons (unset: the system font)
    public static Typeface mainTypeface = null;
    // marker images kept for the map screens
    public static java.util.ArrayList iconCache = new java.util.ArrayList();
    // where the single-listing map starts before its marker is placed
    public static double defaultLatitude = 37.7749295;
    public static double defaultLongitude = -122.4194155;

    /** The resume step of the map screens: marks the app as in the foreground. */
    public static void setupWindow(android.app.Activity activity) {
        markActive(activity);
    }

    public static void onFragmentsResumed(android.app.Activity activity) {
        markActive(activity);
    }

    public static String photoHostForUser(int userId) {
        return getPhotoHost(userId);
    }

    public static java.util.ArrayList<ImageEntry> parseStoryList(String text) {
        return parseStories(text);
    }

    /** "key=value" (or "key:value") lines, or pairs joined by "#_$^" as the account server answers, into a map. */
    public static java.util.HashMap<String, String> parseKeyValues(String text) {
        return talmelia.pro.library.commons.AppGlobals.parseKeyValues(text == null ? null : text.replace("#_$^", "\n"));
    }

    /** The shown name of a subcategory code, else the code itself. */
    public static CharSequence formatSubcategory(String code) {
        String name = code == null ? "" : subcategoryName(code);
        return name.length() > 0 ? name : (code == null ? "" : code);
    }

    /** The k value of a user-info request; hidden like the keys above, so it is "". */
    public static String userKey(int userId) {
        return "";
    }

    public static long currentTime() {
        return nowSeconds();
    }

    public static long timestamp() {
        return nowSeconds();
    }

    /** Escapes a field for a story record or a POST field (URL encoding, so no ':' or separator is left). */
    public static String escapeField(String s) {
        return escapeText(s);
    }

    public static String encodeField(String s) {
        return escapeText(s);
    }

    public static String encode(String s) {
        return escapeText(s);
    }

    /** Undoes escapeField. */
    public static String decodeField(String s) {
        return urlDecode(s);
    }

    public static String decode(String s) {
        return decodeField(s);
    }

    /** The host of a user's profile photos: one of photoHosts picked by the user id, else serverHost. */
    public static String getPhotoHost(int userId) {
        String[] hosts = photoHosts.split(":");
        if (photoHosts.length() == 0 || hosts.length == 0) return serverHost;
        return hosts[Math.abs(userId) % hosts.length];
    }

    /** The story with these "name=::=value" fields. */
    public static ImageEntry parseStory(String record) {
        ImageEntry entry = new ImageEntry();
        if (record == null) return entry;
        for (String field : record.split(java.util.regex.Pattern.quote(fieldSeparator))) {
            int sep = field.indexOf("=::=");
            if (sep < 0) continue;
            String name = field.substring(0, sep).trim();
            String value = field.substring(sep + 4);
            if ("story_id".equals(name)) entry.sourcePath = value.trim();
            else if ("story_text".equals(name)) entry.fileName = decodeField(value);
            else if ("user_id".equals(name)) entry.attempts = parseIntClamped(value, 0, 0, Integer.MAX_VALUE);
            else if ("full_name".equals(name)) entry.url = decodeField(value);
            else if ("photo_id".equals(name)) entry.thumbnailPath = value.trim();
            else if ("timestamp".equals(name)) entry.lastModified = parseLongClamped(value, 0, 0, Long.MAX_VALUE);
            else if ("n_likes".equals(name)) entry.width = parseIntClamped(value, 0, 0, Integer.MAX_VALUE);
            else if ("n_views".equals(name)) entry.height = parseIntClamped(value, 0, 0, Integer.MAX_VALUE);
            else if ("n_followers".equals(name)) entry.rotation = parseIntClamped(value, 0, 0, Integer.MAX_VALUE);
            else if ("n_comments".equals(name)) entry.priority = parseIntClamped(value, 0, 0, Integer.MAX_VALUE);
            else if ("combined_comments".equals(name)) {
                for (String comment : value.split(java.util.regex.Pattern.quote(commentSeparator))) {
                    if (comment.trim().length() > 0) entry.tags.add(comment.trim());
                }
            }
        }
        return entry;
    }

    /** The stories in text, records joined by recordSeparator. */
    public static java.util.ArrayList<ImageEntry> parseStories(String text) {
        java.util.ArrayList<ImageEntry> stories = new java.util.ArrayList<ImageEntry>();
        if (text == null) return stories;
        for (String record : text.trim().split(java.util.regex.Pattern.quote(recordSeparator))) {
            if (record.contains("=::=")) stories.add(parseStory(record));
        }
        return stories;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getFlavor() {
        return appType;
    }

    /** True when the dating profile is ready (datingReady, loaded by SettingsStore). */
    public static boolean hasDatingProfile() {
        return datingReady;
    }

    public static void promptDatingProfile(android.app.Activity activity) {
        datingProfilePrompted = true;
    }

    /** A notice over the screen: the title, then the message when there is one; near the top when atTop. */
    public static void showNotice(android.app.Activity activity, String title, String message, boolean shortTime, boolean atTop) {
        String text = message == null || message.length() == 0 ? title : title + "\n" + message;
        android.widget.Toast toast = android.widget.Toast.makeText(activity, text, shortTime ? android.widget.Toast.LENGTH_SHORT : android.widget.Toast.LENGTH_LONG);
        if (atTop) toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, headerHeight);
        toast.show();
    }

    /** Marks the app as in the foreground (called as a screen resumes). */
    public static void markActive(android.app.Activity activity) {
        appInForeground = true;
    }

    public static void refreshActivity(android.app.Activity activity) {
        markActive(activity);
    }

    /** Hides the keyboard and fades the screen out as it closes. */
    public static void dismissActivity(android.app.Activity activity) {
        hideSoftKeyboard(activity);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Lays the screen out under the system bars (SystemBarsHelper) and notes the status bar height. */
    public static void applyInsets(android.app.Activity activity) {
        SystemBarsHelper.applySystemBarInsets(activity);
        statusBarHeight = statusBarPx;
    }

    public static int getAccentColor() {
        return accentColor();
    }

    /** True when the permission for this request is granted (6: camera, 7: storage); else asks for it and answers false. */
    public static boolean checkPermission(android.app.Activity activity, int requestCode) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (requestCode == 6) permission = android.Manifest.permission.CAMERA;
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /** Where a picked story image is kept before upload. */
    public static String tempImagePath(android.content.Context context) {
        return new java.io.File(context.getCacheDir(), "story_image.jpg").getPath();
    }

    /** Folder for the app's photo copies: the same as photoFolder. */
    public static java.io.File getPhotoDirectory(android.content.Context context) {
        return photoFolder(context);
    }

    /** Folder of the downloaded images: the same as BitmapLoader.getImageCacheDir. */
    public static java.io.File getCacheDirectory(android.content.Context context) {
        return BitmapLoader.getImageCacheDir(context);
    }

    /** Hides the keyboard and fades the screen out as it closes: the same as dismissActivity. */
    public static void closeActivity(android.app.Activity activity) {
        dismissActivity(activity);
    }

    /** The image file at path, decoded at the largest power-of-two reduction that still covers maxWidth x maxHeight; null if it can't be read. */
    public static android.graphics.Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight)
            sampleSize *= 2;
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return android.graphics.BitmapFactory.decodeFile(path, options);
    }

    public static void copyFile(java.io.File source, java.io.File target) throws java.io.IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    /** Copies the file at sourcePath to targetPath; a failed copy leaves no target. */
    public static void copyFile(String sourcePath, String targetPath) {
        try {
            copyFile(new java.io.File(sourcePath), new java.io.File(targetPath));
        } catch (java.io.IOException e) {
            new java.io.File(targetPath).delete();
        }
    }

    /** Scales the JPEG at path down to fit maxWidth x maxHeight (0: no limit) and writes it back. */
    public static void resizeImageFile(String path, int maxWidth, int maxHeight) {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        float scale = 1f;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) return;
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
        }
    }

    /**
     * True when signed in. Else a sign-in made on the account screen is taken over as the session;
     * without one, the sign-in screen opens for result 9022 (return_code signUpCode or loginCode)
     * and the answer is false.
     */
    public static boolean requireSignIn(android.app.Activity activity, int signUpCode, int loginCode, String message) {
        if (session.userId.length() > 0 && session.sessionId.length() > 0) return true;
        if (talmelia.pro.library.commons.AppGlobals.isSignedIn()) {
            talmelia.pro.library.account.Account account = talmelia.pro.library.commons.AppGlobals.account;
            session.userId = account.userId;
            session.sessionId = account.sessionToken;
            session.username = account.loginName;
            session.fullName = account.displayName;
            session.email = account.email;
            SettingsStore.saveSession();
            return true;
        }
        talmelia.pro.library.commons.AppGlobals.ensureSignedIn(activity, signUpCode, loginCode, message);
        return false;
    }

    /** Drops the expired session id (saved when save is true); forget also drops the user and credentials. */
    public static void resetSession(android.content.Context context, boolean save, boolean forget) {
        session.sessionId = "";
        session.sessionIdTimestamp = 0;
        if (forget) {
            session.userId = "";
            session.username = "";
            session.password = "";
        }
        if (save) SettingsStore.saveSession();
    }

    public static void clearSession(android.content.Context context, boolean save, boolean forget) {
        resetSession(context, save, forget);
    }

    public static void setBusy(android.content.Context context, boolean save, boolean forget) {
        resetSession(context, save, forget);
    }

    /**
     * Signs in again with these credentials at the account server (the sign-in screen's /login)
     * and keeps the new session. Runs on a background thread; true when a session came back.
     */
    public static boolean login(android.content.Context context, String login, String password) {
        java.util.HashMap<String, String> fields = new java.util.HashMap<String, String>();
        fields.put("login", escapeText(login));
        fields.put("password", escapeText(password));
        String response = app.net.HttpClient.request("POST", "https://" + talmelia.pro.library.commons.AppGlobals.accountHost + "/login", fields);
        java.util.HashMap<String, String> values = talmelia.pro.library.commons.AppGlobals.parseKeyValues(response);
        String sessionToken = values.get("sessionToken");
        if (sessionToken == null || sessionToken.length() == 0) return false;
        session.sessionId = sessionToken;
        session.sessionIdTimestamp = nowSeconds();
        if (values.containsKey("userId")) session.userId = values.get("userId");
        session.username = values.containsKey("loginName") ? values.get("loginName") : login;
        session.password = password;
        if (values.containsKey("displayName")) session.fullName = values.get("displayName");
        if (values.containsKey("email")) session.email = values.get("email");
        if (values.containsKey("key")) session.key = values.get("key");
        if (values.containsKey("cpAccountId")) cpAccountId = values.get("cpAccountId");
        SettingsStore.saveCpAccount();
        SettingsStore.saveSession();
        return true;
    }

    public static boolean relogin(android.content.Context context, String login, String password) {
        return login(context, login, password);
    }

    public static boolean signIn(android.content.Context context, String login, String password) {
        return login(context, login, password);
    }

    public static boolean openSession(android.content.Context context, String login, String password) {
        return login(context, login, password);
    }

    // StoryEntry's name for a part of the story request's AES key (see secretPart)
    public static String randomString(int index) {
        return secretPart(index);
    }

    /** Tells the server to block a user (argument: the user's id). The reply is not read. */
    public static class BlockUserTask extends BackgroundTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            java.util.HashMap<String, String> fields = new java.util.HashMap<String, String>();
            fields.put("u", session.userId);
            fields.put("s", session.sessionId);
            fields.put("b", params[0]);
            return app.net.HttpClient.request("POST", "https://" + serverHost + "/st/bu.x", fields);
        }
    }

    /** Lines indexed by lower-case key, searched by key prefix. */
    public static class CategorySearchIndex {
        private final TreeMap<String, ArrayList<String>> entries = new TreeMap<String, ArrayList<String>>();

        public synchronized void add(String key, String line) {
            ArrayList<String> lines = entries.get(key);
            if (lines == null) {
                lines = new ArrayList<String>();
                entries.put(key, lines);
            }
            lines.add(line);
        }

        public synchronized ArrayList<String> find(String prefix) {
            ArrayList<String> result = new ArrayList<String>();
            String p = prefix.toLowerCase();
            for (String key : entries.tailMap(p).keySet()) {
                if (!key.startsWith(p)) {
                    break;
                }
                result.addAll(entries.get(key));
            }
            return result;
        }

        public synchronized void clear() {
            entries.clear();
        }
    }
    // ---- the saved searches, favorites and search results screens ----
    // the bottom bar's height in pixels (the top bar's is topBarHeight)
    public static int bottomBarHeight = Math.round(56 * systemMetrics.density);
    // fonts: the icon font of the saved searches' buttons (unset: the system font) and the text fonts
    public static Typeface typefaceIcon = null;
    public static Typeface typefaceText = Typeface.DEFAULT;
    public static Typeface plainFace = Typeface.DEFAULT;
    public static Typeface boldFace = Typeface.DEFAULT_BOLD;
    // how saved search times are written and read back
    public static java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
    // set when a saved search was opened: the main screen reloads the search it describes
    public static boolean reloadRequested = false;
    public static boolean resetResults = false;
    // true while the favorites are being synced with the server
    public static volatile boolean syncRunning = false;
    // the posting ids of the listings the listing viewer steps through
    public static java.util.ArrayList<String> listingIds = new java.util.ArrayList<String>();

    public static void onActivityResumed(android.app.Activity activity) {
        markActive(activity);
    }

    public static void trackActivity(android.app.Activity activity) {
        markActive(activity);
    }

    /** A swipe closed the screen: the keyboard goes and the screen fades. */
    public static void handleSwipeBack(android.app.Activity activity) {
        dismissActivity(activity);
    }

    /** The host of a dating posting's photos (see getPhotoHost). */
    public static String imageHostFor(int id) {
        return getPhotoHost(id);
    }

    public static String hostForId(int id) {
        return getPhotoHost(id);
    }

    public static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /** Escapes a value of a stored listing record ("kk:value=_#..."), so no separator is left. */
    public static String escapeValue(String s) {
        return escapeText(s);
    }

    /** Undoes escapeValue. */
    public static String unescapeText(String s) {
        return urlDecode(s);
    }

    /** A listing title as shown: its HTML (entities, bold) applied. */
    public static CharSequence formatTitle(String title) {
        return decodeHtml(title);
    }

    /** A text value of a server record: JSON escapes (backslash-u codes, quotes, slashes) undone. */
    public static String decodeText(String s) {
        if (s == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString().replace("\\\"", "\"").replace("\\/", "/");
    }

    public static String decodeValue(String s) {
        return decodeText(s).trim();
    }

    /** How long ago a time (unix seconds) was: "just now", "5 mins ago", "3 hrs ago", "2 days ago". */
    public static String formatAgo(int unixSeconds) {
        long diff = nowSeconds() - unixSeconds;
        if (diff < 60) return "just now";
        if (diff < 3600) return (diff / 60) + (diff / 60 == 1 ? " min ago" : " mins ago");
        if (diff < 86400) return (diff / 3600) + (diff / 3600 == 1 ? " hr ago" : " hrs ago");
        return (diff / 86400) + (diff / 86400 == 1 ? " day ago" : " days ago");
    }

    // ---- account screens: messaging, the photo picker, the profile ----
    // conversations records: records joined by RECORD_SEPARATOR, fields by FIELD_SEPARATOR
    public static final String RECORD_SEPARATOR = "~#r#~";
    // conversation id -> 1 while it has unread messages
    public static java.util.HashMap<String, Integer> unreadConversations = new java.util.HashMap<String, Integer>();
    // true while the conversation list is in the foreground
    public static boolean messagingVisible = false;
    // the font of the account screens' buttons (null: the system font)
    public static Typeface buttonTypeface = null;
    // the photo picker's results: the chosen photo and, after a selfie step, the selfie
    public static android.graphics.Bitmap photoBitmap = null;
    public static String photoPath = null;
    public static android.graphics.Bitmap selfieBitmap = null;
    public static String selfiePath = null;
    // the status level's rank and details as the server last gave them; set once level 5 is seen
    public static String statusRank = "";
    public static String statusDetails = "";
    public static boolean topLevelReached = false;
    // set when a status load finds a level other than the one shown before
    public static boolean statusChanged = false;
    // the section the screens' menu shows as selected (-1: none)
    public static int selectedSection = -1;


    /** The picked photo has been taken over by the caller: its slot is emptied (the selfie stays). */
    public static void clearPickedPhoto() {
        photoBitmap = null;
        photoPath = null;
    }

    /** The photo picker was cancelled: nothing it made is handed over. */
    public static void onPhotoCanceled() {
        photoBitmap = null;
        photoPath = null;
        selfieBitmap = null;
        selfiePath = null;
    }

    /** Readies a screen drawn under the system bars and marks the app as in the foreground. */
    public static void prepareActivity(android.app.Activity activity) {
        applyInsets(activity);
        markActive(activity);
    }

    /** A swipe closed the screen. */
    public static void onSwipeClose(android.app.Activity activity) {
        handleSwipeBack(activity);
    }

    /** The host of a user's photos. */
    public static String photoHost(int userId) {
        return getPhotoHost(userId);
    }

    public static String photoHostFor(int userId) {
        return getPhotoHost(userId);
    }

    /** The host that takes a user's photo uploads: the host of that user's photos. */
    public static String uploadHostFor(String userId) {
        return getPhotoHost(parseIntInRange(userId, 0, 0, Integer.MAX_VALUE));
    }

    /** A request's "p" parameter made safe for a URL. */
    public static String encodeParams(String params) {
        return urlEncode(params);
    }

    /** A Base64 value made safe as a form field. */
    public static String encodeParam(String value) {
        return urlEncode(value);
    }

    /**
     * An account server answer as a map: "key=value" pairs joined by "#_$^", the separator of the
     * app's own requests (a value may hold '='); text without pairs gives an empty map.
     */
    public static HashMap<String, Object> parseResponse(String response) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (response == null)
            return map;
        for (String pair : response.split(java.util.regex.Pattern.quote("#_$^"))) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    /** Ticks a view (the settings dialog's save button) clickable and gives it the button style. */
    public static void bindClickable(int id, View root) {
        View view = root == null ? null : root.findViewById(id);
        if (view != null)
            view.setClickable(true);
        styleButton(id, root);
    }

    /** A new file path for a picked or captured photo, in the app's cache folder; "" when none can be made. */
    public static String createPhotoFilePath(Context context) {
        try {
            java.io.File dir = new java.io.File(context.getCacheDir(), "photos");
            if (!dir.exists() && !dir.mkdirs())
                return "";
            return new java.io.File(dir, "photo_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes a bitmap to path as a JPEG; false when it cannot be written. */
    public static boolean saveBitmap(String path, android.graphics.Bitmap bitmap) {
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(path);
            return bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) { }
        }
    }

    /** Decodes image bytes, sampled down by powers of two until within maxWidth x maxHeight; null when unreadable. */
    public static android.graphics.Bitmap decodeBitmapBytes(byte[] bytes, int maxWidth, int maxHeight) {
        if (bytes == null || bytes.length == 0)
            return null;
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight)
            sample *= 2;
        options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sample;
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** Reads a stream to its end and decodes it as decodeBitmapBytes does; null when unreadable. */
    public static android.graphics.Bitmap decodeBitmapStream(InputStream in, int maxWidth, int maxHeight) {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return decodeBitmapBytes(bytes.toByteArray(), maxWidth, maxHeight);
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
    }

    /** The bitmap turned clockwise by degrees (0 gives it back as it is). */
    public static android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The largest centred square of the bitmap. */
    public static android.graphics.Bitmap cropToSquare(android.graphics.Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return android.graphics.Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /** A photo file decoded within maxWidth x maxHeight; null when unreadable. */
    public static android.graphics.Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        return decodeSampledBitmap(path, maxWidth, maxHeight);
    }

    /** An image fetched from url (through the image cache) within width x height; null when it fails. */
    public static android.graphics.Bitmap downloadBitmap(String url, int width, int height) {
        return BitmapLoader.loadScaledBitmap(url, cPro.getAppContext(), width, height);
    }
}
