/*
 * Persists the app's settings as one private file per SettingKey, each holding a flat map of
 * string keys to string values joined by separator tokens. saveSync turns a map into that text and
 * overwrites the file, saveAsync moves that write off the main thread, and readMap parses a file
 * back into a new map. A per-key entry in lockedKeys keeps a read and a write of the same file
 * from overlapping. The load and save method pairs move values between these maps and static
 * fields on AppUtils and a few other classes, each with its own nested text format inside the
 * values. loadAllSettings runs the loaders in a fixed order and marks completion in
 * initializationFlags, ensureInitialized starts that load on a background thread when none has
 * finished or is running, and further helpers parse bundled category, rules and category-index
 * resources and split query strings.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.city.SelectedCity;
import app.res.Category;
import app.res.CityEntry;
import app.res.ResourceFile;
import app.res.SavedSearch;
import app.res.SearchParams;
import app.net.HttpClient;
import app.service.SessionInfo;
import app.text.TextUtil;

import com.google.android.gms.maps.model.LatLngBounds;

import talmelia.pro.library.cPro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SettingsStore {
	/**
	 * Each constant's name becomes part of the file name, as "settingsdata." plus the name.
	 * Renaming a constant points it at a different file, so values stored under the old name are
	 * no longer read. Reordering constants has no effect, because only names are used.
	 */
	public static enum SettingKey {
		SELECTED_CITIES,
		RECENT_CITIES,
		SELECTED_CATEGORY,
		RECENT_CATEGORY,
		FAVORITES,
		ACCOUNTS,
		ALREADY_SEEN,
		GENERAL_SETTINGS,
		NOTIFICATIONS,
		SAVED_SEARCHES,
		SEARCH_AGENTS,
		HIDDEN_ADS,
		SEARCH_CNTR,
		SELECTED_ACCOUNT,
		PLUS_ONE_STATUS,
		EMAIL_TEMPLATES,
		FILTERING_SETTINGS,
		RATING_PARAMETERS,
		BOOKMARKED_QUERIES,
		UPGRADEREQUEST_INFO,
		DOWNLOAD_OTHER_REQUEST,
		ALREADY_DOWNLOADED_OTHER_APPS,
		USAGE_TIME,
		CITY_SELECTOR_STATE,
		CATEGORY_SELECTOR_STATE,
		DEVICE_LOCATION_INFO,
		PRO_PLUS_UPGRADE,
		SETTINGS_INFO,
		RESULTS_VIEW_TYPE,

		COMMENTER_NAME,
		AD_PARAMETERS,
		USER_AGENT,
		LAST_SYNC_TIME,
		SEARCH_PARAMETERS,
		ADMARKETPLACE_PARAMETERS,
		LAST_MAP_LOCATION,
		AMP_SIGNATURE,
		AMP_PARAMS,
		REDIRECT_OTHERS,
		CP_ACCOUNT,
		PTRN_PATTERNS,
		SPRM_PATTERNS,
		CPRO_ACCOUNT,
		SEARCH_LOCATION,
		CPRO_SPRM_PATTERNS,
		CPRO_SESSION,
		CPRO_SAVED_SEARCHES,
		EMAIL_ADDRESS,
		CPRO_ACTIVE_FAVORITES,
		STATS_PARAMETERS,
		COIN_EARNING_TIMESTAMPS,
		CPRO_PURCHASING_PARAMETERS,
		CPRO_PENGUINS_STATUS,
		CPRO_CITY_LIST,
		INVITATIONS_INFO,
		POST_GENDER_PREFS,
		LAST_MESSAGING_TIMESTAMP,
		NEW_MESSAGES,
		ONE_DAY_PASS,
		PHOTO_UPLOAD_PURCHASE,
		FOLLOWING,
		LIKED_STORIES,
		LAST_FOLLOWING_CHECK,
		RANDOM_USER_ID,
		CAT_INFO_ALL,
		CAT_INFO_APP,
		CAMPAIGN_LOCAL_CACHE,
		BLOCKED_USERS,
	}

	/**
	 * A key mapped to Integer 1 means a read or write of that key's file is in progress. Other
	 * callers spin in saveSync and readMap until the entry is removed. Reads and writes run on
	 * several threads at once, so the map is synchronized.
	 */
	public static Map lockedKeys = java.util.Collections.synchronizedMap(new HashMap());

	/**
	 * Separates one key/value entry from the next inside a settings file. readMap splits on it
	 * with String.split, so the token is treated as a regular expression; none of its characters
	 * are special there. A key or value that itself contains this token splits into extra entries
	 * when read back.
	 */
	public static String entrySeparator = "#~!~#";
	/**
	 * Separates a key from its value inside one entry. readMap keeps an entry only when splitting
	 * on this token yields exactly two parts, so a value containing the token is dropped on read.
	 */
	public static String keyValueSeparator = "-:#:-";
	/**
	 * Field separator for the city list only. saveCityList joins latitude, longitude and name with
	 * it, and loadCityList expects exactly three parts per line.
	 */
	public static String listSeparator = "--==::";

	/**
	 * Runs on the thread that saveAsync starts and simply performs the blocking write there.
	 */
	private static void saveInBackground(final SettingKey key, final HashMap keyValues) {
		saveSync(key, keyValues);
	}

	/**
	 * Never blocks the main thread on file I/O: from the main thread it starts a new thread per
	 * call, and from any other thread it writes in place. The caller's map is handed over as is,
	 * so a live map such as AppUtils.coinEarningTimestamps that changes after this call may be
	 * written with or without those changes. Two saves of the same key from the main thread run on
	 * separate threads, and whichever takes the key lock last decides the file's content.
	 */
	public static void saveAsync(final SettingKey key, final HashMap keyValues) {
		// Is it the main (UI) thread?
		boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
		if (isMainThread) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					saveInBackground(key, keyValues);
				}
			});
			t.start();
		} else {
			saveSync(key, keyValues);
		}
	}

	/**
	 * Spins in 10 ms steps until it owns the key's lock, builds the whole file text, and replaces
	 * the file's previous content. Returns false when opening or writing throws, true otherwise.
	 * The lock is released on both paths; a path that returned without removing the key would
	 * leave every later read and write of that key spinning.
	 */
	public static boolean saveSync(SettingKey key, HashMap keyValues) {
		while (!tryLockKey(key)) {
			SystemClock.sleep(10);
		}

		String content = "";
		// Entries follow the HashMap's iteration order; that order carries no meaning, because
		// readMap rebuilds a map from them.
		String[] keyList = (String[])keyValues.keySet().toArray(new String[keyValues.keySet().size()]);
		for (int i = 0; i < keyList.length; i++) {
			String k = keyList[i];
			String v = (String)keyValues.get(k);
			// readMap reads the file line by line and joins the lines with nothing between them,
			// so a raw newline would vanish. Storing it as this token keeps it: "a\nb" is written
			// as "a_~EOL~_b" and read back as "a\nb".
			v = v.replaceAll("\n", "_~EOL~_");
			if (content.length() != 0) {
				content += entrySeparator;
			}
			// Example: {"x":"1","y":"2"} becomes "x-:#:-1#~!~#y-:#:-2", in whichever order the map
			// yields the keys.
			content += k + keyValueSeparator + v;
		}

		try {
			// Opens the file in the app's private file area, e.g. "settingsdata.FOLLOWING" for
			// SettingKey.FOLLOWING; MODE_PRIVATE without append truncates, so each save replaces
			// all keys of that setting group.
			FileOutputStream outputStream = cPro.getAppContext().openFileOutput("settingsdata." + key, Context.MODE_PRIVATE);
			try {
				// getBytes uses the platform default charset, the same one InputStreamReader uses
				// in readMap, so text written here decodes the same way there.
				outputStream.write(content.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			// The lock must be dropped before returning, or later saves and reads of this key
			// would spin.
			lockedKeys.remove(key);
			return false;
		}

		lockedKeys.remove(key);
		return true;
	}

	/**
	 * Returns a new map that is empty when the file does not exist or anything in reading or
	 * parsing throws, because the exception is swallowed. It waits for the key's lock, but stops
	 * waiting as soon as AppUtils.isExiting() reports true and reads anyway.
	 */
	public static HashMap readMap(SettingKey key) {
		HashMap map = new HashMap();

		// Wait until the key is unlocked:
		while (!tryLockKey(key)) {
			boolean exitImmediately = AppUtils.isExiting();
			if (exitImmediately) {
				break;
			}
			SystemClock.sleep(10);
		}
		// Marks the key as in use for the read, including when the wait loop ended through the
		// exit check rather than by taking the lock.
		lockedKeys.put(key, 1);

		StringBuilder text = new StringBuilder();
		try {
			FileInputStream stream = cPro.getAppContext().openFileInput("settingsdata." + key);
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(stream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				// readLine strips line terminators, so lines are concatenated directly; saveSync's
				// EOL token is what lets values keep their newlines across this.
				while ((line = bufferedReader.readLine()) != null) {
					text.append(line);
				}
			} finally {
				stream.close();
			}

			String content = text.toString();
			// An empty file gives the single entry "", which has only one part after the key split
			// and is skipped, leaving the map empty.
			String[] lines = content.split(entrySeparator);
			for (int i = 0; i < lines.length; i++) {
				String kv = lines[i];
				String[] parts = kv.split(keyValueSeparator);
				// Trailing empty strings are removed by split, so an entry saved with an empty
				// value, such as "k-:#:-", yields one part and is dropped. Callers therefore see
				// containsKey false for any key saved as "", and fall back to their defaults.
				if (parts.length == 2) {
					map.put(parts[0], parts[1].replaceAll("_~EOL~_", "\n"));
				}
			}
		} catch (Exception e) {
		}

		lockedKeys.remove(key);

		return map;
	}

	/**
	 * Reports true only when the key maps to Integer 1; a missing key or a null value counts as
	 * unlocked.
	 */
	public static boolean isKeyLocked(SettingKey key) {
		if (!lockedKeys.containsKey(key)) {
			return false;
		}
		if (lockedKeys.get(key) == null) {
			return false;
		}
		Integer i = (Integer)lockedKeys.get(key);
		if (i == null) {
			return false;
		}
		if (i.intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The check and the put run while holding the synchronized map's own monitor, which its
	 * methods also use, so two threads cannot both find the key free and both take it.
	 */
	private static boolean tryLockKey(SettingKey key) {
		synchronized (lockedKeys) {
			if (isKeyLocked(key)) {
				return false;
			}
			lockedKeys.put(key, 1);
			return true;
		}
	}

	/**
	 * Records that an ad was seen. When isURLStr is true the string is used as the ID as it is;
	 * otherwise the last path segment without ".html" is used, so "a/b/1234.html" gives "1234".
	 * The stored list is comma-separated "id==epochSeconds" entries, oldest first.
	 */
	public static void recordAlreadySeenAd(String URLStr, boolean isURLStr) {
		String adID = "";
		if (isURLStr) {
			adID = URLStr;
		} else {
			String[] parts = URLStr.split("/");
			adID = parts[parts.length - 1].replace(".html", "");
		}

		HashMap map = readMap(SettingKey.ALREADY_SEEN);
		String allAds = "";
		if (map.containsKey("alreadySeenAdsList")) {
			allAds = (String)map.get("alreadySeenAdsList");
		}

		// With no stored list, "" splits to one empty entry, which matches nothing here and is
		// dropped later because it has no "==".
		String[] existingEntries = allAds.split(",");
		boolean adIsListed = false;
		for (String ei : existingEntries) {
			// Matching on the ID plus "==" keeps ID "12" from matching an entry for "123".
			if (ei.startsWith(adID + "==")) {
				adIsListed = true;
			}
		}

		// Only an unseen ad rewrites the list; an ad already listed keeps its original timestamp
		// and leaves the file and cache untouched.
		if (!adIsListed) {
			// The in-memory set is rebuilt from the entries that survive trimming and expiry, so
			// it mirrors what will be saved.
			AppUtils.alreadySeenAds.clear();

			// keep only the last 1000 entries:
			if (existingEntries.length > 1000) {
				ArrayList<String> list = new ArrayList<String>();
				for (int i = existingEntries.length - 1000; i < existingEntries.length; i++) {
					String e = existingEntries[i];
					list.add(e);
				}
				existingEntries = new String[list.size()];
				list.toArray(existingEntries);
			}

			// clean up list, removing expired entries older than 3 days:
			String updatedAllAds = "";
			int now = (int)(System.currentTimeMillis() / 1000L);
			// 86400 * 3 is three days in seconds. An entry survives only if its timestamp is after
			// that cutoff; an entry whose number fails to parse keeps timestamp -1 and is dropped,
			// as is one without exactly two "==" parts.
			int oldestToKeep = now - 86400 * 3;
			for (String entry : existingEntries) {
				String[] parts = entry.split("==");
				int timestamp = -1;
				if (parts.length == 2) {
					try {
						timestamp = Integer.parseInt(parts[1]);
					} catch (NumberFormatException e) {
					}
					if (timestamp > oldestToKeep) {
						AppUtils.alreadySeenAds.put(parts[0], "");
						if (!updatedAllAds.equals("")) {
							entry = "," + entry;
						}
						updatedAllAds += entry;
					}
				}
			}
			// Copies into final locals so the anonymous map's initializer below can capture them.
			final String tmpUpdatedAllAds = updatedAllAds;
			final String adID2 = adID;
			final String newEntry = adID2 + "==" + now;

			// The anonymous HashMap subclass fills itself in its initializer, which runs here on
			// the calling thread while the map is built. The new entry goes last, preserving the
			// oldest-first order that the trimming step relies on.
			saveAsync(SettingKey.ALREADY_SEEN, new HashMap() {{
				String updated = tmpUpdatedAllAds;
				if (updated.length() > 0) {
					updated += "," + newEntry;
				} else {
					updated = newEntry;
				}
				put("alreadySeenAdsList", updated);
			}});

			// The cache gains the new ID at once, without waiting for the possibly background
			// write.
			AppUtils.alreadySeenAds.put(adID2, "");
		}
	}

	/**
	 * Rebuilds the seen-ads cache from storage and drops entries older than one day, a shorter
	 * window than the three days recordAlreadySeenAd keeps. The file is rewritten only when some
	 * entry was dropped. With nothing stored, the single empty entry counts as malformed, so an
	 * empty list is saved, which readMap then drops as an empty value.
	 */
	public static void loadAlreadySeenAds() {
		AppUtils.alreadySeenAds.clear();

		HashMap map = readMap(SettingKey.ALREADY_SEEN);

		String allAds = "";
		if (map.containsKey("alreadySeenAdsList")) {
			allAds = (String)map.get("alreadySeenAdsList");
		}

		String[] existingEntries = allAds.split(",");

		int now = (int)(System.currentTimeMillis() / 1000L);
		int oldestToKeep = now - 86400;
		String updatedAllAds = "";
		boolean expiredsFound = false;
		for (String entry : existingEntries) {
			String[] parts = entry.split("==");
			int timestamp = -1;
			if (parts.length == 2) {
				try {
					timestamp = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
				if (timestamp > oldestToKeep) {
					AppUtils.alreadySeenAds.put(parts[0], "");
					if (!updatedAllAds.equals("")) {
						entry = "," + entry;
					}
					updatedAllAds += entry;
				} else {
					expiredsFound = true;
				}
			} else {
				expiredsFound = true;
			}
		}

		if (expiredsFound) {
			final String tmpUpdatedAllAdsFinal = updatedAllAds;
			saveAsync(SettingKey.ALREADY_SEEN, new HashMap() {{
				put("alreadySeenAdsList", tmpUpdatedAllAdsFinal);
			}});
		}
	}

	/**
	 * Parses "status :: latitude :: longitude :: name". The three numbers are assigned only when
	 * there are more than two parts, and the name only from a fourth part, otherwise "". With no "
	 * :: " at all, every field resets to zero or "".
	 */
	public static void loadDeviceLocationInfo() {
		HashMap map = readMap(SettingKey.DEVICE_LOCATION_INFO);

		String deviceLocationInfoStr = "";
		if (map.containsKey("deviceLocationInfo")) {
			deviceLocationInfoStr = (String)map.get("deviceLocationInfo");
		}

		if (deviceLocationInfoStr.contains(" :: ")) {
			String[] parts = deviceLocationInfoStr.split(" :: ");
			if (parts.length > 2) {
				AppUtils.deviceLocationStatus = Integer.parseInt(parts[0]);
				AppUtils.deviceLatitude = Double.parseDouble(parts[1]);
				AppUtils.deviceLongitude = Double.parseDouble(parts[2]);
			}
			// A name containing " :: " is cut at its first occurrence, since only the fourth part
			// is used.
			AppUtils.deviceLocationName = (parts.length > 3) ? parts[3] : "";
		} else {
			AppUtils.deviceLocationStatus = 0;
			AppUtils.deviceLatitude = 0;
			AppUtils.deviceLongitude = 0;
			AppUtils.deviceLocationName = "";
		}
	}

	/**
	 * Saves the device location, then may post it to the server. A post happens only when a
	 * location name is set, dating is active, AppUtils.distance from the last posted position
	 * exceeds 5, and the session has an ID, username and key. Because a failed post resets the
	 * posted position to 0,0, the next save normally sees a large displacement and posts again.
	 */
	public static void saveDeviceLocationInfo() {
		HashMap map = new HashMap();

		map.put("deviceLocationInfo", Integer.toString(AppUtils.deviceLocationStatus) + " :: " + Double.toString(AppUtils.deviceLatitude) + " :: " + Double.toString(AppUtils.deviceLongitude) + " :: " + AppUtils.deviceLocationName);
		saveAsync(SettingKey.DEVICE_LOCATION_INFO, map);

		boolean doPostGPSData = false;
		if (!"".equals(AppUtils.deviceLocationName) &&
			AppUtils.isDatingActive())
		{
			double displacement = AppUtils.distance(AppUtils.deviceLatitude, AppUtils.deviceLongitude, AppUtils.postedLatitude, AppUtils.postedLongitude);
			if (displacement > 5) {
				doPostGPSData = true;
			}
		}
		if (doPostGPSData) {
			if (AppUtils.session.sessionId.length() == 0 ||
				AppUtils.session.username.length() == 0 ||
				AppUtils.session.key.length() == 0)
			{
				return;
			}

			// Sends the location as one string, "latitude::longitude::name", which doInBackground
			// passes on as parameter "g".
			new LocationPostTask().execute(AppUtils.deviceLatitude + "::" + AppUtils.deviceLongitude + "::" + AppUtils.deviceLocationName);
		}
	}

	/**
	 * Posts the device location using the onPreExecute, doInBackground and onPostExecute hooks of
	 * BackgroundTask, updating AppUtils' posted position and asking listeners to refresh dating
	 * status.
	 */
	public static class LocationPostTask extends BackgroundTask {
		/**
		 * Decided in onPreExecute, before the post changes lastGpsPostTime, and read in
		 * handleResult.
		 */
		boolean sendStatusBroadcast = false;
		@Override
		public void onPreExecute() {
			// True when dating is not active or no post has been timed yet (lastGpsPostTime below
			// 1).
			sendStatusBroadcast = !AppUtils.isDatingActive() || AppUtils.lastGpsPostTime < 1;

			// The posted position is set before the request, so another save made while this
			// request runs measures its displacement from the new position and does not post the
			// same move again.
			AppUtils.postedLatitude = AppUtils.deviceLatitude;
			AppUtils.postedLongitude = AppUtils.deviceLongitude;
		}

		@Override
		public String doInBackground(Object... params) {
			// Send GPS data to the server:
			String loc = (String)params[0];
			String result = "";
			long now = AppUtils.nowSeconds();
			// Posts at most once per 20 seconds of nowSeconds(). When throttled it returns "",
			// which handleResult treats as a failed post.
			if (now - AppUtils.lastGpsPostTime > 20) {
				AppUtils.lastGpsPostTime = now;

				HashMap paramMap = new HashMap();

				paramMap.put("u", AppUtils.session.userId);
				paramMap.put("k", AppUtils.session.key);
				paramMap.put("g", loc);
				// Sends the user ID, session key and location string as POST parameters "u", "k"
				// and "g".
				result = HttpClient.request("POST", "https://" + AppUtils.apiHost + "/a/u_gps.x", paramMap);
			}
			return result;
		}

		@Override
		public void onPostExecute(Object result) {
			handleResult((String)result);
		}

		public void handleResult(String result) {
			// Any reply not starting with "result:ok", including the empty throttled one, clears
			// the posted position so the next save tries again.
			if (!result.startsWith("result:ok")) {
				AppUtils.postedLatitude = 0;
				AppUtils.postedLongitude = 0;
			}

			// LocalBroadcastManager delivers "fetchDatingStatus" only to receivers inside this
			// process.
			if (sendStatusBroadcast && cPro.getAppContext() != null) {
				Intent intent = new Intent("fetchDatingStatus");
				LocalBroadcastManager.getInstance(cPro.getAppContext()).sendBroadcast(intent);
			}
		}
	}

	public static void loadSettingsInfo() {
		AppUtils.settingsInfoFlag = 0;
		HashMap map = readMap(SettingKey.SETTINGS_INFO);
		// Defaults to 0 when the key is absent, which includes a flag saved as an empty string.
		AppUtils.settingsInfoFlag = map.containsKey("settingsInfoFlag") ? Integer.parseInt((String)map.get("settingsInfoFlag")) : 0;
	}

	public static void loadResultsViewType() {
		HashMap map = readMap(SettingKey.RESULTS_VIEW_TYPE);
		// The value is stored with name(), and valueOf needs an exact constant name, so renaming a
		// ViewType constant makes a stored old name fail here.
		AppUtils.resultsViewType = map.containsKey("viewTypeStr") ? AppUtils.ViewType.valueOf((String)map.get("viewTypeStr")) : AppUtils.ViewType.REGULAR;
	}

	public static void saveResultsViewType() {
		final String viewTypeStr = AppUtils.resultsViewType.name();
		saveAsync(SettingKey.RESULTS_VIEW_TYPE, new HashMap() {{
			put("viewTypeStr", viewTypeStr);
		}});
	}

	public static void loadCoinEarningTimestamps() {
		// The map returned by readMap becomes the live AppUtils map, and saveCoinEarningTimestamps
		// writes that same object back.
		AppUtils.coinEarningTimestamps = SettingsStore.readMap(SettingKey.COIN_EARNING_TIMESTAMPS);
	}

	public static void saveCoinEarningTimestamps() {
		SettingsStore.saveAsync(SettingKey.COIN_EARNING_TIMESTAMPS, AppUtils.coinEarningTimestamps);
	}

	/**
	 * After initSettings, reads each name listed in target.settingNames and fills target.settings'
	 * sub-map for it. A stored value is a comma list of "key:value:domain", and each sub-map entry
	 * gets the value "value:domain". The code indexes the first three colon parts and ignores any
	 * further ones, and it relies on initSettings leaving a HashMap for every name in
	 * target.settings.
	 */
	public static void loadGeneralSettingsInto(SearchParams target) {
		target.initSettings();
		HashMap map = readMap(SettingKey.GENERAL_SETTINGS);
		for (String param : (Set<String>)target.settingNames.keySet()) {
			if (map.containsKey(param)) {
				String str = (String)map.get(param);
				if (str.length() > 0) {
					String[] kvs = str.split(",");
					for (String kv : kvs) {
						String[] entry = kv.split(":");
						String key = entry[0];
						String val = entry[1];
						String domain = entry[2];
						HashMap subMap = (HashMap)target.settings.get(param);
						subMap.put(key, val + ":" + domain);
					}
				}
			}
		}
	}

	/**
	 * Writes one key per name in settingNames, joining each sub-map's entries as "key:value".
	 * Since values already hold "value:domain", {"a":"1:x"} is saved as "a:1:x" and loads back as
	 * key "a" with value "1:x". A name without a sub-map is saved as "", which readMap drops, so
	 * loading leaves it as initSettings made it.
	 */
	public static void saveGeneralSettings(SearchParams source) {
		if (source.settings == null) {
			source.settings = new HashMap();
		}

		HashMap map = new HashMap();
		for (String param : (Set<String>)source.settingNames.keySet()) {
			String str = "";
			if (source.settings.containsKey(param)) {
				HashMap subMap = (HashMap)source.settings.get(param);
				for (String key : (Set<String>)subMap.keySet()) {
					String val = (String)((HashMap)source.settings.get(param)).get(key);
					String newKV = key + ":" + val;
					if (!str.equals("")) {
						str += ",";
					}
					str += newKV;
				}
			}
			map.put(param, str);
		}
		saveAsync(SettingKey.GENERAL_SETTINGS, map);
	}

	/**
	 * Saves the current category with two flags, then moves it to the front of the recent-category
	 * list. The list removes any entry with the same code, inserts at index 0, trims from the end
	 * to maxRecentCategories, and is stored as "name::code" lines.
	 */
	public static void saveSelectedCategory() {
		final String filteringPersonals = AppUtils.filteringPersonals;
		final String disclaimerAcceptedStr = AppUtils.personalsDisclaimerAccepted ? "1" : "0";
		final String categoryName = AppUtils.searchParams.category.name;
		final String categoryCode = AppUtils.searchParams.category.code;
		SettingsStore.saveAsync(SettingKey.SELECTED_CATEGORY, new HashMap() {{
			put("filtering-personals", filteringPersonals);
			put("cProSelectedCategory", categoryName + "::" + categoryCode);
			put("personalsDisclaimerAccepted", disclaimerAcceptedStr);
		}});

		Category topCategory = new Category(AppUtils.searchParams.category.name, AppUtils.searchParams.category.code);

		// First remove from the list if there's a duplicate:
		for (int i = 0; i < AppUtils.recentCategories.size(); i++) {
			Category cat = (Category)AppUtils.recentCategories.get(i);
			if (cat.code.equals(AppUtils.searchParams.category.code)) {
				AppUtils.recentCategories.remove(i);
				// Stepping back keeps the loop from skipping the element that shifted into the
				// removed slot.
				i--;
			}
		}
		AppUtils.recentCategories.add(0, topCategory);

		// Now trim the list if it exceeds the max length:
		while (AppUtils.recentCategories.size() > AppUtils.maxRecentCategories) {
			AppUtils.recentCategories.remove(AppUtils.recentCategories.size() - 1);
		}
		String recentCategory = "";
		for (int i = 0; i < AppUtils.recentCategories.size(); i++) {
			// Example: [Cars/cta, Furniture/fua] gives "Cars::cta\nFurniture::fua\n"; saveSync
			// encodes the newlines and readMap restores them.
			recentCategory += ((Category)AppUtils.recentCategories.get(i)).name + "::" + ((Category)AppUtils.recentCategories.get(i)).code + "\n";
		}
		final String recentCategoryFinal = recentCategory;
		SettingsStore.saveAsync(SettingKey.RECENT_CATEGORY, new HashMap() {{
			put("recentCategory", recentCategoryFinal);
		}});
	}

	/**
	 * Restores the category, the filtering string and the disclaimer flag. The shortcut is used
	 * only when no category is stored at all; a stored but malformed value leaves the current
	 * category unchanged without applying the preset. A stored "ppp" is replaced by Dating Search
	 * / "dtp".
	 */
	public static void loadSelectedCategory(String categoryIDShortcut) {
		HashMap map = readMap(SettingKey.SELECTED_CATEGORY);

		AppUtils.filteringPersonals = map.containsKey("filtering-personals") ? (String)map.get("filtering-personals") : "";
		AppUtils.personalsDisclaimerAccepted = map.containsKey("personalsDisclaimerAccepted") && ((String)map.get("personalsDisclaimerAccepted")).equals("1") ? true : false;

		if (map.containsKey("cProSelectedCategory")) {
			String catStr = (String)map.get("cProSelectedCategory");
			String[] cats = catStr.split("::");
			if (cats.length == 2 && cats[0].length() > 0 && cats[1].length() > 0) {
				AppUtils.searchParams.category.name = cats[0];
				AppUtils.searchParams.category.code = cats[1];
				if ("ppp".equals(AppUtils.searchParams.category.code)) {
					// to make sure that we do not select ppp as a category...
					AppUtils.searchParams.category.name = "Dating Search";
					AppUtils.searchParams.category.code = "dtp";
				}
			}
		} else {
			applyCategoryPreset(categoryIDShortcut);
		}

		// list of recent categories:
		AppUtils.recentCategories.clear();
		map = readMap(SettingKey.RECENT_CATEGORY);
		if (map.containsKey("recentCategory")) {
			String categories = (String)map.get("recentCategory");
			if (categories.length() > 0) {
				// The trailing newline written by saveSelectedCategory gives no empty last line,
				// because split drops trailing empty strings.
				String[] lines = categories.split("\n");
				for (int i = 0; i < lines.length; i++) {
					String[] tmp = lines[i].split("::");
					if (tmp.length == 2 && tmp[0].length() > 0 && tmp[1].length() > 0) {
						AppUtils.recentCategories.add(new Category(tmp[0], tmp[1]));
					}
				}
			}
		}
	}

	/**
	 * Maps a shortcut name to a category name and code; any unlisted shortcut, including "",
	 * selects All For Sale / "sss".
	 */
	public static void applyCategoryPreset(String categoryIDShortcut) {
		if (categoryIDShortcut.equals("cpro_cars")) {
			AppUtils.searchParams.category.name = "Cars & Trucks";
			AppUtils.searchParams.category.code = "cta";
		} else if (categoryIDShortcut.equals("cpro_electronics")) {
			AppUtils.searchParams.category.name = "Electronics";
			AppUtils.searchParams.category.code = "ela";
		} else if (categoryIDShortcut.equals("cpro_furniture")) {
			AppUtils.searchParams.category.name = "Furniture";
			AppUtils.searchParams.category.code = "fua";
		} else if (categoryIDShortcut.equals("cpro_freestuff")) {
			AppUtils.searchParams.category.name = "Free Stuff";
			AppUtils.searchParams.category.code = "zip";
		} else if (categoryIDShortcut.equals("cpro_donate")) {
			AppUtils.searchParams.category.name = "Crowdfunding";
			AppUtils.searchParams.category.code = "usd";
		} else if (categoryIDShortcut.equals("cpro_dating") || categoryIDShortcut.equals("cpro_love")) {
			AppUtils.searchParams.category.name = "Dating Search";
			AppUtils.searchParams.category.code = "dtp";
		} else if (categoryIDShortcut.equals("cpro_apartments")) {
			AppUtils.searchParams.category.name = "All Housing";
			AppUtils.searchParams.category.code = "hhh";
		} else if (categoryIDShortcut.equals("cpro_jobs")) {
			AppUtils.searchParams.category.name = "All Jobs";
			AppUtils.searchParams.category.code = "jjj";
		} else {
			AppUtils.searchParams.category.name = "All For Sale";
			AppUtils.searchParams.category.code = "sss";
		}
	}

	/**
	 * Loads the selected and recent cities from newline-separated lines of six "::" fields; lines
	 * with any other count are skipped. The third field is passed to setDetails as the first
	 * double and the second field as the second, and the first field is the SelectedCity
	 * constructor argument.
	 */
	public static void loadSelectedCities() {
		AppUtils.selectedCities.clear();
		HashMap map = readMap(SettingKey.SELECTED_CITIES);
		if (map.containsKey("selectedCities")) {
			String cityListStr = (String)map.get("selectedCities");
			String[] cities = cityListStr.split("\n");
			for (int i = 0; i < cities.length; i++) {
				String[] tmp = cities[i].split("::");
				if (tmp.length == 6) {
					SelectedCity newCity = new SelectedCity(tmp[0]);
					newCity.setDetails(Double.parseDouble(tmp[2]), Double.parseDouble(tmp[1]), tmp[3], tmp[4], tmp[5]);
					AppUtils.selectedCities.add(newCity);
				}
			}
		}
		AppUtils.recentCities.clear();
		map = readMap(SettingKey.RECENT_CITIES);
		if (map.containsKey("recentCities")) {
			String cityListStr = (String)map.get("recentCities");
			String[] cities = cityListStr.split("\n");
			for (int i = 0; i < cities.length; i++) {
				String[] tmp = cities[i].split("::");
				if (tmp.length == 6) {
					SelectedCity newCity = new SelectedCity(tmp[0]);
					newCity.setDetails(Double.parseDouble(tmp[2]), Double.parseDouble(tmp[1]), tmp[3], tmp[4], tmp[5]);
					// Recent cities are keyed by the fourth field, so of two lines with the same
					// fourth field the later one wins.
					AppUtils.recentCities.put(tmp[3], newCity);
				}
			}
		}
	}

	/**
	 * Absent keys give false or 0, except excludeNearby and initialLaunch, which default to true.
	 * So a first run with no file sees a first launch with nearby listings excluded. excludeNearby
	 * becomes false only for a stored "0", and initialLaunch only for a stored value other than
	 * "1".
	 */
	public static void loadFilteringSettings() {
		HashMap map = readMap(SettingKey.FILTERING_SETTINGS);
		AppUtils.searchParams.withPhotos = map.containsKey("listings-with-photos") && ((String)map.get("listings-with-photos")).equalsIgnoreCase("1");
		AppUtils.searchParams.titlesOnly = map.containsKey("search-titles-only") && ((String)map.get("search-titles-only")).equalsIgnoreCase("1");
		AppUtils.searchParams.excludeNearby = !map.containsKey("exclude-nearby-listings") || !((String)map.get("exclude-nearby-listings")).equalsIgnoreCase("0");
		AppUtils.searchParams.sortBy = map.containsKey("sort-by") ? Integer.parseInt((String)map.get("sort-by")) : 0;
		AppUtils.selfieExplained = map.containsKey("selfie-explained") && ((String)map.get("selfie-explained")).equalsIgnoreCase("1");
		AppUtils.initialCategoryOffered = map.containsKey("initial-category-offered") && ((String)map.get("initial-category-offered")).equalsIgnoreCase("1");
		AppUtils.initialLaunch = !map.containsKey("initial_launch") || ((String)map.get("initial_launch")).equalsIgnoreCase("1");
		AppUtils.lastDeviceAppIdUpdate = map.containsKey("lastDeviceAppIdUpdate") ? AppUtils.parseLongInRange((String)map.get("lastDeviceAppIdUpdate"), 0, 0, AppUtils.nowSeconds()) : 0;
		AppUtils.lastPushPermissionRequestTimestamp = map.containsKey("lastPushNotificationPermissionRequestTimestamp") ? AppUtils.parseLongInRange((String)map.get("lastPushNotificationPermissionRequestTimestamp"), 0, 0, AppUtils.nowSeconds()) : 0;
		AppUtils.pushPermissionRequestCount = map.containsKey("n_pushNotificationPermissionRequests") ? AppUtils.parseIntInRange((String)map.get("n_pushNotificationPermissionRequests"), 0, 0, Integer.MAX_VALUE) : 0;
	}

	/**
	 * Snapshots the filtering flags and counters into one map for saveAsync.
	 */
	public static void saveFilteringSettings() {
		final String listingsWithPhotosStr = AppUtils.searchParams.withPhotos ? "1" : "0";
		final String searchTitlesOnlyStr = AppUtils.searchParams.titlesOnly ? "1" : "0";
		final String excludeNearbyListingsStr = AppUtils.searchParams.excludeNearby ? "1" : "0";
		final String sortByNumberStr = Integer.toString(AppUtils.searchParams.sortBy);
		final String selfieExplainedStr = AppUtils.selfieExplained ? "1" : "0";
		final String initialCategoryOfferedStr = AppUtils.initialCategoryOffered ? "1" : "0";
		// The initializer runs while the map is built on the calling thread, so the AppUtils
		// values are captured now even if the write happens later on another thread.
		// initial_launch is written as "0" by every save, so the next load sees initialLaunch
		// false.
		saveAsync(SettingKey.FILTERING_SETTINGS, new HashMap() {{
			put("listings-with-photos", listingsWithPhotosStr);
			put("search-titles-only", searchTitlesOnlyStr);
			put("exclude-nearby-listings", excludeNearbyListingsStr);
			put("sort-by", sortByNumberStr);

			put("selfie-explained", selfieExplainedStr);
			put("initial-category-offered", initialCategoryOfferedStr);
			put("initial_launch", "0");

			put("lastDeviceAppIdUpdate", "" + AppUtils.lastDeviceAppIdUpdate);

			put("lastPushNotificationPermissionRequestTimestamp", "" + AppUtils.lastPushPermissionRequestTimestamp);
			put("n_pushNotificationPermissionRequests", "" + AppUtils.pushPermissionRequestCount);
		}});
	}

	/**
	 * Clears the in-memory session fields to empty strings and zeros; nothing is written to
	 * storage here.
	 */
	public static void resetSession() {
		AppUtils.session.sessionId = "";
		AppUtils.session.sessionIdTimestamp = 0;
		AppUtils.session.userId = "";
		AppUtils.session.username = "";
		AppUtils.session.password = "";
		AppUtils.session.fullName = "";
		AppUtils.session.email = "";
		AppUtils.session.cityState = "";
		AppUtils.session.emailValidated = 0;
		AppUtils.session.hasPhoto = 0;
		AppUtils.session.hasSelfie = 0;
		AppUtils.session.key = "";
	}

	/**
	 * Holds a category list text and the epoch second at which saveCatInfo stored it; 0 means
	 * nothing was stored.
	 */
	public static class CatInfo {
		public long timestamp;
		public String catInfo;
		public CatInfo(long newTimestamp, String newCatInfo) {
			timestamp = newTimestamp;
			catInfo = newCatInfo;
		}
	}

	/**
	 * catType 0 reads the full list, any other value the app list. A missing or unparseable
	 * timestamp stays 0, which loadCategoryLists treats as nothing stored.
	 */
	public static CatInfo loadCatInfo(int catType) { // 0 is all, otherwise app
		SettingKey key = (catType == 0) ? SettingKey.CAT_INFO_ALL : SettingKey.CAT_INFO_APP;
		HashMap map = SettingsStore.readMap(key);
		CatInfo catInfo = new CatInfo(0, "");
		catInfo.catInfo = "";
		if (map.containsKey("catInfo")) {
			catInfo.catInfo = (String)map.get("catInfo");
		}
		catInfo.timestamp = 0;
		if (map.containsKey("timestamp")) {
			try {
				catInfo.timestamp = Long.parseLong((String)map.get("timestamp"));
			} catch (Exception e) {
			}
		}
		return catInfo;
	}

	public static void saveCatInfo(String catInfoStr, int catType) { // 0 is all, otherwise app
		SettingKey key = (catType == 0) ? SettingKey.CAT_INFO_ALL : SettingKey.CAT_INFO_APP;
		// Stamped in seconds; loadCategoryLists only checks that this is at least 1 and never
		// compares it with the current time.
		long timestamp = System.currentTimeMillis() / 1000;
		HashMap map = new HashMap();
		map.put("timestamp", "" + timestamp);
		map.put("catInfo", catInfoStr);
		SettingsStore.saveAsync(key, map);
	}

	/**
	 * For type 0 and then type 1, uses the stored list text when its timestamp is at least 1 and
	 * the bundled resource otherwise, then parses it into AppUtils.
	 */
	public static void loadCategoryLists() {
		for (int i = 0; i < 2; i++) {
			CatInfo catInfo = loadCatInfo(i);
			long now = catInfo.timestamp;
			String catInfoStr = catInfo.catInfo;
			if (now < 1) {
				// Nothing stored yet, use the bundled resource:
				catInfoStr = AppUtils.readResource((i == 0) ? ResourceFile.categoriesAll : ResourceFile.categoriesApp);
			}
			parseCategoryList(catInfoStr, i);
		}
	}

	/**
	 * Parses lines like ["sss::All For Sale", ["ela::Electronics","fua::Furniture"]]: a quoted
	 * "id::name" followed by a bracketed list of quoted variants. Each top-level key is "id ::
	 * name" with the name passed through TextUtil.decode. For the full list (0) the top-level
	 * entry itself comes first in its own list unless its ID is "ppp"; for the app list (1) only
	 * the variants are listed. A later line with the same key replaces the earlier variants, since
	 * put installs a new empty list.
	 */
	public static void parseCategoryList(String result, int catType) { // 0 is all, otherwise app
		String[] deduction_lines = result.split("\n");

		LinkedHashMap fullCategoryLists = new LinkedHashMap();
		for (int i_line = 0; i_line < deduction_lines.length; i_line++) {
			String line = deduction_lines[i_line];
			// The lazy groups stop at the first closing quote and the first "]", so a name
			// containing a quote or a variant list containing "]" is cut short.
			Pattern pattern = Pattern.compile("\\[.*?\"([^:]+?)::(.+?)\".+?\\[(.+?)\\].*?\\]");
			Matcher matcher = pattern.matcher(line);
			if (matcher.find()) {
				String rt_cat_id = matcher.group(1);
				String rt_cat_name = TextUtil.decode(matcher.group(2));
				String allVariants = matcher.group(3);
				String rt_cat_combi = rt_cat_id + " :: " + rt_cat_name;
				fullCategoryLists.put(rt_cat_combi, new ArrayList());
				if (!"ppp".equals(rt_cat_id) && catType == 0) {
					// exclude 'ppp' from the full list
					((ArrayList)fullCategoryLists.get(rt_cat_combi)).add(rt_cat_id + " :: " + rt_cat_name);
				}

				Pattern pattern2 = Pattern.compile("\"([^:]+?)::(.+?)\"");
				Matcher matcher2 = pattern2.matcher(allVariants);
				while (matcher2.find()) {
					String cat_combi = matcher2.group(1) + " :: " + TextUtil.decode(matcher2.group(2));
					if (catType == 0 || (catType == 1 && fullCategoryLists.containsKey(rt_cat_combi))) {
						((ArrayList)fullCategoryLists.get(rt_cat_combi)).add(cat_combi);
					}
				}
			}
		}

		// For the full list only, maps each code to its "code :: name" string across all groups. A
		// later occurrence of a code overwrites the value but keeps its first position, and a name
		// containing " :: " is skipped because it splits into more than two parts.
		LinkedHashMap codeMap = new LinkedHashMap();
		if (catType == 0) {
			for (int i = 0; i < fullCategoryLists.size(); i++) {
				String key = (String)fullCategoryLists.keySet().toArray()[i];
				if (fullCategoryLists.get(key) != null) {
					for (int j = 0; j < ((ArrayList)fullCategoryLists.get(key)).size(); j++) {
						String v = (String)((ArrayList)fullCategoryLists.get(key)).get(j);
						String[] tmp = v.split(" :: ");
						if (tmp.length == 2) {
							codeMap.put(tmp[0], v);
						}
					}
				}
			}
		}

		if (catType == 0) {
			// The app list is stored as both appCategoryLists and limitedCategories, the same map
			// object.
			AppUtils.allCategoryLists = fullCategoryLists;
		} else {
			AppUtils.appCategoryLists = fullCategoryLists;
			// the limited category selector lists the app's own categories
			AppUtils.limitedCategories = fullCategoryLists;
		}
		if (catType == 0) {
			AppUtils.categoryCodeMap = codeMap;
		}
	}

	/**
	 * Creates the ID once and saves it. Math.random() * 2147483647 lies in [0, 2147483647); modulo
	 * 100000000 gives 0 to 99999999, and adding 1100000000 gives 1100000000 to 1199999999.
	 * Example: 0.5 gives 1073741823, then 73741823, then 1173741823. The result is never -1, the
	 * value that means no ID.
	 */
	public static int ensureRandomUserId() {
		if (AppUtils.randomUserId == -1) {
			int rand = (int)(Math.random() * 2147483647);
			rand = rand % 100000000;
			rand += 1100000000;
			AppUtils.randomUserId = rand;

			saveRandomUserId();
		}
		return AppUtils.randomUserId;
	}

	/**
	 * A missing key leaves randomUserId as it was, and an unparseable value reads as -1. Either
	 * way a -1 value triggers generation, and ensureRandomUserId saves the new ID.
	 */
	public static void loadRandomUserId() {
		HashMap map = readMap(SettingKey.RANDOM_USER_ID);
		if (map.containsKey("random_user_id")) {
			AppUtils.randomUserId = AppUtils.parseIntInRange((String)map.get("random_user_id"), -1, -1, Integer.MAX_VALUE);
		}
		if (AppUtils.randomUserId == -1) {
			ensureRandomUserId();
			saveRandomUserId();
		}
	}

	public static void saveRandomUserId() {
		HashMap map = new HashMap();
		map.put("random_user_id", "" + AppUtils.randomUserId);
		saveAsync(SettingKey.RANDOM_USER_ID, map);
	}

	public static void loadFollowing() {
		HashMap map = readMap(SettingKey.FOLLOWING);
		AppUtils.following = map.containsKey("following") ? (String)map.get("following") : "";
	}

	public static void saveFollowing() {
		HashMap map = new HashMap();
		map.put("following", AppUtils.following);
		saveAsync(SettingKey.FOLLOWING, map);
	}

	public static void loadBlockedUsers() {
		AppUtils.blockedUsers = readMap(SettingKey.BLOCKED_USERS);
	}

	public static void saveBlockedUsers() {
		// Saves a copy, so the possibly background write iterates a snapshot rather than the live
		// map that later edits may change.
		saveAsync(SettingKey.BLOCKED_USERS, new HashMap(AppUtils.blockedUsers));
	}

	/**
	 * Keys are user IDs and values timestamps. Keys that parse to 0, including unparseable ones,
	 * are skipped, so only positive IDs enter the Integer-keyed map.
	 */
	public static void loadLastFollowingCheck() {
		HashMap map = readMap(SettingKey.LAST_FOLLOWING_CHECK);
		AppUtils.lastFollowingChecks.clear();
		for (String key : (Set<String>)map.keySet()) {
			int userID = AppUtils.parseIntInRange(key, 0, 0, Integer.MAX_VALUE);
			long timestamp = AppUtils.parseLongInRange((String)map.get(key), 0, 0, Long.MAX_VALUE);
			if (userID > 0) {
				AppUtils.lastFollowingChecks.put(userID, timestamp);
			}
		}
	}

	public static void saveLastFollowingCheck() {
		HashMap map = new HashMap();
		for (int userID : (Set<Integer>)AppUtils.lastFollowingChecks.keySet()) {
			String userIDStr = "" + userID;
			// The map's Integer keys are turned back into strings, since the file holds only
			// strings.
			String timestampStr = "" + AppUtils.lastFollowingChecks.get(userID);
			map.put(userIDStr, timestampStr);
		}
		saveAsync(SettingKey.LAST_FOLLOWING_CHECK, map);
	}

	/**
	 * Stored as IDs joined by "::"; empty pieces are skipped, so an absent or empty value gives an
	 * empty set, each ID mapping to 1.
	 */
	public static void loadLikedStories() {
		HashMap map = readMap(SettingKey.LIKED_STORIES);
		String likesStr = map.containsKey("likedStories") ? (String)map.get("likedStories") : "";

		AppUtils.likedStories.clear();
		String[] likes = likesStr.split("::");
		for (String like : likes) {
			if (like.length() > 0) {
				AppUtils.likedStories.put(like, 1);
			}
		}
	}

	public static void saveLikedStories() {
		HashMap map = new HashMap();

		Iterator it = AppUtils.likedStories.entrySet().iterator();
		ArrayList items = new ArrayList();
		while (it.hasNext()) {
			String newItem = (String)((Map.Entry)it.next()).getKey();
			if (newItem.length() > 0) {
				items.add(newItem);
			}
		}

		// An empty set joins to "", which readMap drops as an empty value, so the next load again
		// starts from an empty set.
		String str = TextUtils.join("::", items);
		map.put("likedStories", str);
		saveAsync(SettingKey.LIKED_STORIES, map);
	}

	public static void loadProPlusUpgrade() {
		HashMap map = readMap(SettingKey.PRO_PLUS_UPGRADE);
		String paidVersion = map.containsKey("paid_version") ? (String)map.get("paid_version") : "";
		// Only the value "1" enables the paid version; a missing key or any other text disables
		// it.
		if (paidVersion.equalsIgnoreCase("1")) {
			AppUtils.paidVersion = true;
		} else {
			AppUtils.paidVersion = false;
		}
	}

	public static void saveProPlusUpgrade() {
		HashMap map = new HashMap();
		map.put("paid_version", AppUtils.paidVersion ? "1" : "0");
		saveAsync(SettingKey.PRO_PLUS_UPGRADE, map);
	}

	/**
	 * Any parse failure resets all five values to 0, not only the bad one. The stored key is
	 * spelled "lastMiliSecond" on both the load and the save side, and changing either side alone
	 * would lose the value.
	 */
	public static void loadRatingParameters() {
		HashMap map = readMap(SettingKey.RATING_PARAMETERS);
		try {
			AppUtils.startCount = map.containsKey("startCount") ? Integer.parseInt((String)map.get("startCount")) : 0;
			AppUtils.lastRatingType = map.containsKey("lastRatingType") ? Integer.parseInt((String)map.get("lastRatingType")) : 0;
			AppUtils.lastRatingVersion = map.containsKey("lastRatingVersion") ? Integer.parseInt((String)map.get("lastRatingVersion")) : 0;
			AppUtils.lastMilliSecond = map.containsKey("lastMiliSecond") ? Long.parseLong((String)map.get("lastMiliSecond")) : 0;
			AppUtils.lastRatingTime = map.containsKey("lastRatingTime") ? Long.parseLong((String)map.get("lastRatingTime")) : 0;
		} catch (Exception e) {
			AppUtils.startCount = 0;
			AppUtils.lastRatingType = 0;
			AppUtils.lastRatingVersion = 0;
			AppUtils.lastMilliSecond = 0;
			AppUtils.lastRatingTime = 0;
		}
	}

	public static void saveRatingParameters() {
		HashMap map = new HashMap();
		map.put("startCount", Integer.toString(AppUtils.startCount));
		map.put("lastRatingType", Integer.toString(AppUtils.lastRatingType));
		map.put("lastRatingVersion", Integer.toString(AppUtils.lastRatingVersion));
		map.put("lastMiliSecond", Long.toString(AppUtils.lastMilliSecond));
		map.put("lastRatingTime", Long.toString(AppUtils.lastRatingTime));
		saveAsync(SettingKey.RATING_PARAMETERS, map);
	}

	/**
	 * Rules come only from the bundled resource; none are read from settings files.
	 */
	public static void loadRulesFromResource() {
		String configFileContent = AppUtils.readResource(ResourceFile.rules);
		parseVersionedRules(configFileContent);
	}

	/**
	 * A "version:" line stores its remainder under "version". A header ":type:key:" opens a
	 * section: ":::" or ":general::" gives "general", ":cta:price:" gives "cta:price", and
	 * ":price::" gives "price". Following lines are kept only if they contain "---" and are joined
	 * with newlines under the open section. Lines before the first header are ignored.
	 */
	public static void parseVersionedRules(String content) {
		AppUtils.versionedRules.clear();

		String[] lines = content.split("\n");

		String lastType = "";
		Pattern typePattern = Pattern.compile("^:([^:]*?):([^:]*?):");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("version:")) {
				String version = lines[i].replace("version:", "");
				AppUtils.versionedRules.put("version", "" + version);
			}
			Matcher matcher = typePattern.matcher(lines[i]);
			if (matcher.find()) {
				String type = matcher.group(1);
				String key = matcher.group(2);
				if (type.isEmpty() && key.isEmpty()) {
					type = "general";
				} else if (!key.isEmpty()) {
					type = type + ":" + key;
				}
				lastType = type;
			} else if (!lastType.isEmpty()) {
				if (lines[i].contains("---")) {
					String rulesStr = (AppUtils.versionedRules.containsKey(lastType)) ? (String)AppUtils.versionedRules.get(lastType) : "";
					if (!rulesStr.isEmpty()) {
						rulesStr += "\n";
					}
					rulesStr += lines[i];
					AppUtils.versionedRules.put(lastType, rulesStr);
				}
			}
		}
	}

	/**
	 * Joins, in order, the lines of the ruleType section, those of the categoryCode:ruleType
	 * section, then a ":general:" marker with the general section. For codes starting with "zip",
	 * lines containing "price" in any case are left out of the first two parts but not the general
	 * part. With no matching sections the result is "".
	 */
	public static String getRules(String categoryCode, String ruleType) {
		HashMap rules = AppUtils.versionedRules;
		ArrayList lines = new ArrayList();
		if (rules.containsKey(ruleType)) {
			for (String line : ((String)rules.get(ruleType)).split("\n")) {
				// price rules are skipped for free-stuff categories
				if (!categoryCode.startsWith("zip") || !line.toLowerCase().contains("price")) {
					lines.add(line);
				}
			}
		}
		String categoryKey = categoryCode + ":" + ruleType;
		if (rules.containsKey(categoryKey)) {
			for (String line : ((String)rules.get(categoryKey)).split("\n")) {
				if (!categoryCode.startsWith("zip") || !line.toLowerCase().contains("price")) {
					lines.add(line);
				}
			}
		}
		if (rules.containsKey("general")) {
			lines.add(":general:");
			String[] generalLines = ((String)rules.get("general")).split("\n");
			for (int i = 0; i < generalLines.length; i++) {
				lines.add(generalLines[i]);
			}
		}
		return TextUtils.join("\n", lines);
	}

	/**
	 * Only keys that are present overwrite the current values; absent ones leave the AppUtils
	 * fields unchanged.
	 */
	public static void loadPostGenderPrefs() {
		HashMap map = readMap(SettingKey.POST_GENDER_PREFS);
		if (map.containsKey("gender_self")) {
			AppUtils.genderSelf = (String)map.get("gender_self");
		}
		if (map.containsKey("gender_other")) {
			AppUtils.genderOther = (String)map.get("gender_other");
		}
		if (map.containsKey("dating_ready")) {
			AppUtils.datingReady = "1".equals(map.get("dating_ready"));
		}
	}

	public static void savePostGenderPrefs() {
		HashMap map = new HashMap();
		map.put("gender_self", AppUtils.genderSelf);
		map.put("gender_other", AppUtils.genderOther);
		map.put("dating_ready", AppUtils.datingReady ? "1" : "0");
		saveAsync(SettingKey.POST_GENDER_PREFS, map);
	}

	public static void loadOneDayPass() {
		HashMap map = readMap(SettingKey.ONE_DAY_PASS);
		// Defaults to 0 when absent.
		AppUtils.oneDayPassExpiration = map.containsKey("one_day_pass_expiration") ? AppUtils.parseLongInRange((String)map.get("one_day_pass_expiration"), 0, 0, Long.MAX_VALUE) : 0;
	}

	public static void saveOneDayPass() {
		HashMap map = new HashMap();
		map.put("one_day_pass_expiration", "" + AppUtils.oneDayPassExpiration);
		saveAsync(SettingKey.ONE_DAY_PASS, map);
	}

	public static void loadPhotoUploadPurchase() {
		HashMap map = readMap(SettingKey.PHOTO_UPLOAD_PURCHASE);
		// Only a stored "1" counts as purchased.
		AppUtils.photoUploadPurchased = map.containsKey("photo_upload_purchase") && "1".equals(map.get("photo_upload_purchase"));
	}

	public static void savePhotoUploadPurchase() {
		HashMap map = new HashMap();
		map.put("photo_upload_purchase", "" + (AppUtils.photoUploadPurchased ? "1" : "0"));
		saveAsync(SettingKey.PHOTO_UPLOAD_PURCHASE, map);
	}

	/**
	 * Each field is overwritten only when its key exists, and statusLoaded is set only when a
	 * status level was stored. Unparseable numbers fall back to -1.
	 */
	public static void loadPenguinsStatus() {
		HashMap map = readMap(SettingKey.CPRO_PENGUINS_STATUS);
		if (map.containsKey("statusLevel")) {
			AppUtils.statusLevel = AppUtils.parseIntInRange((String)map.get("statusLevel"), -1, -1, Integer.MAX_VALUE);
			AppUtils.statusLoaded = true;
		}
		if (map.containsKey("lastStatusCheckTimestamp")) {
			AppUtils.lastStatusCheckTimestamp = AppUtils.parseLongInRange((String)map.get("lastStatusCheckTimestamp"), -1, -1, Long.MAX_VALUE);
		}
		if (map.containsKey("stat_records")) {
			AppUtils.statRecords = (String)map.get("stat_records");
		}
		if (map.containsKey("stat_rules")) {
			AppUtils.statRules = (String)map.get("stat_rules");
		}
		if (map.containsKey("statusOfUserId")) {
			AppUtils.statusOfUserId = (String)map.get("statusOfUserId");
		}
	}

	public static void savePenguinsStatus() {
		HashMap map = new HashMap();
		map.put("statusLevel", "" + AppUtils.statusLevel);
		map.put("lastStatusCheckTimestamp", "" + AppUtils.lastStatusCheckTimestamp);
		map.put("stat_records", "" + AppUtils.statRecords);
		map.put("stat_rules", "" + AppUtils.statRules);
		map.put("statusOfUserId", "" + AppUtils.statusOfUserId);
		saveAsync(SettingKey.CPRO_PENGUINS_STATUS, map);
	}

	/**
	 * Resets the status fields in memory only, with -1 for the level and the check timestamp.
	 */
	public static void resetPenguinsStatus() {
		AppUtils.statusOfUserId = "";
		AppUtils.statRecords = "";
		AppUtils.statRules = "";
		AppUtils.lastStatusCheckTimestamp = -1;
		AppUtils.statusLevel = -1;
	}

	public static void loadStatsParameters() {
		HashMap map = readMap(SettingKey.STATS_PARAMETERS);
		// The event log is kept as one string and is empty when nothing is stored.
		EventRecorder.eventLog = map.containsKey("active_stats") ? (String)map.get("active_stats") : "";
	}

	public static void saveStatsParameters() {
		final String eventLogStr = EventRecorder.eventLog;
		HashMap map = new HashMap();
		map.put("active_stats", eventLogStr);
		saveAsync(SettingKey.STATS_PARAMETERS, map);
	}

	public static void loadPurchasingParameters() {
		HashMap map = readMap(SettingKey.CPRO_PURCHASING_PARAMETERS);
		if (map.containsKey("currencyType")) {
			// Only the currency type is read from this group, defaulting to 0 for unparseable
			// text.
			AppUtils.currencyType = AppUtils.parseIntInRange((String)map.get("currencyType"), 0, 0, Integer.MAX_VALUE);
		}
	}

	public static void loadCpAccount() {
		HashMap map = readMap(SettingKey.CP_ACCOUNT);
		if (map.containsKey("cpAccountId")) {
			AppUtils.cpAccountId = (String)map.get("cpAccountId");
		}
		if (map.containsKey("doNotShowPostingConvenienceFeeWarning")) {
			// Only a stored "1" hides the warning; any other stored value shows it.
			AppUtils.hideConvenienceFeeWarning = ((String)map.get("doNotShowPostingConvenienceFeeWarning")).equals("1");
		}
	}

	public static void saveCpAccount() {
		HashMap map = new HashMap();
		map.put("cpAccountId", AppUtils.cpAccountId);
		map.put("doNotShowPostingConvenienceFeeWarning", AppUtils.hideConvenienceFeeWarning ? "1" : "0");
		saveAsync(SettingKey.CP_ACCOUNT, map);
	}

	public static void loadCproAccount() {
		HashMap map = readMap(SettingKey.CPRO_ACCOUNT);
		if (map.containsKey("device_id")) {
			AppUtils.deviceId = (String)map.get("device_id");
		}
	}

	public static void saveCproAccount() {
		HashMap map = new HashMap();
		map.put("device_id", AppUtils.deviceId);
		saveAsync(SettingKey.CPRO_ACCOUNT, map);
	}

	/**
	 * Installs a new SessionInfo and blanks it with resetSession before applying stored values, so
	 * absent keys end up empty or 0 rather than keeping earlier values. Code that still holds the
	 * previous SessionInfo object keeps seeing the old fields.
	 */
	public static void loadSession() {
		HashMap map = readMap(SettingKey.CPRO_SESSION);

		AppUtils.session = new SessionInfo();
		resetSession();

		if (map.containsKey("session_id")) {
			AppUtils.session.sessionId = (String)map.get("session_id");
		}
		if (map.containsKey("session_id_timestamp")) {
			AppUtils.session.sessionIdTimestamp = AppUtils.parseLongInRange((String)map.get("session_id_timestamp"), 0, 0, Long.MAX_VALUE);
		}
		if (map.containsKey("user_id")) {
			AppUtils.session.userId = (String)map.get("user_id");
		}
		if (map.containsKey("full_name")) {
			AppUtils.session.fullName = (String)map.get("full_name");
		}
		if (map.containsKey("username")) {
			AppUtils.session.username = (String)map.get("username");
		}
		if (map.containsKey("password")) {
			AppUtils.session.password = (String)map.get("password");
		}
		if (map.containsKey("email")) {
			AppUtils.session.email = (String)map.get("email");
		}
		if (map.containsKey("city_state")) {
			AppUtils.session.cityState = (String)map.get("city_state");
		}
		if (map.containsKey("email_validated")) {
			AppUtils.session.emailValidated = AppUtils.parseIntInRange((String)map.get("email_validated"), 0, 0, Integer.MAX_VALUE);
		}
		if (map.containsKey("has_photo")) {
			AppUtils.session.hasPhoto = AppUtils.parseIntInRange((String)map.get("has_photo"), 0, 0, Integer.MAX_VALUE);
		}
		if (map.containsKey("has_selfie")) {
			AppUtils.session.hasSelfie = AppUtils.parseIntInRange((String)map.get("has_selfie"), 0, 0, Integer.MAX_VALUE);
		}
		if (map.containsKey("key")) {
			AppUtils.session.key = (String)map.get("key");
		}
	}

	/**
	 * Writes every session field; empty strings are dropped by readMap and come back as "" through
	 * resetSession in loadSession, so the round trip matches.
	 */
	public static void saveSession() {
		HashMap map = new HashMap();
		map.put("session_id", AppUtils.session.sessionId);
		map.put("session_id_timestamp", "" + AppUtils.session.sessionIdTimestamp);
		map.put("user_id", AppUtils.session.userId);
		map.put("full_name", AppUtils.session.fullName);
		map.put("username", AppUtils.session.username);
		map.put("password", AppUtils.session.password);
		map.put("email", AppUtils.session.email);
		map.put("city_state", AppUtils.session.cityState);
		map.put("email_validated", "" + AppUtils.session.emailValidated);
		map.put("has_photo", "" + AppUtils.session.hasPhoto);
		map.put("has_selfie", "" + AppUtils.session.hasSelfie);
		map.put("key", AppUtils.session.key);
		saveAsync(SettingKey.CPRO_SESSION, map);
	}

	public static void loadSearchParameters() {
		// Empties the previous map object, in case other code holds it, before replacing the
		// reference with the freshly read one.
		AppUtils.searchParameters.clear();
		AppUtils.searchParameters = readMap(SettingKey.SEARCH_PARAMETERS);
	}

	public static void saveSearchParameters() {
		// Passes the live map; its contents are read when the write runs, possibly later on
		// another thread.
		saveAsync(SettingKey.SEARCH_PARAMETERS, AppUtils.searchParameters);
	}

	public static void loadSearchCounters() {
		AppUtils.searchCounter = 0;
		HashMap map = readMap(SettingKey.SEARCH_CNTR);
		// Every counter and timestamp in this group defaults to 0 when absent or unparseable.
		AppUtils.searchCounter = map.containsKey("counter") ? AppUtils.parseIntInRange((String)map.get("counter"), 0, 0, Integer.MAX_VALUE) : 0;

		AppUtils.askToPayInCoinsCounter = map.containsKey("askToPayInCproCoinsCounter") ? AppUtils.parseIntInRange((String)map.get("askToPayInCproCoinsCounter"), 0, 0, Integer.MAX_VALUE) : 0;
		AppUtils.lastMoneyBackAlertTimestamp = map.containsKey("lastMoneyBackAlertTimestamp") ? AppUtils.parseLongInRange((String)map.get("lastMoneyBackAlertTimestamp"), 0, 0, Long.MAX_VALUE) : 0;
		AppUtils.moneyBackAlertsShown = map.containsKey("nMoneyBackAlertsShown") ? AppUtils.parseIntInRange((String)map.get("nMoneyBackAlertsShown"), 0, 0, Integer.MAX_VALUE) : 0;
		AppUtils.lastSellSomethingAlertTimestamp = map.containsKey("lastSellSomethingAlertTimestamp") ? AppUtils.parseLongInRange((String)map.get("lastSellSomethingAlertTimestamp"), 0, 0, Long.MAX_VALUE) : 0;
		AppUtils.lastReLoginTimestamp = map.containsKey("lastReLoginTimestamp") ? AppUtils.parseLongInRange((String)map.get("lastReLoginTimestamp"), 0, 0, Long.MAX_VALUE) : 0;
	}

	public static void saveSearchCounters() {
		// The initializer reads the AppUtils fields while the map is built on the calling thread,
		// so the saved values are those at call time.
		saveAsync(SettingKey.SEARCH_CNTR, new HashMap() {{
			put("counter", "" + AppUtils.searchCounter);

			put("askToPayInCproCoinsCounter", "" + AppUtils.askToPayInCoinsCounter);
			put("lastMoneyBackAlertTimestamp", "" + AppUtils.lastMoneyBackAlertTimestamp);
			put("nMoneyBackAlertsShown", "" + AppUtils.moneyBackAlertsShown);
			put("lastSellSomethingAlertTimestamp", "" + AppUtils.lastSellSomethingAlertTimestamp);
			put("lastReLoginTimestamp", "" + AppUtils.lastReLoginTimestamp);
		}});
	}

	public static void saveSearchAgents() {
	}

	public static void saveActiveFavorites() {
		saveAsync(SettingKey.CPRO_ACTIVE_FAVORITES, AppUtils.activeFavorites);
	}

	public static void loadActiveFavorites() {
		// The map read from storage becomes the live favorites map, and saveActiveFavorites writes
		// that same object.
		AppUtils.activeFavorites = readMap(SettingKey.CPRO_ACTIVE_FAVORITES);
	}

	public static void loadSavedSearches() {
		HashMap map = readMap(SettingKey.CPRO_SAVED_SEARCHES);
		// The list is cleared first, so loading replaces the saved searches rather than adding to
		// them.
		AppUtils.savedSearches.clear();

		if (map.containsKey("cpro_saved_searches")) {
			String str = (String)map.get("cpro_saved_searches");
			// Entries are split on "_!_::#" and fields on "#!=!#". saveSavedSearches writes ten
			// fields: the eighth is the notifier flag, and the last two are ignored here. Entries with fewer than nine fields are
			// skipped.
			String[] entries = str.split("_!_::#");
			for (int i = 0; i < entries.length; i++) {
				String[] parts = entries[i].split("#!=!#");
				if (parts.length >= 9) {
					SavedSearch newSearch = new SavedSearch();
					newSearch.name = parts[0];
					newSearch.query = parts[1];
					newSearch.createdAt = AppUtils.parseLongInRange(parts[2], 0, 0, Long.MAX_VALUE);
					newSearch.updatedAt = AppUtils.parseLongInRange(parts[3], 0, 0, Long.MAX_VALUE);
					newSearch.lastCheckedAt = AppUtils.parseLongInRange(parts[4], 0, 0, Long.MAX_VALUE);
					newSearch.resultCount = AppUtils.parseIntInRange(parts[5], 0, 0, Integer.MAX_VALUE);
					newSearch.lastResultId = parts[6];
					newSearch.isNotifier = "1".equals(parts[7]);
					AppUtils.savedSearches.add(newSearch);
				}
			}
		}
	}

	/**
	 * Encodes each search as its fields joined by "#!=!#" and joins the searches with "_!_::#". A
	 * name or query containing either token would shift the fields on load. An empty list is saved
	 * as "", which readMap drops, so loading yields an empty list.
	 */
	public static void saveSavedSearches() {
		final ArrayList encodedSearches = new ArrayList();
		for (int i = 0; i < AppUtils.savedSearches.size(); i++) {
			SavedSearch sSearch = (SavedSearch)AppUtils.savedSearches.get(i);
			String enc = "";
			enc += sSearch.name;
			enc += "#!=!#" + sSearch.query;
			enc += "#!=!#" + ((sSearch.createdAt == 0) ? "0" : sSearch.createdAt);
			enc += "#!=!#" + ((sSearch.updatedAt == 0) ? "0" : sSearch.updatedAt);
			enc += "#!=!#" + ((sSearch.lastCheckedAt == 0) ? "0" : sSearch.lastCheckedAt);
			enc += "#!=!#" + sSearch.resultCount;
			enc += "#!=!#" + sSearch.lastResultId;
			// The notifier flag and two placeholder fields keep the count at ten, above the nine that
			// loadSavedSearches requires.
			enc += "#!=!#" + (sSearch.isNotifier ? "1" : "0");
			enc += "#!=!#0";
			enc += "#!=!#0";
			encodedSearches.add(enc);
		}

		HashMap map = new HashMap();
		map.put("cpro_saved_searches", TextUtils.join("_!_::#", encodedSearches));
		saveAsync(SettingKey.CPRO_SAVED_SEARCHES, map);
	}

	public static void loadAdParameters() {
		HashMap map = readMap(SettingKey.AD_PARAMETERS);
		if (map.containsKey("userAgent")) {
			AppUtils.userAgent = (String)map.get("userAgent");
		}
		if (map.containsKey("returnToSearchCount")) {
			AppUtils.returnToSearchCount = AppUtils.parseIntInRange((String)map.get("returnToSearchCount"), 0, 0, Integer.MAX_VALUE);
		}
	}

	/**
	 * Rebuilds the list from newline-separated "latitude--==::longitude--==::name" lines. Lines
	 * without exactly three parts are skipped, and unparseable coordinates become 0. The list is
	 * then cut from the end to maxCityListSize, keeping the first entries.
	 */
	public static void loadCityList() {
		AppUtils.cityList = new ArrayList<CityEntry>();

		HashMap map = readMap(SettingKey.CPRO_CITY_LIST);
		if (map.containsKey("cityList")) {
			String str = (String)map.get("cityList");
			String[] entries = str.split("\n");
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i];
				String[] parts = entry.split(listSeparator);
				if (parts.length == 3) {
					double lat = AppUtils.parseDoubleInRange(parts[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
					double lng = AppUtils.parseDoubleInRange(parts[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
					String name = parts[2];
					AppUtils.cityList.add(new CityEntry(lat, lng, name));
				}
			}
		}

		while (AppUtils.cityList.size() > AppUtils.maxCityListSize) {
			AppUtils.cityList.remove(AppUtils.cityList.size() - 1);
		}
	}

	public static void saveCityList() {
		String str = "";
		for (int i = 0; i < AppUtils.cityList.size(); i++) {
			CityEntry tmpCE = (CityEntry)AppUtils.cityList.get(i);
			// The doubles are written in Double.toString form through string concatenation, and
			// loadCityList parses them back.
			String line = tmpCE.latitude + listSeparator + tmpCE.longitude + listSeparator + tmpCE.name;
			if (str.length() > 0) {
				// The newline becomes an EOL token in saveSync and a newline again in readMap,
				// which is what loadCityList splits on.
				str += "\n";
			}
			str += line;
		}

		HashMap map = new HashMap();
		map.put("cityList", "" + str);
		saveAsync(SettingKey.CPRO_CITY_LIST, map);
	}

	public static void saveLastMapLocation(LatLngBounds newVal) {
		HashMap map = new HashMap();
		// Stored as "southwest latitude::southwest longitude::northeast latitude::northeast
		// longitude".
		map.put("lastMapLocation", TextUtils.join("::", new String[]{Double.toString(newVal.southwest.latitude), Double.toString(newVal.southwest.longitude), Double.toString(newVal.northeast.latitude), Double.toString(newVal.northeast.longitude)}));
		saveAsync(SettingKey.LAST_MAP_LOCATION, map);
	}

	/**
	 * Loads the settings groups in sequence, marking settingsLoading during the run and
	 * settingsLoaded after it. With no category stored, the "cpro_freestuff" shortcut selects Free
	 * Stuff / "zip". loadSelectedCategory and loadFilteringSettings write into
	 * AppUtils.searchParams before loadGeneralSettingsInto works on that same object.
	 * loadRandomUserId may generate and save a new ID.
	 */
	public static void loadAllSettings() {
		AppUtils.settingsLoading = true;
		AppUtils.settingsLoaded = false;

		SettingsStore.loadCproAccount();

		SettingsStore.loadRulesFromResource();
		SettingsStore.loadAlreadySeenAds();
		SettingsStore.loadSearchCounters();
		SettingsStore.loadSettingsInfo();

		SettingsStore.loadResultsViewType();

		SettingsStore.loadSelectedCities();
		SettingsStore.loadSelectedCategory("cpro_freestuff");
		SettingsStore.loadFilteringSettings();
		SettingsStore.loadGeneralSettingsInto(AppUtils.searchParams);
		SettingsStore.loadProPlusUpgrade();

		SettingsStore.loadAdParameters();
		SettingsStore.loadSearchParameters();

		SettingsStore.loadCpAccount();
		SettingsStore.loadCategoryIndex();
		SettingsStore.loadDeviceLocationInfo();
		SettingsStore.loadCategoryLists();
		SettingsStore.loadSession();
		SettingsStore.loadSavedSearches();
		SettingsStore.loadActiveFavorites();
		SettingsStore.loadPurchasingParameters();
		SettingsStore.loadPenguinsStatus();
		SettingsStore.loadRatingParameters();
		SettingsStore.loadStatsParameters();
		SettingsStore.loadCoinEarningTimestamps();
		SettingsStore.loadCityList();
		SettingsStore.loadPostGenderPrefs();

		SettingsStore.loadOneDayPass();
		SettingsStore.loadPhotoUploadPurchase();
		SettingsStore.loadFollowing();
		SettingsStore.loadBlockedUsers();
		SettingsStore.loadLikedStories();
		SettingsStore.loadLastFollowingCheck();
		SettingsStore.loadRandomUserId();

		if (AppUtils.initializationFlags == null) {
			AppUtils.initializationFlags = new ArrayList<String>();
		}
		// The flag is added only after every loader has returned, so isSessionInitialized stays
		// false throughout the load.
		AppUtils.initializationFlags.add("was_initialized");

		AppUtils.settingsLoaded = true;
		AppUtils.settingsLoading = false;
	}

	/**
	 * Does nothing; calling it loads this class (and its static state) before the settings load.
	 */
	public static void noOp() {
	}

	/**
	 * True once any flag has been added to initializationFlags.
	 */
	public static boolean isSessionInitialized() {
		return (AppUtils.initializationFlags != null && AppUtils.initializationFlags.size() > 0);
	}

	private static void loadAllAsync() {
		loadAllSettings();
	}

	/**
	 * Synchronized on the class, so two callers cannot both start a load. Returns false when it
	 * starts one, and true otherwise, including while an earlier load is still running. A true
	 * result therefore does not by itself mean settings are loaded; settingsLoaded tells the two
	 * cases apart.
	 */
	public static synchronized boolean ensureInitialized() {
		if (!isSessionInitialized() && !AppUtils.settingsLoading) {
			// Set before the thread starts and while the class lock is held, so the next caller
			// already sees a load in progress.
			AppUtils.settingsLoading = true;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					loadAllAsync();
				}
			});
			t.start();
			return false;
		}
		return true;
	}

	public static void saveCategorySelectorState(String state) {
		HashMap map = new HashMap();
		map.put("categorySelectorState", state);
		saveAsync(SettingKey.CATEGORY_SELECTOR_STATE, map);
	}

	/**
	 * Returns "" when nothing is stored, including when an empty state was saved.
	 */
	public static String loadCategorySelectorState() {
		HashMap map = readMap(SettingKey.CATEGORY_SELECTOR_STATE);
		String state = "";
		if (map.containsKey("categorySelectorState")) {
			state = (String) map.get("categorySelectorState");
		}
		return state;
	}

	public static void saveBookmarkedQueries(String queries) {
		HashMap map = new HashMap();
		map.put("bookmarkedQueries", queries);
		saveAsync(SettingKey.BOOKMARKED_QUERIES, map);
	}

	/**
	 * Returns "" when no bookmarked queries are stored.
	 */
	public static String loadBookmarkedQueries() {
		HashMap map = readMap(SettingKey.BOOKMARKED_QUERIES);
		String queries = "";
		if (map.containsKey("bookmarkedQueries")) {
			queries = (String)map.get("bookmarkedQueries");
		}
		return queries;
	}

	/**
	 * Turns "name=value" pairs into "name,value1,value2" strings. Trace "&a=x::y,&b=[1,2]z": the
	 * leading "&" goes, ",&" becomes "&", "a=x::y" gives "a,x,y", and in "b=[1,2]z" the bracket
	 * contents become "1__2" plus the tail, giving "b,1__2z,". Brackets are rewritten only when
	 * something follows "]", so "b=[1,2]" keeps its comma. Text after a second "=" is dropped,
	 * since only parts[1] is used.
	 */
	public static ArrayList parseQueryParams(String queryStr) {
		if (queryStr.startsWith("&")) {
			queryStr = queryStr.substring(1);
		}

		// Treat ",&" the same as a plain "&" separator:
		queryStr = queryStr.replaceAll(",&", "&");

		String[] params = queryStr.split("&");
		for (int i = 0; i < params.length; i++) {
			String[] parts = params[i].split("=");
			String key = parts[0];
			String value1 = "";
			String value2 = "";
			if (parts.length > 1) {
				value1 = parts[1];
				int left = value1.indexOf("[");
				int right = value1.indexOf("]");
				if (left != -1 && right != -1 && left < right && right < value1.length() - 1) { // some data has a comma and we are going to replace it with "__"
					value1 = value1.substring(left + 1, right).replaceAll(",", "__").replaceAll("::", "##") + value1.substring(right + 1);
				}
				if (value1.contains("::")) {
					parts = value1.split("::");
					value1 = parts[0];
					value2 = (parts.length > 1) ? parts[1] : "";
				}
			}
			params[i] = key + "," + value1 + "," + value2;
		}
		return new ArrayList<String>(Arrays.asList(params));
	}

	/**
	 * Returns the first non-empty value whose name before "=" equals property exactly, cut at its
	 * first "::". A null source reads the string stored under tag in AppUtils.searchParameters.
	 * Example: property "sort" in "&sort=date::desc&q=car" gives "date"; no match gives "".
	 */
	public static String extractParamValue(String property, String tag, String source) {
		if (source == null) {
			source = AppUtils.searchParameters.containsKey(tag) ? (String)AppUtils.searchParameters.get(tag) : "";
		}
		if (source.startsWith("&")) {
			source = source.substring(1);
		}
		String[] parts = source.split("&");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].contains("=") && parts[i].contains(property)) {
				String[] pair = parts[i].split("=");
				if (pair[0].equals(property) && pair.length > 1 && !pair[1].isEmpty()) {
					return pair[1].split("::")[0];
				}
			}
		}
		return "";
	}

	/**
	 * Reads tab-separated lines from the bundled category index and keeps only those with exactly
	 * four fields. categoryIndex maps the first field to the other three joined by tabs, with a
	 * later duplicate key replacing an earlier one. categorySearchIndex gets the lower-cased key
	 * with the whole line.
	 */
	public static void loadCategoryIndex() {
		AppUtils.categoryIndex.clear();

		String content = AppUtils.readResource(ResourceFile.categoryIndex);
		String[] lines = content.split("\n");
		for (String line : lines) {
			String[] pair = line.split("\t");
			if (pair.length != 4) {
				continue;
			}
			String key = pair[0];
			String val = pair[1] + "\t" + pair[2] + "\t" + pair[3];
			AppUtils.categoryIndex.put(key, val);
			AppUtils.categorySearchIndex.add(key.toLowerCase(), line);
		}
	}

	/**
	 * Removes everything up to and including the first "---", provided at least one character
	 * precedes it: "fav---1234" gives "1234", "a---b---c" gives "b---c", and "---1234" stays
	 * unchanged.
	 */
	public static String removeMarkerPrefix(String adID) {
		return adID.replaceAll("^(.+?)\\-\\-\\-", "");
	}
}
