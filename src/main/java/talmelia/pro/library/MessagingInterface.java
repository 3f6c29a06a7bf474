/*
 * Loads one conversation when the screen is created and lets the user add messages to it. onCreate
 * turns the extras into fields, builds the screen in code and starts LoadTask. LoadTask and
 * SendTask both build their requests from baseFields and messageUrl, so they share the session ids
 * and the conversation id. Both tasks change the messages list on the main thread, and
 * MessageAdapter reads that list directly, so each change is followed by notifyDataSetChanged. A
 * sent message is appended locally instead of reloading the conversation.
 */
package talmelia.pro.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.AppUtils;
import talmelia.pro.library.account.AccountApi;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * One conversation with another user about a posting: its messages, and a field to send a new one.
 * Started by the main screen for the "OpenMessagingInterface" broadcast, with the String extras
 * other_user_id, conversation_id, posting_title, posting_id, other_name, other_location, other_gps_on.
 * The message back end (POST https://&lt;messageHost&gt;/msg/msg.x, fields u, s, a) answers action
 * "cv" (conversation c) with one "senderId\ttime\ttext" line per message, ended by ":done:", and
 * action "sm" (send m to o about posting p in conversation c) with "ok" or an error text.
 */
public class MessagingInterface extends FragmentActivity {

    private String otherUserId = "";
    private String conversationId = "";
    private String postingId = "";
    /**
     * Each entry holds the three parts of one message line (sender id, time, text); MessageAdapter
     * reads index 0 and index 2.
     */
    private final List<String[]> messages = new ArrayList<String[]>();
    private MessageAdapter adapter;
    private EditText messageField;
    private TextView statusText;
    private Button sendButton;

    /**
     * Answers "" for a missing bundle or key, so the String fields and the titles never hold null.
     */
    private static String extra(Bundle extras, String key) {
        String v = extras == null ? null : extras.getString(key);
        return v == null ? "" : v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        otherUserId = extra(extras, "other_user_id");
        conversationId = extra(extras, "conversation_id");
        postingId = extra(extras, "posting_id");
        String otherName = extra(extras, "other_name");
        String otherLocation = extra(extras, "other_location");
        // other_gps_on counts as on for "1" or for "true" in any letter case; anything else,
        // including a missing extra, counts as off.
        boolean otherGpsOn = "1".equals(extra(extras, "other_gps_on")) || "true".equalsIgnoreCase(extra(extras, "other_gps_on"));

        int pad = AppGlobals.dpToPx(8);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        ActivityHelper.addCloseButton(this, layout, "Back");

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(otherName);
        layout.addView(title);

        TextView subTitle = new TextView(this);
        String sub = extra(extras, "posting_title");
        if (otherLocation.length() > 0) {
            // The location goes on a second line only when there is a posting title. Example:
            // title "Bike", location "Town" and GPS on give "Bike\nTown (GPS)".
            sub += (sub.length() > 0 ? "\n" : "") + otherLocation + (otherGpsOn ? " (GPS)" : "");
        }
        subTitle.setText(sub);
        layout.addView(subTitle);

        statusText = new TextView(this);
        statusText.setText("Loading messages...");
        layout.addView(statusText);

        ListView list = new ListView(this);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        // ALWAYS_SCROLL keeps the newest message in view when rows are added after a load or a
        // send.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout sendRow = new LinearLayout(this);
        sendRow.setOrientation(LinearLayout.HORIZONTAL);
        messageField = new EditText(this);
        messageField.setHint("Write a message");
        // Width 0 with weight 1 gives the field the row's width left over after the send button.
        sendRow.addView(messageField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageField.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                // Stays disabled until SendTask answers, so one tap sends the text only once.
                sendButton.setEnabled(false);
                new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
            }
        });
        sendRow.addView(sendButton);
        layout.addView(sendRow);

        setContentView(layout);

        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every request carries the session's user id and session id, the action code and this
     * conversation's id.
     */
    private HashMap<String, String> baseFields(String action) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("u", AppUtils.session.userId);
        fields.put("s", AppUtils.session.sessionId);
        fields.put("a", action);
        fields.put("c", conversationId);
        return fields;
    }

    private String messageUrl() {
        return "https://" + AppUtils.messageHost + "/msg/msg.x";
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return AccountApi.request("POST", messageUrl(), baseFields("cv"), false);
        }

        @Override
        protected void onPostExecute(String result) {
            // AccountApi.request answers "" on failure, never null. Any reply without the ":done:"
            // end marker counts as failed and keeps the current list.
            if (!result.contains(":done:")) {
                statusText.setText("Messages could not be loaded.");
                return;
            }
            messages.clear();
            // Limit 3 keeps tabs that are inside the text: "12\t100\tHi\tthere" gives "12", "100"
            // and "Hi\tthere". Lines that split into fewer parts, such as blank lines, are
            // dropped.
            for (String line : result.replace(":done:", "").split("\n")) {
                String[] parts = line.split("\t", 3);
                if (parts.length == 3) {
                    messages.add(parts);
                }
            }
            statusText.setText(messages.size() == 0 ? "No messages yet." : "");
            // Runs after the list is replaced, so the ListView reads the new rows.
            adapter.notifyDataSetChanged();
        }
    }

    private class SendTask extends AsyncTask<String, Void, String> {
        /**
         * Saved in doInBackground so that onPostExecute adds the text that was sent, even if the
         * field was edited in the meantime.
         */
        private String text = "";

        @Override
        protected String doInBackground(String... params) {
            text = params[0];
            HashMap<String, String> fields = baseFields("sm");
            fields.put("o", otherUserId);
            fields.put("p", postingId);
            fields.put("m", text);
            return AccountApi.request("POST", messageUrl(), fields, false);
        }

        @Override
        protected void onPostExecute(String result) {
            sendButton.setEnabled(true);
            // A reply not starting with "ok" is shown as the error, and "" from a failed request
            // gets the fallback text.
            if (!result.startsWith("ok")) {
                statusText.setText(result.length() > 0 ? result : "The message could not be sent.");
                return;
            }
            // The field is cleared only after a success, so a failed send leaves the text in place
            // for another try.
            messageField.setText("");
            // The own user id makes MessageAdapter show the row as one's own; the time is the
            // device clock in seconds.
            messages.add(new String[]{AppUtils.session.userId, "" + (System.currentTimeMillis() / 1000), text});
            statusText.setText("");
            adapter.notifyDataSetChanged();
        }
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when it is a TextView, otherwise a new one is made. Every
            // property is set on each call, so nothing carries over from a recycled row.
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(MessagingInterface.this);
            String[] m = messages.get(position);
            // A message whose sender id equals the session user id is right-aligned in blue; any
            // other is left-aligned in dark grey.
            boolean mine = m[0].equals(AppUtils.session.userId);
            int pad = AppGlobals.dpToPx(8);
            text.setPadding(pad, pad, pad, pad);
            text.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            text.setText(m[2]);
            text.setTextColor(mine ? 0xFF1E5AA8 : 0xFF333333);
            return text;
        }
    }
}
