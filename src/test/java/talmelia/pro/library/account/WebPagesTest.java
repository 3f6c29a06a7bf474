/*
 * Opens the app's web screens directly with the extras they read and plays the WebView's
 * page-finished callback by hand, since Robolectric's WebView loads no content. The posting-result
 * tests first sign in through SignInPage, so AppGlobals.sessionCookie holds the site's session.
 * result then opens WebResult on a URL and waits for the load request, and pageFinished triggers
 * what the screen does with the loaded page. setUp clears the session cookie and account state
 * because they are static and would carry from one test into the next.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;

/**
 * The web pages: the full-screen viewer and the posting's result page on the external site.
 * Nothing in the app starts them, so Android starts them from the manifest with the extras they read.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.dateePromoEnabled = false;
        AppGlobals.sessionCookie = null;
        talmelia.pro.library.account.CraigslistAccount.reset();
    }

    /** Signs in to the site through its sign-in screen, which keeps the site's session cookie. */
    private static void signInToSite() {
        Activity page = (Activity) Robolectric.buildActivity(SignInPage.class).setup().get();
        ((EditText) page.findViewById(R.id.getEmailText)).setText("seller@example.com");
        ((EditText) page.findViewById(R.id.getPasswordText)).setText("sesame");
        page.findViewById(R.id.signIn).performClick();
        // Confirming alert:4, the success alert, is what leaves the session in
        // AppGlobals.sessionCookie for the tests below.
        Dialogs.ok(page, "alert:4");
    }

    /** The result page for a posting, opened as a URL; the WebView engine reports the page finished. */
    private static Activity result(String url) {
        // These are the extras WebResult reads: the URL goes in action, with fromUrl set to 1 and
        // empty data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebResult.class)
                .putExtra("action", url).putExtra("fromUrl", 1).putExtra("data", "");
        Activity web = (Activity) Robolectric.buildActivity(WebResult.class, intent).setup().get();
        WebView view = web.findViewById(R.id.web);
        // The load is requested after setup returns, so the test waits until the WebView's last
        // loaded URL is this one.
        Waits.until("page requested", () -> url.equals(shadowOf(view).getLastLoadedUrl()));
        return web;
    }

    private static void pageFinished(Activity web, String url) {
        WebView view = web.findViewById(R.id.web);
        // Calling the installed client's onPageFinished plays the engine's part. The idle then
        // runs anything that call posted to the main looper.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullScreenPageShowsWithLoadingOverlayAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), talmelia.pro.library.FullScreenWebView.class)
                .putExtra("url", "https://www.craigslist.org/about/help");
        Activity web = (Activity) Robolectric.buildActivity(talmelia.pro.library.FullScreenWebView.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://www.craigslist.org/about/help", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, web.findViewById(R.id.loadingView).getVisibility());
        // the overlay goes after 4 s even when the page never finishes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        // At 3.9 s the overlay still shows, and by 4.1 s it is gone, so its timeout falls between
        // the two without any page-finished call.
        assertEquals(View.VISIBLE, web.findViewById(R.id.loadingView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, web.findViewById(R.id.loadingView).getVisibility());

        web.findViewById(R.id.closeButton).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void fullScreenOverlayGoesWhenTheAppsOwnPageFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), talmelia.pro.library.FullScreenWebView.class)
                .putExtra("url", "https://localhost/cpro/faq.html");
        Activity web = (Activity) Robolectric.buildActivity(talmelia.pro.library.FullScreenWebView.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        // For the app's own localhost page the client is ActivityWebViewClient, whose
        // page-finished call hides the overlay at once, with no timeout involved.
        assertTrue(shadowOf(view).getWebViewClient() instanceof talmelia.pro.library.ActivityWebViewClient);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/cpro/faq.html");
        assertEquals(View.GONE, web.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void postingResultCarriesTheSessionAndShowsThePostedOutcome() {
        signInToSite();
        Cookie session = AppGlobals.sessionCookie;
        String url = "https://www.craigslist.org/manage?id=4711";
        Activity web = result(url);
        // the site's session went into the WebView's cookies for the page
        assertTrue(CookieManager.getInstance().getCookie(url).contains("cl_session=" + session.getValue()));

        pageFinished(web, url);
        // the session came back into the shared client, and the page text was read with it
        assertEquals(session.getValue(), AppGlobals.httpClient.getCookieStore().getCookies().get(0).getValue());
        // The back end's log shows that the /manage request carried the session value in its
        // cookie header.
        assertTrue(BackEnd.log.stream().anyMatch(r -> r.path.equals("/manage") && r.headers.getOrDefault("cookie", "").contains(session.getValue())));
        // The outcome text is shown in alert:0, and confirming it starts the home screen.
        assertEquals("Thank you for posting with us, we really appreciate it!", Dialogs.message(web, "alert:0"));
        Dialogs.ok(web, "alert:0");
        assertEquals(talmelia.pro.library.MainScreen_cPro.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // once posted, Back goes to the home screen too
        web.findViewById(R.id.back).performClick();
        assertNotNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void imagesStepReturnsThePageTextAndNoSessionShowsNoOutcome() {
        signInToSite();
        String url = "https://www.craigslist.org/manage?id=4711&step=images";
        Activity web = result(url);
        pageFinished(web, url);
        // The images step finishes at once with RESULT_OK and hands the page text back in
        // returnStr.
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertTrue(shadowOf(web).getResultIntent().getStringExtra("returnStr").contains("add image:"));

        // without the site's session the page asks to log in: no outcome, Back just closes
        AppGlobals.sessionCookie = null;
        // All three holders of the session are cleared: the global cookie, the WebView's cookies
        // and the account state, so the next page has no session.
        CookieManager.getInstance().removeAllCookies(null);
        talmelia.pro.library.account.CraigslistAccount.reset();
        Activity other = result("https://www.craigslist.org/manage?id=4712");
        pageFinished(other, "https://www.craigslist.org/manage?id=4712");
        // No alert:0 fragment exists, so no posting outcome was shown.
        assertNull(((androidx.fragment.app.FragmentActivity) other).getSupportFragmentManager().findFragmentByTag("alert:0"));
        other.findViewById(R.id.back).performClick();
        assertTrue(other.isFinishing());
        // Without an outcome, Back finishes the screen and starts no other activity.
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
