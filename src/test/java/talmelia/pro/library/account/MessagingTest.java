/*
 * Drives the conversation list against BackEnd. setUp has Bob and Cat each send Ann (user 1001) a
 * message about a posting, and gives Bob a photo. Each test then starts home, signs Ann in and
 * opens the list from the account menu. It checks row order, archiving, blocking, the empty state,
 * sign-in and an ended session. Results are read from the screens, the intents they start, and
 * BackEnd.log and Store, which hold the requests and the records the server kept.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

/** The conversation list, opened from the home screen's account menu after signing in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Before
    public void setUp() throws Exception {
        // Static account, session, blocked and unread state is cleared first, so a sign-in or
        // block from an earlier test cannot change which rows appear.
        BackEnd.ensureStarted();
        AppGlobals.account.clear();
        AppUtils.resetSession(null, false, true);
        AppUtils.blockedUsers.clear();
        AppUtils.unreadConversations.clear();
        // two other users write to Ann about their postings; Cat writes last
        String bob = User.session("bob@example.com", "bob-pass");
        // Bob (1002) writes to Ann (1001) about posting 55, sending his own session in s.
        User.post("/msg/msg.x", "u", "1002", "s", bob, "a", "sm", "o", "1001", "p", "55", "t", "Red bike", "m", "Still for sale?");
        User.post("/i/pu.x", "u", "1002", "mlf", "1", "image", User.jpegDataUri(0xff8899aa));
        String cat = User.session("cat@example.com", "cat-pass");
        // Cat's message is sent after Bob's, which is why Cat's conversation is expected in row 0.
        User.post("/msg/msg.x", "u", "1003", "s", cat, "a", "sm", "o", "1001", "p", "77", "t", "Old sofa", "m", "Is it blue?");
    }

    /**
     * Returns both screens, because later steps read intents through home.
     */
    private static Activity[] openMessages() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        return new Activity[] {home, openMessages(home)};
    }

    private static Activity openMessages(Activity home) throws Exception {
        User.accountMenu(home, "Messages");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The account menu must start Messaging. User.open then builds the activity from that same
        // intent.
        assertEquals(Messaging.class.getName(), intent.getComponent().getClassName());
        Activity messages = User.open(intent);
        // Row counts here run one above the conversations listed: 3 with both conversations, and 2
        // once one is archived or blocked. So waiting for more than one row waits for the first
        // conversation.
        Waits.until("conversations", () -> Rows.count(messages) > 1);
        return messages;
    }

    @Test
    public void conversationsLoadNewestFirstAndOpen() throws Exception {
        Activity[] screens = openMessages();
        Activity home = screens[0], messages = screens[1];
        assertEquals(3, Rows.count(messages));
        View first = Rows.row(messages, 0);
        assertEquals("Cat", Rows.text(first, R.id.name));
        assertEquals("Old sofa", Rows.text(first, R.id.title));
        assertEquals("Bob", Rows.text(Rows.row(messages, 1), R.id.name));
        // avatars: Bob has a photo, Cat has none
        Waits.until("avatars", () -> Rows.row(messages, 1).findViewById(R.id.photo).getVisibility() == View.VISIBLE
                && Rows.row(messages, 0).findViewById(R.id.has_no_photo).getVisibility() == View.VISIBLE);
        // The list was fetched with action rc for Ann's id.
        assertTrue(BackEnd.log.stream().anyMatch(r -> r.path.equals("/msg/msg.x") && r.get("a").equals("rc") && r.get("u").equals("1001")));

        first.performClick();
        User.idle();
        // The chat intent is read through home's shadow. Robolectric keeps one queue of started
        // activities for the application, so the one the list started is found there.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals("talmelia.pro.library.MessagingInterface", chat.getComponent().getClassName());
        assertEquals("1003", chat.getStringExtra("other_user_id"));
        assertEquals("Cat", chat.getStringExtra("other_name"));
        assertEquals("Reno, NV", chat.getStringExtra("other_location"));
        assertEquals("Old sofa", chat.getStringExtra("posting_title"));
        assertEquals("77", chat.getStringExtra("posting_id"));
        String conversation = chat.getStringExtra("conversation_id");
        // The conversation id handed to the chat must be the one the server stored for Cat's
        // conversation (field a = 1003).
        assertEquals(conversation, Store.where("conversations", "a", "1003").get(0).get("id"));
    }

    @Test
    public void swipingArchivesAndRestoresAndTheButtonShowsArchived() throws Exception {
        Activity[] screens = openMessages();
        Activity messages = screens[1];
        // Cat's conversation id is read first so that her archive record can be looked up by it.
        String catConversation = Store.where("conversations", "a", "1003").get(0).get("id");
        Rows.swipe(messages, 0, true);
        // Row 0 is Cat's. Archiving is confirmed at the server before the rows are counted.
        Waits.until("archived at the server", () -> !Store.where("archived", "conversation", catConversation).isEmpty());
        assertEquals(2, Rows.count(messages));
        assertEquals("Bob", Rows.text(Rows.row(messages, 0), R.id.name));

        TextView archiveButton = messages.findViewById(R.id.archivebutton);
        assertEquals("Show archived", archiveButton.getText().toString());
        // The button's text flips to Hide archived, and the archived row comes back into the list.
        archiveButton.performClick();
        User.idle();
        assertEquals("Hide archived", archiveButton.getText().toString());
        assertEquals(3, Rows.count(messages));

        // Swiping the other way restores the conversation: its archive record is removed at the
        // server.
        Rows.swipe(messages, 0, false);
        Waits.until("restored at the server", () -> Store.where("archived", "conversation", catConversation).isEmpty());

        // a new visit reads the archived ids back from the server
        Rows.swipe(messages, 0, true);
        Waits.until("archived again", () -> !Store.where("archived", "conversation", catConversation).isEmpty());
        // A second list opened from home must leave Cat's conversation out again.
        Activity again = openMessages(screens[0]);
        assertEquals(2, Rows.count(again));
    }

    @Test
    public void blockedUsersConversationsAreDroppedAndLeavingGoesHome() throws Exception {
        Activity[] screens = openMessages();
        Activity home = screens[0], messages = screens[1];
        // blocking a user as the user page does: the shared list, then the broadcast
        AppUtils.blockedUsers.put("1003", "Cat,Reno");
        LocalBroadcastManager.getInstance(messages).sendBroadcast(new Intent("BlockingNewUser").putExtra("blockingUserId", "1003"));
        User.idle();
        assertEquals(2, Rows.count(messages));
        assertEquals("Bob", Rows.text(Rows.row(messages, 0), R.id.name));

        // The openla button starts the home screen's activity class.
        messages.findViewById(R.id.openla).performClick();
        Intent main = shadowOf(messages).getNextStartedActivity();
        assertEquals(home.getClass().getName(), main.getComponent().getClassName());

        // Back finishes the list with result code 9991.
        messages.findViewById(R.id.back).performClick();
        assertTrue(messages.isFinishing());
        assertEquals(9991, shadowOf(messages).getResultCode());
    }

    @Test
    public void withEveryCorrespondentBlockedTheEmptyStateShows() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        // Both correspondents are blocked before the list opens, so no conversation row is left
        // and the empty-list text must appear.
        AppUtils.blockedUsers.put("1002", "Bob,Denver");
        AppUtils.blockedUsers.put("1003", "Cat,Reno");
        User.accountMenu(home, "Messages");
        Activity messages = User.open(shadowOf(home).getNextStartedActivity());
        Waits.until("the empty state", () -> messages.findViewById(R.id.text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedSignInGivesNoSessionAndSignOutEndsIt() throws Exception {
        Activity home = User.startHome();
        // A wrong password leaves the sign-in screen open. The Sign in button turning enabled
        // again marks that the refusal has arrived, and the session id stays empty.
        Activity refused = User.trySignIn(home, "ann@example.com", "wrong");
        Waits.until("refusal", () -> User.button(refused, "Sign in").isEnabled());
        assertFalse(refused.isFinishing());
        assertEquals("", AppUtils.session.sessionId);
        User.signIn(home, "ann@example.com", "ann-pass");
        Map<String, String> ann = Store.where("users", "userId", "1001").get(0);
        // After a good sign-in, the app's session id equals the one the server stored for Ann.
        assertEquals(ann.get("session"), AppUtils.session.sessionId);
        User.accountMenu(home, "Sign out");
        assertEquals("", AppUtils.session.sessionId);
    }

    @Test
    public void aSessionTheServerEndedLeavesTheListUnbuiltUnderItsOverlay() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        // Ann's session at the server is replaced, so the app's session no longer matches it.
        Store.where("users", "userId", "1001").get(0).put("session", "ended-elsewhere");
        int sent = BackEnd.log.size();
        User.accountMenu(home, "Messages");
        Activity messages = User.open(shadowOf(home).getNextStartedActivity());
        // Two /msg/ requests are expected after the list opens. The short sleep and idle let their
        // answers be handled before the asserts.
        Waits.until("both fetches answered", () -> User.sentSince(sent).stream().filter(r -> r.path.startsWith("/msg/")).count() == 2);
        Thread.sleep(300);
        User.idle();
        // Rows.count is 1, below the 2 that a single listed conversation gives, and fadeView stays
        // fully opaque.
        assertEquals(1, Rows.count(messages));
        assertEquals(View.VISIBLE, messages.findViewById(R.id.fadeView).getVisibility());
        assertEquals(1f, messages.findViewById(R.id.fadeView).getAlpha(), 0f);
    }
}
