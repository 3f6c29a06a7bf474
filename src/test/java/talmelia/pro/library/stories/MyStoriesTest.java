/*
 * Robolectric tests of the my-stories screen, run against the stub backend. Each test seeds
 * stories and comments through StoryEndpoints, signs in as user 1001 by way of the feed, then
 * opens MyStories and checks both the rows shown and the requests recorded in BackEnd.log. setUp
 * starts the backend, clears its log and signs out, and tearDown signs out again, so no session
 * carries over between tests. signInAsAnn clears the log once sign-in is done, so a request list
 * read afterwards begins with the screen's own calls. open waits for the progress bar to go, so
 * the rows are loaded before a test reads them.
 */
package talmelia.pro.library.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackEnd;
import stubs.backend.Store;
import stubs.backend.StoryEndpoints;
import talmelia.pro.library.AllStoryComments;
import talmelia.pro.library.MyStories;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

@RunWith(RobolectricTestRunner.class)
public class MyStoriesTest {
    /**
     * Shared with StoriesTest so that seeded timestamps in both files are on the same clock, in
     * seconds.
     */
    static final long NOW = StoriesTest.NOW;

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
    }

    /** Signs in as Ann (user 1001) through the feed's new-story gate. */
    static void signInAsAnn() {
        // Sign-in needs a screen to host its dialogs, so the feed is opened and its new-story
        // button brings up the sign-in gate.
        Activity feed = StoriesTest.open(new Intent()).get();
        feed.findViewById(R.id.buttonQuickReply).performClick();
        UserSteps.signInFrom(feed, "ann@example.com", "ann-pass");
        // Finishing the feed keeps its later requests out of the log and leaves MyStories as the
        // screen under test.
        feed.finish();
        // Cleared after sign-in, so index 0 of any request list is the first call made by
        // MyStories.
        BackEnd.log.clear();
    }

    static ActivityController<MyStories> open() {
        ActivityController<MyStories> c = Robolectric.buildActivity(MyStories.class).setup();
        // A GONE progress bar is the sign that the list has loaded; rows read before this point
        // may be absent.
        Waits.until("my stories", () -> c.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return c;
    }

    static View row(Activity a, int i) {
        // rowOf lays the list out and scrolls to the row if needed; it returns null when i is past
        // the item count.
        return StoriesTest.rowOf(a.findViewById(R.id.storyList), i);
    }

    @Test
    public void myStoriesAreListedDeletedAfterConfirmingAndTheLastDeleteShowsTheEmptyState() {
        StoryEndpoints.addStory("eeeeeeeeeeeeeeeeeeeeee01", 1001, "Ann", "My first story", NOW - 10, null);
        StoryEndpoints.addStory("eeeeeeeeeeeeeeeeeeeeee02", 1001, "Ann", "My second story", NOW, null);
        // A story by another user (12) checks that only the signed-in user's stories are listed.
        StoryEndpoints.addStory("ffffffffffffffffffffff01", 12, "Anna", "Not mine", NOW, null);
        signInAsAnn();

        Activity a = open().get();
        // Index 0 is the screen's own list request, because signInAsAnn cleared the log.
        BackEnd.Request list = UserSteps.requests("/st/rs.x").get(0);
        assertEquals("1001", list.get("u"));
        assertEquals("2", list.get("max_comments"));
        // Newest first: the second story's NOW sorts above the first story's NOW - 10.
        assertEquals("My second story", StoriesTest.text(row(a, 0), R.id.storyText));
        assertEquals("My first story", StoriesTest.text(row(a, 1), R.id.storyText));
        // Two items, not three, proves that user 12's story was left out.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.storyList)).getAdapter().getItemCount());

        StoriesTest.click(row(a, 0), R.id.deleteButton);
        // The first confirmation is declined, so row 0 is still the newer story when its delete is
        // clicked again.
        UserSteps.answerAlert(a, 2, false);
        StoriesTest.click(row(a, 0), R.id.deleteButton);
        assertEquals("Would you like to delete this story?", UserSteps.answerAlert(a, 2, true));
        // The row goes from the list at once, before the server delete is known to be done, which
        // is why the store is polled next.
        assertEquals("My first story", StoriesTest.text(row(a, 0), R.id.storyText));
        Waits.until("the delete", () -> Store.where("stories", "story_id", "eeeeeeeeeeeeeeeeeeeeee02").isEmpty());
        assertEquals("1001", UserSteps.requests("/st/ds.x").get(0).get("u"));

        StoriesTest.click(row(a, 0), R.id.deleteButton);
        UserSteps.answerAlert(a, 2, true);
        // Deleting the last row switches the screen to its empty layout.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals("No active stories...\n\nTap here to post a new story.", ((TextView) a.findViewById(R.id.emptyText)).getText().toString());
        Waits.until("both deleted", () -> Store.where("stories", "user_id", "1001").isEmpty());
        // Only the other user's story is left in the table.
        assertEquals(1, Store.table("stories").size());
    }

    @Test
    public void afterADeleteTheRowBelowShowsItsOwnImage() throws Exception {
        // 30x60 is taller than wide and 60x30 is wider than tall, so imageShape can tell which
        // photo a row shows.
        StoryEndpoints.addStory("eeeeeeeeeeeeeeeeeeeeee01", 1001, "Ann", "Tall photo", NOW - 10, jpeg(30, 60));
        StoryEndpoints.addStory("eeeeeeeeeeeeeeeeeeeeee02", 1001, "Ann", "Wide photo", NOW, jpeg(60, 30));
        signInAsAnn();
        Activity a = open().get();
        // frame() advances the main looper 20 ms on each poll, giving the image loads time to
        // finish; it always returns true.
        Waits.until("both images", () -> StoriesTest.frame() && "wide".equals(imageShape(row(a, 0))) && "tall".equals(imageShape(row(a, 1))));

        StoriesTest.click(row(a, 0), R.id.deleteButton);
        UserSteps.answerAlert(a, 2, true);
        assertEquals("Tall photo", StoriesTest.text(row(a, 0), R.id.storyText));
        // Row 0 now holds the tall photo's story and must show that photo, not the wide image of
        // the deleted story.
        Waits.until("its own image", () -> StoriesTest.frame() && "tall".equals(imageShape(row(a, 0))));
    }

    /**
     * Encodes a blank RGB image of the given size as JPEG; only its width and height matter to the
     * tests.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static String imageShape(View row) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(R.id.storyImage)).getDrawable();
        // "none" while no bitmap has been loaded yet, so a Waits.until poll keeps going.
        if (!(d instanceof android.graphics.drawable.BitmapDrawable) || ((android.graphics.drawable.BitmapDrawable) d).getBitmap() == null) return "none";
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        // A square image counts as "tall".
        return b.getWidth() > b.getHeight() ? "wide" : "tall";
    }

    @Test
    public void allCommentsOpenWhenThereAreMoreThanTwoAndTheReplyButtonStaysHidden() {
        StoryEndpoints.addStory("eeeeeeeeeeeeeeeeeeeeee03", 1001, "Ann", "Story with comments", NOW, null);
        // Comments at NOW+1 to NOW+3; with max_comments at 2 the preview holds only the two
        // newest, comment 2 and comment 3.
        for (int i = 1; i <= 3; i++) StoryEndpoints.addComment("eeeeeeeeeeeeeeeeeeeeee03", 40 + i, "User" + i, "comment " + i, NOW + i);
        signInAsAnn();

        Activity a = open().get();
        View story = row(a, 0);
        assertEquals("3 comments", StoriesTest.text(story, R.id.commentCountText));
        assertEquals("User2: comment 2\n\nUser3: comment 3", StoriesTest.text(story, R.id.commentPreviewText));
        assertEquals(View.GONE, story.findViewById(R.id.replyButton).getVisibility());
        StoriesTest.click(story, R.id.viewAllButton);
        Intent all = StoriesTest.nextStarted(a);
        assertEquals(AllStoryComments.class.getName(), all.getComponent().getClassName());
        assertEquals("eeeeeeeeeeeeeeeeeeeeee03", all.getStringExtra("story_id"));
        // The user_id extra is the story owner, 1001 here.
        assertEquals(1001, all.getIntExtra("user_id", 0));
    }

    @Test
    public void newStoryAndBackLeaveForTheHomeScreen() {
        signInAsAnn();
        Activity a = open().get();
        a.findViewById(R.id.goBackButton).performClick();
        // Back starts the home screen by class name.
        assertEquals("talmelia.pro.library.MainScreen_cPro", StoriesTest.nextStarted(a).getComponent().getClassName());

        a.findViewById(R.id.newStoryButton).performClick();
        // The new-story button does not start a screen itself; it finishes with RESULT_OK and a
        // redirectToStoryEntry flag for its caller.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("redirectToStoryEntry"));
    }

    @Test
    public void withoutASessionTheListIsRefusedTriedOnceMoreThenSendsBackToSignIn() {
        // Built without open() and with no sign-in; the wait is on the activity finishing rather
        // than on the progress bar.
        Activity a = Robolectric.buildActivity(MyStories.class).setup().get();
        Waits.until("the second refusal", a::isFinishing);
        // Two list requests: the first is refused and one more is tried before the screen gives
        // up.
        assertEquals(2, UserSteps.requests("/st/rs.x").size());
        assertNotNull(shadowOf(a).getResultIntent());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("needRelogin"));
    }
}
