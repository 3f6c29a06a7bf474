/*
 * Robolectric tests for the screen that shows search results on a map. Each setUp starts the stub
 * back end and clears its request log. It also seeds the geocoder's places and sets the app-wide
 * search state: two cities, the query "bike" and category code "sss". A test then adds postings,
 * starts ResultsOnMap and waits until the feed is read and every listing is geocoded. Assertions
 * read the back end's request log, the static markerIndexes map and the screen's views. tearDown
 * drives the started screen through pause, stop and destroy, then calls
 * MapBrowserTest.forgetSearch before the next test.
 */
package talmelia.pro.library.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackEnd;
import stubs.backend.Store;
import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class ResultsOnMapTest {
    /**
     * Unix time in seconds, fixed once when the class loads; every posting is dated 3600 seconds
     * before it.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // Requests are counted per test in the assertions, so the log must start empty here.
        BackEnd.log.clear();
        // markerIndexes is static and outlives a screen, so markers from an earlier test would be
        // counted without this.
        ResultsOnMap.markerIndexes.clear();
        // What the search screens leave for the map: the places picked, the words typed, the category.
        AppGlobals.searchLocations.clear();
        // The first city is the one searched: the feed tests expect requests under /search/sss/sfo
        // and this name as the screen title.
        AppGlobals.searchLocations.add(MapBrowserTest.city("San Francisco Bay Area", "http://www.craigslist.org/sfo"));
        AppGlobals.searchLocations.add(MapBrowserTest.city("Seattle", "http://www.craigslist.org/sea"));
        AppGlobals.searchQuery = "bike";
        // The category code is the path segment of the feed request, as in /search/sss/sfo.
        AppGlobals.currentCategory = new AppGlobals.Choice("for sale", "sss");
        // The places the geocoder knows.
        place("Mission District", "37.7599", "-122.4148");
        place("Oakland", "37.8044", "-122.2712");
        place("Sacramento", "38.5816", "-121.4944");
        place("Portland", "45.5152", "-122.6784");
    }

    /**
     * Adds a row to the back end's geoPlaces table; an address is found only if its name matches a
     * row.
     */
    static void place(String name, String lat, String lng) {
        Store.add("geoPlaces", "name", name, "lat", lat, "lng", lng);
    }

    /**
     * Category is fixed to "sss" and lat/lng are left blank, so a position can come only from
     * geocoding the place text. An empty place gives nothing to look up: the feed test sends 2
     * geocode requests for 3 postings in the city. An empty price stays empty on the listing.
     */
    static void posting(String id, String area, String title, String price, String place) {
        Store.add("sitePostings", "id", id, "area", area, "category", "sss", "title", title, "price", price,
                "place", place, "lat", "", "lng", "", "date", "" + (NOW - 3600), "photo", "");
    }

    /**
     * Controller of the screen the current test started, static so tearDown can shut it down; null
     * when no screen was started.
     */
    static ActivityController<?> started;

    /** Android starts the screen from its manifest entry. */
    static Activity start() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ResultsOnMap.class.getName());
        // The intent names the class by string, so a null here fails the test when the manifest
        // does not declare the screen.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // setup() takes the activity through create, start and resume before the test goes on.
        started = Robolectric.buildActivity(ResultsOnMap.class, intent).setup();
        return (Activity) started.get();
    }

    /** Leaving the screen ends its geocoding thread. */
    @After
    public void tearDown() {
        if (started != null) started.pause().stop().destroy();
        started = null;
        MapBrowserTest.forgetSearch();
    }

    static int listings(Activity screen) {
        return ((ResultsOnMap) screen).listings.size();
    }

    static boolean allProcessed(Activity screen) {
        // Iterates a copy, so the loop does not fail if the list changes while it is read.
        for (talmelia.pro.library.model.Listing l : new ArrayList<>(((ResultsOnMap) screen).listings)) {
            if (!l.processed) return false;
        }
        return true;
    }

    static Marker markerTitled(String title) {
        // Searches a copy of the marker keys for the same reason; a missing title fails the test
        // with the title in the message.
        for (Marker m : new ArrayList<>(ResultsOnMap.markerIndexes.keySet())) {
            if (m.getTitle().equals(title)) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The search results of the city: the feed is read, each address geocoded and put on the map. */
    static Activity startAndGeocode(int count) {
        Activity screen = start();
        // Waits for exactly count listings first, so allProcessed is not checked on a list that is
        // still empty.
        Waits.until("the results", () -> listings(screen) == count);
        Waits.until("the geocoding", () -> allProcessed(screen));
        // Runs the main looper's pending tasks so work posted to the UI thread after geocoding is
        // done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void aQueryWithAHashIsSentWhole() {
        AppGlobals.searchQuery = "bike #2";
        posting("205", "sfo", "Bike #2", "90", "");
        Activity screen = start();
        Waits.until("the results", () -> listings(screen) == 1);
        // The whole query, hash and text after it, reaches the back end as one value.
        assertEquals("bike #2", MapBrowserTest.requests("/search/sss/sfo").get(0).get("query"));
    }

    @Test
    public void readsTheResultsFeedGeocodesEachAddressAndPutsAMarkerForEach() {
        posting("201", "sfo", "Road bike", "250", "Mission District");
        posting("202", "sfo", "Mountain bike", "600", "Oakland");
        posting("203", "sfo", "Bike lock", "", "");
        posting("204", "sea", "Fixie bike", "300", "Fremont");
        Activity screen = startAndGeocode(3);

        List<BackEnd.Request> sent = MapBrowserTest.requests("/search/sss/sfo");
        assertEquals(1, sent.size());
        assertEquals("bike", sent.get(0).get("query"));
        assertEquals("San Francisco Bay Area", text(screen, R.id.cityTitleTextForMapBrowser));
        assertEquals("3", text(screen, R.id.resultsTextForMapBrowser));
        // A price of "250" is shown with a dollar sign.
        assertEquals("$250", ((ResultsOnMap) screen).listings.get(0).price);
        // the addresses are looked up within the city's box first
        List<BackEnd.Request> geocoded = MapBrowserTest.requests("/maps/api/geocode/xml");
        assertEquals(2, geocoded.size());
        // The bounds value is "south,west|north,east". Each value is 0.75 degrees either side of
        // 37.7749, -122.4194, for example 37.7749 - 0.75 = 37.0249 and -122.4194 + 0.75 =
        // -121.6694.
        String[] box = geocoded.get(0).get("bounds").split("[,|]");
        assertEquals(37.0249, Double.parseDouble(box[0]), 1e-6);
        assertEquals(-123.1694, Double.parseDouble(box[1]), 1e-6);
        assertEquals(38.5249, Double.parseDouble(box[2]), 1e-6);
        assertEquals(-121.6694, Double.parseDouble(box[3]), 1e-6);

        assertEquals(2, ResultsOnMap.markerIndexes.size());
        Marker mission = markerTitled("Road bike");
        assertEquals("Mission District", mission.getSnippet());
        // A marker need only lie within 0.011 degrees of the place's geocoded point.
        assertEquals(37.7599, mission.getPosition().latitude, 0.011);
        assertEquals(-122.4148, mission.getPosition().longitude, 0.011);
        Marker oakland = markerTitled("Mountain bike");
        assertEquals(37.8044, oakland.getPosition().latitude, 0.011);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nextCity).getVisibility());
        // The range of results shown on this page, counted from 1.
        assertEquals("1 to 3", text(screen, R.id.numbers));
    }

    @Test
    public void tapOnAMarkersWindowOpensItsListing() {
        posting("201", "sfo", "Road bike", "250", "Mission District");
        posting("202", "sfo", "Mountain bike", "600", "Oakland");
        Activity screen = startAndGeocode(2);
        GoogleMap map = MapBrowserTest.mapOf(screen);

        // Tapping the info window opens the listing that the marker maps to in markerIndexes.
        map.tapInfoWindowForTest(markerTitled("Mountain bike"));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDisplay.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("inFavorites", true));
        // Index 1 is the second listing, the mountain bike, in feed order.
        assertEquals(1, AppGlobals.listingIndex);
        // The listing URL is built from the city URL, "/sss/" and the posting id, followed by
        // ".html".
        assertEquals("http://www.craigslist.org/sfo/sss/202.html", AppGlobals.listings.get(AppGlobals.listingIndex).url);
        assertEquals("Mountain bike", AppGlobals.listings.get(AppGlobals.listingIndex).title);
    }

    @Test
    public void aFullPageOffersTheNextPageAndBack() {
        // 27 postings make one full page of 25 and a second page of 2.
        for (int i = 0; i < 27; i++) {
            posting("" + (300 + i), "sfo", "Bike " + i, "" + (10 + i), "");
        }
        Activity screen = startAndGeocode(25);
        // A full page shows its count with a plus sign, as more results may follow.
        assertEquals("25+", text(screen, R.id.resultsTextForMapBrowser));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nextResults).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.prevResults).getVisibility());

        screen.findViewById(R.id.nextResults).performClick();
        Waits.until("the next page", () -> listings(screen) == 2);
        Waits.until("the controls", () -> screen.findViewById(R.id.numbers).getVisibility() == View.VISIBLE);
        List<BackEnd.Request> sent = MapBrowserTest.requests("/search/sss/sfo");
        assertEquals(2, sent.size());
        // The next page is asked for with offset s=25, the number of results already shown.
        assertEquals("25", sent.get(1).get("s"));
        assertEquals("Bike 25", ((ResultsOnMap) screen).listings.get(0).title);
        // The second page shows the total 25 + 2 = 27 and the range 26 to 27.
        assertEquals("27", text(screen, R.id.resultsTextForMapBrowser));
        assertEquals("26 to 27", text(screen, R.id.numbers));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prevResults).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nextResults).getVisibility());

        screen.findViewById(R.id.prevResults).performClick();
        Waits.until("the first page", () -> listings(screen) == 25);
        assertEquals(3, MapBrowserTest.requests("/search/sss/sfo").size());
        // Going back to the first page sends an empty offset.
        assertEquals("", MapBrowserTest.requests("/search/sss/sfo").get(2).get("s"));
        assertEquals("Bike 0", ((ResultsOnMap) screen).listings.get(0).title);
    }

    @Test
    public void theBestOfCategoryReadsTheHtmlPage() {
        // This category code switches the screen from the feed to the best-of HTML page, where the
        // query is sent as "q".
        AppGlobals.currentCategory = new AppGlobals.Choice("best of", "!!!");
        posting("201", "sfo", "Road bike", "250", "Mission District");
        posting("205", "sea", "Bike shed", "", "");
        Activity screen = start();
        // Both postings are listed, including the one from the other city.
        Waits.until("the results", () -> listings(screen) == 2);

        List<BackEnd.Request> sent = MapBrowserTest.requests("/about/best/all/");
        assertEquals(1, sent.size());
        assertEquals("bike", sent.get(0).get("q"));
        talmelia.pro.library.model.Listing first = ((ResultsOnMap) screen).listings.get(0);
        // Read from the page, the title carries the price after it; the date reads like "Jan 5
        // 2024".
        assertEquals("Road bike $250", first.title);
        assertEquals("http://www.craigslist.org/sfo/sss/201.html", first.url);
        assertEquals("$250", first.price);
        assertTrue(first.postedDate.matches("[A-Z][a-z]{2} \\d+ 20\\d\\d"));
        assertEquals("", ((ResultsOnMap) screen).listings.get(1).price);
        assertEquals("2", text(screen, R.id.resultsTextForMapBrowser));
    }

    @Test
    public void anAddressIsPlacedOnlyWithinReachOfTheCity() {
        posting("206", "sfo", "Touring bike", "700", "Sacramento");
        posting("207", "sfo", "Cruiser bike", "150", "Portland");
        posting("208", "sfo", "Bike pump", "20", "Nowhere Lane");
        Activity screen = startAndGeocode(3);

        // Sacramento lies outside the city's box but within reach: found by its name and the city's
        assertEquals(1, ResultsOnMap.markerIndexes.size());
        assertEquals(38.5816, markerTitled("Touring bike").getPosition().latitude, 0.011);
        List<String> addresses = new ArrayList<>();
        for (BackEnd.Request r : MapBrowserTest.requests("/maps/api/geocode/xml")) {
            addresses.add(r.get("address"));
        }
        assertEquals(8, addresses.size());
        assertTrue(addresses.contains("Sacramento San Francisco Bay Area"));
        // Portland is found, but too far away, on each of the three tries; an unknown address too
        assertEquals(3, addresses.stream().filter(a -> a.startsWith("Portland")).count());
        assertEquals(3, addresses.stream().filter(a -> a.startsWith("Nowhere Lane")).count());
    }
}
