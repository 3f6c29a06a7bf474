/*
 * Shows the users in AppUtils.blockedUsers as inflated rows sorted by user id, each with an
 * unblock button. showBlockedUsers rebuilds the whole list from the map on every call. unblock
 * removes the entry, sets AppUtils.blockedChanged and redraws, so the rows always match the map.
 * Each stored value holds a URL-escaped name and location separated by a comma. Both parts are
 * decoded before they are shown.
 */
package talmelia.pro.library.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

import app.core.AppUtils;
import talmelia.pro.library.R;

/**
 * Lists the users the current user has blocked (AppUtils.blockedUsers: id -> "escapedName,
 * escapedLocation") with a button each to unblock them; an unblock drops the entry and marks the
 * list changed (AppUtils.blockedChanged) so it is saved.
 */
public class BlockedUsers_cPro extends FragmentActivity implements View.OnClickListener {

    private LinearLayout listLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_users);

        // The top bar takes its height from the shared AppUtils value, like the other account
        // screens.
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;

        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.buttonTypeface);

        listLayout = (LinearLayout) findViewById(R.id.blockedList);
        showBlockedUsers();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton)
            finish();
    }

    private void showBlockedUsers() {
        listLayout.removeAllViews();

        // The ids are copied and sorted as strings, so rows follow text order: "12" comes before
        // "9".
        ArrayList<String> ids = new ArrayList<String>(AppUtils.blockedUsers.keySet());
        Collections.sort(ids);

        for (final String userId : ids) {
            // The limit -1 keeps trailing empty fields, so "abc," gives name "abc" and an empty
            // location. A value with no comma leaves the location empty as well.
            String[] parts = AppUtils.blockedUsers.get(userId).split(",", -1);
            String name = parts.length > 0 ? AppUtils.urlDecode(parts[0]) : "";
            String location = parts.length > 1 ? AppUtils.urlDecode(parts[1]) : "";

            View row = LayoutInflater.from(this).inflate(R.layout.blocked_user_row, listLayout, false);
            ((TextView) row.findViewById(R.id.name)).setText(name);
            ((TextView) row.findViewById(R.id.location)).setText(location);
            // The row's listener captures userId, so each button removes only its own entry.
            row.findViewById(R.id.unblockButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unblock(userId);
                }
            });
            listLayout.addView(row);
        }

        // The R.id.text view is shown only when no one is blocked and is hidden otherwise.
        findViewById(R.id.text).setVisibility(ids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void unblock(String userId) {
        AppUtils.blockedUsers.remove(userId);
        // The flag is set before the redraw so the removal is recorded as a change even though
        // this screen itself writes nothing.
        AppUtils.blockedChanged = true;
        showBlockedUsers();
    }
}
