/*
 * Seeds two saved favourites in the app's shared preferences, loads them into AppGlobals, then
 * opens the favourites screen from home with location permission granted and a GPS fix in Austin.
 * The tests read the rows' title, price, distance and thumbnail, and open one row into the listing
 * screen. They toggle a favourite to see the change queued in AppGlobals.pendingFavoriteChanges
 * with a SyncFavorites broadcast, check that the screen finishes on resume once none remain, and
 * email the list. Each favourite is one string of key:value fields ending in "=_#", stored under
 * its posting id.
 */
package talmelia.pro.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppUtils;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/** The favourites screen, opened from the home screen's favourites button. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * TABLE has lt and lg and ph:1, while BIKE has no lt or lg and ph:0; the first test expects a
     * distance and a thumbnail only on the table's row.
     */
    static final String TABLE = "id:1001=_#ts:1700000000=_#ph:1:localhost=_#tt:Oak table=_#pr:120=_#ct:sss::fua=_#lc:Austin=_#lt:30.31=_#lg:-97.74=_#";
    static final String BIKE = "id:1002=_#ts:1700000500=_#ph:0:localhost=_#tt:Red bike=_#pr:40=_#ct:sss::bia=_#lc:Dallas=_#";
    private Activity favorites;
    private ViewGroup list;

    @Before
    public void setUp() throws Exception {
        Screens.start("30.2672\t-97.7431\tAustin");
        // Both are static maps, emptied so favourites from other tests do not show.
        AppGlobals.favorites.clear();
        AppGlobals.pendingFavoriteChanges.clear();
        // the favourites an earlier session kept on this device
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so loadFavorites below reads the two entries.
        app.getSharedPreferences("cpro_main", Context.MODE_PRIVATE).edit()
                .putString("favorites", new JSONObject().put("1001", TABLE).put("1002", BIKE).toString()).commit();
        ActivityHelper.loadFavorites(app);
        // the back end holds the oak table's photo
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        // The table's photo is stored under its posting id with tag photo1, as a Base64 JPEG of a
        // blank 40 by 30 image.
        stubs.backend.Store.add("postingPhotos", "posting_id", "1001", "tag", "photo1", "jpeg", java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        // the device is in Austin
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = Screens.home();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2672);
        fix.setLongitude(-97.7431);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed once home is running, so the distance on the favourites rows is measured
        // from it.
        shadowOf((android.location.LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        favorites = Screens.clickToOpen(home, R.id.favs);
        list = favorites.findViewById(R.id.favoritesList);
        // The rows are attached after the screen opens, so the test polls until both are there.
        Screens.until("the rows", () -> list.getChildCount() == 2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFavoritesAreListedNewestFirst() {
        // Newest first by ts: 1700000500 (bike) comes before 1700000000 (table).
        assertEquals("Red bike", text(list.getChildAt(0), R.id.titleText));
        assertEquals("$40", text(list.getChildAt(0), R.id.priceText));
        assertEquals("Dallas", text(list.getChildAt(0), R.id.locationText));
        assertEquals("Oak table", text(list.getChildAt(1), R.id.titleText));
        assertEquals("$120", text(list.getChildAt(1), R.id.priceText));
        // From the fix at 30.2672, -97.7431 to 30.31, -97.74 is about 0.043 degrees of latitude,
        // roughly 2.96 miles, shown rounded as 3.
        assertEquals("3 miles \u2022 Austin", text(list.getChildAt(1), R.id.locationText));
        // the photo's host has no ".com": the app asks one of its image hosts for the thumbnail
        View spinner = list.getChildAt(1).findViewById(R.id.thumbnailProgress);
        // The thumbnail loads in the background; the hidden spinner marks that it is done.
        Screens.until("the thumbnail", () -> spinner.getVisibility() != View.VISIBLE);
        assertNotNull(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.thumbnailImage)).getDrawable());
        assertNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.thumbnailImage)).getDrawable());
    }

    @Test
    public void openingOneShowsItsPageInTheListingScreen() {
        list.getChildAt(1).performClick();
        Intent display = shadowOf(favorites).getNextStartedActivity();
        assertEquals("talmelia.pro.library.AdDisplay", display.getComponent().getClassName());
        // The tapped position and the ids in row order are handed over for the listing screen.
        assertEquals(1, display.getIntExtra("iListing", -1));
        assertEquals(java.util.Arrays.asList("1002", "1001"), AppUtils.listingIds);
        Screens.open(display);
        assertEquals(2, AppGlobals.listings.size());
        assertTrue(AppGlobals.listings.get(1).url.endsWith("/l/1001/"));
    }

    @Test
    public void removingAndReAddingQueuesEachChangeForTheSync() {
        List<String> heard = new ArrayList<>();
        // Every SyncFavorites broadcast is recorded so the test can count one per toggle.
        LocalBroadcastManager.getInstance(favorites).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("SyncFavorites"));
        View row = list.getChildAt(0);
        row.findViewById(R.id.favoriteButton).performClick();
        Screens.until("the sync request", () -> heard.size() == 1);
        assertFalse(AppGlobals.favorites.containsKey("1002"));
        // A removal drops the favourite and queues "DELETE:" plus its id under the same key.
        assertEquals("DELETE:1002", AppGlobals.pendingFavoriteChanges.get("1002"));
        // The row stays in the list with an overlay marking it removed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.removedOverlay).getVisibility());
        row.findViewById(R.id.favoriteButton).performClick();
        Screens.until("the second sync request", () -> heard.size() == 2);
        assertEquals(BIKE, AppGlobals.favorites.get("1002"));
        // Adding it back restores the full string and overwrites the queued change with "UPDATE:"
        // plus that string.
        assertEquals("UPDATE:" + BIKE, AppGlobals.pendingFavoriteChanges.get("1002"));
    }

    @Test
    public void theScreenClosesOnResumeOnceEveryFavoriteIsRemoved() {
        // The controller is kept now because opening another screen would replace
        // Screens.lastController.
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = Screens.lastController;
        list.getChildAt(0).findViewById(R.id.favoriteButton).performClick();
        list.getChildAt(1).findViewById(R.id.favoriteButton).performClick();
        Screens.until("the removals", () -> AppGlobals.favorites.isEmpty());
        assertFalse(favorites.isFinishing());
        // Removing the last favourite does not close the screen; the check runs on resume.
        screen.pause().resume();
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void theListIsEmailedAndBackLeaves() {
        favorites.findViewById(R.id.emailButton).performClick();
        Intent chooser = shadowOf(favorites).getNextStartedActivity();
        // The email goes through a chooser wrapping a SENDTO intent; the plain text names a title
        // and the HTML links the table's /l/1001/ page.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("selected cPro listings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Red bike"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("/l/1001/"));
        // Back finishes the screen.
        favorites.findViewById(R.id.backButton).performClick();
        assertTrue(favorites.isFinishing());
    }
}
