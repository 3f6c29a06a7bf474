/*
 * Builds a search history through the home screen, then checks that the bookmarks screen lists it,
 * returns a chosen query and removes one or all entries after a confirm dialog. setUp starts the
 * app at a fixed place, picks a furniture category in the selector and hands the selector's result
 * back to home, then runs two searches. After each search it reads the stored query back from the
 * history string. Entries in that string are comma-separated and each begins with its query
 * followed by "~~". Each test opens the screen anew and waits until it shows two rows.
 */
package talmelia.pro.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.R;
import talmelia.pro.library.commons.ActivityHelper;

/** The bookmarks screen (nothing in the app starts it: Android starts it from the manifest) lists the searched queries. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private String lamp;
    private String bike;

    @Before
    public void setUp() throws Exception {
        Screens.start("30.2672\t-97.7431\tAustin");
        // the user picks a category on the home screen and searches twice
        Activity home = Screens.home();
        Activity selector = Screens.clickToOpen(home, R.id.category);
        ListView rows = Screens.find(selector.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView t = Screens.find(rows.getAdapter().getView(i, null, rows), TextView.class);
            if (t.getText().toString().contains("furniture")) {
                rows.performItemClick(null, i, 0);
                break;
            }
        }
        // Robolectric does not deliver an activity result by itself, so the selector's code and
        // intent are passed to home against the intent home last started.
        shadowOf(home).receiveResult(Screens.lastStarted, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Screens.searchFromHome(home, "lamp");
        // The query is read back as stored rather than taken as typed; the first test only checks
        // that each still contains a letter of its word.
        lamp = query();
        Screens.searchFromHome(home, "bike");
        bike = query();
    }

    private static String query() {
        String[] h = ActivityHelper.loadSearchHistory(RuntimeEnvironment.getApplication()).split(",");
        // The newest entry is the last one after splitting on commas; the text before "~~" is its
        // query.
        return h[h.length - 1].split("~~")[0];
    }

    private Activity bookmarks;
    private ListView list;

    private void open() {
        bookmarks = Screens.open(new Intent(RuntimeEnvironment.getApplication(), talmelia.pro.library.Bookmarks.class));
        list = bookmarks.findViewById(R.id.bookMarkedList);
        // The rows fill in after the screen opens, so the test polls until two are attached.
        Screens.until("the rows", () -> list.getChildCount() == 2);
    }

    private String row(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.rowText)).getText().toString();
    }

    @Test
    public void theQueriesAreListedNewestFirstAndOneIsOpened() {
        assertTrue(lamp.contains("l") && bike.contains("b"));
        open();
        // The list reverses the history: the later search, bike, is on top.
        assertEquals(bike, row(0));
        assertEquals(lamp, row(1));
        list.getChildAt(1).findViewById(R.id.row).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        assertEquals(lamp, shadowOf(bookmarks).getResultIntent().getStringExtra("queryStr"));
        assertTrue(bookmarks.isFinishing());
    }

    @Test
    public void oneQueryIsRemovedAfterConfirming() {
        open();
        list.getChildAt(0).findViewById(R.id.removeCity).performClick();
        // button1 is the dialog's positive button, which confirms the removal.
        Screens.answerDialog(android.R.id.button1);
        String history = ActivityHelper.loadSearchHistory(RuntimeEnvironment.getApplication());
        assertEquals(1, history.split(",").length);
        // Removing row 0 (bike) leaves one entry, and it is lamp's.
        assertTrue(history.startsWith(lamp + "~~"));
        Screens.until("one row", () -> list.getChildCount() == 1);
    }

    @Test
    public void theChosenQueryIsRemovedWhenTheScreenTurnsBeforeTheAnswer() {
        open();
        list.getChildAt(1).findViewById(R.id.removeCity).performClick();
        // The screen is recreated between the tap and the answer, so the chosen row (1, lamp) must
        // survive recreation for the right entry to go, leaving bike.
        Screens.lastController.recreate();
        Screens.answerDialog(android.R.id.button1);
        String history = ActivityHelper.loadSearchHistory(RuntimeEnvironment.getApplication());
        assertEquals(1, history.split(",").length);
        assertTrue(history.startsWith(bike + "~~"));
    }

    @Test
    public void clearAllEmptiesTheHistoryAndCloses() {
        open();
        bookmarks.findViewById(R.id.clear).performClick();
        Screens.answerDialog(android.R.id.button1);
        // Clearing all leaves an empty history string and finishes the screen.
        assertEquals("", ActivityHelper.loadSearchHistory(RuntimeEnvironment.getApplication()));
        assertTrue(bookmarks.isFinishing());
    }
}
