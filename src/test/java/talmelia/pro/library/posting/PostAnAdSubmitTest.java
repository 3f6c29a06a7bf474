/*
 * Drives the ad form on Robolectric and checks, through the request log that BackEnd keeps, which
 * calls the Post button sends and what they carry. Each test clears that log and the static edit
 * data in setUp. It signs in through AppUtils when it needs a session, builds the form with the
 * Posting helpers, then waits with Waits.until for a request, an alert or a recorded exception. A
 * default uncaught-exception handler, installed in setUp and swapped back in tearDown, collects
 * exceptions thrown on any thread, so a failure off the test thread becomes something a test can
 * wait for and inspect. Alerts are looked up by numeric code: 1 for the form checks, 2 for the
 * content-check answers, 3 for the upload failure.
 */
package talmelia.pro.library.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.core.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackEnd;
import stubs.backend.Store;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.MyPostings_cPro;

/** Posting a new ad: the checks on the form, the content check, the photo uploads and order, the error replies, the retry. */
@RunWith(RobolectricTestRunner.class)
public class PostAnAdSubmitTest {
    /**
     * Copy-on-write because the handler adds from whichever thread throws while the test thread
     * polls the list in Waits.until; JUnit 4 makes a new instance per test, so entries never carry
     * over between tests.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The handler in place before setUp, restored in tearDown so later tests do not keep
     * collecting into this list.
     */
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
        // A static field outlives test instances, so it is reset to empty before each test.
        AppUtils.editPostingData = "";
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Records every uncaught exception instead of letting it go unobserved; the first test
        // waits on this list to know the submission has stopped.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** Signs in as a user the stand-in holds, through the app's own sign-in call. */
    private static void signIn() {
        assertTrue(AppUtils.signIn(RuntimeEnvironment.getApplication(), "ann@example.com", "ann-pass"));
        // Clearing the log after sign-in leaves only the posting's own requests for sent(); the
        // retry test relies on this to count exactly one /login.
        BackEnd.log.clear();
    }

    private static List<BackEnd.Request> sent(String path) {
        // Filters while holding the log's monitor and collects into a new list, so callers can
        // read the result later without the lock.
        synchronized (BackEnd.log) {
            return BackEnd.log.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        }
    }

    /**
     * Only the bicycles sub-category gets a Price typed. For any photos greater than zero it picks
     * the same two photos (red, then blue) into slot 0:0 and waits until slot 0:1 shows one, so
     * the count itself is not used.
     */
    private static Activity filledForm(String subCategory, int photos) throws Exception {
        Activity form = Posting.openForm(subCategory);
        Posting.type(form, "Title", "Red bike");
        if (subCategory.equals("bicycles")) Posting.type(form, "Price", "120");
        Posting.type(form, "Description", "A red bike in good shape, barely used.");
        if (photos > 0) {
            Posting.pickFromGallery(form, "0:0", Posting.galleryPhoto(1, Color.RED), Posting.galleryPhoto(2, Color.BLUE));
            Waits.until("photos shown", () -> Posting.photoIn(form, "0:1") != null);
        }
        return form;
    }

    @Test
    public void postingSendsTheContentCheckPhotosAndPhotoOrderThenStopsAtTheHiddenKey() throws Exception {
        signIn();
        Activity form = filledForm("bicycles", 2);
        String postingId = ((PostAnAd_cPro) form).postingId;
        // The form holds its posting id, 24 characters long, before anything is sent; the same id
        // is expected on each upload and on the photo order.
        assertEquals(24, postingId.length());
        Posting.tapButton(form, "Post");
        // The overlay is visible as soon as the tap is handled, before any answer arrives.
        assertEquals(View.VISIBLE, form.findViewById(R.id.loadingOverlay).getVisibility());
        Waits.until("photo order sent", () -> !sent("/i/pd2.x").isEmpty());
        // This run ends in a thrown exception rather than an alert, so the test waits on the
        // crashes list.
        Waits.until("the submission stopped", () -> !crashes.isEmpty());

        BackEnd.Request check = sent("/a/bkp.x").get(0);
        assertEquals("Red bike", check.get("title"));
        assertEquals("A red bike in good shape, barely used.", check.get("text"));
        // cat is the category code set by choosing "for sale" on the main category screen.
        assertEquals("sss", check.get("cat"));
        assertEquals(AppUtils.session.userId, check.get("user_id"));

        List<BackEnd.Request> uploads = sent("/i/pi.x");
        // One upload per picked photo, tagged img1 and img2 in pick order, each as a JPEG data
        // URI.
        assertEquals(2, uploads.size());
        assertEquals("img1", uploads.get(0).get("tag"));
        assertEquals("img2", uploads.get(1).get("tag"));
        assertTrue(uploads.get(0).get("image").startsWith("data:image/jpeg;base64,"));
        assertEquals(postingId, uploads.get(0).get("posting_id"));

        BackEnd.Request order = sent("/i/pd2.x").get(0);
        // With two photos kept in pick order the map reads 1:1,2:2 and n_photos is 2.
        assertEquals("1:1,2:2", order.get("photo_map"));
        assertEquals("2", order.get("n_photos"));
        assertEquals(postingId, order.get("posting_id"));
        // the back end keeps the photos in that order
        List<String> kept = Store.where("postingPhotos", "posting_id", postingId).stream()
                .map(p -> p.get("tag")).sorted().collect(Collectors.toList());
        // The tags are sorted before comparing, so the check does not depend on the order
        // Store.where returns rows in.
        assertEquals(List.of("photo1", "photo2"), kept);

        // the AES key of the submission is a hidden blank: keyString.substring(0, 16) throws before np_ssl.x
        Throwable cause = crashes.get(0);
        while (cause.getCause() != null) cause = cause.getCause();
        // The loop above walks to the root cause because the exception may arrive wrapped; passing
        // cause.toString() as the message names any unexpected exception type in the failure
        // report.
        assertTrue(cause.toString(), cause instanceof StringIndexOutOfBoundsException);
        // Neither of the later calls is made once the submission stops.
        assertTrue(sent("/t/np_ssl.x").isEmpty());
        assertTrue(sent("/a/nup.x").isEmpty());
    }

    @Test
    public void theFormRefusesShortFieldsAndMissingPhotosBeforeAnyRequest() throws Exception {
        // A two-letter title and a nine-character description fail the form's checks before
        // anything is sent.
        signIn();
        Activity form = Posting.openForm("bicycles");
        Posting.type(form, "Title", "ab");
        Posting.type(form, "Description", "too short");
        Posting.tapButton(form, "Post");
        assertEquals("Please correct the required fields in red.", Posting.alertMessage(form, 1));
        Posting.ok(form, 1);

        Posting.type(form, "Title", "Red bike");
        Posting.type(form, "Description", "A red bike in good shape, barely used.");
        Posting.tapButton(form, "Post");
        // With valid text the bicycles form next requires a photo, again as alert 1, and still no
        // content check goes out.
        assertEquals("At least one photo is required for posting to this category.", Posting.alertMessage(form, 1));
        assertTrue(sent("/a/bkp.x").isEmpty());

        // a wanted ad needs no photo: it goes to the content check
        Activity wanted = Posting.openForm("wanted");
        // The "wanted" row leads to Posting_WantedOrFunding; choosing wanted then opens the ad
        // form through next().
        assertTrue(wanted instanceof Posting_WantedOrFunding);
        wanted.findViewById(R.id.wantedOption).performClick();
        Posting.idle();
        Activity wantedForm = Posting.next(wanted);
        Posting.type(wantedForm, "Title", "Looking for a bike");
        Posting.type(wantedForm, "Description", "Any old bike that still rides will do.");
        Posting.tapButton(wantedForm, "Post");
        Waits.until("content check sent", () -> !sent("/a/bkp.x").isEmpty());
        assertEquals("Looking for a bike", sent("/a/bkp.x").get(0).get("title"));
    }

    @Test
    public void contentCheckRefusalsAreShownAndLeadHome() throws Exception {
        // No sign-in here: the session is reset instead, so the content check is refused with
        // alert 2 and no photo is uploaded.
        AppUtils.resetSession(RuntimeEnvironment.getApplication(), false, true);
        Activity form = filledForm("bicycles", 2);
        Posting.tapButton(form, "Post");
        Waits.until("answer shown", () -> Posting.alertMessage(form, 2) != null);
        assertEquals("Please sign in to your cPro account to post.", Posting.alertMessage(form, 2));
        assertTrue(sent("/i/pi.x").isEmpty());
        Posting.ok(form, 2);
        // OK on that alert starts the main screen.
        Intent home = shadowOf(form).getNextStartedActivity();
        assertEquals(MainScreen_cPro.class.getName(), home.getComponent().getClassName());

        // the same ad is already on the server
        signIn();
        // A stored posting with the same title, text, cat and subcat makes the check answer
        // "already posted", even though its posting_id differs from the form's.
        Store.add("postings", "posting_id", "0123456789abcdef01234567", "title", "Red bike",
                "text", "A red bike in good shape, barely used.", "cat", "sss", "subcat", "bia");
        Activity again = filledForm("bicycles", 2);
        Posting.tapButton(again, "Post");
        Waits.until("answer shown", () -> Posting.alertMessage(again, 2) != null);
        assertEquals("This ad has already been posted to cPro.", Posting.alertMessage(again, 2));
        // After a refusal the loading overlay is hidden again.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.loadingOverlay).getVisibility());
    }

    @Test
    public void noAnswerFromThePhotoServerRenewsTheSessionRetriesOnceThenOffersMyPostings() throws Exception {
        signIn();
        String firstSession = AppUtils.session.sessionId;
        // the photo host the app picks does not answer
        AppUtils.photoHosts = "photos.invalid";
        Activity form = filledForm("bicycles", 2);
        Posting.tapButton(form, "Post");
        Waits.until("failure shown", () -> Posting.alertMessage(form, 3) != null);

        assertEquals("Server is not responding. Please try again in about 10 minutes.", Posting.alertMessage(form, 3));
        // Two content checks and one /login: after the first failure the app signs in again with
        // the saved login and gets a new, non-empty session id. It then runs the check once more
        // and gives up with alert 3, never reaching np_ssl.x.
        assertEquals(2, sent("/a/bkp.x").size());
        List<BackEnd.Request> logins = sent("/login");
        assertEquals(1, logins.size());
        assertEquals("ann@example.com", logins.get(0).get("login"));
        assertNotEquals(firstSession, AppUtils.session.sessionId);
        assertFalse(AppUtils.session.sessionId.isEmpty());
        assertTrue(sent("/t/np_ssl.x").isEmpty());

        Posting.ok(form, 3);
        // OK on alert 3 opens My Postings and finishes the form.
        assertEquals(MyPostings_cPro.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
    }
}
