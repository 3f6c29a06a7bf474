/*
 * Collects a first message for one other user and sends it on a background task. onCreate reads
 * the extras into userId and the title, then builds the screen in code. The send button hands the
 * trimmed text to SendTask, which posts it with the current session's ids. On the main thread,
 * SendTask either shows the back end's error text and enables sending again, or ends the screen.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import app.core.AppUtils;
import talmelia.pro.library.account.AccountApi;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * Writes a first message to another user, starting a conversation with no posting. Extras:
 * user_id (int) and first_name. It sends action "sm" to the message back end the way
 * MessagingInterface does (POST https://&lt;messageHost&gt;/msg/msg.x, fields u, s, a, c, o, p, m),
 * with an empty conversation and posting, and finishes with RESULT_OK once the reply is "ok".
 */
public class ContactUser extends FragmentActivity {

    /**
     * Stays 0 when the extras are missing or lack user_id, and SendTask then sends "0" as the
     * recipient.
     */
    private int userId = 0;
    private EditText messageField;
    private TextView statusText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String firstName = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getInt("user_id", 0);
            firstName = extras.getString("first_name", "");
        }

        int pad = AppGlobals.dpToPx(8);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        ActivityHelper.addCloseButton(this, layout, "Close");

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText("Message to " + firstName);
        layout.addView(title);

        messageField = new EditText(this);
        messageField.setHint("Write a message");
        messageField.setMinLines(3);
        layout.addView(messageField);

        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageField.getText().toString().trim();
                // Whitespace-only input trims to "" and is ignored, so no request is made.
                if (text.length() == 0) {
                    return;
                }
                // Stays disabled until onPostExecute, so a second tap cannot start a second send
                // of the same text.
                sendButton.setEnabled(false);
                new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
            }
        });
        layout.addView(sendButton);

        statusText = new TextView(this);
        layout.addView(statusText);

        setContentView(layout);
    }

    private class SendTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("u", AppUtils.session.userId);
            fields.put("s", AppUtils.session.sessionId);
            fields.put("a", "sm");
            // The conversation and posting fields go empty because this message belongs to neither
            // yet.
            fields.put("c", "");
            fields.put("o", "" + userId);
            fields.put("p", "");
            fields.put("m", params[0]);
            return AccountApi.request("POST", "https://" + AppUtils.messageHost + "/msg/msg.x", fields, false);
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the user has closed the screen, and the view updates are
            // skipped then.
            if (isFinishing()) {
                return;
            }
            sendButton.setEnabled(true);
            // AccountApi.request answers "" on any failure, which shows the fallback text. Any
            // other reply not starting with "ok" is shown as it is.
            if (result == null || !result.startsWith("ok")) {
                statusText.setText(result != null && result.length() > 0 ? result : "The message could not be sent.");
                return;
            }
            // RESULT_OK tells the starting screen that the message went out.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
