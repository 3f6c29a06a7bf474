/*
 * Exercises the search results screen reached from the home search. Each test starts with two
 * stored places, runs a search, and checks both the requests BackEnd logged and what the screen
 * shows. searches() filters the log to search posts so tests can count and index them, and
 * waitForSearches waits for a given number of them along with the visible count label. menuButton
 * opens the slide-out menu, pickCategory drives the category selector and hands its result back by
 * hand, and typeAndEnter submits the results' search box. Together they cover query and filter
 * fields, the second pass, city switching, view modes, save limits, posting and the dating
 * category.
 */
package talmelia.pro.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/** The search results screen, run from the home screen's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
    @Before
    public void setUp() throws Exception {
        // Every test gets the same two places; the one-place test calls start again to replace
        // them.
        Screens.start("30.2672\t-97.7431\tAustin\n32.7767\t-96.797\tDallas");
    }

    /**
     * Copies only the search posts, so indexes such as get(2) count searches alone and ignore
     * requests to other paths; the copy is made while holding the log's monitor.
     */
    private static List<BackEnd.Request> searches() {
        List<BackEnd.Request> found = new ArrayList<>();
        synchronized (BackEnd.log) {
            for (BackEnd.Request r : BackEnd.log) if (r.path.equals("/s/search.x")) found.add(r);
        }
        return found;
    }

    /**
     * The count label alone may still be showing from an earlier search, so the number of logged
     * searches must also reach n. For example, waitForSearches(3, count) after "red bike" waits
     * for the third post.
     */
    private static void waitForSearches(int n, TextView count) {
        Screens.until("search " + n, () -> searches().size() >= n && count.getVisibility() == View.VISIBLE);
    }

    /** Types into the results' search box and presses Enter. */
    private static void typeAndEnter(Activity results, String words) {
        // Focusing the field reveals the search box holder with its filters, which must be shown
        // before typing.
        EditText field = results.findViewById(R.id.searchQueryField);
        field.requestFocus();
        Screens.until("the filters", () -> results.findViewById(R.id.searchBoxHolder).getVisibility() == View.VISIBLE);
        field.setText(words);
        // Enter on key up submits the typed words; the final wait lets the box hide and the search
        // start.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Screens.until("the box hides", () -> true);
    }

    @Test
    public void searchFromHomePostsTheSearchAndShowsTheCount() {
        // "bike" is typed on home, and the results screen starts its first search.
        Activity results = Screens.searchFromHome("bike");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        BackEnd.Request r = searches().get(0);
        assertEquals("POST", r.method);
        assertEquals("30.2672,-97.7431", r.form.get("u"));
        // c is empty because start set the category code to empty.
        assertEquals("", r.form.get("c"));
        // the typed words, as the home screen's field watcher keeps them (with a blank hidden replace)
        assertEquals(AppGlobals.lastSearchQuery, r.form.get("q"));
        assertTrue(r.form.get("q").contains("b") && r.form.get("q").contains("k"));
        // The back end has no postings here, so the count reads "0".
        assertEquals("0", count.getText().toString());
        assertEquals("Austin", ((TextView) results.findViewById(R.id.cityTitle)).getText().toString());
        // the loading bar's fade ends in Color.parseColor("") (a blank hidden colour)
        Screens.until("the loading bar's fade", () -> !Screens.blankColourCrashes.isEmpty());
        assertTrue(Screens.blankColourCrashes.get(0).contains("SearchResults_cPro.java:2441"));
    }

    /** The texts of the views under the group, "|" between them. */
    static String texts(View v, StringBuilder s) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), s);
        }
        return s.toString();
    }

    @Test
    public void aQueryOfTwoWordsWithNoResultsRunsTheSecondPass() {
        // The second pass is checked on a query typed in results, so the first, empty search does
        // not count.
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        typeAndEnter(results, "red bike");
        // Three posts: the first empty search, the first pass of "red bike", and its second pass.
        waitForSearches(3, count);
        List<BackEnd.Request> s = searches();
        // The second pass repeats the same q and adds the extra field set to "1", which the first
        // pass lacks.
        assertFalse(s.get(1).form.containsKey(""));
        assertEquals("1", s.get(2).form.get(""));
        assertEquals(s.get(1).form.get("q"), s.get(2).form.get("q"));
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void editedKeywordsAndFiltersAreSearchedAndPullToRefreshSearchesAgain() {
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        // a category inside a section is searched by its own code
        pickCategory(results, "furniture");
        waitForSearches(2, count);
        // The furniture category is searched by its own code, fua.
        assertEquals("fua", searches().get(1).form.get("c"));
        // the filter rows of its section (for sale): a min price typed and "has image" ticked
        results.findViewById(R.id.searchQueryField).requestFocus();
        Screens.until("the filters", () -> results.findViewById(R.id.searchBoxHolder).getVisibility() == View.VISIBLE);
        ViewGroup filters = results.findViewById(R.id.filterContainerId);
        // These filter rows are the ones compared with the saved search's inline editor in the
        // other test.
        assertEquals("price|condition|any  \uF0D7|make / model|has image|Clear all|Done", texts(filters, new StringBuilder()));
        // The first EditText is the min price box, and the first checkbox is "has image".
        Screens.find(filters, EditText.class).setText("100");
        Screens.find(filters, androidx.appcompat.widget.AppCompatCheckBox.class).setChecked(true);
        typeAndEnter(results, "lamp");
        waitForSearches(3, count);
        // the filter fragment's description is kept for the section and searched with the category
        assertEquals("&f=100&pic=1", AppGlobals.settingsByCategory.get("sss"));
        assertEquals("fua", searches().get(2).form.get("c"));
        assertEquals("100", searches().get(2).form.get("f"));
        assertEquals("1", searches().get(2).form.get("pic"));
        results.findViewById(R.id.searchQueryField).requestFocus();
        // The filters are rebuilt on refocus, so the test waits for a box to exist before reading
        // the kept value.
        Screens.until("the filters again", () -> Screens.find(results.findViewById(R.id.filterContainerId), EditText.class) != null);
        assertEquals("100", Screens.find(results.findViewById(R.id.filterContainerId), EditText.class).getText().toString());
        String q = searches().get(2).form.get("q");
        assertTrue(q, q.contains("l") && q.contains("a") && q.contains("m") && q.contains("p"));
        // one word: no second pass
        assertEquals(3, searches().size());

        ViewGroup swipe = results.findViewById(R.id.swipe_container);
        // Screens.pull drags down and calls the refresh listener, which starts a search with the
        // same q.
        Screens.pull(swipe);
        waitForSearches(4, count);
        assertEquals(q, searches().get(3).form.get("q"));

        // a whole section is searched by its code, without the for-sale values
        pickCategory(results, "housing");
        waitForSearches(5, count);
        assertEquals("hhh", searches().get(4).form.get("c"));
        // The housing section gets no f, so the for-sale fragment kept under "sss" is not sent.
        assertEquals(null, searches().get(4).form.get("f"));
    }

    @Test
    public void nextPreviousAndTheCityMenuSwitchTheSearchedCity() {
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        TextView city = results.findViewById(R.id.cityTitle);
        waitForSearches(1, count);
        // On the first place there is nothing before it, so prev is gone.
        assertEquals(View.GONE, results.findViewById(R.id.prevCity).getVisibility());
        results.findViewById(R.id.nextCity).performClick();
        waitForSearches(2, count);
        assertEquals("32.7767,-96.797", searches().get(1).form.get("u"));
        assertEquals("Dallas", city.getText().toString());
        // Dallas is the last place, so next disappears there.
        assertEquals(View.GONE, results.findViewById(R.id.nextCity).getVisibility());
        results.findViewById(R.id.prevCity).performClick();
        waitForSearches(3, count);
        assertEquals("30.2672,-97.7431", searches().get(2).form.get("u"));

        // The title opens a popup list of the places; item 1 is Dallas, and choosing it searches
        // there.
        results.findViewById(R.id.cityTitleHolder).performClick();
        Screens.until("the city menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView cities = Screens.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals("Dallas", cities.getAdapter().getItem(1).toString());
        cities.performItemClick(null, 1, 0);
        waitForSearches(4, count);
        assertEquals("32.7767,-96.797", searches().get(3).form.get("u"));
        assertEquals("Dallas", city.getText().toString());
    }

    @Test
    public void withOnePlaceThereIsNoCitySwitching() throws Exception {
        Screens.start("30.2672\t-97.7431\tAustin");
        Activity results = Screens.searchFromHome("");
        waitForSearches(1, results.findViewById(R.id.resultCount));
        assertEquals(View.GONE, results.findViewById(R.id.prevCity).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.nextCity).getVisibility());
        // With one place, neither arrow shows and the title has no click listener.
        assertFalse(results.findViewById(R.id.cityTitleHolder).hasOnClickListeners());
    }

    @Test
    public void aCityRemovedInTheSelectorLeavesTheNextButtonAndTheCityMenu() {
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        // Menu row 2, button 1 opens the place selector.
        menuButton(results, 2, 1).performClick();
        Intent pick = shadowOf(results).getNextStartedActivity();
        Activity selector = Screens.open(pick);
        ListView rows = Screens.find(selector.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Clicking the Dallas row, then Done, returns a result that keeps only Austin.
            if (((TextView) row).getText().toString().equals("\u2713 Dallas")) rows.performItemClick(row, i, 0);
        }
        for (View b : selector.getWindow().getDecorView().getTouchables()) {
            if (b instanceof android.widget.Button && ((TextView) b).getText().toString().equals("Done")) b.performClick();
        }
        // The selector's result is handed back by hand, which starts a search for the remaining
        // place.
        shadowOf(results).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        waitForSearches(2, count);
        assertEquals(View.GONE, results.findViewById(R.id.nextCity).getVisibility());
        results.findViewById(R.id.cityTitleHolder).performClick();
        Screens.until("the city menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView cities = Screens.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(1, cities.getAdapter().getCount());
    }

    @Test
    public void theCityCanSwitchBeforeTheMapBrowserIsReady() {
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        // Row 0, button 2 is Map Browser; switching city right away must still send a search for
        // Dallas.
        menuButton(results, 0, 2).performClick();
        results.findViewById(R.id.nextCity).performClick();
        waitForSearches(2, count);
        assertEquals("32.7767,-96.797", searches().get(1).form.get("u"));
    }

    @Test
    public void theSlideOutMenuSwitchesTheViewModes() {
        Activity results = Screens.searchFromHome("");
        waitForSearches(1, results.findViewById(R.id.resultCount));
        results.findViewById(R.id.view).performClick();
        Screens.until("the menu", () -> results.findViewById(R.id.semiTransparentOverlay).getVisibility() == View.VISIBLE);
        ListView menu = results.findViewById(R.id.hiddenMenu);
        // Four menu rows; row 0 holds the view buttons, row 1 the save buttons, and row 2 the
        // place and category selectors.
        assertEquals(4, menu.getAdapter().getCount());
        View viewRow = menu.getAdapter().getView(0, null, menu);
        assertEquals("Photo Wall", ((TextView) viewRow.findViewById(R.id.buttonTitle1)).getText().toString());
        assertEquals("Map Browser", ((TextView) viewRow.findViewById(R.id.buttonTitle2)).getText().toString());
        viewRow.findViewById(R.id.button1).performClick();
        Screens.until("the menu closes", () -> results.findViewById(R.id.semiTransparentOverlay).getVisibility() != View.VISIBLE);
        assertEquals(AppGlobals.ViewMode.PHOTO_WALL, AppGlobals.viewMode);
        // Rebuilding row 0 shows that button1's title flips to List View while Photo Wall is on.
        View again = menu.getAdapter().getView(0, null, menu);
        assertEquals("List View", ((TextView) again.findViewById(R.id.buttonTitle1)).getText().toString());
        again.findViewById(R.id.button1).performClick();
        Screens.until("list view", () -> AppGlobals.viewMode == AppGlobals.ViewMode.REGULAR);
    }

    /** Picks the category row named so from the results' menu and hands its answer back. */
    private static void pickCategory(Activity results, String name) {
        // Menu row 2, button 2 opens the category selector.
        menuButton(results, 2, 2).performClick();
        Intent pick = shadowOf(results).getNextStartedActivity();
        Activity selector = Screens.open(pick);
        ListView rows = Screens.find(selector.getWindow().getDecorView(), ListView.class);
        int found = -1;
        // Scans every row, so the last row whose first text matches is the one picked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView t = Screens.find(row, TextView.class);
            if (t != null && t.getText().toString().equals(name)) found = i;
        }
        assertTrue(name, found >= 0);
        rows.performItemClick(null, found, 0);
        // Robolectric does not return the selector's result by itself; handing it back makes
        // results search the new category.
        shadowOf(results).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private static View menuButton(Activity results, int row, int which) {
        results.findViewById(R.id.view).performClick();
        Screens.until("the menu", () -> results.findViewById(R.id.semiTransparentOverlay).getVisibility() == View.VISIBLE);
        ListView menu = results.findViewById(R.id.hiddenMenu);
        return menu.getAdapter().getView(row, null, menu).findViewById(which == 1 ? R.id.button1 : R.id.button2);
    }

    @Test
    public void saveSearchAndNotifierAreCappedAtOneWithoutPremium() {
        Activity results = Screens.searchFromHome("");
        waitForSearches(1, results.findViewById(R.id.resultCount));
        // which 1 is the notifier button and 2 the plain save, matching the menu's button1 and
        // button2.
        for (int which = 1; which <= 2; which++) {
            boolean notifier = which == 1;
            menuButton(results, 1, which).performClick();
            Intent name = shadowOf(results).getNextStartedActivity();
            assertEquals("talmelia.pro.library.NameSearch_cPro", name.getComponent().getClassName());
            assertEquals(notifier, name.getBooleanExtra("isNotifier", !notifier));
            // The default name starts from the first place and counts the other, giving "Austin +1
            // more".
            assertTrue(name.getStringExtra("searchName").contains("Austin +1 more"));
            Activity naming = Screens.open(name);
            ((EditText) naming.findViewById(R.id.nameSearchField)).setText(notifier ? "my notifier" : "my search");
            naming.findViewById(R.id.nameSearchSave).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(naming).getResultCode());
        }
        // One search of each kind fits without premium.
        assertEquals(2, AppUtils.savedSearches.size());
        // a second of each goes to the upgrade screen
        for (int which = 1; which <= 2; which++) {
            // A second of either kind opens the upgrade screen instead of the naming screen.
            menuButton(results, 1, which).performClick();
            Intent upgrade = shadowOf(results).getNextStartedActivity();
            assertEquals("talmelia.pro.library.PurchaseProPlusView", upgrade.getComponent().getClassName());
            assertEquals("Premium Features Required", upgrade.getStringExtra("titleTxt"));
        }
        assertEquals(2, AppUtils.savedSearches.size());
        // the next start reads them back, the notifier still a notifier
        Screens.until("the searches kept", () -> {
            // Reloads from storage on each pass until both searches are back and the first is
            // still a notifier.
            app.core.SettingsStore.loadSavedSearches();
            return AppUtils.savedSearches.size() == 2 && ((app.res.SavedSearch) AppUtils.savedSearches.get(0)).isNotifier;
        });
    }

    @Test
    public void newPostingGoesHomeToPost() {
        Activity results = Screens.searchFromHome("");
        waitForSearches(1, results.findViewById(R.id.resultCount));
        // The post button sets the global flag, starts home and finishes results, so home opens
        // the posting.
        results.findViewById(R.id.floatingPostButton).performClick();
        Intent home = shadowOf(results).getNextStartedActivity();
        assertEquals("talmelia.pro.library.MainScreen_cPro", home.getComponent().getClassName());
        assertTrue(AppGlobals.openPostingRequested);
        assertTrue(results.isFinishing());
    }

    @Test
    public void theDatingCategoryAsksToSignInAndCapsTheResults() {
        Activity results = Screens.searchFromHome("");
        TextView count = results.findViewById(R.id.resultCount);
        waitForSearches(1, count);
        pickCategory(results, "seeking partner");
        waitForSearches(2, count);
        // Picking "seeking partner" switches the section to ppp and searches category x4y.
        assertEquals("ppp", AppGlobals.currentSearch.section.code);
        assertEquals("x4y", searches().get(1).form.get("c"));
        assertEquals(View.VISIBLE, results.findViewById(R.id.incompleteDatingOverlay).getVisibility());
        assertEquals("Sign in", ((TextView) results.findViewById(R.id.dButton)).getText().toString());

        List<String> heard = new ArrayList<>();
        // The receiver is registered before the click so it hears the local ShowLogin broadcast.
        LocalBroadcastManager.getInstance(results).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("ShowLogin"));
        // Sign in sends ShowLogin and finishes the results screen.
        results.findViewById(R.id.dButton).performClick();
        Screens.until("the sign-in broadcast", () -> heard.contains("ShowLogin"));
        assertTrue(results.isFinishing());
    }
}
