/*
 * Builds the history rows in code each time showHistory is called, reading the stored history
 * through ActivityHelper. The view is a plain vertical LinearLayout made in onCreateView and
 * dropped in onDestroyView. showHistory does nothing while there is no view, so it only has an
 * effect after the view has been created.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * The recent searches shown under the search field while typing, newest first. Tapping one sends
 * the local broadcast "reuseQuery" (extra "query"), which runs that search again.
 */
public class SearchHistoryFragment extends Fragment {

    private LinearLayout historyList;

    public SearchHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        historyList = new LinearLayout(inflater.getContext());
        historyList.setOrientation(LinearLayout.VERTICAL);
        historyList.setBackgroundColor(0xFFFFFFFF);
        return historyList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that showHistory stops once the view is gone and the old layout is not kept.
        historyList = null;
    }

    // fills the list from the stored history: comma-separated "query~~categoryCode" entries
    public void showHistory() {
        if (historyList == null || getContext() == null) {
            return;
        }
        // Old rows are removed first, so repeated calls do not duplicate them, and an empty
        // history leaves the list blank.
        historyList.removeAllViews();

        String history = ActivityHelper.loadSearchHistory(getContext());
        if (history.length() == 0) {
            return;
        }

        String[] entries = history.split(",");
        int pad = AppGlobals.dpToPx(12);
        // Walks the entries from last to first; for example, "a~~1,b~~2" shows b above a.
        for (int i = entries.length - 1; i >= 0; i--) {
            String[] parts = entries[i].split("~~");
            // Only the part before "~~" is used, and an entry without "~~" is used whole.
            final String query = parts[0];
            // Blank queries, such as the one from an empty entry, get no row.
            if (query.trim().length() == 0) {
                continue;
            }

            TextView row = new TextView(getContext());
            row.setText(query);
            row.setTextSize(16);
            row.setTextColor(0xFF333333);
            row.setPadding(pad, pad, pad, pad);
            row.setTypeface(AppGlobals.typeface);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("reuseQuery");
                    intent.putExtra("query", query);
                    // Sent through the local broadcast manager, so only receivers inside this
                    // app's process get it.
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                }
            });
            historyList.addView(row);
        }
    }
}
