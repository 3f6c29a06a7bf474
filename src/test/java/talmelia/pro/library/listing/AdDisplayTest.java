/*
 * Exercises the listing screen (AdDisplay) end to end under Robolectric. Each test posts listings
 * through ListingEndpoints, seeds AppGlobals.favorites, lays out the Favorites screen and taps a
 * row, then starts AdDisplay with the intent that tap produced. Helpers flatten the view tree to
 * pipe-joined text, pick items from list dialogs found by fragment tag, pop the next started
 * intent, and count backend requests made since setUp. The shared static state (the AppGlobals
 * maps, BackEnd.log and logStart) is reset or snapshotted before each test, and clicks idle the
 * main looper so work they post runs before any assertion.
 */
package talmelia.pro.library.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackEnd;
import stubs.backend.ListingEndpoints;
import stubs.backend.Store;
import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.EmailTemplate;
import talmelia.pro.library.Favorites_cPro;
import talmelia.pro.library.OriginalPosting;
import talmelia.pro.library.PurchaseProPlusView;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.map.ShowSelectedOnMap;

/**
 * The listing screen opened from the favourites, against listings on the stand-in classifieds site
 * (ListingEndpoints): what it shows, its photos, the contact lookup and what the user does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // The favourites maps are static and outlive a test, so they are emptied here;
        // favouritesPastTheFreeLimitAskForPremium, for one, asserts an exact size of 3.
        AppGlobals.favorites.clear();
        AppGlobals.pendingFavoriteChanges.clear();
        // Snapshot of the shared log's length, so requests() counts only this test's calls;
        // emailButtonLooksUpContactAndOpensTemplates expects exactly one /reply.
        logStart = BackEnd.log.size();
    }

    static int logStart;

    /**
     * One listing with both contact fields, attributes and two photos; most tests open it as
     * favourite row 0.
     */
    static void bike() {
        ListingEndpoints.post("id", "bike7", "title", "Road bike", "price", "$250", "body", "Light frame.\nNew tyres.",
                "location", "Mission District", "attributes", "condition: good\nsize: 56", "posted", "2026-12-01 09:30",
                "email", "rider@mail.example", "phone", "415-555-0123", "photos", "2");
    }

    /** The user's saved favourites (as the app keeps them), the favourites screen, a tap on a row: the listing screen. */
    static Activity openFromFavorites(int row, String... ids) {
        Activity a = openFromFavoritesUnread(row, ids);
        // Fails fast if the tapped row started some other screen.
        assertEquals(AdDisplay.class, a.getClass());
        // Waiting for non-empty text means callers see a loaded listing; a listing that never
        // loads would stall here, which is why listingGoneFromTheSiteShowsNoPageText uses
        // openFromFavoritesUnread instead.
        Waits.until("the listing's text", () -> text(a, R.id.listingText).length() > 0);
        return a;
    }

    /** Starts a screen as Android does, with the intent its caller sent (the test sees it only as an Activity). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Activity start(Class cls, Intent intent) {
        // The raw Class lets any activity class through; setup() drives it through create, start
        // and resume before it is returned.
        return (Activity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        // The view must be a TextView, or the cast throws; a missing id gives a
        // NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, such as dialog transactions
        // and UI updates, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        // Robolectric pops the intent, so each call returns the next one in order and null once
        // none remain; callAndTextThePoster relies on that null.
        return shadowOf(a).getNextStartedActivity();
    }

    static int pages(View pager) {
        androidx.viewpager.widget.PagerAdapter adapter = ((androidx.viewpager.widget.ViewPager) pager).getAdapter();
        // A pager with no adapter yet counts as zero pages, so Waits.until can poll it before the
        // photos are set.
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Picks the item starting with the given text in the list dialog shown under the tag. */
    static void choose(Activity a, String tag, String item) {
        // Idle first so a pending fragment transaction has added the dialog before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, f);
        ListView list = ((androidx.appcompat.app.AlertDialog) f.getDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A prefix match: "Call" selects an item whose text begins with "Call", and the first
            // such item in the list wins.
            if (list.getAdapter().getItem(i).toString().startsWith(item)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No item matched, so the failure names both the wanted item and the dialog's tag.
        throw new AssertionError("no item " + item + " in " + tag);
    }

    static boolean shown(Activity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** Taps "email / phone" or a contact button and waits for the reply page's answer. */
    static void lookUp(Activity a, int button) {
        click(a, button);
        // Any of three outcomes ends the wait: an Email row, a Phone row, or a started activity.
        // peekNextStartedActivity leaves the intent queued, so the caller's next() still gets it.
        Waits.until("the contact lookup", () -> allText(a.findViewById(R.id.extraData)).contains("Email|")
                || allText(a.findViewById(R.id.extraData)).contains("Phone|") || shadowOf(a).peekNextStartedActivity() != null);
    }

    static String allText(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString();
    }

    /**
     * Depth-first walk that appends each TextView's text, with "|" only between entries, so a
     * label and its value read as "Location|Mission District"; a null view adds nothing.
     */
    private static void collect(View v, StringBuilder s) {
        if (v == null) {
            return;
        }
        if (v instanceof TextView) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    static int requests(String path) {
        int n = 0;
        // The log is locked while its tail is counted, so appends made during the count cannot
        // break the iteration.
        synchronized (BackEnd.log) {
            for (BackEnd.Request r : BackEnd.log.subList(logStart, BackEnd.log.size())) {
                // Paths must match exactly, so "/l/gone1/" needs its trailing slash.
                if (r.path.equals(path)) n++;
            }
        }
        return n;
    }

    @Test
    public void showsListingOpenedFromFavorites() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        // The title row joins the posted title and price with " - ".
        assertEquals("Road bike - $250", text(a, R.id.listingTitle));
        assertEquals("Light frame.\nNew tyres.", text(a, R.id.listingText));
        // The header gives the listing's position among the favourites passed in, here one of one.
        assertEquals("1 / 1", text(a, R.id.title));
        String rows = allText(a.findViewById(R.id.extraData));
        assertTrue(rows, rows.contains("Contact|email / phone"));
        assertTrue(rows, rows.contains("condition: good|size: 56"));
        assertTrue(rows, rows.contains("Location|Mission District"));
        // The posted stamp is shown reformatted with a month name and a 12-hour time.
        assertTrue(rows, rows.contains("Posted|Dec 1, 2026 9:30 AM"));
    }

    @Test
    public void photosShowInPagerAndTapOpensGallery() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        ViewGroup pager = a.findViewById(R.id.topPhotoGallery);
        // Two pages, one for each photo in bike().
        Waits.until("the pager's pages", () -> pages(pager) == 2);
        Waits.until("photo 1 drawn", () -> {
            View page = pager.getChildCount() > 0 ? pager.getChildAt(0) : null;
            ImageView photo = page == null ? null : page.findViewById(R.id.photoBlockPhoto);
            return photo != null && photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null;
        });
        // The first text in a page is its caption, position and count: "1 of 2".
        assertEquals("1 of 2", allText(pager.getChildAt(0)).split("\\|")[0]);
        assertTrue(requests("/photo") >= 1);

        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, moving only 2 px and 1 px, so the pager sees a tap and not a
        // swipe.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 102, 101, 0));
        Intent gallery = next(a);
        assertEquals("talmelia.pro.library.PhotoGallery", gallery.getComponent().getClassName());
        // The gallery gets every photo URL in one string joined by "-:-", numbered from 1.
        assertEquals("https://localhost/photo?id=bike7&n=1-:-https://localhost/photo?id=bike7&n=2", gallery.getStringExtra("url_list"));
        // Index 0 because the tap landed on the first page.
        assertEquals(0, gallery.getIntExtra("starting_photo", -1));
    }

    @Test
    public void emailButtonLooksUpContactAndOpensTemplates() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        lookUp(a, R.id.email);
        Intent template = next(a);
        assertEquals(EmailTemplate.class.getName(), template.getComponent().getClassName());
        // The template screen gets address, subject and body in one string joined by "-==!==-".
        String[] data = template.getStringExtra("emailDataStr").split("-==!==-");
        assertEquals("rider@mail.example", data[0]);
        assertEquals("Re: Road bike", data[1]);
        // The body starts with two blank lines, then the listing's link.
        assertTrue(data[2], data[2].startsWith("\n\nhttps://localhost/l/bike7/\n\nSent with "));
        String rows = allText(a.findViewById(R.id.extraData));
        assertTrue(rows, rows.contains("Email|rider@mail.example"));
        assertTrue(rows, rows.contains("Phone|"));
        // One /reply request: a single lookup filled both the Email and Phone rows.
        assertEquals(1, requests("/reply"));
    }

    @Test
    public void callAndTextThePoster() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        lookUp(a, R.id.callText);
        // Dialog tag "alert:10" holds the Call and Text choices.
        choose(a, "alert:10", "Call");
        // Calling asks for the permission first; nothing is dialled until it is granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(a).getAction());
        // Null shows no call intent was queued behind the permission request.
        assertNull(next(a));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(a, R.id.callText);
        // With the permission granted, the same choice now goes straight to the dialer intent.
        choose(a, "alert:10", "Call");
        Intent call = next(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dashes are dropped from the posted number in the tel: URI.
        assertEquals("tel:4155550123", call.getDataString());

        click(a, R.id.callText);
        choose(a, "alert:10", "Text");
        Intent sms = next(a);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // A text goes out as a VIEW intent carrying the number and body as "address" and
        // "sms_body" extras.
        assertEquals("4155550123", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("\n\nRe: Road bike - $250\nhttps://localhost/l/bike7/\n\nSent with "));
    }

    @Test
    public void shareByEmailAndTextAndOpenOriginal() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        click(a, R.id.share);
        // Dialog tag "alert:9" is the share menu.
        choose(a, "alert:9", "Email");
        Intent chooser = next(a);
        // The chooser wraps the mail intent, which is unwrapped here.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Fwd: Road bike", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The first recipient is an empty string, unlike the contact flow, which fills in the
        // poster's address.
        assertEquals("", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(a, R.id.share);
        choose(a, "alert:9", "Text");
        Intent sms = next(a);
        // Sharing by text also leaves the number blank and carries title, price and link in the
        // body.
        assertEquals("", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").startsWith("\n\nRoad bike - $250\nhttps://localhost/l/bike7/"));

        click(a, R.id.share);
        choose(a, "alert:9", "Original");
        Intent original = next(a);
        assertEquals(OriginalPosting.class.getName(), original.getComponent().getClassName());
        // The intent is started to check that the web view, the content root's first child, loads
        // the listing's page.
        Activity page = start(OriginalPosting.class, original);
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://localhost/l/bike7/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void favouritesAddWithStarsAndRemove() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        ViewGroup page = a.findViewById(R.id.ad_view_page);
        int before = page.getChildCount();
        // Index 0 counts ImageViews added to the page and index 1 those removed, which is how the
        // stars are seen.
        int[] stars = new int[2];
        page.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) stars[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (child instanceof ImageView) stars[1]++;
            }
        });
        // opened from the Favorites screen it is a favourite: the star removes it from that screen
        assertEquals("unfavorite", text(a, R.id.favsText));
        click(a, R.id.favorites);
        assertEquals("add to favs", text(a, R.id.favsText));
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast());
        // Removing queues a change keyed by listing id, holding "DELETE:" followed by the id.
        assertEquals("DELETE:bike7", AppGlobals.pendingFavoriteChanges.get("bike7"));
        // A freshly started Favorites screen shows no rows once the listing is removed.
        assertEquals(0, favoritesShown().getChildCount());

        click(a, R.id.favorites);
        assertEquals("unfavorite", text(a, R.id.favsText));
        // 100 stars fly for 750 ms and each removes itself when it lands.
        assertEquals(100, stars[0]);
        // One second outlasts the 750 ms flight, so every star's removal has run by the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, stars[1]);
        // With the stars gone, the page has the same children as before the tap.
        assertEquals(before, page.getChildCount());
        // Saving again queues an UPDATE that carries the favourite's record, starting with its id
        // field.
        assertTrue(AppGlobals.pendingFavoriteChanges.get("bike7").startsWith("UPDATE:id:bike7=_#"));
        assertTrue(allText(favoritesShown().getChildAt(0)).contains("Road bike"));
        // the home screen's Favorites button opens them
        Activity home = start(talmelia.pro.library.MainScreen_cPro.class, new Intent(Intent.ACTION_MAIN));
        // The home screen's Favorites button starts Favorites_cPro, shown by its class name.
        click(home, R.id.favs);
        assertEquals(Favorites_cPro.class.getName(), next(home).getComponent().getClassName());
    }

    /** The rows of the Favorites screen, laid out. */
    static RecyclerView favoritesShown() {
        // Started without an intent, so the screen works only from AppGlobals.favorites.
        Activity favorites = start(Favorites_cPro.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = favorites.findViewById(R.id.favoritesList);
        // A RecyclerView creates no row views until measured and laid out. Exact 1080 by 1920
        // bounds give it rows, which getChildAt(row) in openFromFavoritesUnread needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void flagSendsTheChosenFlagLink() {
        bike();
        Activity a = openFromFavorites(0, "bike7");
        click(a, R.id.flagButton);
        // Dialog tag "alert:1" lists the flag reasons; the one starting "prohibited" is picked.
        choose(a, "alert:1", "prohibited");
        // Flagging reaches the backend off the main thread, so the test waits for the stored row.
        Waits.until("the flag request", () -> Store.table("flags").size() == 1);
        // The stored row holds the code sent for the chosen reason and the listing's id.
        assertEquals("28", Store.table("flags").get(0).get("code"));
        assertEquals("bike7", Store.table("flags").get(0).get("id"));
        assertTrue(shown(a, "alert:0"));
    }

    @Test
    public void nextAndPreviousStepThroughTheFavourites() {
        bike();
        ListingEndpoints.post("id", "desk3", "title", "Oak desk", "price", "$90", "body", "Solid oak.", "posted", "2026-11-30");
        // Two favourites, so the screen can step between rows 0 and 1.
        Activity a = openFromFavorites(0, "bike7", "desk3");
        assertEquals("1 / 2", text(a, R.id.title));
        // On the first listing the previous button is hidden, and on the last the next button is.
        assertEquals(View.GONE, a.findViewById(R.id.prev).getVisibility());
        click(a, R.id.next);
        Waits.until("the next listing", () -> text(a, R.id.listingTitle).equals("Oak desk - $90"));
        assertEquals("2 / 2", text(a, R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
        click(a, R.id.prev);
        assertEquals("Road bike - $250", text(a, R.id.listingTitle));
        click(a, R.id.next);
        click(a, R.id.back);
        // Back finishes with RESULT_OK. After prev then next the screen was on the second listing,
        // and listingId is 1.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("listingId", -1));
    }

    @Test
    public void mapShowsCoordinatesAndOpensDirections() throws Exception {
        // A location starting with "@" gives raw latitude and longitude rather than a place name.
        ListingEndpoints.post("id", "flat2", "title", "Flat", "price", "$2000", "body", "Sunny.", "location", "@37.76,-122.42");
        // the home screen got a GPS fix from the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = start(talmelia.pro.library.MainScreen_cPro.class, new Intent(Intent.ACTION_MAIN));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.75);
        fix.setLongitude(-122.45);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the location manager, and idling delivers it to the home
        // screen.
        shadowOf((android.location.LocationManager) home.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = openFromFavorites(0, "flat2");
        // Coordinates show as "map coordinates" rather than as the raw pair.
        assertTrue(allText(a.findViewById(R.id.extraData)).contains("Location|map coordinates"));
        click(a, R.id.map);
        Intent map = next(a);
        assertEquals(ShowSelectedOnMap.class.getName(), map.getComponent().getClassName());
        Activity m = start(ShowSelectedOnMap.class, map);
        Waits.until("the marker", () -> markers(m).size() == 1);
        Object marker = markers(m).get(0);
        assertEquals("Flat", ((com.google.android.gms.maps.model.Marker) marker).getTitle());
        click(m, R.id.directionsButton);
        Intent directions = next(m);
        // Directions get the coordinates without the leading "@".
        assertEquals("37.76,-122.42", directions.getStringExtra("location"));
        Activity d = start(talmelia.pro.library.map.Directions.class, directions);
        android.webkit.WebView web = d.findViewById(R.id.webView);
        // The directions page uses the device fix as its start and the listing's coordinates as
        // its end.
        assertEquals("https://maps.google.com/maps?saddr=37.75,-122.45&daddr=37.76,-122.42", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void favouritesPastTheFreeLimitAskForPremium() {
        for (String id : new String[] {"a1", "a2", "a3", "a4"}) {
            ListingEndpoints.post("id", id, "title", "Lamp " + id, "price", "$5", "body", "A lamp.");
        }
        // Opened through openListings, so none of the four starts out saved.
        Activity a = openListings("a1", "a2", "a3", "a4");
        // Each round saves the current lamp, then steps on and waits for the next title; three
        // rounds save a1 to a3.
        for (int i = 1; i <= 3; i++) {
            click(a, R.id.favorites);
            String title = "Lamp a" + (i + 1) + " - $5";
            click(a, R.id.next);
            Waits.until(title, () -> text(a, R.id.listingTitle).equals(title));
        }
        assertEquals(3, AppGlobals.favorites.size());
        // The fourth save starts the upgrade screen instead of adding a favourite.
        click(a, R.id.favorites);
        Intent upgrade = next(a);
        assertEquals(PurchaseProPlusView.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("Premium Features Required", upgrade.getStringExtra("titleTxt"));
        // The count stays at 3 and the star keeps its unsaved label, so the refused save left no
        // trace.
        assertEquals(3, AppGlobals.favorites.size());
        assertEquals("add to favs", text(a, R.id.favsText));
    }

    @Test
    public void contactRowFallsBackToTheNumberInTheTextAndSaysWhatIsMissing() {
        // No email or phone field; the only number is in the body text.
        ListingEndpoints.post("id", "sofa5", "title", "Sofa", "price", "$40", "body", "Call me at 415 555 0199 after six.");
        ListingEndpoints.post("id", "rug8", "title", "Rug", "price", "$15", "body", "Pick up only.");
        Activity a = openFromFavorites(0, "sofa5", "rug8");
        // The contact row's text is tapped directly, since it has no id here.
        clickText(a, "email / phone");
        Waits.until("the lookup", () -> allText(a.findViewById(R.id.extraData)).contains("Phone|"));
        assertFalse(allText(a.findViewById(R.id.extraData)).contains("Email|"));
        // The reply page holds no address, so the listing's own page is read for a number.
        assertEquals(1, requests("/reply"));
        click(a, R.id.email);
        // With no address found, the email button only shows a toast.
        assertEquals("No listed email address", ShadowToast.getTextOfLatestToast());
        click(a, R.id.callText);
        // The number from the body is enough for the call dialog to appear.
        assertTrue(shown(a, "alert:10"));

        click(a, R.id.next);
        Waits.until("the rug", () -> text(a, R.id.listingTitle).equals("Rug - $15"));
        click(a, R.id.callText);
        // The row shows "retrieving" while the lookup runs; once it is gone the lookup has ended.
        Waits.until("the lookup's end", () -> !allText(a.findViewById(R.id.extraData)).contains("retrieving"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no number anywhere, the call button shows a toast instead of the dialog.
        assertEquals("No listed phone number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapNeedsAPlaceTheScreenCanPut() {
        // An address the device's geocoder cannot place leaves the map without a marker, and
        // directions without a destination.
        bike();
        ListingEndpoints.post("id", "chair6", "title", "Chair", "price", "$10", "body", "Blue.");
        Activity a = openFromFavorites(0, "bike7", "chair6");
        click(a, R.id.map);
        Activity m = start(ShowSelectedOnMap.class, next(a));
        // The map screen receives the location text as it was posted, through
        // AppGlobals.mapLocation.
        assertEquals("Mission District", AppGlobals.mapLocation);
        Waits.until("the place looked up", () -> PhotosTest.idled(100) && m.findViewById(R.id.loadingLayer).getVisibility() == View.GONE);
        PhotosTest.idled(500);
        // The geocoder could not place the text, so no marker was added.
        assertEquals(0, markers(m).size());
        click(m, R.id.directionsButton);
        // Directions then get an empty location.
        assertEquals("", next(m).getStringExtra("location"));

        // A listing with no place greys the map button out.
        click(a, R.id.next);
        Waits.until("the chair", () -> text(a, R.id.listingTitle).equals("Chair - $10"));
        // chair6 was posted without a location, so the map button is disabled and no Location row
        // appears.
        assertFalse(a.findViewById(R.id.map).isEnabled());
        assertFalse(allText(a.findViewById(R.id.extraData)).contains("Location"));
    }

    @Test
    public void listingGoneFromTheSiteShowsNoPageText() {
        // gone1 was never posted, so the site has no page for it; the text wait in
        // openFromFavorites would never end.
        Activity a = openFromFavoritesUnread(0, "gone1");
        Waits.until("the page answered", () -> loadingDone(a));
        // The listing page was asked for exactly once, with no retry.
        assertEquals(1, requests("/l/gone1/"));
        assertEquals("", text(a, R.id.listingText));
        // Without page data both contact buttons stay disabled and no Contact row is added.
        assertFalse(a.findViewById(R.id.email).isEnabled());
        assertFalse(a.findViewById(R.id.callText).isEnabled());
        assertFalse(allText(a.findViewById(R.id.extraData)).contains("Contact"));
    }

    static boolean loadingDone(Activity a) {
        // A GONE progress bar means the page request has finished, whatever its result.
        return a.findViewById(R.id.listingLoadingProgressBar).getVisibility() == View.GONE;
    }

    /** As openFromFavorites, without waiting for the listing's text. */
    static Activity openFromFavoritesUnread(int row, String... ids) {
        for (int i = 0; i < ids.length; i++) {
            // Each favourite is stored as "=_#"-separated fields id, ts, tt and pr. ts is 100 - i,
            // so each id gets its own value: 100 for the first, 99 for the second.
            AppGlobals.favorites.put(ids[i], "id:" + ids[i] + "=_#ts:" + (100 - i) + "=_#tt:saved " + ids[i] + "=_#pr:1=_#");
        }
        RecyclerView list = favoritesShown();
        // The tap makes the Favorites activity, the list's context, start AdDisplay, and that
        // started intent opens the screen.
        list.getChildAt(row).performClick();
        return start(AdDisplay.class, shadowOf((Activity) list.getContext()).getNextStartedActivity());
    }

    /** The listing screen over postings the user has not saved, as a user's page or a story's link opens it. */
    public static Activity openListings(String... ids) {
        // The screen takes its list from AppUtils.listingIds rather than the favourites, and
        // "iListing" 0 opens the first id.
        app.core.AppUtils.listingIds = new java.util.ArrayList<String>(java.util.Arrays.asList(ids));
        Activity a = start(AdDisplay.class, new Intent(RuntimeEnvironment.getApplication(), AdDisplay.class).putExtra("iListing", 0));
        Waits.until("the listing's text", () -> text(a, R.id.listingText).length() > 0);
        return a;
    }

    static void clickText(Activity a, String text) {
        // Searches the whole window, dialogs excluded, and takes the first exact match
        // depth-first.
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        // The whole text must equal the wanted text; a prefix is not enough.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The markers the maps stand-in holds for the screen's map. */
    @SuppressWarnings("unchecked")
    static List<Object> markers(Activity m) {
        // A one-slot array lets the callback hand the map out of the lambda.
        Object[] map = new Object[1];
        ((com.google.android.gms.maps.SupportMapFragment) ((androidx.fragment.app.FragmentActivity) m).getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment)).getMapAsync(g -> map[0] = g);
        // getMapAsync calls back through the main looper, so idling fills map[0].
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The markers are read from the map object's private "markers" field; if that field is
            // missing, the lookup fails as an AssertionError.
            java.lang.reflect.Field mf = map[0].getClass().getDeclaredField("markers");
            mf.setAccessible(true);
            return (List<Object>) mf.get(map[0]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
