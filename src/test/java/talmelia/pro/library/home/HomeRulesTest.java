package talmelia.pro.library.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.home.Home.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        freshProcess();
    }

    // three earlier sessions, the last ten minutes ago, as the app saved them
    private static void earlierSessions(int ratingState) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cpro_main", Context.MODE_PRIVATE).edit()
                .putInt("ratingState", ratingState).putInt("sessionCount", 3)
                .putLong("lastSessionTime", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        AppGlobals.lastAlertTime = 0;
    }

    @Test
    public void ratingPromptOtherAnswers() {
        // not enjoying it: the support mail is offered, and the prompt is never shown again
        earlierSessions(0);
        Activity home = start();
        answer(alert(home, 23), false);
        assertTrue(message(alert(home, 25)).startsWith("We are sorry your experience"));
        answer(alert(home, 25), true);
        Intent mail = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(-1, AppGlobals.ratingState);

        // enjoying it but "Not now": five more sessions to wait
        earlierSessions(0);
        home = start();
        answer(alert(home, 23), true);
        answer(alert(home, 24), false);
        assertEquals(-5, AppGlobals.sessionCount);
        assertEquals(0, AppGlobals.ratingState);
        assertNull(next(home));

        // a declined prompt is not shown again, however many sessions follow
        earlierSessions(-1);
        home = start();
        assertNull(alert(home, 23));
    }

    @Test
    public void signInRefusedOrCancelledLeavesTheHomeScreenSignedOut() throws Exception {
        Activity home = start();
        Activity signIn = postAndSignIn(home, "ann@example.com", "wrong");
        assertFalse(signIn.isFinishing());
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The user name or password is incorrect.", ((TextView) root.getChildAt(1)).getText().toString());
        signIn.finish();
        comeBack(home, signIn.getIntent(), signIn);
        assertFalse(AppGlobals.isSignedIn());
        assertNull(alert(home, 1));
        assertNull(next(home));
    }

    @Test
    public void anAccountWithoutPostingPermissionIsToldSoOnTheAccountScreenUntilOneThatMaySignsIn() throws Exception {
        // a GPS fix, as the home screen keeps it, so that a posting goes straight to its category choice
        AppGlobals.locationSource = 1;
        AppGlobals.gpsLatitude = 41.88;
        AppGlobals.gpsLongitude = -87.63;
        Activity home = start();
        Activity signIn = postAndSignIn(home, "cat@example.com", "cat-pass");
        comeBack(home, signIn.getIntent(), signIn);
        assertTrue(AppGlobals.isSignedIn());
        // the account screen tells Cat; signing in there as Cat again tells again, as Ann goes on to post
        for (String login : new String[]{"cat", "ann"}) {
            Intent told = next(home);
            Activity account = open(told);
            android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) account.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Posting is not enabled for your cPro account yet.", ((TextView) root.getChildAt(1)).getText().toString());
            signIn(account, login + "@example.com", login + "-pass");
            comeBack(home, told, account);
        }
        assertEquals("talmelia.pro.library.posting.Posting_SelectMainCategory", next(home).getComponent().getClassName());
        assertNull(next(home));
    }

    @Test
    public void searchHistoryKeepsTenCategorySearchesWithoutRepeats() throws Exception {
        Activity home = start();
        chooseCities(home, "Boston, MA");
        // a search in "All For Sale" (no category code) is not kept
        search(home, "lamp");
        assertEquals("", ActivityHelper.loadSearchHistory(home));

        chooseCategory(home, "bicycles");
        String[] queries = {"road", "kids", "tandem", "bmx", "fixie", "cruiser", "gravel", "folding", "cargo", "trike", "unicycle", "recumbent"};
        for (String q : queries) {
            search(home, q);
        }
        // a query found inside a kept one ("car" in "cargo") is not added
        search(home, "car");
        String[] kept = ActivityHelper.loadSearchHistory(home).split(",");
        assertEquals(10, kept.length);
        assertEquals("tandem", kept[0].replace("|", "").replace("~~bia", ""));
        assertEquals("recumbent", kept[9].replace("|", "").replace("~~bia", ""));
    }

    private static void search(Activity home, String query) {
        type(home, R.id.textField, query);
        click(home, R.id.search);
        assertEquals("talmelia.pro.library.SearchResults_cPro", next(home).getComponent().getClassName());
    }
}
