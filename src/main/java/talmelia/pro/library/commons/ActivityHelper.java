/*
 * Persists the state held in AppGlobals in one private SharedPreferences file, "cpro_main",
 * through save and load methods that use fixed keys. String maps are stored as JSON objects
 * through mapToJson and jsonToMap. Lists are stored as JSON arrays or as tab- and
 * newline-separated text. loadSettings restores everything at start-up, beginning with the remote
 * config, and each save method writes only its own keys. Saves use apply, so they are written
 * asynchronously while the in-memory globals keep the current values. It also holds a few screen
 * helpers and an in-memory cache of filter values per category.
 */
package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import talmelia.pro.library.FilterState;

/**
 * Saves and loads the state AppGlobals holds, in the app's SharedPreferences.
 */
public class ActivityHelper {

    /**
     * Every key, including the "account.", "filters." and "appClick." prefixed ones, lives in this
     * one file.
     */
    private static final String PREFS = "cpro_main";

    /**
     * Goes through the application context, so any Context passed in, an Activity included,
     * reaches the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Holds the map's lock while copying, so writers that lock the same map cannot change it
     * mid-iteration. An entry that JSONObject.put rejects is left out.
     */
    private static String mapToJson(Map<String, String> map) {
        JSONObject o = new JSONObject();
        synchronized (map) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                try {
                    o.put(e.getKey(), e.getValue());
                } catch (Exception ex) {
                }
            }
        }
        return o.toString();
    }

    /**
     * Clears the map first, then fills it from the JSON. Unparsable JSON leaves the map empty, and
     * a failure partway keeps the entries read so far. getString returns non-string JSON values as
     * their text.
     */
    private static void jsonToMap(String json, Map<String, String> map) {
        synchronized (map) {
            map.clear();
            try {
                JSONObject o = new JSONObject(json);
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, o.getString(k));
                }
            } catch (Exception ex) {
            }
        }
    }

    // everything saved here, back into AppGlobals
    public static void loadSettings(Context context) {
        // loadConfig runs first and ends with applyRemoteConfig, so remote settings are applied
        // before the other groups are loaded.
        loadConfig(context);
        loadAccount(context);
        loadSearchLocations(context);
        loadGpsLocation(context);
        loadSearchFilter(context);
        loadRatingState(context);
        loadFavorites(context);
        loadSearchScreenState(context);
        loadListingSettings(context);
        loadAreaCoordinates(context);
        // These keys have no loader of their own; their save methods are savePremiumState,
        // saveSearchFilter, saveDatingStatus, saveDeviceId and saveAccountStatus.
        SharedPreferences p = prefs(context);
        AppGlobals.premiumEnabled = p.getBoolean("premiumEnabled", false);
        AppGlobals.adultContentAccepted = p.getBoolean("adultContentAccepted", false);
        AppGlobals.datingStatus = p.getBoolean("datingStatus", false);
        AppGlobals.lastDatingStatusTime = p.getLong("lastDatingStatusTime", 0);
        AppGlobals.deviceId = p.getString("deviceId", "");
        AppGlobals.statusAccountId = p.getString("statusAccountId", "");
        AppGlobals.lastAccountStatusTime = p.getLong("lastAccountStatusTime", 0);
        AppGlobals.penguinLevel = p.getInt("penguinLevel", 0);
        AppGlobals.penguinDetail = p.getString("penguinDetail", "");
        AppGlobals.penguinExtra = p.getString("penguinExtra", "");
    }

    // the known areas (assets/area_coordinates.txt: "area\tlat\tlng\tcity" lines) into AppGlobals.areaCoordinates
    public static void loadAreaCoordinates(Context context) {
        // Cleared first so a reload replaces the areas. A missing or unreadable asset leaves the
        // map empty or only partly filled.
        AppGlobals.areaCoordinates.clear();
        try {
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(context.getAssets().open("area_coordinates.txt"), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // The area is everything before the first tab and the value is the rest. For
                // example, "abc\t1.5\t2.5\tTown" maps "abc" to "1.5\t2.5\tTown". Lines with no tab
                // or a leading tab are skipped.
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    AppGlobals.areaCoordinates.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
            r.close();
        } catch (Exception e) {
        }
    }

    public static void saveRemoteStrings(Context context) {
        prefs(context).edit().putString("remoteStrings", mapToJson(AppGlobals.remoteStrings)).apply();
    }

    public static void saveRemoteConfig(Context context) {
        // All nine remote config strings are written in one edit, matching the keys loadConfig
        // reads.
        prefs(context).edit()
                .putString("configHeader", AppGlobals.configHeader)
                .putString("pairedConfigFirst", AppGlobals.pairedConfigFirst)
                .putString("pairedConfigSecond", AppGlobals.pairedConfigSecond)
                .putString("requiredConfigValue", AppGlobals.requiredConfigValue)
                .putString("remoteValueAlpha", AppGlobals.remoteValueAlpha)
                .putString("remoteValueBeta", AppGlobals.remoteValueBeta)
                .putString("remoteValueGamma", AppGlobals.remoteValueGamma)
                .putString("remoteValueDelta", AppGlobals.remoteValueDelta)
                .putString("remoteValueEpsilon", AppGlobals.remoteValueEpsilon)
                .apply();
    }

    public static void saveConfigLoadTime(Context context) {
        prefs(context).edit().putInt("lastConfigLoadTime", AppGlobals.lastConfigLoadTime).apply();
    }

    public static void loadConfig(Context context) {
        SharedPreferences p = prefs(context);
        AppGlobals.configHeader = p.getString("configHeader", "");
        AppGlobals.pairedConfigFirst = p.getString("pairedConfigFirst", "");
        AppGlobals.pairedConfigSecond = p.getString("pairedConfigSecond", "");
        AppGlobals.requiredConfigValue = p.getString("requiredConfigValue", "");
        AppGlobals.remoteValueAlpha = p.getString("remoteValueAlpha", "");
        AppGlobals.remoteValueBeta = p.getString("remoteValueBeta", "");
        AppGlobals.remoteValueGamma = p.getString("remoteValueGamma", "");
        AppGlobals.remoteValueDelta = p.getString("remoteValueDelta", "");
        AppGlobals.remoteValueEpsilon = p.getString("remoteValueEpsilon", "");
        // Stored as an int by saveConfigLoadTime, with 0 when it was never saved.
        AppGlobals.lastConfigLoadTime = p.getInt("lastConfigLoadTime", 0);
        jsonToMap(p.getString("remoteStrings", "{}"), AppGlobals.remoteStrings);
        // Applied only after every field and the remote strings are back in memory, so it sees the
        // whole saved config.
        AppGlobals.applyRemoteConfig();
    }

    // The external classifieds site's saved accounts and the one in use.
    public static void saveAccounts(Context context) {
        // Each account becomes a two-item JSON array of email and password, in list order, and the
        // selected index is stored next to the list.
        org.json.JSONArray list = new org.json.JSONArray();
        for (talmelia.pro.library.account.AccountCredentials a : AppGlobals.accounts) {
            org.json.JSONArray entry = new org.json.JSONArray();
            entry.put(a.email);
            entry.put(a.password);
            list.put(entry);
        }
        prefs(context).edit()
                .putString("siteAccounts", list.toString())
                .putInt("siteAccounts.selected", AppGlobals.selectedAccount)
                .apply();
    }

    public static void loadAccounts(Context context) {
        AppGlobals.accounts.clear();
        try {
            // A missing item loads as an empty string. Unparsable JSON stops the loop and keeps
            // the accounts read so far.
            org.json.JSONArray list = new org.json.JSONArray(prefs(context).getString("siteAccounts", "[]"));
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONArray entry = list.getJSONArray(i);
                AppGlobals.accounts.add(new talmelia.pro.library.account.AccountCredentials(entry.optString(0, ""), entry.optString(1, "")));
            }
        } catch (Exception e) {
        }
        // -1 when nothing was saved. The index is read even when the list failed to load.
        AppGlobals.selectedAccount = prefs(context).getInt("siteAccounts.selected", -1);
    }

    public static void saveAccount(Context context) {

        // Writes every field of AppGlobals.account that loadAccount reads back, including token
        // next to authToken.
        prefs(context).edit()
                .putString("account.userId", AppGlobals.account.userId)
                .putString("account.loginName", AppGlobals.account.loginName)
                .putString("account.displayName", AppGlobals.account.displayName)
                .putString("account.email", AppGlobals.account.email)
                .putString("account.sessionToken", AppGlobals.account.sessionToken)
                .putString("account.authToken", AppGlobals.account.authToken)
                .putString("account.token", AppGlobals.account.token)
                .putInt("account.postingPermission", AppGlobals.account.postingPermission)
                .apply();
    }

    public static void loadAccount(Context context) {
        SharedPreferences p = prefs(context);
        // Each field falls back to empty, and postingPermission to 0, when nothing has been saved
        // yet.
        AppGlobals.account.userId = p.getString("account.userId", "");
        AppGlobals.account.loginName = p.getString("account.loginName", "");
        AppGlobals.account.displayName = p.getString("account.displayName", "");
        AppGlobals.account.email = p.getString("account.email", "");
        AppGlobals.account.sessionToken = p.getString("account.sessionToken", "");
        AppGlobals.account.authToken = p.getString("account.authToken", "");
        AppGlobals.account.token = p.getString("account.token", "");
        AppGlobals.account.postingPermission = p.getInt("account.postingPermission", 0);
    }

    public static void saveDeviceId(Context context) {
        prefs(context).edit().putString("deviceId", AppGlobals.deviceId).apply();
    }

    // search locations as "lat\tlng\tname" lines
    public static void saveSearchLocations(Context context) {
        // One line per location with tab-separated fields. For example, latitude 37.5, longitude
        // -122.1 and name Home become "37.5\t-122.1\tHome".
        StringBuilder sb = new StringBuilder();
        for (FilterState fs : AppGlobals.searchLocations) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(fs.latitude).append("\t").append(fs.longitude).append("\t").append(fs.name);
        }
        prefs(context).edit().putString("searchLocations", sb.toString()).apply();
    }

    public static void loadSearchLocations(Context context) {
        AppGlobals.searchLocations.clear();
        String s = prefs(context).getString("searchLocations", "");
        // An empty saved string splits into a single part and is skipped. Only lines with exactly
        // three tab-separated parts become FilterState entries.
        for (String line : s.split("\n")) {
            String[] parts = line.split("\t");
            if (parts.length == 3) {
                AppGlobals.searchLocations.add(new FilterState(AppGlobals.parseDouble(parts[0], 0, -180, 180), AppGlobals.parseDouble(parts[1], 0, -180, 180), parts[2]));
            }
        }
    }

    public static void saveGpsLocation(Context context) {
        prefs(context).edit()
                .putString("gpsLatitude", "" + AppGlobals.gpsLatitude)
                .putString("gpsLongitude", "" + AppGlobals.gpsLongitude)
                .putString("gpsCityName", AppGlobals.gpsCityName)
                .putInt("locationSource", AppGlobals.locationSource)
                .apply();
    }

    public static void loadGpsLocation(Context context) {
        SharedPreferences p = prefs(context);
        // The coordinates are stored as strings and parsed back with a fallback of 0.
        AppGlobals.gpsLatitude = AppGlobals.parseDouble(p.getString("gpsLatitude", "0"), 0, -180, 180);
        AppGlobals.gpsLongitude = AppGlobals.parseDouble(p.getString("gpsLongitude", "0"), 0, -180, 180);
        AppGlobals.gpsCityName = p.getString("gpsCityName", "");
        AppGlobals.locationSource = p.getInt("locationSource", 0);
    }

    public static void savePremiumState(Context context) {
        prefs(context).edit().putBoolean("premiumEnabled", AppGlobals.premiumEnabled).apply();
    }

    public static void saveAccountStatus(Context context) {
        prefs(context).edit()
                .putString("statusAccountId", AppGlobals.statusAccountId)
                .putLong("lastAccountStatusTime", AppGlobals.lastAccountStatusTime)
                .putInt("penguinLevel", AppGlobals.penguinLevel)
                .putString("penguinDetail", AppGlobals.penguinDetail)
                .putString("penguinExtra", AppGlobals.penguinExtra)
                .apply();
    }

    // forgets the status of the previous account (saved with the next saveAccountStatus)
    public static void clearAccountStatus() {
        // Resets the fields in memory only; nothing is written until saveAccountStatus runs.
        AppGlobals.statusAccountId = "";
        AppGlobals.lastAccountStatusTime = 0;
        AppGlobals.penguinLevel = 0;
        AppGlobals.penguinDetail = "";
        AppGlobals.penguinExtra = "";
    }

    public static void saveFavorites(Context context) {
        // Favorites and pending favorite changes are written together in one edit, so the stored
        // pair stays consistent.
        prefs(context).edit().putString("favorites", mapToJson(AppGlobals.favorites))
                .putString("pendingFavoriteChanges", mapToJson(AppGlobals.pendingFavoriteChanges)).apply();
    }

    public static void loadFavorites(Context context) {
        SharedPreferences p = prefs(context);
        jsonToMap(p.getString("favorites", "{}"), AppGlobals.favorites);
        jsonToMap(p.getString("pendingFavoriteChanges", "{}"), AppGlobals.pendingFavoriteChanges);
    }

    // ---- the listing screen's templates and purchases ----
    public static void saveEmailTemplates(Context context) {
        org.json.JSONArray a = new org.json.JSONArray();
        // The list is read under its own lock, the same one loadListingSettings takes while
        // refilling it.
        synchronized (AppGlobals.emailTemplates) {
            for (String t : AppGlobals.emailTemplates)
                a.put(t);
        }
        prefs(context).edit().putString("emailTemplates", a.toString()).apply();
    }

    public static void savePurchaseState(Context context) {
        prefs(context).edit().putBoolean("proUpgradePurchased", AppGlobals.proUpgradePurchased).apply();
    }

    // the rating answer and the listing screens' own settings
    public static void saveSettings(Context context) {
        // Also writes the rating state, then the disclaimer and external-browser flags.
        saveRatingState(context);
        prefs(context).edit().putBoolean("doNotShowDisclaimer", AppGlobals.doNotShowDisclaimer)
                .putBoolean("browser.external", AppGlobals.settings.browser.external.enabled).apply();
    }

    public static void loadListingSettings(Context context) {
        SharedPreferences p = prefs(context);
        AppGlobals.proUpgradePurchased = p.getBoolean("proUpgradePurchased", false);
        AppGlobals.doNotShowDisclaimer = p.getBoolean("doNotShowDisclaimer", false);
        AppGlobals.settings.browser.external.enabled = p.getBoolean("browser.external", false);
        jsonToMap(p.getString("viewedListings", "{}"), AppGlobals.viewedListings);
        // The templates are cleared inside the lock. Unparsable JSON leaves the list empty or
        // partly filled.
        synchronized (AppGlobals.emailTemplates) {
            AppGlobals.emailTemplates.clear();
            try {
                org.json.JSONArray a = new org.json.JSONArray(p.getString("emailTemplates", "[]"));
                for (int i = 0; i < a.length(); i++)
                    AppGlobals.emailTemplates.add(a.getString(i));
            } catch (Exception e) {
            }
        }
    }

    // marks the listing at url as seen (the time, in seconds); save also writes the marks out
    public static void markAsViewed(String url, Context context, boolean save) {
        // A null or empty url is ignored.
        if (url == null || url.length() == 0)
            return;
        // The value is the current time in seconds as text, so a later view overwrites the earlier
        // time.
        AppGlobals.viewedListings.put(url, "" + AppGlobals.nowSeconds());
        // With save false the mark stays in memory until a later call with save true, or another
        // write of viewedListings.
        if (save)
            prefs(context).edit().putString("viewedListings", mapToJson(AppGlobals.viewedListings)).apply();
    }

    public static void saveDatingStatus(Context context) {
        prefs(context).edit().putBoolean("datingStatus", AppGlobals.datingStatus)
                .putLong("lastDatingStatusTime", AppGlobals.lastDatingStatusTime).apply();
    }

    public static void saveSearchSettings(Context context) {
        // Writes the filter, then the locations, then the two queries, each in its own apply.
        saveSearchFilter(context);
        saveSearchLocations(context);
        prefs(context).edit().putString("searchQuery", AppGlobals.searchQuery)
                .putString("lastSearchQuery", AppGlobals.lastSearchQuery).apply();
    }

    // the chosen section and category, and the 18+ acceptance
    public static void saveSearchFilter(Context context) {
        prefs(context).edit()
                .putString("section.name", AppGlobals.currentSearch.section.name)
                .putString("section.code", AppGlobals.currentSearch.section.code)
                .putString("category.name", AppGlobals.currentSearch.category.name)
                .putString("category.code", AppGlobals.currentSearch.category.code)
                .putBoolean("adultContentAccepted", AppGlobals.adultContentAccepted)
                .apply();
    }

    public static void loadSearchFilter(Context context) {
        SharedPreferences p = prefs(context);
        // Each name and code falls back to the value already in currentSearch, so defaults set
        // before loading survive a first run.
        AppGlobals.currentSearch.section.name = p.getString("section.name", AppGlobals.currentSearch.section.name);
        AppGlobals.currentSearch.section.code = p.getString("section.code", AppGlobals.currentSearch.section.code);
        AppGlobals.currentSearch.category.name = p.getString("category.name", AppGlobals.currentSearch.category.name);
        AppGlobals.currentSearch.category.code = p.getString("category.code", AppGlobals.currentSearch.category.code);
        AppGlobals.searchQuery = p.getString("searchQuery", "");
        AppGlobals.lastSearchQuery = p.getString("lastSearchQuery", "");
        // Every string key "filters.<code>" is copied into filterValues under its code, so
        // "filters.abc" is stored under "abc". The cache is not cleared first.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith("filters.") && e.getValue() instanceof String) {
                filterValues.put(e.getKey().substring("filters.".length()), (String) e.getValue());
            }
        }
    }

    // the filter values ("a:b:c:d") of the current category
    public static void saveFilterValues(Context context, String values) {
        // Writes the preference and the cache, so describeFilters sees the new values without a
        // reload.
        prefs(context).edit().putString("filters." + AppGlobals.currentSearch.category.code, values).apply();
        filterValues.put(AppGlobals.currentSearch.category.code, values);
    }

    /**
     * Filter values by category code, filled by loadSearchFilter and saveFilterValues and read by
     * describeFilters.
     */
    private static final java.util.HashMap<String, String> filterValues = new java.util.HashMap<String, String>();

    // a line telling which filters apply to the category
    public static String describeFilters(String categoryCode, String sectionCode) {
        String values = filterValues.get(categoryCode);
        int active = 0;
        if (values != null) {
            // Counts the colon-separated values that are neither empty nor "0". For example,
            // "5::0:x" has two active values and gives "2 filters", one active value gives "1
            // filter", and none or an unknown category gives "No filters".
            for (String v : values.split(":")) {
                if (v.length() > 0 && !v.equals("0")) {
                    active++;
                }
            }
        }
        if (active == 0) {
            return "No filters";
        }
        return active + (active == 1 ? " filter" : " filters");
    }

    public static void saveRatingState(Context context) {
        // These four values decide the rating prompt; loadRatingState reads them back with 0
        // defaults.
        prefs(context).edit()
                .putInt("ratingState", AppGlobals.ratingState)
                .putInt("sessionCount", AppGlobals.sessionCount)
                .putLong("lastSessionTime", AppGlobals.lastSessionTime)
                .putLong("lastRatingPromptTime", AppGlobals.lastRatingPromptTime)
                .apply();
    }

    public static void loadRatingState(Context context) {
        SharedPreferences p = prefs(context);
        AppGlobals.ratingState = p.getInt("ratingState", 0);
        AppGlobals.sessionCount = p.getInt("sessionCount", 0);
        AppGlobals.lastSessionTime = p.getLong("lastSessionTime", 0);
        AppGlobals.lastRatingPromptTime = p.getLong("lastRatingPromptTime", 0);
    }

    // ---- the search results screen ----
    public static void loadSearchScreenState(Context context) {
        SharedPreferences p = prefs(context);
        try {
            // valueOf throws on a name that is not in ViewMode, and that case falls back to
            // REGULAR.
            AppGlobals.viewMode = AppGlobals.ViewMode.valueOf(p.getString("viewMode", AppGlobals.ViewMode.REGULAR.name()));
        } catch (Exception e) {
            AppGlobals.viewMode = AppGlobals.ViewMode.REGULAR;
        }
        AppGlobals.hideHintCount = p.getInt("hideHintCount", 0);
        AppGlobals.settingsInfoShown = p.getInt("settingsInfoShown", 0);
        AppGlobals.cityIndex = p.getInt("cityIndex", 0);
        // The per-category settings and hidden listings load as JSON maps, empty when nothing was
        // saved.
        jsonToMap(p.getString("settingsByCategory", "{}"), AppGlobals.settingsByCategory);
        jsonToMap(p.getString("hiddenListings", "{}"), AppGlobals.hiddenListings);
    }

    public static void saveHideHintCount(Context context) {
        prefs(context).edit().putInt("hideHintCount", AppGlobals.hideHintCount).apply();
    }

    public static void saveSettingsInfoShown(Context context) {
        prefs(context).edit().putInt("settingsInfoShown", AppGlobals.settingsInfoShown).apply();
    }

    public static void saveViewMode(Context context) {
        prefs(context).edit().putString("viewMode", AppGlobals.viewMode.name()).apply();
    }

    // the map browser's last view, as "swLat,swLng,neLat,neLng"
    public static void saveMapBounds(Context context, com.google.android.gms.maps.model.LatLngBounds bounds) {
        // Stored as four comma-joined numbers: south-west latitude and longitude, then north-east
        // latitude and longitude.
        prefs(context).edit().putString("mapBounds", bounds.southwest.latitude + "," + bounds.southwest.longitude
                + "," + bounds.northeast.latitude + "," + bounds.northeast.longitude).apply();
    }

    // the view saveMapBounds kept; before the first save, one degree around San Francisco
    public static com.google.android.gms.maps.model.LatLngBounds loadMapBounds(Context context) {
        // The default box spans latitude 37.2749 to 38.2749 and longitude -122.9194 to -121.9194.
        // An unparsable or short saved value falls back to the same box through the catch.
        String[] parts = prefs(context).getString("mapBounds", "37.2749,-122.9194,38.2749,-121.9194").split(",");
        try {
            return new com.google.android.gms.maps.model.LatLngBounds(
                    new com.google.android.gms.maps.model.LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])),
                    new com.google.android.gms.maps.model.LatLng(Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
        } catch (Exception e) {
            return new com.google.android.gms.maps.model.LatLngBounds(
                    new com.google.android.gms.maps.model.LatLng(37.2749, -122.9194),
                    new com.google.android.gms.maps.model.LatLng(38.2749, -121.9194));
        }
    }

    // hides a listing that is shown, or shows one that is hidden
    public static void setHidden(String postingId, Context context, boolean hiddenNow, boolean save) {
        // hiddenNow tells whether the listing is hidden right now. True removes it from
        // hiddenListings and false adds it with "1", so each call flips its state.
        if (hiddenNow)
            AppGlobals.hiddenListings.remove(postingId);
        else
            AppGlobals.hiddenListings.put(postingId, "1");
        // With save false the change stays in memory until a later save of hiddenListings.
        if (save)
            prefs(context).edit().putString("hiddenListings", mapToJson(AppGlobals.hiddenListings)).apply();
    }

    public static void saveCategorySettings(Context context) {
        prefs(context).edit().putString("settingsByCategory", mapToJson(AppGlobals.settingsByCategory)).apply();
    }

    // the results screen's place and look
    public static void savePreferences(Context context) {
        // Writes cityIndex and viewMode together; the view mode also has its own saveViewMode.
        prefs(context).edit().putInt("cityIndex", AppGlobals.cityIndex)
                .putString("viewMode", AppGlobals.viewMode.name()).apply();
    }

    // the places chosen in the city selector
    public static void reloadCities(Context context) {
        loadSearchLocations(context);
        // Keeps cityIndex inside the reloaded list, falling back to the first place; an empty list
        // also gives 0.
        if (AppGlobals.cityIndex >= AppGlobals.searchLocations.size())
            AppGlobals.cityIndex = 0;
    }

    // bookmarked queries, comma-separated, oldest first
    public static String getBookmarks(Context context) {
        // Reads the same "searchHistory" key as loadSearchHistory, so bookmarks and history share
        // one stored string.
        return prefs(context).getString("searchHistory", "");
    }

    public static void saveBookmarks(Context context, String csv) {
        prefs(context).edit().putString("searchHistory", csv).apply();
    }

    // comma-separated "query~~categoryCode" entries
    public static String loadSearchHistory(Context context) {
        return prefs(context).getString("searchHistory", "");
    }

    public static void storeSearchHistory(Context context, String csv) {
        // Writes the key that saveBookmarks also writes, replacing the whole string.
        prefs(context).edit().putString("searchHistory", csv).apply();
    }

    // counts taps on another app's row, per package
    public static void reportAppClick(Context context, int listSize, String packageName) {
        SharedPreferences p = prefs(context);
        // Each tap adds one to the "appClick.<package>" count, starting from 0.
        p.edit().putInt("appClick." + packageName, p.getInt("appClick." + packageName, 0) + 1).apply();
    }

    // the same as initActivity
    public static void setupActivity(Activity activity) {
        initActivity(activity);
    }

    public static void initActivity(Activity activity) {
        // Keeps the soft keyboard hidden when the window gains focus, even if a text field is
        // focused.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** Adds to a hand-built screen's column a button, with the given word, that closes the screen. */
    public static void addCloseButton(final Activity activity, LinearLayout layout, String text) {
        // Finishing without setResult gives a caller that started the screen for a result
        // RESULT_CANCELED.
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        layout.addView(button);
    }
}
