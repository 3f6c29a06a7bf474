/*
 * Builds a sign-in or sign-up form in code, sends the entered name and password off the main
 * thread, and returns to its caller once the reply holds a session token. The "signUp" extra picks
 * the wording, the endpoint and which extra carries the result code, and the "message" extra is
 * shown above the fields. SignInTask carries the request. doInBackground calls AccountApi.request.
 * onPostExecute runs back on the main thread: it either shows an error or copies the reply into
 * AppGlobals.account and the AppUtils session state, saves both and finishes. The submit button
 * stays disabled while a request is running.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * Sign-in (or sign-up) to the cPro account. Started for result 9022 by AppGlobals.showLogin,
 * showSignUp and ensureSignedIn; on success it fills AppGlobals.account, saves it and returns
 * RESULT_OK with extra "return_code" (the code it was started with).
 * The back end answers "key=value" lines: userId, loginName, displayName, sessionToken, authToken,
 * postingPermission, key (the user's key, "k" in requests) and cpAccountId; or "error=<message>".
 */
public class AccountSignIn_cPro extends FragmentActivity {

    private EditText nameField;
    private EditText passwordField;
    private TextView messageText;
    private Button submitButton;
    /**
     * Read once from the intent in onCreate; SignInTask reads it later to choose the /signup or
     * /login path and the extra that holds the caller's code.
     */
    private boolean signUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signUp = getIntent().getBooleanExtra("signUp", false);
        String message = getIntent().getStringExtra("message");

        int pad = AppGlobals.dpToPx(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(signUp ? "Sign up for a cPro account" : "Sign in to your cPro account");
        title.setTextSize(20);
        layout.addView(title);

        messageText = new TextView(this);
        messageText.setText(message == null ? "" : message);
        layout.addView(messageText);

        nameField = new EditText(this);
        nameField.setHint("Email or user name");
        // The email variation only changes the keyboard; a plain user name is accepted the same
        // way.
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(nameField);

        passwordField = new EditText(this);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordField);

        submitButton = new Button(this);
        submitButton.setText(signUp ? "Sign up" : "Sign in");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but the password is sent exactly as typed; if either is
                // empty the method stops here with a prompt and sends no request.
                String name = nameField.getText().toString().trim();
                String password = passwordField.getText().toString();
                if (name.length() == 0 || password.length() == 0) {
                    messageText.setText("Please enter your email and password.");
                    return;
                }
                // Re-enabled in onPostExecute, so repeated taps while a request is running cannot
                // start a second one.
                submitButton.setEnabled(false);
                // The thread pool executor lets this request run at once instead of queuing behind
                // other AsyncTasks on the default serial executor.
                new SignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, password);
            }
        });
        layout.addView(submitButton);

        ActivityHelper.addCloseButton(this, layout, "Cancel");

        setContentView(layout);
    }

    private class SignInTask extends AsyncTask<String, Void, String> {

        /**
         * Kept so onPostExecute can use the typed name for loginName and email when the reply
         * leaves them out.
         */
        private String name = "";

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("login", params[0]);
            fields.put("password", params[1]);
            return AccountApi.request("POST", "https://" + AppGlobals.accountHost + (signUp ? "/signup" : "/login"), fields, false);
        }

        @Override
        protected void onPostExecute(String response) {
            // Re-enabled before any check, so after an error the user can correct the fields and
            // try again.
            submitButton.setEnabled(true);
            HashMap<String, String> values = AppGlobals.parseKeyValues(response);
            String sessionToken = values.get("sessionToken");
            // A missing or empty sessionToken is the only failure test. A non-empty "error" value
            // is shown word for word; otherwise a generic message is shown and no state is
            // changed.
            if (sessionToken == null || sessionToken.length() == 0) {
                String error = values.get("error");
                messageText.setText(error != null && error.length() > 0 ? error : "Sign-in failed. Please try again.");
                return;
            }

            Account account = AppGlobals.account;
            account.sessionToken = sessionToken;
            account.userId = values.containsKey("userId") ? values.get("userId") : "";
            account.loginName = values.containsKey("loginName") ? values.get("loginName") : name;
            account.displayName = values.containsKey("displayName") ? values.get("displayName") : "";
            account.email = values.containsKey("email") ? values.get("email") : name;
            account.authToken = values.containsKey("authToken") ? values.get("authToken") : "";
            // token is set equal to authToken; saveAccount writes both keys.
            account.token = account.authToken;
            // postingPermission comes through AppGlobals.parseInt with 0 as its first fallback
            // argument, so a reply without the value is handed over as null rather than skipped.
            account.postingPermission = AppGlobals.parseInt(values.get("postingPermission"), 0, 0, 1000);
            ActivityHelper.saveAccount(AccountSignIn_cPro.this);
            // the account screens (messages, profile) read the same sign-in as AppUtils.session
            app.core.AppUtils.resetSession(AccountSignIn_cPro.this, false, true);
            app.core.AppUtils.session.password = passwordField.getText().toString();
            // A missing key or cpAccountId becomes an empty string rather than null in the shared
            // session state.
            app.core.AppUtils.session.key = values.containsKey("key") ? values.get("key") : "";
            app.core.AppUtils.cpAccountId = values.containsKey("cpAccountId") ? values.get("cpAccountId") : "";
            app.core.SettingsStore.saveCpAccount();
            app.core.AppUtils.requireSignIn(AccountSignIn_cPro.this, 0, 0, "");

            // A sign-up hands back the caller's "signup_code" extra and a sign-in its
            // "return_code". Either way the value goes out under "return_code", and it is empty
            // when the extra was absent.
            String code = getIntent().getStringExtra(signUp ? "signup_code" : "return_code");
            Intent result = new Intent();
            result.putExtra("return_code", code == null ? "" : code);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
