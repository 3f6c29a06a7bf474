/*
 * Exercises the profile screen against BackEnd. openProfile starts home, signs Ann in unless she
 * already is, opens the screen from the account menu and waits for the loading overlay to go.
 * Tests then read the fields, press validate or save, and compare the dialogs, the request log and
 * Ann's record at the server. Two tests first change what the app or server holds: one points the
 * app at a port with no listener, the other ends Ann's session.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import stubs.backend.Store;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;

/** The profile screen, opened from the home screen's account menu after signing in. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.account.clear();
        AppUtils.resetSession(null, false, true);
        // statusLevel restarts at 0 so that waiting for it to become 2 shows the profile load set
        // it.
        AppUtils.statusLevel = 0;
        AppUtils.selfieExplained = false;
    }

    static Activity[] openProfile() throws Exception {
        Activity home = User.startHome();
        // Signing in only when needed lets one test call openProfile twice, and lets
        // ProfilePhotoTest reuse it.
        if (!AppGlobals.isSignedIn()) User.signIn(home, "ann@example.com", "ann-pass");
        User.accountMenu(home, "My Profile");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyProfile_cPro.class.getName(), intent.getComponent().getClassName());
        Activity profile = User.open(intent);
        // The overlay turning GONE marks that the profile data has been filled in.
        Waits.until("profile loaded", () -> profile.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
        return new Activity[] {home, profile};
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileLoadsWithItsStatusLevel() throws Exception {
        Activity profile = openProfile()[1];
        // The fields show Ann's stored email, name and location, and with no photo held the
        // add-photo icon shows.
        assertEquals("ann@example.com", field(profile, R.id.emailField));
        assertEquals("Ann", field(profile, R.id.fullNameField));
        assertEquals("Austin, TX", field(profile, R.id.locationField));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addPhotoIcon).getVisibility());
        // The status level arrives through its own /s/xr.x request, so it is awaited separately
        // from the fields.
        Waits.until("status", () -> AppUtils.statusLevel == 2);
        assertEquals("expert", AppUtils.statusRank);
        assertEquals("1001", AppUtils.statusOfUserId);
        assertTrue(BackEnd.log.stream().anyMatch(r -> r.path.equals("/s/xr.x") && r.get("u").equals("1001")));
    }

    @Test
    public void validationMailIsSentForTheSessionsEmail() throws Exception {
        Activity profile = openProfile()[1];
        profile.findViewById(R.id.validateButton).performClick();
        // The Store is read only after the alert:2 dialog is found, which Dialogs.shown waits for.
        Dialogs.shown(profile, "alert:2");
        assertEquals(1, Store.where("validationMails", "email", "ann@example.com").size());
    }

    @Test
    public void savedProfileReachesTheServerAndTheSettings() throws Exception {
        Activity profile = openProfile()[1];
        ((EditText) profile.findViewById(R.id.fullNameField)).setText("Ann Lee");
        ((EditText) profile.findViewById(R.id.locationField)).setText("Boise, ID");
        ((EditText) profile.findViewById(R.id.emailField)).setText("ann.lee@example.com");
        profile.findViewById(R.id.saveButton).performClick();
        // A started activity marks the end of the save, and that activity must be the main screen.
        Waits.until("saved", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(talmelia.pro.library.MainScreen_cPro.class.getName(), next.getComponent().getClassName());
        Map<String, String> ann = Store.where("users", "userId", "1001").get(0);
        assertEquals("Ann Lee", ann.get("displayName"));
        assertEquals("Boise, ID", ann.get("location"));
        assertEquals("ann.lee@example.com", ann.get("email"));
        // a changed email asks for a validation mail to the new address
        assertEquals(1, Store.where("validationMails", "email", "ann.lee@example.com").size());
    }

    @Test
    public void refusedSavesShowTheReasonAndSendNothing() throws Exception {
        Activity profile = openProfile()[1];
        int sent = BackEnd.log.size();
        ((EditText) profile.findViewById(R.id.emailField)).setText("not-an-email");
        profile.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter your email address.", Dialogs.message(profile, "alert:1"));
        assertTrue(User.sentSince(sent).stream().noneMatch(r -> r.path.equals("/a/sp.x")));

        // an address another account holds: the server's reason is shown
        Activity second = openProfile()[1];
        ((EditText) second.findViewById(R.id.emailField)).setText("bob@example.com");
        second.findViewById(R.id.saveButton).performClick();
        assertEquals("This email address is already in use.", Dialogs.message(second, "alert:1"));
        // The refused change leaves Ann's stored email as it was.
        assertEquals("ann@example.com", Store.where("users", "userId", "1001").get(0).get("email"));
    }

    @Test
    public void aServerThatDoesNotAnswerIsSaid() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        // The host is changed after signing in, so only the profile's own load fails.
        AppUtils.apiHost = "localhost:9";  // nothing listens there
        User.accountMenu(home, "My Profile");
        Activity profile = User.open(shadowOf(home).getNextStartedActivity());
        assertEquals("The server is not responding. Please try again in a few minutes", Dialogs.message(profile, "alert:1"));
    }

    @Test
    public void anExpiredSessionSignsInAgainOnceAndLoads() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        // the server ends the session (e.g. a sign-in elsewhere)
        Store.where("users", "userId", "1001").get(0).put("session", "ended-elsewhere");
        User.accountMenu(home, "My Profile");
        Activity profile = User.open(shadowOf(home).getNextStartedActivity());
        Waits.until("profile loaded", () -> profile.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);
        assertEquals("Ann", field(profile, R.id.fullNameField));
        // Loading still succeeds, and the app's session id ends up equal to the server's current
        // one for Ann.
        assertEquals(Store.where("users", "userId", "1001").get(0).get("session"), AppUtils.session.sessionId);
        // The screen stays open rather than finishing.
        assertFalse(profile.isFinishing());
        assertEquals("ann@example.com", ((TextView) profile.findViewById(R.id.emailField)).getText().toString());
    }
}
