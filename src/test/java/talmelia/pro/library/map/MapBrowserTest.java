/*
 * Tests the map screen, which shows the current search's postings as grouped markers on a
 * GoogleMap. setUp fills the static search state in AppGlobals with two cities, a query and a
 * category, and puts seven postings in the stub back end's store. Each test starts MapBrowser from
 * its manifest entry and waits for the search reply. It then inspects the screen's markerInfo,
 * mapItems, markers and clusterKey fields, plus BackEnd.log, the requests the stub received.
 * Tapping a marker shows one listing in the bottom panel, lists a place's listings in a grid, or
 * zooms in on a shared marker. tearDown resets the static search state.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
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

import stubs.backend.BackEnd;
import stubs.backend.Store;
import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.FilterState;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class MapBrowserTest {
    /**
     * Taken once when the class loads, in seconds. Every posting is dated three hours before it,
     * which is why the screens show 3 hours ago.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // The stub's request log is cleared so each test's request counts start at zero.
        BackEnd.log.clear();
        // What the search screens leave for the map: the places picked, the words typed, the category.
        AppGlobals.searchLocations.clear();
        AppGlobals.searchLocations.add(city("San Francisco Bay Area", "http://www.craigslist.org/sfo"));
        AppGlobals.searchLocations.add(city("Seattle", "http://www.craigslist.org/sea"));
        AppGlobals.searchQuery = "bike";
        AppGlobals.currentCategory = new AppGlobals.Choice("for sale", "sss");
        // The site's postings: three at one place in the Mission, one in Oakland, one in Daly City,
        // one in Seattle, and one in San Francisco that doesn't match the words.
        posting("101", "sfo", "Road bike", "250", "37.7599", "-122.4148", "800x600");
        posting("102", "sfo", "Kids bike", "40", "37.7601", "-122.4144", "");
        posting("103", "sfo", "Bike rack", "0", "37.7602", "-122.4149", "640x480");
        posting("104", "sfo", "Mountain bike", "600", "37.8044", "-122.2712", "800x600");
        posting("105", "sfo", "Tandem bike", "900", "37.6879", "-122.4702", "");
        // The Seattle posting only appears once the screen moves to the second city.
        posting("106", "sea", "Fixie bike", "300", "47.6062", "-122.3321", "");
        // The sofa does not match bike, so the San Francisco search returns five postings in three
        // places.
        posting("107", "sfo", "Sofa", "100", "37.7700", "-122.4200", "");
    }

    @After
    public void tearDown() {
        forgetSearch();
    }

    /** The search state this test left goes, so later tests start as the app does. */
    static void forgetSearch() {
        AppGlobals.searchLocations.clear();
        AppGlobals.searchQuery = "";
        AppGlobals.currentCategory = new AppGlobals.Choice();
    }

    /**
     * Only the name and url matter here; the screen shows the url without its scheme.
     */
    static FilterState city(String name, String url) {
        FilterState fs = new FilterState(0, 0, name);
        fs.url = url;
        return fs;
    }

    /**
     * Adds one row to the stub's sitePostings table in category sss. lat and lng are decimal
     * degrees passed as strings. A posting with an empty photo field asks for no image, as the
     * grid test checks.
     */
    static void posting(String id, String area, String title, String price, String lat, String lng, String photo) {
        Store.add("sitePostings", "id", id, "area", area, "category", "sss", "title", title, "price", price,
                "lat", lat, "lng", lng, "date", "" + (NOW - 3 * 3600), "photo", photo);
    }

    /** Android starts the screen from its manifest entry. */
    static Activity start() {
        // Resolving the intent through the package manager fails the test if the manifest lacks
        // MapBrowser; setup() then drives the activity to resumed.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MapBrowser.class.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(MapBrowser.class, intent).setup().get();
    }

    /**
     * getMapAsync hands the map over in a callback, so it is stored in a one-element array the
     * lambda can write, and polled until set.
     */
    static GoogleMap mapOf(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map_location_viewer))
                .getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null);
        return map[0];
    }

    /** The marker nearest to a place. */
    static Marker markerNear(Activity screen, double lat, double lng) {
        // Loops over a copy of markerInfo's keys so changes the screen makes to its markers do not
        // disturb the loop. It picks the marker with the smallest plain distance in degrees and
        // fails unless that marker is within 0.01 degrees.
        Marker best = null;
        for (Marker m : new ArrayList<>(((MapBrowser) screen).markerInfo.keySet())) {
            if (best == null || dist(m, lat, lng) < dist(best, lat, lng)) best = m;
        }
        assertTrue(best != null && dist(best, lat, lng) < 0.01);
        return best;
    }

    static int markers(Activity screen) {
        return ((MapBrowser) screen).markerInfo.size();
    }

    /**
     * Plain Euclidean distance on latitude and longitude; it is enough to tell apart places this
     * far apart.
     */
    static double dist(Marker m, double lat, double lng) {
        return Math.hypot(m.getPosition().latitude - lat, m.getPosition().longitude - lng);
    }

    /**
     * The log is read under its own lock, the same one its writers can take while requests are
     * being served.
     */
    static List<BackEnd.Request> requests(String path) {
        List<BackEnd.Request> found = new ArrayList<>();
        synchronized (BackEnd.log) {
            for (BackEnd.Request r : BackEnd.log) {
                if (r.path.equals(path)) found.add(r);
            }
        }
        return found;
    }

    /**
     * Runs the main looper's pending tasks without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheSearchAndPutsItsResultsOnTheMapGroupedByPlace() {
        Activity screen = start();
        MapBrowser activity = (MapBrowser) screen;
        // Five matching postings become three markers: one for the three Mission postings, one in
        // Oakland and one in Daly City.
        Waits.until("markers", () -> markers(screen) == 3);

        // Only the first city is searched at start, once, with the query taken from AppGlobals.
        List<BackEnd.Request> sent = requests("/jsonsearch/sss/sfo");
        assertEquals(1, sent.size());
        assertEquals("bike", sent.get(0).get("query"));
        assertEquals("San Francisco Bay Area", ((TextView) activity.findViewById(R.id.cityTitleTextForMapBrowser)).getText().toString());
        assertEquals("www.craigslist.org/sfo", ((TextView) activity.findViewById(R.id.cityUrlTextForMapBrowser)).getText().toString());
        // the three postings in the Mission come as one place of 3; the others one each
        assertEquals(3, activity.mapItems.size());
        assertEquals(3, activity.mapItems.get(0).count);
        // The Mission marker lies within 0.01 degrees of its three postings, so this spot finds
        // it.
        markerNear(screen, 37.7601, -122.4149);
        markerNear(screen, 37.8044, -122.2712);
        markerNear(screen, 37.6879, -122.4702);
        // one more city to go to
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextCity).getVisibility());
        // The first city has no previous city, so only the next-city button shows.
        assertEquals(View.GONE, activity.findViewById(R.id.prevCity).getVisibility());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Intent nextStarted(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AdDisplay.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void tapOnAListingShowsItInTheBottomPanelWithItsPhotoAndOpensIt() {
        Activity screen = start();
        Waits.until("markers", () -> markers(screen) == 3);
        GoogleMap map = mapOf(screen);

        // Tapping the single Oakland marker shows that posting in the bottom panel and hides the
        // grid. The title line joins price and title with a bullet, and the three-hour-old date
        // reads 3 hours ago.
        map.tapMarkerForTest(markerNear(screen, 37.8044, -122.2712));
        idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomAdHolder).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adsList).getVisibility());
        assertEquals("$600 \u2022 Mountain bike", text(screen, R.id.adTitle));
        assertEquals("3 hours ago", text(screen, R.id.adInfo));
        // The photo loads asynchronously, and exactly one request goes out for posting 104's
        // 600x450 image.
        Waits.until("the photo", () -> screen.findViewById(R.id.photoHolder).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) screen.findViewById(R.id.adPhoto)).getDrawable());
        assertEquals(1, requests("/images/104_600x450.jpg").size());
        // the tapped place becomes a pin with its count
        assertEquals(1, ((MapBrowser) screen).markers.size());

        // The overlay button opens the listing. AppGlobals.listings then holds just that posting
        // at index 0, with a page URL built from the city, the category and the id.
        screen.findViewById(R.id.overlayButton).performClick();
        Intent next = nextStarted(screen);
        assertEquals(1, AppGlobals.listings.size());
        assertEquals(0, AppGlobals.listingIndex);
        assertEquals("http://www.craigslist.org/sfo/sss/104.html", AppGlobals.listings.get(0).url);
        assertEquals("Mountain bike", AppGlobals.listings.get(0).title);
        assertEquals("$600", AppGlobals.listings.get(0).price);
        // the listing screen reads the posting's page
        Robolectric.buildActivity(AdDisplay.class, next).setup();
        Waits.until("the posting's page", () -> AppGlobals.listings.get(0).downloaded);
        assertEquals(1, requests("/sfo/sss/104.html").size());
    }

    @Test
    public void tapOnAPlaceOfSeveralListsThemInAGridWithThumbnailsAndOpensOne() {
        Activity screen = start();
        Waits.until("markers", () -> markers(screen) == 3);
        GoogleMap map = mapOf(screen);

        // Tapping the Mission marker asks for that place's postings with a second search to the
        // same path, carrying the place's key 37.76,-122.41 as cluster.
        map.tapMarkerForTest(markerNear(screen, 37.7601, -122.4145));
        GridView grid = screen.findViewById(R.id.adsList);
        Waits.until("the place's listings", () -> grid.getAdapter().getCount() == 3);

        List<BackEnd.Request> sent = requests("/jsonsearch/sss/sfo");
        assertEquals(2, sent.size());
        assertEquals("37.76,-122.41", sent.get(1).get("cluster"));
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid creates no child rows until it is measured and laid out, here at 320x600.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 600);
        assertEquals("$250 \u2022 Road bike", ((TextView) grid.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals("$40 \u2022 Kids bike", ((TextView) grid.getChildAt(1).findViewById(R.id.description)).getText().toString());
        // A price of 0 gives no price prefix, so Bike rack shows its title alone.
        assertEquals("Bike rack", ((TextView) grid.getChildAt(2).findViewById(R.id.description)).getText().toString());
        assertEquals("3 hours ago", ((TextView) grid.getChildAt(2).findViewById(R.id.time)).getText().toString());
        // the rows shown load their thumbnails; the one without a photo asks for none
        Waits.until("thumbnails", () -> requests("/images/101_600x450.jpg").size() == 1 && requests("/images/103_600x450.jpg").size() == 1);

        // Clicking the second row opens Kids bike, which becomes the only entry in listings.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        nextStarted(screen);
        assertEquals("http://www.craigslist.org/sfo/sss/102.html", AppGlobals.listings.get(0).url);
        assertEquals("Kids bike", AppGlobals.listings.get(0).title);
    }

    @Test
    public void searchAreaPickerAndCityButtonsLoadAnotherCity() {
        Activity screen = start();
        Waits.until("markers", () -> markers(screen) == 3);

        // The city title button opens the area picker, the dialog tagged alert:9, listing both
        // chosen cities; picking item 1 loads Seattle.
        screen.findViewById(R.id.cityTitleButton).performClick();
        idle();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("alert:9");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Seattle", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        idle();

        // Seattle has one matching posting. As the last city it shows only the previous-city
        // button.
        Waits.until("Seattle's marker", () -> markers(screen) == 1);
        assertEquals(1, requests("/jsonsearch/sss/sea").size());
        assertEquals("Seattle", text(screen, R.id.cityTitleTextForMapBrowser));
        markerNear(screen, 47.6062, -122.3321);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prevCity).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nextCity).getVisibility());

        // Going back searches San Francisco again, so that path is now logged twice.
        screen.findViewById(R.id.prevCity).performClick();
        Waits.until("San Francisco's markers", () -> markers(screen) == 3);
        assertEquals(2, requests("/jsonsearch/sss/sfo").size());
        assertEquals("San Francisco Bay Area", text(screen, R.id.cityTitleTextForMapBrowser));
    }

    @Test
    public void placesCloseOnScreenShareAMarkerThatZoomsInWhenTappedAndSplitsOnceSettled() {
        // The cargo bike is close enough to the Mission postings at the starting zoom to share
        // their marker, so there are still three markers.
        posting("108", "sfo", "Cargo bike", "1200", "37.7700", "-122.4300", "");
        Activity screen = start();
        Waits.until("markers", () -> markers(screen) == 3);
        GoogleMap map = mapOf(screen);
        float zoom = map.getCameraPosition().zoom;
        // the camera has been still for a while
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        // The shared marker sits near the mean of its four postings:
        // (37.7599+37.7601+37.7602+37.7700)/4 ≈ 37.7626. Tapping it zooms the camera in by one
        // level and opens no bottom panel.
        map.tapMarkerForTest(markerNear(screen, 37.7626, -122.4183));
        idle();

        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        assertEquals(View.GONE, screen.findViewById(R.id.bottomAdHolder).getVisibility());
        // reclustered at the new zoom once the markers have dropped into place: two places apart
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // At the closer zoom the Mission postings and the cargo bike get separate markers.
        markerNear(screen, 37.7600, -122.4147);
        markerNear(screen, 37.7700, -122.4300);
    }

    @Test
    public void aSearchWithNoResultsShowsTheWholeCountryWithoutMarkers() {
        // No posting matches this query.
        AppGlobals.searchQuery = "piano";
        Activity screen = start();
        // Waiting for clusterKey to be set shows the reply was handled even though no marker will
        // appear.
        Waits.until("the reply", () -> requests("/jsonsearch/sss/sfo").size() == 1 && ((MapBrowser) screen).clusterKey.length() > 0);
        idle();
        GoogleMap map = mapOf(screen);

        assertEquals(0, markers(screen));
        // the default region, kept for the next start
        LatLngBounds shown = ActivityHelper.loadMapBounds(screen);
        assertEquals(-98.017, (shown.southwest.longitude + shown.northeast.longitude) / 2, 0.001);
        assertEquals(34.418, (shown.southwest.latitude + shown.northeast.latitude) / 2, 0.001);
        assertEquals(87.786, shown.northeast.latitude - shown.southwest.latitude, 0.001);
        assertEquals(-98.017, map.getCameraPosition().target.longitude, 0.001);
        // The next-city button still shows, so the user can move on to Seattle.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nextCity).getVisibility());
    }

    @Test
    public void theSearchCarriesTheChosenFilterAndTheCitysOwnSuffix() {
        // The filter suffix adds hasPic=1 to every city's search. The checks below show the city
        // filter adds postal=98101 to Seattle's search only, leaving San Francisco's postal empty.
        AppGlobals.searchOptions.filter.code = "pic";
        AppGlobals.filterSuffixes.put("pic", "&hasPic=1");
        AppGlobals.cityFilter = "city:1:::&postal=98101";
        // These settings are static and tearDown does not reset them, so the finally block
        // restores them even when an assertion fails.
        try {
            Activity screen = start();
            Waits.until("markers", () -> markers(screen) == 3);
            // The next-city button moves the screen on to Seattle.
            screen.findViewById(R.id.nextCity).performClick();
            Waits.until("Seattle's marker", () -> markers(screen) == 1);

            BackEnd.Request sfo = requests("/jsonsearch/sss/sfo").get(0);
            assertEquals("1", sfo.get("hasPic"));
            assertEquals("", sfo.get("postal"));
            BackEnd.Request sea = requests("/jsonsearch/sss/sea").get(0);
            assertEquals("bike", sea.get("query"));
            assertEquals("1", sea.get("hasPic"));
            assertEquals("98101", sea.get("postal"));
        } finally {
            AppGlobals.searchOptions.filter.code = "";
            AppGlobals.filterSuffixes.clear();
            AppGlobals.cityFilter = "";
        }
    }
}
