/*
 * Gives the extras tests shared steps for opening screens and answering dialogs the way a user
 * taps them, all on the Robolectric main looper. The screen starters return activities that are
 * already set up. signIn goes through the post button to the sign-in screen and hands its result
 * back to home. The dialog helpers find a DialogFragment by its tag and wait until its dialog
 * exists, then read its message, press OK or pick a list choice, idling after each tap so posted
 * work has run before the caller goes on.
 */
package talmelia.pro.library.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.SearchResults_cPro;
import talmelia.pro.library.Waits;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.account.AccountSignIn_cPro;

/**
 * Opens the screens and answers the dialogs of the paid extras as a user would. (Method
 * signatures name only android.* types: surefire's class scan can't load the AndroidX ones.)
 */
final class Screens {
    private Screens() {
    }

    /** Signs in on the app's sign-in screen, opened by the home screen's post button. */
    static void signIn(Activity home, String login, String password) {
        home.findViewById(R.id.post).performClick();
        Screens.idle();
        // The next started activity must be the sign-in screen, and that screen is then built from
        // the same intent so its extras match.
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountSignIn_cPro.class.getName(), asked.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AccountSignIn_cPro.class, asked).setup().get();
        // Fields are found by position in the content view's first child: the first EditText takes
        // the login, the second the password, and the first Button found is pressed to submit.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<EditText> fields = new ArrayList<>();
        Button submit = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EditText) fields.add((EditText) root.getChildAt(i));
            else if (root.getChildAt(i) instanceof Button && submit == null) submit = (Button) root.getChildAt(i);
        }
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        submit.performClick();
        // Sign-in talks to the back end, so the test polls until the screen finishes, then
        // delivers its result to home as the reply to the same intent.
        Waits.until("the sign-in", screen::isFinishing);
        shadowOf(home).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.idle();
    }

    /** The place chosen in an earlier session, as the app keeps it. */
    static void keepSearchPlace() {
        Context app = RuntimeEnvironment.getApplication();
        // The place is stored tab-separated as latitude, longitude and name; commit writes it at
        // once, so loadSearchLocations reads it back straight away.
        app.getSharedPreferences("cpro_main", Context.MODE_PRIVATE).edit()
                .putString("searchLocations", "30.2672\t-97.7431\tAustin").commit();
        ActivityHelper.loadSearchLocations(app);
    }

    static Activity home() {
        return Robolectric.buildActivity(MainScreen_cPro.class).setup().get();
    }

    static Activity searchFromHome(String words) {
        Activity home = home();
        ((EditText) home.findViewById(R.id.textField)).setText(words);
        home.findViewById(R.id.search).performClick();
        idle();
        // The search button must start the results screen, whose intent is used as is to build it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(SearchResults_cPro.class, next).setup().get();
    }

    static void idle() {
        // idle runs every task due now on the paused main looper, while passTime also moves the
        // clock on so delayed tasks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and delayed work of the main thread run. */
    static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog dialog(Activity activity, String tag) {
        // Polling covers both a fragment not yet added and one added before its dialog exists; the
        // second lookup returns the dialog found by the poll.
        Waits.until("dialog " + tag, () -> shown(activity, tag) != null);
        return shown(activity, tag);
    }

    private static Dialog shown(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment without a dialog yields null, which keeps dialog() waiting.
        return f == null ? null : f.getDialog();
    }

    static String message(Activity activity, String tag) {
        return ((TextView) dialog(activity, tag).findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(Activity activity, String tag) {
        ((AlertDialog) dialog(activity, tag)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the choice with this text in a dialog that lists choices. */
    static void choose(Activity activity, String tag, String choice) {
        ListView list = ((AlertDialog) dialog(activity, tag)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form and the first match wins; the click passes a
            // null view with the position as id.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(choice)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A missing choice fails the test with its text named.
        throw new AssertionError("no choice " + choice);
    }
}
