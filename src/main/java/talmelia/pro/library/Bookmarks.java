/*
 * Lists saved queries, read through ActivityHelper as one comma-separated string and shown newest
 * first. Tapping a row returns its query to the caller as "queryStr" and closes the screen, while
 * the per-row and clear-all buttons first ask for confirmation. Each confirmation dialog carries
 * an id in its tag ("alert:0" removes one entry, "alert:1" clears all), and onResult parses that
 * id to pick the action. Every change rewrites the whole list back through saveQueries.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.ActivityHelper;
import app.core.DialogResultListener;
import app.core.AlertDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class Bookmarks extends FragmentActivity implements View.OnClickListener, DialogResultListener {
	
	Button backButton, clearButton;
	ListView bookmarkList;
	BookmarkAdapter adapter;
	ArrayList<String> queries = new ArrayList<String>();
	/**
	 * Position in queries of the row whose removal awaits confirmation; it is kept in the saved
	 * instance state so the dialog's answer still removes that row after the activity is
	 * recreated.
	 */
	int selectedIndex = 0;
	/**
	 * The tag "alert:" plus id is what onResult later parses to choose the action; if showing
	 * throws, the exception is dropped and no dialog appears.
	 */
	private void showConfirmDialog(int id, String title, String message, boolean showYesNo, boolean showCancel) {
		
		DialogFragment alert = AlertDialogFragment.newMessageAlert(title, message, showYesNo, showCancel);
		
		try {
			alert.show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
		} catch (Exception e) {
			
		}
	}	
	
	public void confirmRemoveQuery(int index) {
		
		selectedIndex = index;
		showConfirmDialog(0, "", "Would you like to remove this query from your list?", true, true);
		
	}
	
	public void openQuery(int index) {
		
		String query = queries.get(index);
		
		// Stored entries may carry extra data after "~~"; only the query part is used
		if (query.contains("~~")) {
			String[] parts = query.split("~~");
			query = parts[0];
		}
		
		// The caller receives only the query text under "queryStr" together with RESULT_OK.
		Intent i = new Intent();
		i.putExtra("queryStr", query);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.clear) {
			showConfirmDialog(1, "", "Would you like to remove all queries from your list?", true, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt("selectedIndex", 0);
		}
		setContentView(R.layout.bookmarks);
		
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(this);
		
		bookmarkList = (ListView) findViewById(R.id.bookMarkedList);
		
		loadQueries();
		
		// With no queries the adapter is never created and the list is hidden, so adapter stays
		// null.
		if (queries.size() > 0) {
			adapter = new BookmarkAdapter();
			bookmarkList.setAdapter(adapter);
		} else {
			bookmarkList.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedIndex", selectedIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onResult(String tag, boolean canceled, CharSequence input) {
		
		if (!canceled) {
			if (tag.startsWith("alert:")) {
				int id = -1;
				
				try {
					// For the tag "alert:1" the split yields "1"; a tag without a number leaves id
					// at -1 and nothing happens.
					id = Integer.parseInt(tag.split(":")[1]);
				} catch (Exception e) {
					
				}
				
				if (id >= 0) {
					if (id == 1) {
						clearAllQueries();
					} else if (id == 0) {
						removeSelectedQuery();
					}
				}
			}
		}
	
	}

	public class BookmarkAdapter extends BaseAdapter {

		public BookmarkAdapter() {
			
		}

		private View createRowView(final int position, ViewGroup parent) {
			final View row = getLayoutInflater().inflate(R.layout.one_row_text, parent, false);
			return row;
		}

		private void bindRowView(final int position, View convertView) {

			final String query = queries.get(position);
			String queryStr = query;
			
			if (queryStr.contains("~~")) {
				String[] parts = queryStr.split("~~");
				queryStr = parts[0];
			}
			
			RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.row);
			TextView rowText = (TextView) convertView.findViewById(R.id.rowText);
			ImageView line = (ImageView) convertView.findViewById(R.id.line);
			
			// The divider under the last row is hidden, e.g. with three queries only rows 0 and 1
			// show it.
			if (position == queries.size() - 1) {
				line.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
			}
			line.setBackgroundColor(Color.parseColor("#dddddd"));
			line.getLayoutParams().height = 1;
			
			rowText.setText(queryStr);		
			
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					openQuery(position);
				}
				
			});
			
			Button btn = (Button) convertView.findViewById(R.id.removeCity);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						
					confirmRemoveQuery(position);
				}
				
			});

		}

		@Override
		public int getCount() {
			return queries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused; bindRowView refills the text and replaces
			// both click listeners on every bind, so a reused row never keeps its old position.
			View row = convertView;

			if (row == null) {
				row = createRowView(position, parent);
			}
			bindRowView(position, row);
			return row;
		}
	}
	
	public void clearAllQueries() {
		queries.clear();
		saveQueries();
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		// The screen closes after clearing because the list has nothing left to show.
		finish();
	}
	
	public void removeSelectedQuery() {
		queries.remove(selectedIndex);
		saveQueries();
		adapter.notifyDataSetChanged();
		
		// Removing the last remaining entry also closes the screen.
		if (queries.size() == 0) {
			finish();
		}
	}
	
	// Stored list is oldest first; shown newest first
	public void loadQueries() {
		queries.clear();
		String qs = ActivityHelper.getBookmarks(Bookmarks.this);
		
		// An empty stored string yields no entries rather than one blank entry.
		if (qs.length() > 0) {
			String[] items = qs.split(",");
			
			// Reversed into queries: stored "a,b,c" becomes [c, b, a], so the last stored item
			// appears first.
			for (int i = items.length - 1; i >= 0; i--) {
				queries.add(items[i]);
			}
		}
	}
	
	public void saveQueries() {
		String qs = "";
		
		// Walking backwards undoes the reversal in loadQueries: [c, b, a] is written back as
		// "a,b,c", keeping the stored order stable across load and save.
		for (int i = queries.size() - 1; i >= 0; i--) {
			
			if (qs.length() > 0) {
				qs += ",";
			}
			qs += queries.get(i);
		}
		
		ActivityHelper.saveBookmarks(Bookmarks.this, qs);
	}

}
