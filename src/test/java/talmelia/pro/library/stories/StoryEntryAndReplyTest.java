/*
 * Robolectric tests that reach the story-entry and reply screens the way a user does. Each test
 * opens the feed and taps a gated button, then signs in through UserSteps and answers the
 * follow-up alert. It then builds whichever activity the feed started and checks its input rules,
 * the photo picker and the requests that reached BackEnd.log. setUp and tearDown both reset the
 * static session state, so no test depends on the order the tests run in.
 */
package talmelia.pro.library.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

@RunWith(RobolectricTestRunner.class)
public class StoryEntryAndReplyTest {
    /** Leaves no sign-in behind for the tests that come after. */
    @After
    public void tearDown() {
        UserSteps.signedOut();
    }

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        // Clearing the log makes UserSteps.requests see only this test's traffic, which the
        // isEmpty assertions below depend on.
        BackEnd.log.clear();
        UserSteps.signedOut();
        StoriesTest.twoStories();
        Robolectric.setupContentProvider(PhoneGallery.class, PhoneGallery.AUTHORITY);
    }

    /**
     * Resolves the activity class from the intent's component name and drives it through setup(),
     * so the intent's extras are what the activity reads in onCreate.
     */
    static Activity start(Intent intent) {
        return Robolectric.buildActivity(UserSteps.activityClass(intent), intent).setup().get();
    }

    @Test
    public void aNewStoryTakesAPictureUploadsItAndStopsBeforeTheEncryptedPost() throws Exception {
        Activity feed = StoriesTest.open(new Intent()).get();
        feed.findViewById(R.id.buttonQuickReply).performClick();
        UserSteps.signInFrom(feed, "ann@example.com", "ann-pass");
        // Answering alert 11 positively lets the feed go on to start the entry screen, which
        // nextStarted then returns.
        UserSteps.answerAlert(feed, 11, true);
        Activity entry = start(StoriesTest.nextStarted(feed));

        EditText input = entry.findViewById(R.id.story_input);
        // "Two words" has two words, one short of the three-word minimum in alert 5, and typing it
        // already hides the hint.
        input.setText("Two words");
        assertEquals(View.GONE, entry.findViewById(R.id.story_hint).getVisibility());
        entry.findViewById(R.id.post_button).performClick();
        assertEquals("Your story is too short. Please write at least 3 words", UserSteps.answerAlert(entry, 5, true));
        // The rejected post must stop before the first server call to /st/uq.x.
        assertTrue(UserSteps.requests("/st/uq.x").isEmpty());

        entry.findViewById(R.id.add_photo_button).performClick();
        // The photo button starts a chooser for result with request code 999, and receiveResult
        // hands back row 1 of PhoneGallery as the chosen picture.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(999, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(entry).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + PhoneGallery.AUTHORITY + "/1")));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.image_preview).getVisibility());
        File kept = new File(entry.getCacheDir(), "story_image.jpg");
        // The picture is copied into the cache directory as story_image.jpg before upload, so the
        // test polls until that file has bytes.
        Waits.until("the picture is kept for upload", () -> kept.length() > 0);
        Thread.sleep(200);

        input.setText("Selling my old bike today");
        entry.findViewById(R.id.post_button).performClick();
        // The upload is polled because it runs off the main thread; by then /st/uq.x has been
        // called first and has handed out the story id.
        Waits.until("the upload", () -> !UserSteps.requests("/st/si_fileupload.x").isEmpty());
        BackEnd.Request unique = UserSteps.requests("/st/uq.x").get(0);
        BackEnd.Request upload = UserSteps.requests("/st/si_fileupload.x").get(0);
        // The story id is 24 lowercase hex characters, and the upload reuses it, so the image is
        // tied to the story being posted.
        assertTrue(unique.get("story_id").matches("[0-9a-f]{24}"));
        assertEquals(unique.get("story_id"), upload.get("story_id"));
        assertTrue(upload.files.get("image").length > 0);
        // The overlay is still up because the post never completes.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.loading_overlay).getVisibility());
        // PostStoryTask cuts its AES key from a blank secret ("".substring(0, 16)): /st/us.x is never sent
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserSteps.requests("/st/us.x").isEmpty());

        // The first tap asks for confirmation under alert 1, and confirming removes the image. A
        // second tap with no image left must not raise alert 1 again.
        entry.findViewById(R.id.remove_image).performClick();
        assertEquals("Remove this story image?", UserSteps.answerAlert(entry, 1, true));
        entry.findViewById(R.id.remove_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((androidx.fragment.app.FragmentActivity) entry).getSupportFragmentManager().findFragmentByTag("alert:1"));

        entry.findViewById(R.id.back_button).performClick();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aReplyShowsTheStoryRefusesAnEmptyAnswerAndStopsBeforeTheEncryptedPost() throws Exception {
        Activity feed = StoriesTest.open(new Intent()).get();
        StoriesTest.click(StoriesTest.row(feed, 1), R.id.buttonComment);
        UserSteps.signInFrom(feed, "ann@example.com", "ann-pass");
        UserSteps.answerAlert(feed, 12, true);
        Intent intent = StoriesTest.nextStarted(feed);
        assertEquals(StoriesTest.ANNA_STORY, intent.getStringExtra("story_id"));
        Activity reply = start(intent);

        // The preview joins the poster's first name and the story text with ": ".
        assertEquals("Anna: Free sofa, come and get it", ((TextView) reply.findViewById(R.id.story_preview_text)).getText().toString());
        EditText input = reply.findViewById(R.id.response_input);
        assertEquals("Respond to Anna's story", input.getHint().toString());
        // Only spaces count as no words, so the answer is refused with the reply wording of alert
        // 5.
        input.setText("   ");
        reply.findViewById(R.id.post_button).performClick();
        assertEquals("Your response is too short. Please write at least a word.", UserSteps.answerAlert(reply, 5, true));

        input.setText("Is it still free?");
        reply.findViewById(R.id.post_button).performClick();
        // Idling lets the click handler show the loading layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reply.findViewById(R.id.loading_layout).getVisibility());
        // CommentPostTask cuts its AES key from a blank secret ("".substring(0, 16)): /st/urs.x is never sent
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserSteps.requests("/st/urs.x").isEmpty());

        reply.findViewById(R.id.close_button).performClick();
        assertTrue(reply.isFinishing());
        // Closing before a reply is posted leaves the result at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reply).getResultCode());
    }

    @Test
    public void aReplyWithoutAStoryClosesAtOnce() {
        // The intent has no story_id, so the screen finishes during setup and returns no
        // comment_id.
        Activity reply = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), talmelia.pro.library.ReplyToStoryEntry.class));
        assertTrue(reply.isFinishing());
        assertFalse(shadowOf(reply).getResultIntent() != null && shadowOf(reply).getResultIntent().hasExtra("comment_id"));
    }
}
