/*
 * Static helpers that the stories tests share for acting as a user and for reading what the
 * backend received. A test first triggers a sign-in gate. signInFrom then takes the sign-in
 * activity that the caller started for result, fills it and hands its result back to the caller.
 * answerAlert handles any dialog that follows. signedOut resets the static globals that the app
 * reads, and requests filters BackEnd.log by path.
 */
package talmelia.pro.library.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import app.core.AppUtils;
import app.service.SessionInfo;
import stubs.backend.BackEnd;
import talmelia.pro.library.Waits;
import talmelia.pro.library.account.Account;
import talmelia.pro.library.commons.AppGlobals;

/** What a user does on the stories screens: sign in where a gate asks, answer alerts; and what the server was sent. */
final class UserSteps {
    private UserSteps() {
    }

    /** Starts each test signed out, with no follows, likes or blocks kept from an earlier test. */
    static void signedOut() {
        // Fresh session and account objects mean no sign-in carries over; an empty following
        // string means no follows, and one follow later reads ":12:".
        AppUtils.session = new SessionInfo();
        AppGlobals.account = new Account();
        AppUtils.following = "";
        AppUtils.likedStories.clear();
        AppUtils.blockedUsers.clear();
    }

    /**
     * The gate opened the sign-in screen for result 9022: signs in there as a stand-in account
     * and hands its result back to the caller.
     */
    static void signInFrom(Activity caller, String login, String password) {
        // Consumes the queued start-for-result, so each gate can be answered only once; if nothing
        // was started, the .intent access throws.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals("talmelia.pro.library.account.AccountSignIn_cPro", started.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(activityClass(started), started).setup().get();
        List<EditText> fields = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        // collect walks the view tree depth first in child order, so index 0 and 1 are the first
        // two EditTexts in layout order.
        collect(signIn.getWindow().getDecorView(), fields, buttons);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        buttons.get(0).performClick();
        // The sign-in answer comes from the backend off the main thread, so this polls until the
        // screen finishes itself.
        Waits.until("the sign-in answer", signIn::isFinishing);
        // receiveResult matches the original intent to find the request code, so the caller's
        // onActivityResult sees the sign-in's own result code and data.
        shadowOf(caller).receiveResult(started, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A ClassNotFoundException becomes an AssertionError, which fails the test without
            // forcing callers to declare a checked exception.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The alert shown under "alert:code"; presses its positive (or negative) button. */
    static String answerAlert(Activity a, int code, boolean positive) {
        // Idling first attaches a dialog that the previous click posted, so the tag lookup can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("alert:" + code);
        assertNotNull("alert " + code, f);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) f.getDialog();
        android.widget.TextView shown = dialog.findViewById(android.R.id.message);
        // A dialog with no message view yields "".
        String message = shown == null ? "" : shown.getText().toString();
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the click runs the button's handler before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    static List<BackEnd.Request> requests(String path) {
        List<BackEnd.Request> found = new ArrayList<>();
        // The backend appends to the log from its own threads, so the matching requests are copied
        // out under the log's lock and callers then iterate the copy.
        synchronized (BackEnd.log) {
            for (BackEnd.Request r : BackEnd.log) if (path.equals(r.path)) found.add(r);
        }
        return found;
    }

    private static void collect(View v, List<EditText> fields, List<Button> buttons) {
        if (v instanceof EditText) fields.add((EditText) v);
        else if (v instanceof Button) buttons.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), fields, buttons);
        }
    }
}
