/*
 * Robolectric tests of editing an ad through the stub back end. A user signs in from the home
 * screen, and the test posts an ad with two photos straight to the stub using the same requests
 * the app sends. The test then opens My Postings from the account menu, picks the ad and drives
 * the posting form. setUp swaps the default uncaught-exception handler for one that records
 * throwables in crashes, so a failure on a background thread can be asserted on; tearDown puts the
 * old handler back. A second test checks the empty list and that its new posting button leads the
 * home screen into the posting flow.
 */
package talmelia.pro.library.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.io.InputStream;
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
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.User;

/** Editing an ad: My Postings from the home screen's account menu, the ad's data and photos in the form, the update. */
@RunWith(RobolectricTestRunner.class)
public class PostAnAdEditTest {
    /**
     * One posting id shared by the uploads, the photo order and the posting, so requests and Store
     * rows can be matched by it.
     */
    private static final String ID = "a1b2c3d4e5f6a7b8c9d0e1f2";
    /**
     * Copy-on-write because the handler adds from whichever thread failed while the test thread
     * reads.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppUtils.editPostingData = "";
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Keeps the previous handler so tearDown can restore it for later tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /**
     * Reads gallery photo n through the content resolver and returns it as a base64 JPEG data URI,
     * the form the "image" field of /i/pi.x takes.
     */
    private static String jpeg(int n, Color color) throws Exception {
        android.net.Uri uri = Posting.galleryPhoto(n, color);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(in.readAllBytes());
        }
    }

    /** The user's ad with two photos, sent earlier (from another phone) in the requests the app makes to post it. */
    private static void postedEarlier() throws Exception {
        // The session id of the signed-in user, used to post the ad as theirs.
        String s = AppUtils.session.sessionId;
        User.post("/i/pi.x", "posting_id", ID, "image", jpeg(11, Color.RED), "tag", "img1");
        User.post("/i/pi.x", "posting_id", ID, "image", jpeg(12, Color.BLUE), "tag", "img2");
        assertEquals("result:ok", User.post("/i/pd2.x", "photo_map", "1:1,2:2", "n_photos", "2", "posting_id", ID, "user_id", AppUtils.session.userId));
        // The reply's first seven characters are dropped; the rest is the timestamp that /a/nup.x
        // needs.
        String timestamp = User.post("/t/np_ssl.x", "e", "c2VhbGVk").substring(7);
        User.post("/a/nup.x", "s", s, "posting_id", ID, "in_editing", "0", "cat", "sss", "subcat", "bia", "title", "Red bike",
                "text", "A red bike in good shape, barely used.", "item_price", "120", "photo_info", "2:localhost", "timestamp", timestamp);
    }

    private static List<BackEnd.Request> sent(String path) {
        // The back end appends to the log from its own threads, so the log is filtered under its
        // lock and a separate list is returned.
        synchronized (BackEnd.log) {
            return BackEnd.log.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        }
    }

    private static String field(Activity form, String label) {
        // Each form field's EditText is tagged "<label>:e" inside the form container.
        return ((EditText) form.findViewById(R.id.formContainer).findViewWithTag(label + ":e")).getText().toString();
    }

    @Test
    public void myPostingsOpensTheAdWithItsDataAndPhotosAndTheUpdateGoesUpToTheHiddenKey() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        postedEarlier();
        // From here on the log holds only requests caused by opening and editing the ad.
        BackEnd.log.clear();

        User.accountMenu(home, "My Postings");
        Activity mine = Posting.next(home);
        assertTrue(mine instanceof MyPostings_cPro);
        ListView list = mine.findViewById(R.id.postingList);
        Waits.until("postings listed", () -> list.getAdapter() != null);
        assertEquals(List.of("Red bike"), Posting.rowTexts(list, android.R.id.text1));
        // The list of the user's postings is asked for with the user id as "u".
        assertEquals(AppUtils.session.userId, sent("/a/ut.x").get(0).get("u"));

        // Clicking the first row's view opens the form for that posting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity form = Posting.next(mine);
        assertTrue(form instanceof PostAnAd_cPro);
        assertEquals("Edit Posting", ((TextView) form.findViewById(R.id.titleText)).getText().toString());
        assertEquals(ID, ((PostAnAd_cPro) form).postingId);
        assertEquals("Red bike", field(form, "Title"));
        assertEquals("A red bike in good shape, barely used.", field(form, "Description"));
        assertEquals("120", field(form, "Price"));
        Waits.until("existing photos shown", () -> Posting.photoIn(form, "0:0") != null && Posting.photoIn(form, "0:1") != null);
        // Each existing photo is downloaded once: one request for photo 1 and one for photo 2.
        assertEquals(2, sent("/ph/" + ID + "/1m").size() + sent("/ph/" + ID + "/2m").size());

        // a new title and a third photo, then Update
        Posting.type(form, "Title", "Red bike, new tyres");
        // Slots hold two photos per row, so the third photo goes to row 1, column 0.
        Posting.pickFromGallery(form, "1:0", Posting.galleryPhoto(3, Color.GREEN));
        Waits.until("new photo shown", () -> Posting.photoIn(form, "1:0") != null);
        Posting.tapButton(form, "Update");
        Waits.until("photo order sent", () -> !sent("/i/pd2.x").isEmpty());
        // The update ends in an uncaught exception on another thread, and this waits for the
        // handler to record it.
        Waits.until("the update stopped", () -> !crashes.isEmpty());

        // The update does not send /a/bkp.x.
        assertTrue(sent("/a/bkp.x").isEmpty());
        List<BackEnd.Request> uploads = sent("/i/pi.x");
        // Only the new photo is uploaded; the two existing ones are not sent again.
        assertEquals(1, uploads.size());
        assertEquals("img3", uploads.get(0).get("tag"));
        assertEquals(ID, uploads.get(0).get("posting_id"));
        BackEnd.Request order = sent("/i/pd2.x").get(0);
        // The photo order grows by one entry for the third photo.
        assertEquals("1:1,2:2,3:3", order.get("photo_map"));
        assertEquals("3", order.get("n_photos"));
        List<String> kept = Store.where("postingPhotos", "posting_id", ID).stream()
                .map(p -> p.get("tag")).sorted().collect(Collectors.toList());
        assertEquals(List.of("photo1", "photo2", "photo3"), kept);

        // the AES key of the submission is a hidden blank: keyString.substring(0, 16) throws before np_ssl.x
        Throwable cause = crashes.get(0);
        while (cause.getCause() != null) cause = cause.getCause();
        assertTrue(cause.toString(), cause instanceof StringIndexOutOfBoundsException);
        // The run stops before /t/np_ssl.x is requested, while the earlier posting row stays in
        // the Store.
        assertTrue(sent("/t/np_ssl.x").isEmpty());
        assertNotNull(Store.where("postings", "posting_id", ID).get(0));
    }

    @Test
    public void withNoPostingsOfTheirOwnMyPostingsSaysSoAndItsNewPostingButtonOpensThePostingFlow() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        // another user's ad
        String bob = "";
        // Signs in a second account straight at the back end and takes its session token from the
        // line that starts with "sessionToken=", which is 13 characters long; the token stays
        // empty if no such line comes back.
        for (String line : User.post("/login", "login", "bob@example.com", "password", "bob-pass").split("\n")) {
            if (line.startsWith("sessionToken=")) bob = line.substring(13);
        }
        String timestamp = User.post("/t/np_ssl.x", "e", "c2VhbGVk").substring(7);
        // Posts the ad under the second account, so the signed-in user owns none.
        User.post("/a/nup.x", "s", bob, "posting_id", ID, "in_editing", "0", "cat", "sss", "subcat", "bia", "title", "Blue bike",
                "text", "A blue bike, never used.", "item_price", "90", "photo_info", "0:localhost", "timestamp", timestamp);

        User.accountMenu(home, "My Postings");
        Activity mine = Posting.next(home);
        ListView list = mine.findViewById(R.id.postingList);
        Waits.until("postings listed", () -> list.getAdapter() != null);
        // The adapter is set but has no rows, and the empty text is shown instead.
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = mine.findViewById(R.id.emptyText);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
        assertEquals("You have no postings yet.", empty.getText().toString());

        mine.findViewById(R.id.newPostingButton).performClick();
        Posting.idle();
        // The button finishes My Postings with a result for the home screen.
        assertTrue(mine.isFinishing());
        // The result is handed to the home screen by hand before the looper runs again.
        shadowOf(home).receiveResult(mine.getIntent(), shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
        Posting.idle();
        // the home screen starts a new posting: signed in and allowed to post, it first asks for the location
        Intent started = shadowOf(home).getNextStartedActivity();
        // The home screen's next step is a permission request whose names include a location
        // permission.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        assertTrue(java.util.Arrays.toString(started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).contains("LOCATION"));
    }
}
