/*
 * Checks the password change dialog through what it broadcasts. show registers a receiver that
 * collects each MainScreenAlert message into alerts before the dialog appears. submit fills both
 * fields, clicks submit and idles. One test sends four refused inputs and compares the messages in
 * order; the other sends a valid pair and checks the screen and the request log.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppUtils;
import stubs.backend.BackEnd;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AppGlobals;

/**
 * The password change dialog. Nothing in the app shows it; here the signed-in home screen shows it,
 * and what it tells the user goes out as the "MainScreenAlert" broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeDialogTest {
    /**
     * Holds the messages in arrival order. The list is new for each test, since JUnit makes a new
     * instance per test.
     */
    private final List<String> alerts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        BackEnd.ensureStarted();
        AppGlobals.account.clear();
        AppUtils.resetSession(null, false, true);
    }

    private View show(Activity home) {
        // The receiver is registered before the dialog is shown, so no alert is missed.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent.getStringExtra("alert_message"));
            }
        }, new IntentFilter("MainScreenAlert"));
        return Shown.passwordDialog(home);
    }

    private void submit(View dialog, String password, String retyped) {
        ((EditText) dialog.findViewById(R.id.newPasswordInput)).setText(password);
        ((EditText) dialog.findViewById(R.id.retypePasswordInput)).setText(retyped);
        dialog.findViewById(R.id.submitPasswordButton).performClick();
        User.idle();
    }

    @Test
    public void fieldChecksTellWhatIsMissing() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        View dialog = show(home);
        // The inputs are checked in order: both empty, then five characters where at least eight
        // are needed, then a missing retype, then two that differ.
        submit(dialog, "", "");
        submit(dialog, "short", "short");
        submit(dialog, "longenough", "");
        submit(dialog, "longenough", "different1");
        assertEquals(List.of("Please enter your new password.",
                "The password is too short. Please use at least 8 characters.",
                "Please retype your password.",
                "The passwords do not match."), alerts);
        // After every refusal, the submit button is still shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.submitPasswordButton).getVisibility());
    }

    @Test
    public void aValidPasswordStartsTheRequestThatTheBlankKeyStops() throws Exception {
        Activity home = User.startHome();
        User.signIn(home, "ann@example.com", "ann-pass");
        View dialog = show(home);
        int sent = BackEnd.log.size();
        // Ten matching characters pass every field check, so the button is hidden and the progress
        // is shown.
        submit(dialog, "longenough", "longenough");
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.submitPasswordButton).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.submitProgress).getVisibility());
        // The sleep and idle give any request time to reach the log before it is read.
        Thread.sleep(500);
        User.idle();
        // the request's AES key is a blank hidden value (PasswordChangeDialog.java:60-61): nothing is sent
        assertTrue(User.sentSince(sent).stream().noneMatch(r -> r.path.equals("/a/chp_ssl.x")));
        // The session password is unchanged and no message was broadcast.
        assertEquals("ann-pass", AppUtils.session.password);
        assertTrue(alerts.isEmpty());
    }
}
