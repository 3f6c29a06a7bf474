/*
 * Holds one search: place name, coordinates, category, category key, query text and the request
 * parameter map, plus an optional list of alternate places. It is built either from a city and
 * per-key override parameters, which derives params through buildParams, or by parsing the string
 * serialize() produces. serializeLocations fills locationsData from AppUtils.selectedCities,
 * selectLocation copies one entry into the current place, and copyParams hands out the map for
 * posting.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import app.res.Category;
import app.res.CityEntry;
import app.res.SearchParams;
import talmelia.pro.library.FilterState;
import talmelia.pro.library.commons.AppGlobals;

public class LocationQuery {
    public String name = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    /**
     * Raw map that holds String keys and String values; the casts in copyParams and serialize rely
     * on this.
     */
    public HashMap params = new HashMap<String,String>();
    public String query = "";
    public String category = "";
    public String key = "";
    public String urlParams = "";
    public String locationsData = "";
    // the search endpoint the results screen posts copyParams() to
    public String url = "https://" + AppUtils.apiHost + "/s/search.x";

    /**
     * These separators contain no regex metacharacters, so String.split treats them literally. No
     * stored value may contain them, or parsing misaligns the fields.
     */
    public String fieldSeparator = "=_=:=";
    public String locationSeparator = ";__=;";
    public String pairSeparator = ":__:";

    /**
     * Field order follows serialize(): 0 version, 1 name, 2 "lat,lng", 3 location tag (ignored), 4
     * param pairs, 5 placeholder, 6 urlParams, 7 query, 8 key, 9 category, 10 locationsData, 11
     * "EOF". The trailing "EOF" stops split from dropping an empty locationsData.
     */
    public LocationQuery(String data) {
        String values[] = data.split(fieldSeparator);

        name = "";
        latitude = 0.0;
        longitude = 0.0;
        params = new HashMap<String,String>();
        query = "";
        category = "";
        key = "";

        // Input with fewer than 10 fields keeps the empty defaults.
        if (values.length >= 10) {
            name = values[1];
            latitude = 0.0;
            longitude = 0.0;

            // For example, "40.5,-73.9" gives both coordinates. Any other number of parts leaves
            // 0.0, 0.0.
            String[] ul = values[2].split(",");
            if (ul.length == 2) {
                latitude = AppUtils.parseDouble(ul[0], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
                longitude = AppUtils.parseDouble(ul[1], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
            }

            String paramData = values[4];
            urlParams = values[6];

            query = values[7];
            key = values[8];
            category = values[9];

            params.clear();

            // Params are restored directly from the stored pairs rather than rebuilt from
            // urlParams. Pairs with an empty key or value are dropped.
            String pairEntries[] = paramData.split(locationSeparator);
            for (int i = 0; i < pairEntries.length; i++) {
                String kv[] = pairEntries[i].split(pairSeparator);
                if ((kv.length == 2) &&
                    (kv[0].length() > 0) && (kv[1].length() > 0))
                    params.put(kv[0], kv[1]);
            }
        }
        locationsData = (values.length >= 11)?values[10]:"";
    }

    /**
     * overrideParams, city and baseParams.category must be non-null. Only the override stored
     * under this category's key is used.
     */
    public LocationQuery(CityEntry city, String queryString, SearchParams baseParams, HashMap overrideParams) {
        name = "";
        latitude = 0.0;
        longitude = 0.0;
        params = new HashMap<String,String>();
        query = "";
        category = "";
        key = "";
        urlParams = "";
        locationsData = "";

        name = city.name;
        latitude = city.latitude;
        longitude = city.longitude;
        this.query = queryString;

        category = baseParams.category.code;
        key = AppUtils.categoryKey(category);
        if ((overrideParams.get(key) != null) && (!((String) overrideParams.get(key)).isEmpty()))
            urlParams = (String) overrideParams.get(key);
        else
            urlParams = "";

        // For example, "&f=12&t=3&r=10" becomes "&r=10".
        if (category.equals("zip"))
            urlParams = urlParams.replaceAll("(&[ft]=[0-9]+)", "");

        refreshParams();
    }

    // A search around one of the chosen places, for the current search's category.
    public LocationQuery(FilterState city, String queryString, AppGlobals.SearchSettings settings, HashMap overrideParams) {
        // Only the category of the settings is used; categoryParams wraps it in a fresh
        // SearchParams.
        this((CityEntry) city, queryString, categoryParams(settings), overrideParams);
    }

    private static SearchParams categoryParams(AppGlobals.SearchSettings settings) {
        SearchParams params = new SearchParams();
        params.category = new Category(settings.category.name, settings.category.code);
        return params;
    }

    public void refreshParams() {
        buildParams();
    }

    /**
     * For example, query "pizza", category "res", position 1.5, 2.0 and urlParams "r=10&x=" give
     * q=pizza, c=res, u=1.5,2.0 and r=10. "x=" is dropped, and urlParams entries are applied last,
     * so they can override q, c or u.
     */
    private void buildParams() {
        params.clear();

        if (query.length() > 0)
            params.put("q", query);

        params.put("c", category);
        params.put("u", "" + latitude + "," + longitude);

        if (urlParams.length() == 0)
            return;

        String pairs[] = urlParams.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String parts[] = pairs[i].split("=");
            if ((parts.length == 2) &&
                (parts[0].length() > 0) && (parts[1].length() > 0))
                params.put(parts[0],parts[1]);
        }
    }

    /**
     * Changes only the fields. Call refreshParams afterwards for the "u" parameter to follow the
     * new position.
     */
    public void selectLocation(int index) {
        CityEntry location = getLocation(index);

        latitude = location.latitude;
        longitude = location.longitude;
        name = location.name;
    }

    public CityEntry getLocation(int index) {
        // Without a list, the current place is the only location, whatever the index.
        if ("".equals(locationsData))
            return new CityEntry(latitude, longitude, name);

        String values[] = locationsData.split(locationSeparator);

        CityEntry result;
        // These fixed fallback values are used when the index is out of range or the entry does
        // not have exactly three parts. A malformed number inside a valid entry parses to 0.0
        // instead.
        double lat = 40.7128;
        double lng = -74.006;
        String town = "New York";

        if ((index >= 0)&&(index < values.length)) {
            String f[] = values[index].split(pairSeparator);
            if (f.length == 3) {
                lat = AppUtils.parseDouble(f[0], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
                lng = AppUtils.parseDouble(f[1], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
                town = f[2];
            }
        }

        result = new CityEntry(lat, lng, town);
        return result;
    }

    /**
     * Each entry is written as lat, lng and name joined by pairSeparator, which is the format
     * getLocation reads.
     */
    public void serializeLocations() {
        ArrayList<String> values = new ArrayList<String>();

        for (int i = 0; i < AppUtils.selectedCities.size(); i++) {
            CityEntry location = (CityEntry) AppUtils.selectedCities.get(i);
            values.add("" + location.latitude + pairSeparator + location.longitude + pairSeparator + location.name);
        }
        locationsData = TextUtils.join(locationSeparator, values);
    }

    /**
     * Returns a new map, so callers can change it without touching params.
     */
    public HashMap copyParams() {
        HashMap copy = new HashMap<String,String>();
        for (Object keyObj: params.keySet())
            copy.put((String)keyObj, (String)params.get((String)keyObj));
        return copy;
    }

    /**
     * Counts 1 when there is no list, matching getLocation's single-place fallback.
     */
    public int locationCount() {
        if ("".equals(locationsData))
            return 1;
        else
            return locationsData.split(locationSeparator).length;
    }

    /**
     * Empty values are skipped, and the pair order follows HashMap iteration, so it can differ
     * between runs.
     */
    public String serialize() {
        ArrayList<String> pairs = new ArrayList<String>();
        for (Object keyObj: params.keySet())
            if (((String) params.get((String)keyObj)).length() > 0)
                pairs.add((String)keyObj + pairSeparator + (String) params.get((String)keyObj));

        return "1" + fieldSeparator +
                name + fieldSeparator +
                latitude + "," + longitude + fieldSeparator +
                AppUtils.locationTag + fieldSeparator +
                TextUtils.join(locationSeparator, pairs) + fieldSeparator +
                "unused" + fieldSeparator +
                urlParams + fieldSeparator +
                query + fieldSeparator +
                key + fieldSeparator +
                category + fieldSeparator +
                locationsData + fieldSeparator +
                "EOF";
    }
}
