/*
 * Loads one user's following or followers ids once, when the screen is created, and shows them as
 * a tappable list. onCreate reads the extras, builds the screen in code and starts ListTask.
 * ListTask's onPostExecute parses the reply into userIds and the adapter in the same loop, so list
 * row i always stands for the id at index i. openUser relies on that to pick the user to open.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppUtils;
import app.net.HttpClient;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * Lists the users another user follows (followingOrFollowers 1) or who follow that user (0).
 * Extras: user_id (int), first_name, followingOrFollowers (int). The ids come from
 * POST https://&lt;apiHost&gt;/st/rf.x with u=user_id, the call that also refreshes the own following
 * list; the followers list adds followers=1. The reply is "following:" or "followers:" followed by
 * ":"-separated ids, e.g. "followers::12:34:". A tapped row opens that user's page.
 */
public class Followers extends FragmentActivity {

    private int userId = 0;
    /**
     * 1 selects the following list and 0 the followers list. The title and the expected reply
     * prefix treat any value other than 1 as followers, while only 0 adds the followers field to
     * the request.
     */
    private int followingOrFollowers = 0;
    /**
     * Kept parallel to the adapter's rows: both are cleared and refilled together in
     * onPostExecute.
     */
    private final ArrayList<String> userIds = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String firstName = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getInt("user_id", 0);
            firstName = extras.getString("first_name", "");
            followingOrFollowers = extras.getInt("followingOrFollowers", 0);
        }

        int pad = AppGlobals.dpToPx(8);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        ActivityHelper.addCloseButton(this, layout, "Close");

        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(followingOrFollowers == 1 ? firstName + " follows" : firstName + "'s followers");
        layout.addView(title);

        statusText = new TextView(this);
        statusText.setText("loading...");
        layout.addView(statusText);

        ListView list = new ListView(this);
        // Starts empty; rows appear only after ListTask answers.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openUser(position);
            }
        });
        // Height 0 with weight 1 lets the list take the space left below the title and the status
        // line.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);

        new ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openUser(int position) {
        // Ignores any position outside userIds.
        if (position < 0 || position >= userIds.size()) {
            return;
        }
        Intent intent = new Intent(this, UsersStoriesAndListings.class);
        // CLEAR_TOP with SINGLE_TOP reuses a user page already in the back stack instead of
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // userIds holds the ids as text, so the id is parsed back to the int the user page
        // expects; no first name is known here, so it goes empty.
        intent.putExtra("user_id", AppGlobals.parseInt(userIds.get(position), 0, 0, Integer.MAX_VALUE));
        intent.putExtra("first_name", "");
        startActivity(intent);
    }

    private class ListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("u", "" + userId);
            // Only the followers list sends followers=1; without it the back end answers with the
            // following list.
            if (followingOrFollowers == 0) {
                fields.put("followers", "1");
            }
            return HttpClient.request("POST", "https://" + AppUtils.apiHost + "/st/rf.x", fields);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) {
                return;
            }
            // The reply must start with the prefix of the list that was asked for. A null reply,
            // an error text or the other list's prefix all show the error and leave any earlier
            // rows in place.
            String prefix = followingOrFollowers == 1 ? "following:" : "followers:";
            if (result == null || !result.startsWith(prefix)) {
                statusText.setText("The list could not be loaded.");
                return;
            }
            userIds.clear();
            adapter.clear();
            // Example: "followers::12:34:" minus its prefix is ":12:34:", which splits into "",
            // "12" and "34"; the empty piece is skipped, leaving two rows.
            for (String id : result.substring(prefix.length()).trim().split(":")) {
                if (id.length() > 0) {
                    userIds.add(id);
                    adapter.add("User " + id);
                }
            }
            adapter.notifyDataSetChanged();
            // An empty list shows "nobody yet"; otherwise the status line is cleared.
            statusText.setText(userIds.size() == 0 ? "nobody yet" : "");
        }
    }
}
