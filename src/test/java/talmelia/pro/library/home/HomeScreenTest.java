/*
 * Robolectric tests of the home screen, one user-visible feature each: the first labels, keyword
 * search needing a place, the age gate for the dating section, places from a GPS fix and from the
 * city selector, the category header, recent searches, empty-list alerts, the account menu signed
 * out and in, the status badge, and the side drawer's support and share items. Every test starts
 * the backend stub and resets globals, then acts only through the Home helpers. Alerts are looked
 * up by their fragment id, and navigation is checked by popping started Intents and comparing
 * class names.
 */
package talmelia.pro.library.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.home.Home.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.CategorySelector_cpro;
import talmelia.pro.library.CitySelector_cPro;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.SearchResults_cPro;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.AccountSignIn_cPro;
import talmelia.pro.library.commons.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        freshProcess();
    }

    @Test
    public void startShowsTheHomeScreen() {
        Activity home = start();
        assertFalse(home.isFinishing());
        // With no location permission and no chosen place, the city line shows the GPS waiting
        // text.
        assertEquals("waiting for your GPS position...", text(home, R.id.cityText));
        assertEquals("Post", text(home, R.id.post));
        assertEquals("Favorites", text(home, R.id.favs));
        assertEquals("Searches", text(home, R.id.searches));
        assertEquals("Alerts", text(home, R.id.alerts));
        assertEquals("Account", text(home, R.id.account));
        assertEquals("novice", text(home, R.id.penguinText));
        assertTrue(text(home, R.id.cProVersion).startsWith("version "));
    }

    @Test
    public void keywordSearchAsksForALocationThenOpensTheResults() throws Exception {
        Activity home = start();
        type(home, R.id.textField, "bike");
        click(home, R.id.search);
        // Without a place, searching shows alert 4 and starts nothing.
        assertEquals("Please start by selecting your search location.", message(alert(home, 4)));
        assertNull(next(home));

        chooseCities(home, "Boston, MA");
        type(home, R.id.textField, "bike");
        EditText field = home.findViewById(R.id.textField);
        // Releasing Enter on the field runs the same search as the button; only an ACTION_UP event
        // is sent.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        Intent results = next(home);
        assertEquals(SearchResults_cPro.class.getName(), results.getComponent().getClassName());
        // the query as the search takes it (a hidden separator goes between its letters)
        assertEquals("bike", AppGlobals.lastSearchQuery.replace("|", ""));
        // The results title is the same separated query string.
        assertEquals(AppGlobals.lastSearchQuery, AppGlobals.searchTitle);
        // A search empties the field and resets paging to page 0.
        assertEquals("", field.getText().toString());
        assertEquals(0, AppGlobals.searchPage);
    }

    @Test
    public void datingSectionAsksForTheAgeOfEighteenFirst() throws Exception {
        Activity home = start();
        chooseCities(home, "Boston, MA");
        chooseCategory(home, "dating");
        click(home, R.id.search);
        // Searching in the dating section first shows alert 81 and starts nothing.
        android.app.Dialog gate = alert(home, 81);
        assertTrue(message(gate).startsWith("By proceeding you confirm that you are at least 18 years old"));
        assertNull(next(home));
        // Declining the gate puts the category back to "All For Sale" and leaves adult content not
        // accepted.
        answer(gate, false);
        assertEquals("All For Sale", text(home, R.id.categoryText));
        assertFalse(AppGlobals.adultContentAccepted);

        chooseCategory(home, "dating");
        click(home, R.id.search);
        answer(alert(home, 81), true);
        assertTrue(AppGlobals.adultContentAccepted);
        assertEquals(SearchResults_cPro.class.getName(), next(home).getComponent().getClassName());
        assertEquals("ppp", AppGlobals.lastSearchCategory.code.isEmpty() ? AppGlobals.currentSearch.section.code : AppGlobals.currentSearch.section.code);
    }

    @Test
    public void locationFromAGpsFixAndFromTheCitySelector() throws Exception {
        // no place chosen yet: the GPS fix names the place (the nearest known area when the Geocoder names none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.61);
        fix.setLongitude(-122.33);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // The test waits on the city text rather than idling once, so it passes only after the
        // place name is set.
        shadowOf(lm).simulateLocation(fix);
        final Activity h = home;
        Waits.until("the GPS city", () -> "Seattle, WA".equals(text(h, R.id.cityText)));
        assertEquals("Seattle, WA", AppGlobals.gpsCityName);
        assertEquals(1, AppGlobals.searchLocations.size());
        assertEquals(47.61, AppGlobals.searchLocations.get(0).latitude, 0.001);
        assertEquals("All For Sale", text(home, R.id.categoryText));

        // the city selector: Seattle unticked, Boston and Chicago ticked
        chooseCities(home, "Seattle, WA", "Boston, MA", "Chicago, IL");
        // The first ticked place shows in the city line, and the remaining count goes underneath:
        // two places give "+ 1 more".
        assertEquals("Boston, MA", text(home, R.id.cityText));
        assertEquals("+ 1 more", text(home, R.id.underCityText));
        assertEquals(2, AppGlobals.searchLocations.size());
    }

    @Test
    public void categoryChoiceShowsInTheHeader() throws Exception {
        Activity home = start();
        chooseCities(home, "Boston, MA");
        chooseCategory(home, "cars & trucks");
        assertEquals("cars & trucks", text(home, R.id.categoryText));
        // Picking a category stores both its code and its section's code.
        assertEquals("cta", AppGlobals.currentSearch.category.code);
        assertEquals("sss", AppGlobals.currentSearch.section.code);
    }

    @Test
    public void recentSearchesShowWhileTypingAndRunAgain() throws Exception {
        Activity home = start();
        chooseCities(home, "Boston, MA");
        chooseCategory(home, "bicycles");
        type(home, R.id.textField, "bike");
        click(home, R.id.search);
        next(home);
        String stored = talmelia.pro.library.commons.ActivityHelper.loadSearchHistory(home);
        // A kept search is stored as the query followed by "~~" and the category code, here "bia"
        // for bicycles.
        assertEquals(AppGlobals.lastSearchQuery + "~~bia", stored);

        // the keyboard comes up on the focused field (Robolectric shows no keyboard: the layout
        // listener's call is made as the keyboard would cause it)
        home.findViewById(R.id.textField).requestFocus();
        // setSearchMode is private and is called by reflection, so renaming it or changing its
        // parameter breaks this test.
        java.lang.reflect.Method m = MainScreen_cPro.class.getDeclaredMethod("setSearchMode", boolean.class);
        m.setAccessible(true);
        m.invoke(home, true);
        assertEquals(View.VISIBLE, home.findViewById(R.id.searchHistoryFragmentHolder).getVisibility());
        // The first TextView in the history holder is the most recent search; tapping it runs that
        // search again.
        android.widget.TextView row = find(home.findViewById(R.id.searchHistoryFragmentHolder), android.widget.TextView.class);
        assertEquals(AppGlobals.lastSearchQuery, row.getText().toString());
        row.performClick();
        idle();
        assertEquals(SearchResults_cPro.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void favouritesSavedSearchesAndNotifiersSayWhenEmpty() {
        Activity home = start();
        click(home, R.id.favs);
        // Each empty-list alert (0, 1, 2) is answered before the next tap.
        assertEquals("Favorites are empty...", message(alert(home, 0)));
        answer(alert(home, 0), true);
        click(home, R.id.searches);
        assertEquals("No previously saved searches...", message(alert(home, 1)));
        answer(alert(home, 1), true);
        click(home, R.id.alerts);
        assertTrue(message(alert(home, 2)).startsWith("You don't have any active Notifiers."));
        assertNull(next(home));
    }

    @Test
    public void accountMenuSignedOutAndSignedIn() throws Exception {
        Activity home = start();
        click(home, R.id.account);
        // Signed out, the menu offers only the two rows "Login" and "Sign up".
        assertEquals(Arrays.asList("Login", "Sign up"), accountOptions(home));
        accountOption(home, "Login");
        Intent started = next(home);
        assertEquals(AccountSignIn_cPro.class.getName(), started.getComponent().getClassName());
        Activity signIn = open(started);
        signIn(signIn, "ann@example.com", "ann-pass");
        comeBack(home, started, signIn);
        assertEquals("Welcome back to cPro, Ann.", message(alert(home, 1)));
        answer(alert(home, 1), true);

        click(home, R.id.account);
        // Signed in, the menu lists seven rows; the first five open screens whose class names are
        // checked below.
        assertEquals(Arrays.asList("My Postings", "Messages", "My Profile", "My Dating Profile", "Wallet", "Unused", "Sign out"), accountOptions(home));
        String[][] screens = {{"My Postings", "account.MyPostings_cPro"}, {"Messages", "account.Messaging"}, {"My Profile", "account.MyProfile_cPro"},
                {"My Dating Profile", "account.DatingProfile_cPro"}, {"Wallet", "account.Wallet"}};
        for (String[] s : screens) {
            // If the last choice left the menu without rows, it is reopened before the next tap.
            if (accountOptions(home).isEmpty()) click(home, R.id.account);
            accountOption(home, s[0]);
            assertEquals("talmelia.pro.library." + s[1], next(home).getComponent().getClassName());
        }
        click(home, R.id.account);
        accountOption(home, "Sign out");
        assertEquals("You have signed out from your cPro account.", message(alert(home, 1)));
        assertFalse(AppGlobals.isSignedIn());
        answer(alert(home, 1), true);
        click(home, R.id.account);
        assertEquals(Arrays.asList("Login", "Sign up"), accountOptions(home));

        accountOption(home, "Sign up");
        started = next(home);
        // Sign up opens the same sign-in screen with the signUp extra set to true.
        assertTrue(started.getBooleanExtra("signUp", false));
        signIn = open(started);
        signIn(signIn, "cy@example.com", "cy-pass");
        comeBack(home, started, signIn);
        // The new account's display name is the part of the login before the "@".
        assertEquals("cy", AppGlobals.account.getDisplayName());
        assertTrue(AppGlobals.isSignedIn());
    }

    @Test
    public void statusBadgeShowsTheLevelAndOpensTheProfile() throws Exception {
        Activity home = start();
        assertEquals("novice", text(home, R.id.penguinText));
        // Signed out, the badge opens sign-in; once signed in and the status is loaded, it opens
        // the profile.
        click(home, R.id.penguinButton);
        Intent started = next(home);
        assertEquals(AccountSignIn_cPro.class.getName(), started.getComponent().getClassName());
        Activity signIn = open(started);
        signIn(signIn, "ann@example.com", "ann-pass");
        comeBack(home, started, signIn);

        // A new launch is needed for the signed-in account status to be fetched.
        home = start();
        final Activity h = home;
        Waits.until("the account status", () -> AppGlobals.statusAccountId.equals(AppGlobals.account.userId));
        assertEquals(0, AppGlobals.penguinLevel);
        assertEquals("novice", text(home, R.id.penguinText));
        click(home, R.id.penguinButton);
        assertEquals("talmelia.pro.library.account.MyProfile_cPro", next(home).getComponent().getClassName());
    }

    @Test
    public void sideDrawerSupportAndShare() {
        Activity home = start();
        click(home, R.id.menuButton);
        Waits.until("the drawer", () -> true);
        assertEquals(View.GONE, home.findViewById(R.id.cProUpdate).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cProVersionProgress).getVisibility());

        click(home, R.id.cProSupport);
        // idleFor advances the clock by 400 ms and runs the delayed tasks that a plain idle()
        // would leave queued; the chooser is started only after such a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("cPro Improvement Suggestion", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(home, R.id.cProShare);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // The share alert 6 lists ways to share; "Text" starts an SMS Intent carrying the app's
        // store link.
        choose(alert(home, 6), "Text");
        Intent sms = next(home);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains("Android: https://play.google.com/store/apps/details?id=talmelia.pro.library"));

        click(home, R.id.cProShare);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        choose(alert(home, 6), "Email");
        // "Email" starts a chooser whose EXTRA_INTENT holds the mail with its subject.
        Intent share = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cPro Marketplace app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
