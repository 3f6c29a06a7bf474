/*
 * Drives the listing screen's e-mail button through a captcha. The listing screen starts
 * EmailRecaptcha with the captcha page's HTML and the reply URL. The test then posts the captcha
 * form to the stub back end itself and passes the returned page to the WebView's HTMLOUT bridge.
 * Each test relies on setUp having posted listing car9 with the captcha field set, then calls
 * openCaptcha, submit and pageLoaded in that order. A right answer finishes the captcha screen
 * with RESULT_OK and the listing screen goes on to EmailTemplate, while cancelling leaves the
 * contact line and e-mail button ready to try again.
 */
package talmelia.pro.library.listing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import stubs.backend.ListingEndpoints;
import talmelia.pro.library.EmailRecaptcha;
import talmelia.pro.library.EmailTemplate;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.AppGlobals;

/**
 * The reply page answers with a captcha: the listing screen hands it to EmailRecaptcha, whose
 * WebView the user solves it in. Robolectric's WebView runs no page, so the test does what the page
 * and its injected script do: it submits the form the user filled in and hands the page that comes
 * back to the screen's "HTMLOUT" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRecaptchaTest {

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // Favorites are static state shared by every test in the process, so they are emptied
        // before each test opens the listing from them.
        AppGlobals.favorites.clear();
        // The title and e-mail fields posted here reappear later in the mail data the success test
        // checks, so changing them means changing that prefix too.
        ListingEndpoints.post("id", "car9", "title", "Old car", "price", "$900", "body", "Runs well.",
                "email", "seller@mail.example", "captcha", "1");
    }

    /**
     * Presses the e-mail button and checks that the started intent targets EmailRecaptcha with the
     * captcha HTML and the reply URL. It then starts that screen and confirms the WebView was
     * given exactly that HTML. The intent goes into started[0] so the caller can later deliver the
     * captcha screen's result against it. Calling onPageFinished by hand takes the place of a page
     * load, because Robolectric's WebView never finishes one.
     */
    static Activity openCaptcha(Activity display, Intent[] started) {
        AdDisplayTest.lookUp(display, R.id.email);
        started[0] = AdDisplayTest.next(display);
        assertEquals(EmailRecaptcha.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("html").contains("/recaptcha"));
        assertEquals("https://localhost/reply?id=car9", started[0].getStringExtra("url"));
        Activity captcha = AdDisplayTest.start(EmailRecaptcha.class, started[0]);
        WebView web = captcha.findViewById(R.id.recaptchaWebView);
        assertEquals(started[0].getStringExtra("html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
        shadowOf(web).getWebViewClient().onPageFinished(web, started[0].getStringExtra("url"));
        return captcha;
    }

    /** The form post the WebView makes when the user types the word shown and submits. */
    static String submit(String page, String answer) throws Exception {
        // Pulls the hidden challenge id out of the page's form. For a page containing name="id"
        // value="abc", group 1 is abc. The assertion fails the test if the page has no such field.
        Matcher id = Pattern.compile("name=\"id\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(id.find());
        // setDoOutput must be set before getOutputStream, or the connection refuses to write the
        // form body of id and answer.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost/recaptcha").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("id=" + id.group(1) + "&answer=" + answer).getBytes(StandardCharsets.UTF_8));
        }
        // The whole response is read and decoded as UTF-8; it is the next page the WebView would
        // show.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return buf.toString("UTF-8");
    }

    /**
     * Stands in for the injected script. It looks up the object the screen registered as HTMLOUT
     * and calls its pageHTML(String) by reflection, since the test only holds it as an Object.
     * setAccessible lets the call through even if the bridge's class is not public.
     */
    static void pageLoaded(Activity captcha, String html) throws Exception {
        WebView web = captcha.findViewById(R.id.recaptchaWebView);
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method m = bridge.getClass().getMethod("pageHTML", String.class);
        m.setAccessible(true);
        m.invoke(bridge, html);
    }

    @Test
    public void solvedCaptchaHandsBackThePageAndTheEmailGoesOn() throws Exception {
        Activity display = AdDisplayTest.openFromFavorites(0, "car9");
        Intent[] started = new Intent[1];
        Activity captcha = openCaptcha(display, started);
        String page = started[0].getStringExtra("html");

        // A wrong word gives the captcha again, which the screen keeps showing.
        String again = submit(page, "wrong");
        pageLoaded(captcha, again);
        assertFalse(captcha.isFinishing());

        // The word shown in bold on the captcha page is the answer the stub accepts. Posting it
        // returns a page the screen treats as solved, so the screen finishes with RESULT_OK.
        Matcher word = Pattern.compile("<b>([^<]+)</b>").matcher(page);
        assertTrue(word.find());
        pageLoaded(captcha, submit(page, word.group(1)));
        assertTrue(captcha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());

        // Robolectric does not pass results between activities, so the captcha's result code and
        // intent are delivered to the listing screen by hand, keyed to the intent it started.
        shadowOf(display).receiveResult(started[0], shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
        // The listing screen opens the e-mail screen asynchronously, so the test polls until a
        // started activity appears.
        Waits.until("the e-mail screen", () -> shadowOf(display).peekNextStartedActivity() != null);
        Intent template = AdDisplayTest.next(display);
        assertEquals(EmailTemplate.class.getName(), template.getComponent().getClassName());
        // emailDataStr joins its fields with -==!==-: the listing's e-mail field first, then Re:
        // followed by the title.
        assertTrue(template.getStringExtra("emailDataStr").startsWith("seller@mail.example-==!==-Re: Old car-==!==-"));
        assertTrue(AdDisplayTest.allText(display.findViewById(R.id.extraData)).contains("Email|seller@mail.example"));
    }

    @Test
    public void cancelledCaptchaLeavesTheContactToAskAgain() throws Exception {
        Activity display = AdDisplayTest.openFromFavorites(0, "car9");
        Intent[] started = new Intent[1];
        Activity captcha = openCaptcha(display, started);
        // The exit button cancels, so the screen finishes with RESULT_CANCELED.
        AdDisplayTest.click(captcha, R.id.exit);
        assertTrue(captcha.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(captcha).getResultCode());
        shadowOf(display).receiveResult(started[0], shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
        // Running the main looper lets the listing screen act on the cancelled result before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The contact line still shows its placeholder and the e-mail button stays enabled, so the
        // user can ask again.
        assertTrue(AdDisplayTest.allText(display.findViewById(R.id.extraData)).contains("Contact|email / phone"));
        assertTrue(display.findViewById(R.id.email).isEnabled());
    }
}
