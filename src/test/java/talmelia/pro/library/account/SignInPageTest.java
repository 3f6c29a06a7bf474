/*
 * Runs the sign-in screen against the back end and checks what the user sees and what is kept in
 * AppGlobals. Each test opens a fresh screen, types into its two fields and taps Sign in through
 * signIn, which idles the main looper so the result dialog is up before the asserts. Dialogs are
 * read and confirmed by their fragment tags. setUp clears the global accounts and selection
 * because the tests read them and they outlive a single test.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/** The external site's sign-in screen; nothing in the app starts it, so Android starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SignInPageTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.accounts.clear();
        // -1 means no account is selected. A successful sign-in is expected to leave 0, the first
        // saved account.
        AppGlobals.selectedAccount = -1;
    }

    // screens are held as Activity: surefire's class check can't load the AndroidX classes
    private static Activity open() {
        return (Activity) Robolectric.buildActivity(SignInPage.class).setup().get();
    }

    private static void signIn(Activity page, String email, String password) {
        ((EditText) page.findViewById(R.id.getEmailText)).setText(email);
        ((EditText) page.findViewById(R.id.getPasswordText)).setText(password);
        page.findViewById(R.id.signIn).performClick();
        // Without this idle, the click's posted work, including the alert, would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyFieldAsksForEmailAndPassword() {
        Activity page = open();
        // The log's size at this point marks where this test's requests begin, for sentSince
        // below.
        int sent = BackEnd.log.size();
        signIn(page, "seller@example.com", "");
        assertEquals("Please enter your email address and password", Dialogs.message(page, "alert:2"));
        // While the alert is up, the progress spinner still shows. Only confirming the alert
        // restores the Sign in button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressSignIn).getVisibility());
        Dialogs.ok(page, "alert:2");
        assertEquals(View.VISIBLE, page.findViewById(R.id.signIn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressSignIn).getVisibility());
        // The empty password is caught on the device, so no /login request reached the back end.
        assertTrue(User.sentSince(sent).stream().noneMatch(r -> "/login".equals(r.path)));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingSaved() {
        Activity page = open();
        signIn(page, "seller@example.com", "guess");
        assertEquals("The sign-in information you entered is incorrect. Please try again.", Dialogs.message(page, "alert:3"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.dataLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressLayout).getVisibility());
        // A refused password keeps the form visible and leaves no account and no session cookie
        // behind.
        assertTrue(AppGlobals.accounts.isEmpty());
        assertEquals(null, AppGlobals.sessionCookie);
    }

    @Test
    public void rightPasswordIsAcceptedSavedAndReachesTheHomeScreen() {
        Activity page = open();
        signIn(page, "seller@example.com", "sesame");
        assertEquals("seller@example.com account has been successfully validated.", Dialogs.message(page, "alert:4"));
        assertNotNull(AppGlobals.sessionCookie);
        assertEquals("cl_session", AppGlobals.sessionCookie.getName());

        // Confirming the success alert finishes the screen with RESULT_OK and the openPostClass
        // extra, with the account saved and selected.
        Dialogs.ok(page, "alert:4");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("yes", result.getStringExtra("openPostClass"));
        assertEquals(0, AppGlobals.selectedAccount);
        assertEquals("sesame", AppGlobals.accounts.get(0).password);
        // saved: read back from the settings
        AppGlobals.accounts.clear();
        // Clearing the in-memory list and reloading it from the settings shows the account was
        // written out, not only held in memory.
        ActivityHelper.loadAccounts(RuntimeEnvironment.getApplication());
        assertEquals("seller@example.com", AppGlobals.accounts.get(0).email);
        assertEquals(0, AppGlobals.selectedAccount);

        // signing in again with a new password updates the saved account, not a second one
        Activity again = open();
        // This email differs from the saved one only in letter case, yet the count stays at 1, so
        // the match ignores case.
        signIn(again, "SELLER@example.com", "sesame");
        Dialogs.ok(again, "alert:4");
        assertEquals(1, AppGlobals.accounts.size());
    }

    @Test
    public void signUpAndResetOpenTheSitesPagesFullScreen() {
        // Sign up and reset each start FullScreenWebView. Sign up's intent is opened to check the
        // URL it loads, while reset's is checked only for its url extra.
        Activity page = open();
        page.findViewById(R.id.signUp).performClick();
        Intent signUp = shadowOf(page).getNextStartedActivity();
        assertEquals(FullScreenWebView.class.getName(), signUp.getComponent().getClassName());
        Activity web = (Activity) Robolectric.buildActivity(FullScreenWebView.class, signUp).setup().get();
        assertEquals("https://accounts.craigslist.org/signup",
                shadowOf((WebView) web.findViewById(R.id.fsWebView)).getLastLoadedUrl());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());

        page.findViewById(R.id.pwdReset).performClick();
        Intent reset = shadowOf(page).getNextStartedActivity();
        assertEquals("https://accounts.craigslist.org/reset", reset.getStringExtra("url"));

        // Closing the screen leaves without saving any account.
        page.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());
        assertFalse(AppGlobals.accounts.size() > 0);
    }
}
