/*
 * Robolectric tests of a user's page opened by tapping a story in the feed. They cover the header
 * with name, place, join date and follow counts, then story rows with comments and the gated
 * follow, like, reply, contact, report and block actions. They also cover the profile photo and
 * the user's listings, including the listing photo cache. setUp seeds the backend with two stories
 * and one follow involving user 12. annasPage then waits until the page's /st/user_s.x answer is
 * on screen. On the page, row 0 is the header, row 1 is the story, and listings start at row 2.
 */
package talmelia.pro.library.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import stubs.backend.Store;
import stubs.backend.StoryEndpoints;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

@RunWith(RobolectricTestRunner.class)
public class UsersStoriesAndListingsTest {
    /**
     * The feed is kept in a field so the block test can inspect it after the user's page has
     * closed.
     */
    Activity feed;

    /** Leaves no sign-in behind for the tests that come after. */
    @After
    public void tearDown() {
        UserSteps.signedOut();
    }

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
        UserSteps.signedOut();
        StoriesTest.twoStories();
        // This follow is why the header of user 12 starts at "1 follower" and "0 following".
        StoryEndpoints.addFollow(34, 12);
    }

    /** Opens Anna's page the way the feed does: a tap on her story. */
    Activity annasPage() {
        feed = StoriesTest.open(new Intent()).get();
        StoriesTest.row(feed, 1).performClick();
        Intent intent = StoriesTest.nextStarted(feed);
        Activity page = Robolectric.buildActivity(UserSteps.activityClass(intent), intent).setup().get();
        // Both conditions are needed because the request can be logged before the adapter has
        // bound the story text.
        Waits.until("Anna's stories", () -> !UserSteps.requests("/st/user_s.x").isEmpty()
                && "Free sofa, come and get it".equals(StoriesTest.text(row(page, 1), R.id.txtStoryText)));
        return page;
    }

    static View row(Activity a, int i) {
        // Row 0 is the header, and story and listing rows follow it.
        return StoriesTest.rowOf(a.findViewById(R.id.recyclerView), i);
    }

    /** The user's page asks for sign-in, which is handed back to it. */
    static void signIn(Activity page) {
        UserSteps.signInFrom(page, "ann@example.com", "ann-pass");
    }

    @Test
    public void thePageShowsTheHeaderTheStoriesWithCommentsAndTheFollowersList() {
        // what the server holds of Anna: her place and when she joined
        Store.add("users", "userId", "12", "displayName", "Anna", "location", "Portland, OR", "joined", "" + StoriesTest.NOW);
        Activity page = annasPage();
        assertEquals("12", UserSteps.requests("/st/user_s.x").get(0).get("u"));
        View header = row(page, 0);
        assertEquals("Anna", StoriesTest.text(header, R.id.fl_first_name));
        // The place arrives after the name, so it is polled, and row 0 is looked up again on each
        // poll in case the header was rebound.
        Waits.until("Anna's place", () -> "Portland, OR".equals(StoriesTest.text(row(page, 0), R.id.fl_location)));
        // In "MMM ''yy" the doubled quote prints a literal apostrophe, giving a month
        // abbreviation, then an apostrophe, then a two-digit year.
        assertEquals("joined " + new java.text.SimpleDateFormat("MMM ''yy").format(new java.util.Date(StoriesTest.NOW * 1000)),
                StoriesTest.text(row(page, 0), R.id.fl_joined));
        assertEquals("1 follower", StoriesTest.text(header, R.id.fl_followers));
        assertEquals("0 following", StoriesTest.text(header, R.id.fl_following));
        View story = row(page, 1);
        assertEquals("1 comment", StoriesTest.text(story, R.id.comment_count));
        assertEquals("Ben: Is it still there?", StoriesTest.text(story, R.id.comments));
        // The story photo path is built from the story id, and the profile photo path from the
        // user id.
        Waits.until("the story photo and profile photo are asked for", () -> !UserSteps.requests("/si/" + StoriesTest.ANNA_STORY + "/f/1").isEmpty()
                && !UserSteps.requests("/fx/12/0012").isEmpty());

        row(page, 0).findViewById(R.id.clickable_fl_following).performClick();
        // With "0 following", the following link starts nothing.
        assertTrue(shadowOf(page).getNextStartedActivity() == null);
        row(page, 0).findViewById(R.id.clickable_fl_followers).performClick();
        Intent followers = StoriesTest.nextStarted(page);
        // followingOrFollowers set to 0 opens the followers list.
        assertEquals(0, followers.getIntExtra("followingOrFollowers", -1));
        Activity list = Robolectric.buildActivity(UserSteps.activityClass(followers), followers).setup().get();
        Waits.until("the followers", () -> collectListCount(list) == 1);
        // The most recent /st/rf.x request asks for followers, sent as "1".
        assertEquals("1", UserSteps.requests("/st/rf.x").get(UserSteps.requests("/st/rf.x").size() - 1).get("followers"));
    }

    static int collectListCount(Activity a) {
        return count(a.getWindow().getDecorView());
    }

    /**
     * Searches depth first and returns the first ListView count above zero, so an empty list and a
     * missing list both give 0.
     */
    static int count(View v) {
        if (v instanceof ListView) return ((ListView) v).getAdapter() == null ? 0 : ((ListView) v).getAdapter().getCount();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                int n = count(((android.view.ViewGroup) v).getChildAt(i));
                if (n > 0) return n;
            }
        }
        return 0;
    }

    @Test
    public void followContinuesAfterSignInButItsRequestStopsAtTheBlankKey() throws Exception {
        Activity page = annasPage();
        // The first tap only opens the sign-in gate; the follow then goes on without a second tap.
        StoriesTest.click(row(page, 0), R.id.btnFollow);
        signIn(page);
        assertEquals(":12:", app.core.AppUtils.following);
        View header = row(page, 0);
        // The count rises from 1 to 2 on screen even though no /st/nf.x request is sent.
        assertEquals("2 followers", StoriesTest.text(header, R.id.fl_followers));
        assertEquals(View.VISIBLE, header.findViewById(R.id.followed).getVisibility());
        // FollowUserTask cuts its AES key from a blank secret ("".substring(0, 16))
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserSteps.requests("/st/nf.x").isEmpty());
    }

    @Test
    public void likeReplyAndContactOpenAfterSignIn() throws Exception {
        Activity page = annasPage();
        // Unlike follow, the like is not carried through the sign-in, so a second tap is needed.
        StoriesTest.click(row(page, 1), R.id.btnLike);
        signIn(page);
        StoriesTest.click(row(page, 1), R.id.btnLike);
        assertEquals("1 like", StoriesTest.text(row(page, 1), R.id.txtLikes));
        // After one like the button is disabled, so the same story cannot be liked twice from this
        // row.
        assertFalse(row(page, 1).findViewById(R.id.btnLike).isEnabled());
        // The wait and looper idle give a like request time to appear before its absence is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserSteps.requests("/st/al.x").isEmpty());

        // The reply intent carries the story id and the poster's first name for the reply screen's
        // hint.
        StoriesTest.click(row(page, 1), R.id.btnReplyToStory);
        Intent reply = StoriesTest.nextStarted(page);
        assertEquals("talmelia.pro.library.ReplyToStoryEntry", reply.getComponent().getClassName());
        assertEquals(StoriesTest.ANNA_STORY, reply.getStringExtra("story_id"));
        assertEquals("Anna", reply.getStringExtra("poster_first_name"));

        // The contact intent passes the user id as an int extra.
        StoriesTest.click(row(page, 0), R.id.btnContact);
        Intent contact = StoriesTest.nextStarted(page);
        assertEquals("talmelia.pro.library.ContactUser", contact.getComponent().getClassName());
        assertEquals(12, contact.getIntExtra("user_id", 0));
    }

    @Test
    public void reportAndBlockReachTheServerAndBlockingClosesThePage() {
        Activity page = annasPage();
        // Report also needs a second tap after sign-in, and then a confirmation under alert 77.
        StoriesTest.click(row(page, 0), R.id.btnReport);
        signIn(page);
        StoriesTest.click(row(page, 0), R.id.btnReport);
        assertEquals("Would you like to report this user for inappropriate postings?", UserSteps.answerAlert(page, 77, true));
        Waits.until("the report", () -> !Store.table("user_reports").isEmpty());
        // The report stores the reported user 12 and the signed-in user 1001.
        assertEquals("12", Store.table("user_reports").get(0).get("reported"));
        assertEquals("1001", Store.table("user_reports").get(0).get("user_id"));
        // Dismisses the follow-up alert 1 after the report.
        UserSteps.answerAlert(page, 1, true);

        // The session from the report is still active, so block goes straight to its confirmation,
        // alert 17.
        StoriesTest.click(row(page, 0), R.id.btnBlock);
        UserSteps.answerAlert(page, 17, true);
        assertTrue(page.isFinishing());
        // blockedUsers is keyed by the user id as a string.
        assertTrue(app.core.AppUtils.blockedUsers.containsKey("12"));
        Waits.until("the block", () -> !Store.table("blocks").isEmpty());
        assertEquals("12", Store.table("blocks").get(0).get("blocked"));
        // the feed heard the block and dropped Anna's story
        assertEquals("Newest story: found keys", StoriesTest.text(StoriesTest.row(feed, 0), R.id.titleStory));
        View second = StoriesTest.row(feed, 1);
        assertTrue(second == null || !"Free sofa, come and get it".equals(StoriesTest.text(second, R.id.titleStory)));
    }

    @Test
    public void theProfilePhotoIsShownAndOpensInTheGallery() throws Exception {
        // Bob (a held account) has a profile photo and a story
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        Store.where("users", "userId", "1002").get(0).put("photo", java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        // NOW + 5 is newer than the seeded stories, so this story becomes row 0 of the feed.
        StoryEndpoints.addStory("bbbbbbbbbbbbbbbbbbbbbb02", 1002, "Bob", "Bob's bike is for sale", StoriesTest.NOW + 5, null);
        feed = StoriesTest.open(new Intent()).get();
        StoriesTest.row(feed, 0).performClick();
        Intent intent = StoriesTest.nextStarted(feed);
        assertEquals(1002, intent.getIntExtra("user_id", 0));
        Activity page = Robolectric.buildActivity(UserSteps.activityClass(intent), intent).setup().get();
        Waits.until("the profile photo", () -> row(page, 0).findViewById(R.id.profileImage).getVisibility() == View.VISIBLE);
        // Exactly one request shows the profile photo is fetched once.
        assertEquals(1, UserSteps.requests("/fx/1002/1002").size());

        row(page, 0).performClick();
        Intent gallery = StoriesTest.nextStarted(page);
        assertEquals("talmelia.pro.library.PhotoGallery", gallery.getComponent().getClassName());
        // url_list is a single URL string, not a list.
        assertEquals("https://localhost/fx/1002/1002", gallery.getStringExtra("url_list"));
    }

    @Test
    public void withoutAProfilePhotoTheHeaderTapOpensNothing() {
        Activity page = annasPage();
        // Waiting for the photo request first makes sure the header tap comes after the page has
        // learned there is no photo.
        Waits.until("the photo is asked for", () -> !UserSteps.requests("/fx/12/0012").isEmpty());
        row(page, 0).performClick();
        assertTrue(shadowOf(page).getNextStartedActivity() == null);
    }

    @Test
    public void theUsersListingsAreShownNewestFirstAndOpenInTheListingScreen() {
        // The listing of user 34 must not appear. Of the two listings of user 12, the one at NOW -
        // 100 is newer, so "Blue bike" is row 2 and "Old lamp" is row 3.
        StoryEndpoints.addListing(12, "5001", "Old lamp", "Works fine", "10", StoriesTest.NOW - 500);
        StoryEndpoints.addListing(12, "5002", "Blue bike", "Barely used", "120", StoriesTest.NOW - 100);
        StoryEndpoints.addListing(34, "5003", "Not Anna's", "Ben's", "5", StoriesTest.NOW);
        Activity page = annasPage();
        assertEquals("12", UserSteps.requests("/a/ut.x").get(0).get("u"));
        Waits.until("the listings", () -> row(page, 2) != null && "Blue bike".equals(StoriesTest.text(row(page, 2), R.id.lpTitle)));
        assertEquals("Old lamp", StoriesTest.text(row(page, 3), R.id.lpTitle));
        // Four items: header, story and two listings.
        assertEquals(4, ((androidx.recyclerview.widget.RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        row(page, 3).performClick();
        Intent listing = StoriesTest.nextStarted(page);
        assertEquals("talmelia.pro.library.AdDisplay", listing.getComponent().getClassName());
        // Tapping row 3, the second listing, passes iListing = 1, an index into
        // AppUtils.listingIds, which holds the ids newest first.
        assertEquals(1, listing.getIntExtra("iListing", -1));
        assertEquals(java.util.Arrays.asList("5002", "5001"), app.core.AppUtils.listingIds);
    }

    /**
     * A row that is not laid out gives null and so false; only a BitmapDrawable with a bitmap
     * counts as shown.
     */
    static boolean photoShown(Activity page, int i) {
        View row = row(page, i);
        android.graphics.drawable.Drawable d = row == null ? null : ((android.widget.ImageView) row.findViewById(R.id.listingImage)).getDrawable();
        return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null;
    }

    @Test
    public void aListingPhotoDroppedFromTheFullCacheLoadsAgainWhenItsRowComesBack() throws Exception {
        String photo = java.util.Base64.getEncoder().encodeToString(MyStoriesTest.jpeg(60, 60));
        // updated = NOW - i puts "Item 0" at row 2 and "Item 50" at row 52, each listing with its
        // own photo.
        for (int i = 0; i < 51; i++) {
            Store.add("postings", "user_id", "12", "posting_id", "" + (6000 + i), "title", "Item " + i, "text", "Item", "price", "1",
                    "updated", "" + (StoriesTest.NOW - i), "cat", "sss", "subcat", "bia", "photo_info", "1:localhost");
            Store.add("postingPhotos", "posting_id", "" + (6000 + i), "tag", "photo1", "jpeg", photo);
        }
        Activity page = annasPage();
        Waits.until("the listings", () -> row(page, 2) != null && "Item 0".equals(StoriesTest.text(row(page, 2), R.id.lpTitle)));
        // Rows 2 to 52 are 51 photos, one more than the cache holds, so the first photo must be
        // evicted before the final wait.
        for (int i = 2; i < 53; i++) {
            int n = i;
            Waits.until("photo " + n, () -> photoShown(page, n));
        }
        // the cache holds 50: the first listing's photo made room and comes back when its row does
        Waits.until("the first photo again", () -> photoShown(page, 2));
    }
}
