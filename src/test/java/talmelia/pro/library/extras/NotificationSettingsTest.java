/*
 * Shows the notification settings dialog straight from its factory over the home screen and checks
 * it against the back end's request log. The show helper adds the dialog under a tag and waits for
 * it, and sent finds the first logged request to a path so its parameters can be read. One test
 * signs in, flips a setting, saves and reopens the dialog to see the saved value read back. The
 * other, with no session, checks that nothing is asked of the server and that only the delete row
 * appears. setUp clears the log and the static session and account fields, so each test starts
 * signed out.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

/**
 * The notification settings dialog. Nothing in the app shows it (the "OpenNotificationSettings"
 * broadcast sent by its own settings link and by PasswordChangeDialog, which nothing shows either,
 * has no receiver), so it is shown over the home screen as its factory makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        BackEnd.log.clear();
        app.core.SettingsStore.resetSession();
        app.core.AppUtils.cpAccountId = "";
        talmelia.pro.library.commons.AppGlobals.account.clear();
    }

    private static Dialog show(Activity home, String tag) {
        app.core.NotificationSettingsDialog.newInstance(R.layout.SETTINGS_DIALOG)
                .show(((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager(), tag);
        // Idling lets the fragment transaction commit; Screens.dialog then waits until the
        // fragment under the tag has its dialog.
        Screens.idle();
        return Screens.dialog(home, tag);
    }

    private static BackEnd.Request sent(String path) {
        // A copy of the log is walked, so requests logged while the loop runs cannot disturb it;
        // the first match in log order wins, and null means the path was never requested.
        for (BackEnd.Request r : new ArrayList<>(BackEnd.log)) {
            if (r.path.equals(path)) return r;
        }
        return null;
    }

    @Test
    public void aSignedInUserTogglesASettingAndTheSavedSettingComesBack() throws Exception {
        Activity home = Screens.home();
        Screens.signIn(home, "ann@example.com", "ann-pass");

        Dialog dialog = show(home, "alert:90");
        ViewGroup rows = dialog.findViewById(R.id.SETTINGS_CONTAINER);
        // Rows are added after the dialog opens, so waiting for the checkbox 2501 makes sure the
        // rows checked below exist.
        Waits.until("the rows", () -> rows.findViewById(2501) != null);
        assertEquals("Emails:", ((TextView) ((ViewGroup) rows.findViewById(1000)).getChildAt(0)).getText().toString());
        assertEquals("Push notifications:", ((TextView) ((ViewGroup) rows.findViewById(1001)).getChildAt(0)).getText().toString());
        assertEquals("News and offers", ((TextView) rows.findViewById(2251)).getText().toString());
        CheckBox news = rows.findViewById(2501);
        assertFalse(news.isChecked());
        assertTrue(((CheckBox) rows.findViewById(2500)).isChecked());
        BackEnd.Request read = sent("/a/not_sets.x");
        // The read request carries the account as "u" and the current session key as "k".
        assertEquals("1001", read.get("u"));
        assertEquals(app.core.AppUtils.session.key, read.get("k"));

        // The news box starts unchecked, so this click turns it on before saving.
        news.performClick();
        dialog.findViewById(R.id.SAVE_BUTTON).performClick();
        Screens.idle();
        Waits.until("the save", () -> sent("/a/not_save.x") != null);
        // The "s" parameter holds one line per setting in the form channel:1:code:label; the email
        // news line appears because of the click above, and email lines come before push lines.
        assertEquals("email:1:msg:New messages\nemail:1:news:News and offers\npush:1:msg:New messages\npush:1:fol:New followers",
                sent("/a/not_save.x").get("s"));
        dialog.dismiss();
        Screens.idle();

        // A fresh tag keeps the lookup from finding the first, dismissed dialog.
        Dialog again = show(home, "alert:91");
        ViewGroup rowsAgain = again.findViewById(R.id.SETTINGS_CONTAINER);
        Waits.until("the rows", () -> rowsAgain.findViewById(2501) != null);
        // The reopened dialog reads the settings again, and the checked news box shows the saved
        // value came back.
        assertTrue(((CheckBox) rowsAgain.findViewById(2501)).isChecked());
    }

    @Test
    public void withoutASessionNothingIsAskedAndOnlyTheDeleteButtonShows() throws Exception {
        Activity home = Screens.home();
        // There is no sign-in here, so the session cleared in setUp is what the dialog sees.
        Dialog dialog = show(home, "alert:90");
        ViewGroup rows = dialog.findViewById(R.id.SETTINGS_CONTAINER);
        Waits.until("the rows", () -> rows.getChildCount() > 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.PROGRESS_OVERLAY).getVisibility());
        // no e-mail or push section (headers 1000, 1001): the delete button (3021) is the first row
        assertNull(rows.findViewById(1000));
        assertNull(rows.findViewById(1001));
        assertEquals(3020, rows.getChildAt(0).getId());
        assertNotNull(rows.findViewById(3021));
        assertEquals("Delete My Account", ((Button) rows.findViewById(3021)).getText().toString());
        assertNull(sent("/a/not_sets.x"));

        // saving with nothing changed sends nothing
        dialog.findViewById(R.id.SAVE_BUTTON).performClick();
        // The absence of a request can't be waited for, so a fixed pause and an idle give any save
        // request time to appear before the assertion.
        Thread.sleep(300);
        Screens.idle();
        assertNull(sent("/a/not_save.x"));
    }
}
