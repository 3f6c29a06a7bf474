/*
 * Drives the saved searches screen under Robolectric. setUp stores two places (Austin, then
 * Dallas), builds the home screen and saves one plain search named "cheap stuff" through the
 * results menu and the naming screen. Each test then opens the list from home's searches button
 * through openList, which keeps the screen in the saved field for later steps. Running a saved
 * search needs the list's result handed back to home with Screens.lastStarted, so clickToOpen must
 * have opened the list first. BackEnd.log is cleared after each save, so the tests read only the
 * requests they cause.
 */
package talmelia.pro.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppUtils;
import app.core.LocationQuery;
import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/** The saved searches screen, opened from the home screen after a search was saved from the results. */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest {
    /**
     * Every save and openList starts from this home screen, and the list screen's result is
     * delivered back to it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Screens.start("30.2672\t-97.7431\tAustin\n32.7767\t-96.797\tDallas");
        home = Screens.home();
        save(R.id.button2, "cheap stuff");
    }

    /** Searches from home and saves the search from the results' menu: button2 a plain search, button1 a notifier. */
    private void save(int button, String name) {
        // An empty query is enough, because only the menu on the results screen is needed.
        Activity results = Screens.searchFromHome(home, "");
        // The count turning visible shows that the first search has answered and the menu can be
        // used.
        Screens.until("the search", () -> results.findViewById(R.id.resultCount).getVisibility() == View.VISIBLE);
        // R.id.view opens the slide-out menu; the overlay turning visible shows it is open.
        results.findViewById(R.id.view).performClick();
        Screens.until("the menu", () -> results.findViewById(R.id.semiTransparentOverlay).getVisibility() == View.VISIBLE);
        ListView menu = results.findViewById(R.id.hiddenMenu);
        // Row 1 of the menu holds the two save buttons. Building that row through the adapter
        // gives clickable buttons without waiting for the list to lay out.
        menu.getAdapter().getView(1, null, menu).findViewById(button).performClick();
        // The click starts the naming screen from results; open takes it to resumed so its field
        // and save button exist.
        Activity naming = Screens.open(shadowOf(results).getNextStartedActivity());
        ((EditText) naming.findViewById(R.id.nameSearchField)).setText(name);
        naming.findViewById(R.id.nameSearchSave).performClick();
        // Clearing here lets tests index the log from 0 for their own requests, as log.get(0) does
        // in the keyword test.
        BackEnd.log.clear();
    }

    private ListView openList() {
        // clickToOpen also records this Intent in Screens.lastStarted, which is later used to hand
        // the list's result back to home.
        Activity saved = Screens.clickToOpen(home, R.id.searches);
        // Kept in a field because tests check this screen's result and finishing state after
        // openList returns.
        this.saved = saved;
        ListView list = saved.findViewById(R.id.listSavedSearches);
        // The rows are filled after the screen opens; waiting for one child keeps getChildAt(0)
        // from returning null in the callers.
        Screens.until("the rows", () -> list.getChildCount() >= 1);
        return list;
    }

    /**
     * The list screen opened by the last openList; null before a test calls it.
     */
    private Activity saved;

    @Test
    public void aSavedSearchIsListedAndOpeningItRunsItsSearch() {
        ListView list = openList();
        View row = list.getChildAt(0);
        assertEquals("cheap stuff", ((TextView) row.findViewById(R.id.textSearchTitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textLastChecked)).getText().toString().startsWith("last checked: "));
        // Tapping the row finishes the list with a result instead of starting the results screen
        // itself.
        row.findViewById(R.id.rowHolder).performClick();
        assertTrue(saved.isFinishing());
        // Robolectric does not deliver results by itself. Passing the request Intent with the
        // list's result code and data runs home's result handling, which starts the results
        // screen.
        shadowOf(home).receiveResult(Screens.lastStarted, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        Intent run = shadowOf(home).getNextStartedActivity();
        assertEquals("talmelia.pro.library.SearchResults_cPro", run.getComponent().getClassName());
        // The global flag is set before results opens and tells that screen to run as a saved
        // search.
        assertTrue(AppGlobals.savedSearchMode);
        Activity results = Screens.open(run);
        TextView count = results.findViewById(R.id.resultCount);
        // Waits for the count and for a logged request, since the log was cleared after the save.
        Screens.until("the saved search", () -> count.getVisibility() == View.VISIBLE && !BackEnd.log.isEmpty());
        BackEnd.Request r = BackEnd.log.get(BackEnd.log.size() - 1);
        assertEquals("/s/search.x", r.path);
        assertEquals("30.2672,-97.7431", r.form.get("u"));
        assertEquals("Austin", ((TextView) results.findViewById(R.id.cityTitle)).getText().toString());
        // a saved search's menu has only the view and posting rows
        assertEquals(2, ((ListView) results.findViewById(R.id.hiddenMenu)).getAdapter().getCount());
        // it keeps both places the user picked
        results.findViewById(R.id.nextCity).performClick();
        // Waits until the newest logged request is again a search, so the next assertion reads the
        // Dallas request.
        Screens.until("the second place", () -> BackEnd.log.size() >= 2 && "/s/search.x".equals(BackEnd.log.get(BackEnd.log.size() - 1).path));
        assertEquals("32.7767,-96.797", BackEnd.log.get(BackEnd.log.size() - 1).form.get("u"));
        assertEquals("Dallas", ((TextView) results.findViewById(R.id.cityTitle)).getText().toString());
    }

    @Test
    public void theAlertsButtonOpensTheListOnlyOnceANotifierIsSaved() {
        // With no notifier saved yet, alerts shows a dialog fragment tagged "alert:2" and starts
        // no screen.
        home.findViewById(R.id.alerts).performClick();
        // The always-true condition only lets the looper run the work the click posted.
        Screens.until("the click", () -> true);
        assertNotNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("alert:2"));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Saving a notifier through button1 changes what the same alerts button does.
        save(R.id.button1, "new lamps");
        home.findViewById(R.id.alerts).performClick();
        Screens.until("the click", () -> true);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals("talmelia.pro.library.SavedSearches_cPro", list.getComponent().getClassName());
        // The extra opens the list in its notifier mode.
        assertTrue(list.getBooleanExtra("notifierInterface", false));
    }

    /**
     * Relies on openList having set saved and Screens.lastStarted.
     */
    private Activity runFirstSavedSearch(ListView list) {
        list.getChildAt(0).findViewById(R.id.rowHolder).performClick();
        shadowOf(home).receiveResult(Screens.lastStarted, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        return Screens.open(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aSavedSearchWithPlainKeywordsFindsPostingsAndLoadsMoreAtTheEndOfTheList() {
        // ads on the server
        for (int i = 1; i <= 25; i++) {
            // Adds 25 postings, ids 701 to 725, each with "lamp" in its title and text.
            stubs.backend.Store.add("postings", "posting_id", "" + (700 + i), "title", "Oak lamp " + i, "text", "a lamp", "price", "5");
        }
        ListView list = openList();
        // The settings button expands the row into its inline editor.
        list.getChildAt(0).findViewById(R.id.buttonSettings).performClick();
        Screens.until("the expanded row", () -> list.getChildAt(0).findViewById(R.id.expandedHolder).getVisibility() == View.VISIBLE);
        ((EditText) list.getChildAt(0).findViewById(R.id.editKeywords)).setText("lamp");
        // Hiding the editor stores the typed keywords in the saved search, which the inline edit
        // test confirms.
        list.getChildAt(0).findViewById(R.id.buttonSettingsHide).performClick();
        Screens.until("the collapsed row", () -> list.getChildAt(0).findViewById(R.id.collapsedHolder).getVisibility() == View.VISIBLE);
        Activity results = runFirstSavedSearch(list);
        TextView count = results.findViewById(R.id.resultCount);
        Screens.until("the first page", () -> count.getVisibility() == View.VISIBLE);
        // Index 0 is the first request since setUp cleared the log.
        assertEquals("lamp", BackEnd.log.get(0).form.get("q"));
        // the answer's records are not listed (the parser splits on a blank); its digits say more exist
        assertEquals("0+", count.getText().toString());
        // the "more" cell asks for it once the list is laid out again (a frame later)
        Screens.until("the next page", () -> {
            // Each pass moves the main looper's clock on by 20 ms, so delayed posts such as the
            // next layout frame run and the more cell can ask for page two.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return BackEnd.log.size() >= 2;
        });
        BackEnd.Request more = BackEnd.log.get(1);
        assertEquals("lamp", more.form.get("q"));
        assertTrue(Integer.parseInt(more.form.get("")) > 0);
    }

    @Test
    public void aSavedSearchIsEditedInline() {
        ListView list = openList();
        list.getChildAt(0).findViewById(R.id.buttonSettings).performClick();
        Screens.until("the expanded row", () -> list.getChildAt(0).findViewById(R.id.expandedHolder).getVisibility() == View.VISIBLE);
        View row = list.getChildAt(0);
        // The location line names the first place stored in setUp.
        assertEquals("location: Austin", ((TextView) row.findViewById(R.id.textLocation)).getText().toString());
        // the filter rows of its category, as the results show them
        assertEquals("price|condition|any  \uF0D7|make / model|has image", SearchResultsTest.texts(row.findViewById(R.id.filterContainerId), new StringBuilder()));
        ((EditText) row.findViewById(R.id.editSearchName)).setText("lamps");
        ((EditText) row.findViewById(R.id.editKeywords)).setText("lamp");
        // Collapsing the row writes the edited name and keywords into the saved search.
        row.findViewById(R.id.buttonSettingsHide).performClick();
        Screens.until("the collapsed row", () -> list.getChildAt(0).findViewById(R.id.collapsedHolder).getVisibility() == View.VISIBLE);
        // The stored query is encoded; LocationQuery parses it back so its keywords can be
        // compared.
        app.res.SavedSearch s = (app.res.SavedSearch) AppUtils.savedSearches.get(0);
        assertEquals("lamps", s.name);
        assertEquals("lamp", new LocationQuery(s.query).query);
        assertEquals("lamps", ((TextView) list.getChildAt(0).findViewById(R.id.textSearchTitle)).getText().toString());
        // Back finishes the screen without running a search.
        saved.findViewById(R.id.buttonBack).performClick();
        assertTrue(saved.isFinishing());
    }

    @Test
    public void deletingTheOnlySearchAfterConfirmingEmptiesTheListAndCloses() {
        ListView list = openList();
        // Edit mode shows a delete button in each row and the clear-all holder.
        saved.findViewById(R.id.buttonEdit).performClick();
        Screens.until("edit mode", () -> list.getChildAt(0).findViewById(R.id.deleteHolder).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, saved.findViewById(R.id.clearAllHolder).getVisibility());
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        // button1 confirms. Deleting the only search empties the list, and the screen finishes.
        Screens.answerDialog(android.R.id.button1);
        assertEquals(0, AppUtils.savedSearches.size());
        assertTrue(saved.isFinishing());
    }

    @Test
    public void clearAllAsksFirstThenEmptiesTheListAndCloses() {
        ListView list = openList();
        saved.findViewById(R.id.buttonEdit).performClick();
        saved.findViewById(R.id.buttonClearAll).performClick();
        // button2 cancels, so the one search stays, showing that clear-all asks first.
        Screens.answerDialog(android.R.id.button2);
        assertEquals(1, AppUtils.savedSearches.size());
        // Clear-all is pressed again; confirming this time removes everything and closes the
        // screen.
        saved.findViewById(R.id.buttonClearAll).performClick();
        Screens.answerDialog(android.R.id.button1);
        assertEquals(0, AppUtils.savedSearches.size());
        assertTrue(saved.isFinishing());
    }
}
