/*
 * Robolectric tests of the public stories feed (Stories) and of the paths that leave it: sign-in
 * gates, likes, follows, reports, blocks, pushed messages and the all-comments screen. Each test
 * seeds the stub backend through StoryEndpoints, opens the feed with open, which waits for the
 * first list request and for the loading spinner to go, and reads rows through rowOf, which lays
 * the RecyclerView out at 480x4000. The static helpers here (open, rowOf, click, text, frame,
 * nextStarted, push) are also used by MyStoriesTest. Sign-in state is cleared before and after
 * each test, while the app-wide values in app.core.AppUtils are read directly to check what the
 * screens stored.
 */
package talmelia.pro.library.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackEnd;
import stubs.backend.StoryEndpoints;
import talmelia.pro.library.AllStoryComments;
import talmelia.pro.library.R;
import talmelia.pro.library.Stories;
import talmelia.pro.library.UsersStoriesAndListings;
import talmelia.pro.library.Waits;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    /**
     * Seconds since the epoch, taken once when the class loads, so every seeded timestamp is
     * relative to the same instant.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    static final byte[] PNG = new byte[] {(byte) 0x89, 'P', 'N', 'G'};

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

    /** Anna's story with an image and Ben's comment, and Ben's newer story without one. */
    static void twoStories() {
        // Poster 34's story at NOW is newer than poster 12's at NOW - 100, so row 0 is poster 34's
        // story and row 1 is poster 12's.
        StoryEndpoints.addStory(ANNA_STORY, 12, "Anna", "Free sofa, come and get it", NOW - 100, PNG);
        StoryEndpoints.addStory(BEN_STORY, 34, "Ben", "Newest story: found keys", NOW, null);
        StoryEndpoints.addComment(ANNA_STORY, 34, "Ben", "Is it still there?", NOW - 50);
    }

    static final String ANNA_STORY = "aaaaaaaaaaaaaaaaaaaaaaa1";
    static final String BEN_STORY = "aaaaaaaaaaaaaaaaaaaaaaa2";

    static void click(View row, int id) {
        row.findViewById(id).performClick();
        // Idling runs the work posted by the click, such as dialogs and adapter updates, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(android.app.Activity a) {
        // Robolectric removes the intent it returns, so each call gives the next screen started
        // after the one before.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", next);
        return next;
    }

    static ActivityController<Stories> open(Intent intent) {
        ActivityController<Stories> c = Robolectric.buildActivity(Stories.class, intent).setup();
        // Both conditions are needed: a request alone can come before the rows are bound, and a
        // GONE spinner alone can come before the request is made.
        Waits.until("the first page", () -> requests("/st/ls.x").size() >= 1
                && c.get().findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        // Runs what the adapter posted after the load, so the rows are bound before open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static List<BackEnd.Request> requests(String path) {
        return UserSteps.requests(path);
    }

    static View row(android.app.Activity a, int i) {
        return rowOf(a.findViewById(R.id.recyclerStories), i);
    }

    /** Lays the list out tall enough for several rows and gives row i. */
    static View rowOf(View listView, int i) {
        RecyclerView list = (RecyclerView) listView;
        // An exact 480x4000 size makes the list lay out several rows; findViewByPosition finds
        // only rows that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.getLayoutManager().findViewByPosition(i);
        // A row that is in the adapter but was not laid out is scrolled to and laid out again;
        // past the item count, null is returned.
        if (row == null && i < list.getAdapter().getItemCount()) {
            // below the shown rows: the user scrolls down to it
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            row = list.getLayoutManager().findViewByPosition(i);
        }
        return row;
    }

    /** Lets a frame pass, so views waiting for their size (image loads) go on. */
    static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return true;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsRowsWithImageAvatarAndCommentPreviewsThenAsksForTheNextPage() {
        // ids of their own: the image loader keeps what it fetched for later tests
        StoryEndpoints.addStory("9aaaaaaaaaaaaaaaaaaaaaa1", 92, "Anna", "Free sofa, come and get it", NOW - 100, PNG);
        StoryEndpoints.addStory("9aaaaaaaaaaaaaaaaaaaaaa2", 94, "Ben", "Newest story: found keys", NOW, null);
        StoryEndpoints.addComment("9aaaaaaaaaaaaaaaaaaaaaa1", 94, "Ben", "Is it still there?", NOW - 50);
        // User 94 following user 92 gives the sofa story's poster "1 follower".
        StoryEndpoints.addFollow(94, 92);

        android.app.Activity a = open(new Intent()).get();

        BackEnd.Request first = requests("/st/ls.x").get(0);
        // First page: offset "0", page size "100", and up to "5" comments per story.
        assertEquals("0", first.get("f"));
        assertEquals("100", first.get("n"));
        assertEquals("5", first.get("max_comments"));
        View top = row(a, 0);
        assertEquals("Newest story: found keys", text(top, R.id.titleStory));
        // The avatar letter is the first letter of the poster's name: "Ben" gives "B".
        assertEquals("B", text(top, R.id.titleAvatarLetter));
        // Count labels are singular for one, as in "1 comment", and plural otherwise.
        assertEquals("0 comments", text(top, R.id.titleComments));
        View second = row(a, 1);
        assertEquals("Free sofa, come and get it", text(second, R.id.titleStory));
        assertEquals("1 follower", text(second, R.id.countFollowers));
        assertEquals("1 comment", text(second, R.id.titleComments));
        TextView preview = second.findViewById(438797391);
        assertEquals("Ben: Is it still there?", preview.getText().toString());
        Waits.until("the story image and avatars are asked for", () -> frame() && !requests("/si/9aaaaaaaaaaaaaaaaaaaaaa1/f/1").isEmpty()
                && !requests("/ff/92/1234").isEmpty() && !requests("/ff/94/1234").isEmpty());

        // the row after the last story asks for the next page, which is empty
        Waits.until("the second page", () -> requests("/st/ls.x").size() >= 2);
        // After two stories the next page starts at offset "2".
        assertEquals("2", requests("/st/ls.x").get(1).get("f"));
    }

    @Test
    public void openingAStoryOrACommentOpensThePostersOrCommentersPage() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();

        // Row 1 is poster 12's story; tapping the row opens that poster's page with their id and
        // first name.
        row(a, 1).performClick();
        Intent poster = nextStarted(a);
        assertEquals(UsersStoriesAndListings.class.getName(), poster.getComponent().getClassName());
        assertEquals(12, poster.getIntExtra("user_id", 0));
        assertEquals("Anna", poster.getStringExtra("first_name"));

        // Tapping the comment preview opens the commenter's page (34) instead of the poster's.
        row(a, 1).findViewById(438797391).performClick();
        Intent commenter = nextStarted(a);
        assertEquals(34, commenter.getIntExtra("user_id", 0));
        assertEquals("Ben", commenter.getStringExtra("first_name"));
    }

    @Test
    public void newStoryAsksForSignInThenWelcomesAndOpensTheStoryEntry() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();

        // The new-story button asks for sign-in while signed out; after sign-in and the welcome
        // alert it goes on to the story entry screen.
        a.findViewById(R.id.buttonQuickReply).performClick();
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        assertEquals("Welcome back to Postly, Ann.", UserSteps.answerAlert(a, 11, true));

        Intent entry = nextStarted(a);
        assertEquals("talmelia.pro.library.StoryEntry", entry.getComponent().getClassName());
        // The session now holds the signed-in user's id.
        assertEquals("1001", app.core.AppUtils.session.userId);
    }

    @Test
    public void likeAndFollowAfterSignInMarkTheRowAndKeepTheChoiceButTheirRequestsStopAtTheBlankKey() throws Exception {
        twoStories();
        android.app.Activity a = open(new Intent()).get();

        // The first like while signed out only brings up sign-in; the second click, made after
        // sign-in, is the one that registers.
        click(row(a, 1), R.id.buttonLike);
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        click(row(a, 1), R.id.buttonLike);
        View anna = row(a, 1);
        assertEquals("1 like", text(anna, R.id.countLikes));
        // Once liked, the button is disabled and the story id is kept in likedStories.
        assertFalse(anna.findViewById(R.id.buttonLike).isEnabled());
        assertTrue(app.core.AppUtils.likedStories.containsKey(ANNA_STORY));

        click(row(a, 1), R.id.buttonFollow);
        // Followed user ids are kept as one colon-delimited string, ":12:" for user 12.
        assertEquals(":12:", app.core.AppUtils.following);
        anna = row(a, 1);
        assertEquals(View.VISIBLE, anna.findViewById(R.id.labelFollowing).getVisibility());
        // A followed poster's row shows the following label in place of the follow button.
        assertEquals(View.INVISIBLE, anna.findViewById(R.id.buttonFollow).getVisibility());

        // LikeStoryTask and FollowUserTask cut their AES key from a blank secret ("".substring(0,16))
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests("/st/al.x").isEmpty());
        assertTrue(requests("/st/nf.x").isEmpty());
    }

    @Test
    public void thePushTokenRegisteredByTheHomeScreenReportsTheFeedsActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The home screen is started first, so the push token is registered from there.
        Robolectric.buildActivity(talmelia.pro.library.MainScreen_cPro.class, launcher).setup();
        // Firebase hands the app a new push token
        Robolectric.setupService(talmelia.pro.library.FcmListenerService.class).onNewToken("push-token-1");
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<Stories> c = open(new Intent());
        // Opening the feed records one device_activity row with active "1"; leaving it records a
        // second with active "0".
        Waits.until("the feed's activity", () -> stubs.backend.Store.table("device_activity").size() == 1);
        c.pause().stop().destroy();
        Waits.until("the feed left", () -> stubs.backend.Store.table("device_activity").size() == 2);
        assertEquals("push-token-1", stubs.backend.Store.table("device_activity").get(0).get("device"));
        assertEquals("1", stubs.backend.Store.table("device_activity").get(0).get("active"));
        assertEquals("0", stubs.backend.Store.table("device_activity").get(1).get("active"));
        talmelia.pro.library.commons.AppGlobals.deviceId = "";
    }

    @Test
    public void theFollowingListIsRefreshedFromTheServerWhenTheFeedOpens() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();
        // The follow click on row 0 only brings up sign-in while signed out.
        click(row(a, 0), R.id.buttonFollow);
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        // The follow of user 12 exists only on the server, so the reopened feed can learn of it
        // only by asking the server.
        StoryEndpoints.addFollow(1001, 12);
        a.finish();

        BackEnd.log.clear();
        android.app.Activity again = open(new Intent()).get();
        Waits.until("the following list", () -> ":12:".equals(app.core.AppUtils.following));
        assertEquals("1001", requests("/st/rf.x").get(0).get("u"));
        // Row 1 (poster 12) shows the following label while row 0 (poster 34) still offers the
        // follow button.
        Waits.until("the row shows following", () -> row(again, 1).findViewById(R.id.labelFollowing).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.buttonFollow).getVisibility());
    }

    @Test
    public void reportContinuesAfterSignInAndSendsTheStoryToTheServer() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();

        // The report click while signed out leads to sign-in and then to a chain of alerts
        // (continue, confirm, thanks) before the report is sent.
        click(row(a, 1), R.id.buttonReport);
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        UserSteps.answerAlert(a, 13, true);
        assertEquals("Would you like to report this story as inappropriate?", UserSteps.answerAlert(a, 77, true));
        assertEquals("Thank you for reporting an inappropriate story!", UserSteps.answerAlert(a, 1, true));

        Waits.until("the report", () -> !stubs.backend.Store.table("story_reports").isEmpty());
        assertEquals(ANNA_STORY, stubs.backend.Store.table("story_reports").get(0).get("story_id"));
        assertEquals("1001", stubs.backend.Store.table("story_reports").get(0).get("user_id"));
    }

    @Test
    public void blockingAUserTellsTheServerAndDropsTheirStories() {
        twoStories();
        ActivityController<Stories> feed = open(new Intent());
        android.app.Activity a = feed.get();

        // The first block click only brings up sign-in; the block itself is done on row 0, poster
        // 34's story.
        click(row(a, 1), R.id.buttonBlock);
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        click(row(a, 0), R.id.buttonBlock);
        assertEquals("Would you like to block this user?", UserSteps.answerAlert(a, 17, true));

        assertTrue(app.core.AppUtils.blockedUsers.containsKey("34"));
        // Poster 34's story is dropped at once, so poster 12's story moves up to row 0.
        assertEquals("Free sofa, come and get it", text(row(a, 0), R.id.titleStory));
        Waits.until("the block", () -> !stubs.backend.Store.table("blocks").isEmpty());
        assertEquals("34", stubs.backend.Store.table("blocks").get(0).get("blocked"));
        assertEquals("1001", stubs.backend.Store.table("blocks").get(0).get("user_id"));

        // kept when the feed is left: the next start still has Ben blocked, out of the feed
        feed.pause();
        Waits.until("the list kept", () -> {
            app.core.SettingsStore.loadBlockedUsers();
            return app.core.AppUtils.blockedUsers.containsKey("34");
        });
        // A new feed built after the store leaves poster 34's story out.
        assertEquals("Free sofa, come and get it", text(row(open(new Intent()).get(), 0), R.id.titleStory));
        // listed on the blocked-users screen, where unblocking is kept too
        ActivityController<talmelia.pro.library.account.BlockedUsers_cPro> blocked =
                Robolectric.buildActivity(talmelia.pro.library.account.BlockedUsers_cPro.class).setup();
        // The blocked-users list holds only poster 34, as its first child.
        View ben = ((android.view.ViewGroup) blocked.get().findViewById(R.id.blockedList)).getChildAt(0);
        assertEquals("Ben", text(ben, R.id.name));
        click(ben, R.id.unblockButton);
        // The unblock is stored on pause too; the reloaded list comes back empty.
        blocked.pause();
        Waits.until("the unblock kept", () -> {
            app.core.SettingsStore.loadBlockedUsers();
            return app.core.AppUtils.blockedUsers.isEmpty();
        });
    }

    @Test
    public void allCommentsOpensWhenThereAreMoreThanThePreviews() {
        twoStories();
        // Five more comments at NOW-48 to NOW-44 bring poster 12's story to 6, which is more than
        // the 5 previews a page asks for.
        for (int i = 2; i <= 6; i++) StoryEndpoints.addComment(ANNA_STORY, 40 + i, "User" + i, "comment " + i, NOW - 50 + i);
        android.app.Activity a = open(new Intent()).get();
        View anna = row(a, 1);
        assertEquals("6 comments", text(anna, R.id.titleComments));
        // The open-comments button shows only when a story has more comments than its previews;
        // row 0 has none and hides it.
        assertTrue(anna.findViewById(R.id.buttonOpenComments).isShown());
        assertFalse(row(a, 0).findViewById(R.id.buttonOpenComments).isShown());

        click(anna, R.id.buttonOpenComments);
        Intent all = nextStarted(a);
        assertEquals(AllStoryComments.class.getName(), all.getComponent().getClassName());
        assertEquals(ANNA_STORY, all.getStringExtra("story_id"));
        assertEquals(12, all.getIntExtra("user_id", 0));
        android.app.Activity comments = Robolectric.buildActivity(AllStoryComments.class, all).setup().get();
        // The all-comments screen lists all 6, not only the previewed ones.
        Waits.until("all comments", () -> ((android.view.ViewGroup) comments.findViewById(R.id.commentsList)).getChildCount() == 6);
        assertEquals("6 comments", ((TextView) comments.findViewById(R.id.commentsCountText)).getText().toString());
    }

    @Test
    public void pushedStoriesAndRepliesShowUpAndARepeatedReplyIsIgnored() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();
        // A pushed story is a list of name=::=value fields joined by ~#f#~; records are joined by
        // ~#r#~.
        String record = "story_id=::=bbbbbbbbbbbbbbbbbbbbbbb1~#f#~story_text=::=Pushed+story~#f#~user_id=::=56~#f#~full_name=::=Cleo"
                + "~#f#~photo_id=::=~#f#~timestamp=::=" + NOW + "~#f#~n_comments=::=0~#f#~combined_comments=::=";
        // The second record repeats BEN_STORY's id, so only the first record adds a row.
        push("new_stories", record + "~#r#~" + record.replace("bbbbbbbbbbbbbbbbbbbbbbb1", BEN_STORY));
        assertEquals("Pushed story", text(row(a, 0), R.id.titleStory));
        // Three stories (the pushed one, then the two seeded ones) plus the trailing row that asks
        // for the next page.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recyclerStories)).getAdapter().getItemCount() - 1);

        // Reply fields are joined by colons and the text is URL-encoded: "Found+them%3F" is shown
        // as "Found them?".
        String reply = BEN_STORY + ":_==:77:12:" + NOW + ":Anna:Found+them%3F";
        push("new_story_reply", reply);
        // The same reply pushed twice is counted once: the count stays at "1 comment".
        push("new_story_reply", reply);
        View ben = row(a, 1);
        assertEquals("1 comment", text(ben, R.id.titleComments));
        assertEquals("Anna: Found them?", ((TextView) ben.findViewById(438797391)).getText().toString());
    }

    static void push(String type, String params) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        // Marked as a silent data message and passed straight to FcmListenerService, then the main
        // looper is idled so the feed shows the result.
        data.put("silent_data_message", "1");
        data.put("ping_type", type);
        data.put("params", params);
        Robolectric.buildService(talmelia.pro.library.FcmListenerService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStoryGivenInTheIntentIsScrolledTo() {
        // Thirty stories at NOW - i, newest first: id ...10 is at position 0, so id ...25 is at
        // position 15.
        for (int i = 10; i < 40; i++) StoryEndpoints.addStory("cccccccccccccccccccccc" + i, i, "User" + i, "Story number " + i, NOW - i, null);
        android.app.Activity a = open(new Intent().putExtra("startingStoryId", "cccccccccccccccccccccc25")).get();
        Waits.until("the jump", () -> {
            RecyclerView list = a.findViewById(R.id.recyclerStories);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recyclerStories)).getLayoutManager();
            // The jump has happened once the first visible row is past 5 and position 15 is laid
            // out.
            return layout.findFirstVisibleItemPosition() > 5 && layout.findViewByPosition(15) != null;
        });
    }

    @Test
    public void anEmptyFeedInvitesToPostAndTheInviteReturnsToTheHomeScreen() {
        android.app.Activity a = open(new Intent()).get();
        TextView empty = a.findViewById(R.id.textEmptyMessage);
        assertEquals("No active stories. Post a new story.", empty.getText().toString());
        Waits.until("the next page is not asked", () -> true);
        // An empty first page does not lead to a request for the next page.
        assertEquals(1, requests("/st/ls.x").size());

        // Tapping the empty message finishes the feed with the same redirectToStoryEntry flag as
        // the new-story button.
        empty.performClick();
        assertTrue(a.isFinishing());
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("redirectToStoryEntry"));
    }

    @Test
    public void myOwnStoryCannotBeLikedOrFollowed() {
        twoStories();
        android.app.Activity a = open(new Intent()).get();
        // The follow click while signed out leads to sign-in as user 1001.
        click(row(a, 0), R.id.buttonFollow);
        UserSteps.signInFrom(a, "ann@example.com", "ann-pass");
        // At NOW + 10 the signed-in user's own story is the newest, so it becomes row 0 of the
        // next feed.
        StoryEndpoints.addStory("dddddddddddddddddddddd01", 1001, "Ann", "My own story here", NOW + 10, null);
        a.findViewById(R.id.buttonPost).performClick();
        // The post button starts the home screen.
        assertEquals("talmelia.pro.library.MainScreen_cPro", nextStarted(a).getComponent().getClassName());
        a.finish();

        android.app.Activity again = open(new Intent()).get();
        View mine = row(again, 0);
        assertEquals("My own story here", text(mine, R.id.titleStory));
        // On the user's own story the like button is disabled and the follow button is hidden.
        assertFalse(mine.findViewById(R.id.buttonLike).isEnabled());
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.buttonFollow).getVisibility());
        // Even a click forced on the disabled like button records no like.
        mine.findViewById(R.id.buttonLike).performClick();
        assertFalse(app.core.AppUtils.likedStories.containsKey("dddddddddddddddddddddd01"));
    }
}
