/*
 * Shows a password-change form in a custom layout whose buttons route to onClick(View). Submitting
 * validates the two inputs locally, then runs ChangePasswordTask. The task encrypts the user id,
 * current password and new password with AES/CBC and posts the result. A reply starting with
 * "ch:1" stores the new password in the session. Messages go out as "MainScreenAlert" local
 * broadcasts, and closing reports "Ok" to the host activity through DialogResultListener. Once
 * cancelDialog has run, a late task result no longer touches the views.
 */
package app.core;

import talmelia.pro.library.R;
import app.net.HttpClient;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class PasswordChangeDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    private View dialogView = null;
    /**
     * Set only by cancelDialog, so it effectively means the form has been closed. handleResult
     * checks it before updating views.
     */
    private boolean passwordChanged = false;

    /**
     * doInBackground performs the request with the string parameters, and onPostExecute passes the
     * reply to handleResult.
     */
    private class ChangePasswordTask extends BackgroundTask {
        /**
         * Holds params[0], which submitNewPassword fills with the new password.
         */
        private String username = "";

        @Override
        public Object doInBackground(Object[] params) {
            return requestPasswordChange((String[]) params);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Object result) {
            handleResult((String) result);
        }

        /**
         * The plaintext joins the fields with "~=#:~", as in "u=<id>~=#:~p=<current>~=#:~n=<new>".
         * The key is cut to 16 characters, and the IV value must also encode to 16 bytes, as
         * AES/CBC requires.
         */
        public String requestPasswordChange(String... params) {
            String result = "";
            username = params[0];

            String salt = AppUtils.decode(AppUtils.secretPart(1), false);
            salt = salt.substring(0,16);
            String data = ""+
                    "u=" + AppUtils.session.userId +
                    "~=#:~" + "p=" + AppUtils.session.password +
                    "~=#:~" + "n=" + username;

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                String iv = AppUtils.decode(AppUtils.secretFor(AppUtils.KeyAlias.BLUE), false);

                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));

                SecretKeySpec keyspec = new SecretKeySpec(salt.getBytes("UTF8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                byte[] encrypted = cipher.doFinal(data.getBytes("UTF8"));

                // Base64.DEFAULT inserts line breaks, and encodeParam then prepares the text as a
                // POST value.
                String enc = Base64.encodeToString(encrypted, Base64.DEFAULT);
                enc = AppUtils.encodeParam(enc);

                HashMap postParams = new HashMap();
                String url = "https://" + AppUtils.serverHost + "/a/chp_ssl.x";
                postParams.put("e", enc);

                result = HttpClient.request("POST", url, postParams);
                result = result.trim();
                // Only a reply starting with "ch:1" becomes the success marker; any other reply
                // passes through unchanged. An exception leaves result as it stood, which is "" if
                // it occurred before the reply arrived.
                if (result.startsWith("ch:1"))
                    result = "request successful";
            }
            catch (Exception ex) {
            }
            return result;
        }

        /**
         * The session is saved before the passwordChanged check, so a successful change persists
         * even after the form was closed.
         */
        public void handleResult(String result) {
            if (result.contains("request successful")) {
                AppUtils.session.password = username;
                SettingsStore.saveSession();
            }
            if (passwordChanged)
                return;

            // getView() can be null for a fragment shown only as a dialog, so the inflated
            // dialogView is the fallback.
            View view = getView();
            if (view == null)
                view = dialogView;

            // Restores the submit button, clears both inputs and collapses the options panel
            // whatever the result.
            if (view != null) {
                view.findViewById(R.id.submitPasswordButton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.submitProgress).setVisibility(View.INVISIBLE);
                ((AppCompatEditText)view.findViewById(R.id.newPasswordInput)).setText("");
                ((AppCompatEditText)view.findViewById(R.id.retypePasswordInput)).setText("");
                view.findViewById(R.id.optionsPanel).setVisibility(View.GONE);
                view.findViewById(R.id.notificationSettingsButton).setVisibility(View.VISIBLE);
            }

            if (result.contains("request successful"))  {
                broadcastAlert("Your password has been changed.");

                cancelDialog();
            }
            else
                broadcastAlert("The server is not responding. Please try again in 5-10 minutes.");
        }
    }

    /**
     * Dispatches by view id. Buttons with other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.closeButton)
            cancelDialog();
        else if(v.getId() == R.id.optionsToggleButton)
            toggleOptionsPanel();
        else if(v.getId() == R.id.submitPasswordButton)
            submitNewPassword();
        else if(v.getId() == R.id.notificationSettingsButton) {
            hideKeyboard();

            Intent intent = new Intent("OpenNotificationSettings");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean cancelled = (which == DialogInterface.BUTTON_NEGATIVE);

        DialogResultListener activity = (DialogResultListener) getActivity();
        if (activity != null)
            activity.onResult(getTag(), cancelled, "Ok");
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps. A device with none shows
     * a toast instead.
     */
    private void sendSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "cPro General Request");
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n[please specify the details of the problem that you have experienced]\n");
        try {
            startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Email is not supported on this device", Toast.LENGTH_LONG).show();
        }
    }

    private void hideKeyboard() {
        View view = getView();
        if (view == null)
            view = dialogView;
        if (view == null)
            return;

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses dialogView's context, so onCreateDialog must have inflated a view first. An empty
     * message sends nothing.
     */
    private void broadcastAlert(String alertMessage) {
        if (!"".equals(alertMessage)) {
            Intent intent = new Intent("MainScreenAlert");
            intent.putExtra("alert_message", alertMessage);
            LocalBroadcastManager.getInstance(dialogView.getContext()).sendBroadcast(intent);
        }
    }

    public static PasswordChangeDialog newInstance(int viewId) {
        PasswordChangeDialog frag = new PasswordChangeDialog();
        Bundle args = new Bundle();
        args.putInt("alert-viewId", viewId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The options panel and the notification settings button are shown alternately; opening one
     * hides the other.
     */
    private void toggleOptionsPanel() {
        View view = getView();
        if (view == null)
            view = dialogView;
        if (view == null)
            return;

        boolean isHidden = (view.findViewById(R.id.optionsPanel).getVisibility() != View.VISIBLE);
        view.findViewById(R.id.optionsPanel).setVisibility((isHidden)?View.VISIBLE:View.GONE);
        view.findViewById(R.id.notificationSettingsButton).setVisibility((isHidden)?View.GONE:View.VISIBLE);
    }

    /**
     * Checks run in this order: empty, shorter than 8, retype empty, mismatch. For example, "abc"
     * reports too short, while "abcdefgh" against "abcdefgi" reports no match. On success the
     * button is swapped for the progress view until handleResult restores it.
     */
    private void submitNewPassword() {
        View view = getView();
        if (view == null)
            view = dialogView;
        if (view == null)
            return;

        String password = ((AppCompatEditText)view.findViewById(R.id.newPasswordInput)).getText().toString();
        String retyped = ((AppCompatEditText)view.findViewById(R.id.retypePasswordInput)).getText().toString();

        if ("".equals(password))
            broadcastAlert("Please enter your new password.");
        else if (password.length() < 8)
            broadcastAlert("The password is too short. Please use at least 8 characters.");
        else if ("".equals(retyped))
            broadcastAlert("Please retype your password.");
        else if (!password.equals(retyped))
            broadcastAlert("The passwords do not match.");
        else {
            view.findViewById(R.id.submitPasswordButton).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.submitProgress).setVisibility(View.VISIBLE);

            hideKeyboard();
            new ChangePasswordTask().execute(new String[]{password});
        }
    }

    /**
     * Unlike AlertDialogFragment, ImageButton views are bound here as well.
     */
    private void bindClickListeners(View v) {
        if (v == null)
            return;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                bindClickListeners(vg.getChildAt(i));
        }
        else if ((v instanceof Button)||(v instanceof ImageButton))
            v.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates its dialog before onCreateView, so requireDialog() returns it
        // here.
        requireDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Consuming the back key sends it through cancelDialog, so the host receives its result
        // instead of a plain cancel.
        requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
	    @Override
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDialog();
                    return true;
                }
                return false;
	    }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);

        int viewId = getArguments().getInt("alert-viewId", -1);
        if (viewId != -1) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            dialogView = inflater.inflate(viewId, null);

            // Only this layout gets the shared listeners and close button styling.
            if (viewId == R.layout.passwordChangeDialog) {
                bindClickListeners(dialogView);
                AppUtils.styleButton(R.id.closeButton, dialogView);
            }

            // Set after bindClickListeners so this listener replaces the shared one on the support
            // email button.
            dialogView.findViewById(R.id.supportEmailButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSupportEmail();
                }
            });

            alertDialogBuilder.setView(dialogView);
        }
        return alertDialogBuilder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Does not dismiss the dialog itself. It marks the form closed, hides the keyboard and reports
     * "Ok" with cancelled false, leaving the closing to the host.
     */
    public void cancelDialog() {
        passwordChanged = true;

        hideKeyboard();

        DialogResultListener activity = (DialogResultListener) getActivity();
        if (activity != null)
            activity.onResult(getTag(), false, "Ok");
    }
}
