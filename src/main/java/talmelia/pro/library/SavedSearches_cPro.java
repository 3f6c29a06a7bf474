/*
 * Shows the saved searches held in AppUtils.savedSearches as a list ordered newest first, and lets
 * the user open, rename, re-filter, delete or clear them. savedIndexes maps each list position to
 * an index in that global list. The adapter reads it on every bind, so it is rebuilt whenever the
 * global list may have changed. At most one row is expanded; it hosts a SearchFilterFragment in a
 * container whose id is derived from the row position. Its edits are written back to the item and
 * persisted before another row expands, before the row is hidden, or before edit mode starts.
 * Delete and clear-all go through a confirmation dialog, whose tag routes the answer back through
 * onResult.
 */
package talmelia.pro.library;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.AlertDialogFragment;
import app.core.AppUtils;
import app.core.DialogResultListener;
import app.core.LocationQuery;
import app.core.SettingsStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import app.res.Category;
import app.res.NotificationIds;
import app.res.SavedSearch;
import app.res.SearchFilterFragment;
import app.res.SearchParams;

public class SavedSearches_cPro extends FragmentActivity implements View.OnClickListener, DialogResultListener
{
	/**
	 * Handle returned by Slidr for swipe-to-go-back; it is not read again in this class.
	 */
	SlidrInterface swipeController;
	
	SavedSearchAdapter adapter; 

	boolean editMode = false;
	ListView searchList;
	/**
	 * Holds Integer entries: list position i maps to index savedIndexes.get(i) in
	 * AppUtils.savedSearches, sorted by createdAt with the newest first.
	 */
	ArrayList savedIndexes = new ArrayList(); 
	
	/**
	 * List position chosen by confirmDelete, read by deleteSearch only after the dialog is
	 * confirmed.
	 */
	int pendingDeletePosition = 0;
	/**
	 * -1 means no row is expanded; otherwise it is the list position (not the global index) of the
	 * one expanded row.
	 */
	int expandedPosition = -1;
	/**
	 * Height in dp, converted to pixels in bindView and recomputed by adjustExpandedHeight; e.g.
	 * 350 dp at density 2.0 gives (int)(700 + 0.5) = 700 px.
	 */
	int expandedHeight = 350;
	/**
	 * Filter parameters for the expanded row, rebuilt by loadSettings on each expanded bind,
	 * handed to the fragment and read back by saveExpandedEdits.
	 */
	SearchParams settingsHolder = null;
	
	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitySavedSearches);
		
		findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;
		findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;
		
		// A swipe past the 0.4 threshold triggers onSlideClosed, which hands off to
		// AppUtils.handleSwipeBack; the other callbacks do nothing.
		swipeController = Slidr.attach(
		    this,
		    new SlidrConfig.Builder()
		        .distanceThreshold(0.4f)
		        .listener(
		            new SlidrListener() {
		              @Override
		              public boolean onSlideClosed() {
		                AppUtils.handleSwipeBack(SavedSearches_cPro.this);
		                return false;
		              }

		              @Override
		              public void onSlideOpened() {}

		              @Override
		              public void onSlideChange(float progress) {}

		              @Override
		              public void onSlideStateChanged(int state) {}
            })
            .build());
		
		// cancel the saved search notification
		NotificationManager notificationMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening this screen dismisses any pending saved-search notification.
		notificationMgr.cancel(NotificationIds.savedSearches);
		
		((TextView)findViewById(R.id.buttonBack)).setTypeface(AppUtils.typefaceIcon);
		((TextView)findViewById(R.id.buttonEdit)).setTypeface(AppUtils.typefaceText);
		((TextView)findViewById(R.id.buttonDone)).setTypeface(AppUtils.typefaceText);
	
		((TextView)findViewById(R.id.textTitle)).setText("Saved Searches");
		
		((Button)findViewById(R.id.buttonBack)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonClearAll)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonEdit)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonDone)).setOnClickListener(this);
		
		// The index must exist before the adapter is attached, because getCount reads savedIndexes
		// directly.
		rebuildSavedIndex();
		
		RelativeLayout my_footer = (RelativeLayout)getLayoutInflater().inflate(R.layout.savedSearchesFooter,  null);
		searchList = (ListView)findViewById(R.id.listSavedSearches);
		// The footer is non-selectable and is not counted by the adapter's getCount.
		searchList.addFooterView(my_footer, null, false);
		
		adapter = new SavedSearchAdapter();
		searchList.setAdapter(adapter);
		
		// An empty list is hidden rather than shown with only the footer.
		if (savedIndexes.size() == 0) searchList.setVisibility(View.GONE);
	}
	
	@Override protected void onResumeFragments()
	{
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
	
	@Override public void onDestroy() 
	{
		super.onDestroy();
		savedIndexes.clear();
	}
	
	@Override public void onResume()
	{
	    super.onResume();
	    // Rebuilds the index on each resume (so twice on first launch, after onCreate), picking up
	    // changes to the global list made while the activity was away.
	    reloadSavedIndex();
	    notifyAdapterChanged();
	}
	
	@Override protected void onActivityResult(int requestCode,int resultCode, final Intent data)     
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// -----------------------------------------------------------------------
	// 
	// 	ADAPTER FUNCTIONAL CODE
	//
	// -----------------------------------------------------------------------
	
    public class SavedSearchAdapter extends BaseAdapter 
    {
    	@Override public int getCount()
    	{
    		return savedIndexes.size();
    	}
    	
    	@Override public long getItemId(int position) 
    	{
    		return 0;
        }
    	
    	@Override public Object getItem(int position)
    	{
    		return null;
    	}

    	/**
    	 * Reuses the recycled row when given one; the bound check keeps a position beyond the
    	 * current index from being bound.
    	 */
    	@Override public View getView(final int position, View convertView, ViewGroup parent) 
    	{
    		View v;
    		if (convertView == null)
    		{
    			v = newView(position, parent);
    		}
    		else
    		{
    			v = convertView;
    		}
    		if (position < savedIndexes.size()) bindView(position,v);
    		return v;
    	}
    	
    	private View newView(int position, ViewGroup parent)
    	{
    		View v = getLayoutInflater().inflate(R.layout.savedSearchRow, parent, false);
    		return v;
    	}
    	
    	private void bindView(final int position, View v)
    	{
    		// Maps the list position to the global index; if that index has gone stale, the row is
    		// left showing whatever it last held.
    		int itemPosition = ((Integer)savedIndexes.get(position)).intValue();
    		if (itemPosition >= AppUtils.savedSearches.size()) return; 
    		
    		SavedSearch item = (SavedSearch)AppUtils.savedSearches.get(itemPosition);
    		
	    	TextView txtTitle = (TextView)v.findViewById(R.id.textSearchTitle);
			TextView previewLastSeen = (TextView)v.findViewById(R.id.textLastChecked);
			TextView previewSaved = (TextView)v.findViewById(R.id.textSaved);
			final ImageView dotNew = (ImageView)v.findViewById(R.id.imageDot);
		    
			Button buttonSettings = (Button)v.findViewById(R.id.buttonSettings);
			Button buttonSettingsHide = (Button)v.findViewById(R.id.buttonSettingsHide);
			
			buttonSettings.setTypeface(AppUtils.typefaceIcon);
			// Expanding a different row first saves the currently expanded one. Leaving edit mode
			// already refreshes the list through setEditMode, so only one refresh runs either way.
			buttonSettings.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	if (expandedPosition != position) saveExpandedEdits();
	            	expandedPosition = position;
	            	if (editMode)
	            		setEditMode(false);
	            	else
	            		notifyAdapterChanged();
	            }
	        });
	    	
			// Collapses the expanded row after saving its edits, and hides the keyboard, which may
			// still be attached to one of its text fields.
			buttonSettingsHide.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	if (expandedPosition >= 0) saveExpandedEdits();
	            	expandedPosition = -1;
	            	hideKeyboard();
	            	notifyAdapterChanged();
	            }
	        });
			
			// On a recycled row the container's id was already replaced, so findViewById misses
			// it; the tag set on the first bind is what finds it then.
			if (v.findViewById(R.id.editingSettingsHolder) != null) ((RelativeLayout)v.findViewById(R.id.editingSettingsHolder)).setTag("editingSettingsHolder");
			// Gives the container an id unique per position, so fragments and the later lookups
			// can address it; e.g. position 3 gets 987000003.
			int unique = 987000000 + (1 * position);
			((RelativeLayout)v.findViewWithTag("editingSettingsHolder")).setId(unique);
			
			// One fragment tag per list position, so a fragment added for this row can be found on
			// later binds.
			String tag = "settingsFragment" + position;
			SearchFilterFragment settingsFragment = (SearchFilterFragment)getSupportFragmentManager().findFragmentByTag(tag);
			
			if (expandedPosition == position)
			{
				((RelativeLayout)v.findViewById(R.id.collapsedHolder)).setVisibility(View.GONE);
				((RelativeLayout)v.findViewById(R.id.expandedHolder)).setVisibility(View.VISIBLE);
				
				// Converts the dp height to pixels with rounding; e.g. 350 dp at density 1.5 gives
				// (int)(525 + 0.5) = 525.
				int h = (int)((expandedHeight * AppUtils.density) + 0.5);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, h); 
				((RelativeLayout)v.findViewById(R.id.expandedHolder)).setLayoutParams(p);
				
				// loadSettings resets settingsHolder to this item's category and returns the
				// stored URL parameters, which become the fragment's savedLabel.
				LocationQuery q = new LocationQuery(item.query);
				String cmd = loadSettings(q);

				// REPLACE
				if (settingsFragment == null)
				{
					// Posted so the row is laid out in the window first; attachSettingsFragment
					// skips the add if the container still cannot be found. Only added when no
					// fragment with this tag exists yet.
					v.post(() -> attachSettingsFragment(unique, cmd, tag));
				}
				
				String catName = AppUtils.getCategoryTitle(q.category);
				((TextView)v.findViewById(R.id.textCategory)).setText("category: " + catName);
				
				((TextView)v.findViewById(R.id.textLocation)).setText("location: " + q.name);
				((EditText)v.findViewById(R.id.editSearchName)).setText(item.name);
				((Button)v.findViewById(R.id.buttonClearName)).setOnClickListener(new View.OnClickListener()
	            {
					@Override public void onClick(View v)
					{
						// The clear button finds its field through their shared parent layout, not
						// through the row view captured in bindView.
						TextView editSearchName = (EditText)((RelativeLayout)v.getParent()).findViewById(R.id.editSearchName);
						if (editSearchName != null) editSearchName.setText("");
			        }
	            });
				
				((EditText)v.findViewById(R.id.editKeywords)).setText(q.query);
				((Button)v.findViewById(R.id.buttonClearKeywords)).setOnClickListener(new View.OnClickListener()
	            {
					@Override public void onClick(View v)
					{
						TextView editSearchName = (EditText)((RelativeLayout)v.getParent()).findViewById(R.id.editKeywords);
						if (editSearchName != null) editSearchName.setText("");
			        }
	            });
			} 
			else 
			{
				((RelativeLayout)v.findViewById(R.id.expandedHolder)).setVisibility(View.GONE);
				((RelativeLayout)v.findViewById(R.id.collapsedHolder)).setVisibility(View.VISIBLE);

				int h = (int)((90 * AppUtils.density) + 0.5);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, h); 
				((RelativeLayout)v.findViewById(R.id.collapsedHolder)).setLayoutParams(p);

			    
			    boolean hasNewResults = false;
			    // Any positive result count shows the new-results badge and its vertical label.
			    if (item.resultCount > 0) hasNewResults = true;
			    
			    ((RelativeLayout)v.findViewById(R.id.newResultsHolder)).setVisibility((hasNewResults) ? View.VISIBLE : View.GONE);
			    ((VerticalTextView)v.findViewById(R.id.textNewResults)).setVisibility((hasNewResults) ? View.VISIBLE : View.GONE);
				    
			    // Timestamps are formatted with AppUtils.dateFormat and parsed back by
			    // formatRelativeTime, so both sides must use the same format.
			    String s = AppUtils.dateFormat.format(new Date(item.lastCheckedAt));
				previewLastSeen.setText("last checked: " + formatRelativeTime(s));
				
				s = AppUtils.dateFormat.format(new Date(item.createdAt));
				previewSaved.setText("saved: " + formatRelativeTime(s));
				    
			    // pick the dot by the time since the last check
			    if (System.currentTimeMillis() - item.lastCheckedAt >= 86400000L) 
			    {
					dotNew.setBackgroundResource(R.drawable.dotOlderThanDay);
					dotNew.setVisibility(View.VISIBLE);
				}
				else if (System.currentTimeMillis() - item.lastCheckedAt >= 3600000L) 
				{
					dotNew.setBackgroundResource(R.drawable.dotOlderThanHour);
					dotNew.setVisibility(View.VISIBLE);
				}
				else if (System.currentTimeMillis() - item.lastCheckedAt >= 900000L) 
				{
					dotNew.setBackgroundResource(R.drawable.dotOlderThanQuarterHour);
					dotNew.setVisibility(View.VISIBLE);
				}
				else 
				{
					dotNew.setVisibility(View.GONE);
				}
			    
				// REMOVE
				if (settingsFragment != null)
				{
					// A collapsed row must not keep a settings fragment, so any fragment left over
					// from a previous expansion at this position is removed.
					runOnUiThread(() -> removeSettingsFragment(settingsFragment));
				}
			}

    		ImageView footer = (ImageView)v.findViewById(R.id.imageSeparator);
			// The separator is hidden under the last row only.
			if (position == savedIndexes.size()-1) footer.setVisibility(View.GONE);
			else footer.setVisibility(View.VISIBLE);
			
			// put the data for this position in the views
			txtTitle.setText(item.name);
			
    		((RelativeLayout)v.findViewById(R.id.deleteHolder)).setVisibility((editMode) ? View.VISIBLE : View.GONE);
    		
    		((RelativeLayout)v.findViewById(R.id.rowHolder)).setOnClickListener(new View.OnClickListener()
            {
				@Override public void onClick(View v)
				{
					// Listeners capture this position and are replaced on every bind, so a
					// recycled row never opens its earlier item.
					openSearch(position);
		        }
            });
    		
    		((Button)v.findViewById(R.id.buttonDelete)).setOnClickListener(new View.OnClickListener()
            {
				@Override public void onClick(View v)
				{
					confirmDelete(position);
		        }
            });
    	}
    
    	/**
    	 * Fragment fields are set before the add so the fragment can restore from them;
    	 * executePendingTransactions applies the add at once, so a following findFragmentByTag
    	 * already sees it.
    	 */
    	private void attachSettingsFragment(int unique, String cmd, String tag) 
    	{
	    	if (findViewById(unique) == null) return;
			
	    	SearchFilterFragment nf = new SearchFilterFragment();
			nf.restoreSaved = true;
			nf.savedLabel = cmd;
			nf.searchParams = settingsHolder;
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(unique,nf,tag)
				.commit();
			getSupportFragmentManager().executePendingTransactions();
	    }
	    
	    private void removeSettingsFragment(SearchFilterFragment nf) 
	    {
    		// Removal is also executed immediately, so the next bind of this position does not
    		// find a fragment that is about to leave.
    		getSupportFragmentManager()
    			.beginTransaction()
    			.remove(nf)
    			.commit();
	    	getSupportFragmentManager().executePendingTransactions();
	    }
	    
	    
    		
    }
    // end adapter
    
    
    
	// -----------------------------------------------------------------------
	// 
	// 	STANDARD MESSAGE DIALOG
	//
	// -----------------------------------------------------------------------
		
	private void showConfirmDialog(int tag, String title, String message, boolean ok_cancel, boolean useIcon)
	{
		// The dialog tag is "alert:" plus the command number, which onResult parses. If show
		// throws, the exception is swallowed and no dialog or action follows.
		DialogFragment fragment = AlertDialogFragment.newMessageAlert(title, message, ok_cancel, useIcon);
        try
        {
    		fragment.show(this.getSupportFragmentManager().beginTransaction(), "alert:" + tag); 
        }
        catch (Exception ignore) 
        {
        	
        }
	}
	
	@Override
	public void onResult(String tag, boolean cancelled, CharSequence input)
	{
		// Only confirmed alerts act. For example, "alert:3" splits to "3", so clearAllSearches
		// runs. An unparsable number stays -1, and numbers other than 0 and 3 are ignored.
		if (!cancelled && tag.startsWith("alert:"))
		{
			int command = -1;
			try
			{
				command = Integer.parseInt(tag.split(":")[1]);
			}
			catch (Exception e) {}
			
			if (command >= 0)
			{
				switch (command)
				{
					case 0: deleteSearch(); break;
					case 3: clearAllSearches(); break; 
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------
	// 
	// 	EXTRA PRIVATE METHODS
	//
	// -----------------------------------------------------------------------	
	
	private void finishIfEmpty()
	{
		// Leaves the screen once nothing remains, instead of showing an empty list.
		if (savedIndexes.size() == 0) 
		{
			finish();
		}
	}
	    
	private String loadSettings(LocationQuery q)
	{
		settingsHolder = new SearchParams();
		// Only the category is carried into the holder; the other filters travel as the returned
		// URL parameter string.
		settingsHolder.category = new Category("none", q.category);

		return q.urlParams;
	}
	
    private void notifyAdapterChanged()
    {
    	// runOnUiThread runs the refresh immediately when already on the UI thread and queues it
    	// otherwise.
    	runOnUiThread(() -> refreshAdapter());
    }

    private void refreshAdapter()
    {
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Switches the Edit and Done buttons, shows the clear-all bar and rebinds rows so delete
     * controls appear or vanish.
     */
    private void setEditMode(boolean bool)
	{
		editMode = bool;
		
		findViewById(R.id.buttonEdit).setVisibility((editMode) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.buttonDone).setVisibility((editMode) ? View.VISIBLE : View.INVISIBLE);
		
		findViewById(R.id.clearAllHolder).setVisibility((editMode) ? View.VISIBLE : View.GONE);
		
		notifyAdapterChanged();
	}
	
	/**
	 * Sorts by encoding each entry as "createdAt::index", sorting those strings by their parsed
	 * timestamp descending, then decoding the indexes. E.g. createdAt 500 at index 0 and 900 at
	 * index 1 become "900::1", "500::0", giving savedIndexes [1, 0]. Collections.sort is stable,
	 * so equal timestamps keep their original order.
	 */
	private void rebuildSavedIndex()
	{
		savedIndexes.clear();
		
			ArrayList list = new ArrayList();
			for (int i=0; i<AppUtils.savedSearches.size(); i++) 
			{
				String data = "" + ((SavedSearch)AppUtils.savedSearches.get(i)).createdAt + "::" + i;
				list.add(data);
			}
					
			Collections.sort(list, 
		    new Comparator() 
		    {
		        public int compare(Object o1, Object o2) 
		        {
		            // put into reverse order
		            String[] parts1 = ((String) o1).split("::"); 
		            String[] parts2 = ((String) o2).split("::"); 
		            
		            long d1 = AppUtils.parseLong(parts1[0], 0, 0, Long.MAX_VALUE);
		            long d2 = AppUtils.parseLong(parts2[0], 0, 0, Long.MAX_VALUE);
		            if (d1 < d2) return 1;
		            if (d1 > d2) return -1;
		            return 0;
		        }
		    });
			
			
			for (int i=0; i<list.size(); i++)
			{
				String[] parts = ((String)list.get(i)).split("::");
				if (parts.length == 2)
				{
					int pos = AppUtils.parseInt(parts[1], 0, 0, Integer.MAX_VALUE);
					// Only indexes inside the current global list are kept.
					if (pos < AppUtils.savedSearches.size()) savedIndexes.add(new Integer(pos));
				}
			}
	}
	
	/**
	 * Measures the container with an unspecified size and converts the height back to dp, adding
	 * 172 dp for the rest of the expanded row. E.g. 400 px at density 2.0 gives 200 + 172 = 372
	 * dp, which is applied as 744 px to the container's grandparent.
	 */
	public void adjustExpandedHeight()
	{
		RelativeLayout v = (RelativeLayout)findViewById(expandedPosition + 987000000);
		if (v != null) 
		{
			v.measure(0, 0);
			expandedHeight = (int)((float)v.getMeasuredHeight() / AppUtils.density + 0.5);
			expandedHeight += 172;
			RelativeLayout.LayoutParams distributeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(expandedHeight * AppUtils.density + 0.5)); 
			((RelativeLayout)v.getParent().getParent()).setLayoutParams(distributeParams);
		}
	}
	
	/**
	 * Returns "n/a" for empty text, the literal 2001-01-01 date or an "n/a" marker. Otherwise it
	 * normalises spaces and drops commas before parsing, then buckets the age; e.g. 150 minutes
	 * gives "2 hrs 30 mins ago", and 30 hours gives "1 day 6 hrs ago".
	 */
	private String formatRelativeTime(String sDate)
	{
		// if date is not set
		if (sDate.isEmpty() || sDate.contains("2001-01-01") || sDate.contains("n/a"))
		{
			return "n/a";
		}
		
		// parse the date
		String string = sDate;
		Date d1 = new Date();
				
		Date d2 = d1;
				
		string = string.replaceAll("\\s+"," ");
		string = string.replaceAll(",","");
		try
		{
			// If parsing fails, d2 stays equal to now, so the result is "just now".
			d2 = AppUtils.dateFormat.parse(string);
		}	
		catch (ParseException pe)
		{
		}

		long diff = d1.getTime() - d2.getTime();
		// Covers both future timestamps and a failed parse.
		if (diff <= 0) return "just now";
					
		int mins = (int)(diff / 60000);
		int hours = mins / 60;
		int days = hours / 24;
					
		if (mins < 1)
		{
			return "a few seconds ago";
		}
		else if (mins == 1)
		{
			return "1 min ago";
		}
		else if (mins < 60)
		{
			return mins + " mins ago";
		}
		else if (hours <= 5) 
		{
			int remainder = (mins - (hours*60));
			if (remainder < 2) return hours + " hrs ago";
			return hours + " hrs " + remainder + " mins ago";
		}
		else if (hours < 24) 
		{
			return hours + " hrs ago";
		}
		else if (days < 2) 
		{
			int remainder = (hours - (days*24));
			if (remainder == 0) return "1 day ago";
			else if (remainder == 1) return "1 day 1 hr ago";
			return "1 day " + remainder + " hrs ago";
		}
		else
		{
			return days + " days ago";
		}
	}
	// end formatRelativeTime()
	
	private void hideKeyboard() 
	{   
	    // only when a view has focus
	    View view = this.getCurrentFocus();
	    if (view != null) 
	    {  
	        // Hides the keyboard using the focused view's window token; without focus there is
	        // nothing to hide.
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	private void reloadSavedIndex()
	{
		savedIndexes.clear();
		rebuildSavedIndex();
	}
	
	/**
	 * Finds the expanded row through its container id and grandparent. If both the row and its
	 * fragment exist, writes the name, keywords and the fragment's rebuilt URL parameters back
	 * into the item's serialized query. Persistence runs in every case except an expandedPosition
	 * below zero or a stale index.
	 */
	private void saveExpandedEdits()
	{
		if (expandedPosition < 0) return;

		RelativeLayout v = null;
		View idView = (RelativeLayout)findViewById(expandedPosition + 987000000);
		if (idView != null) v = (RelativeLayout)idView.getParent().getParent();
		
		String tag = "settingsFragment" + expandedPosition;
		SearchFilterFragment settingsFragment = (SearchFilterFragment)getSupportFragmentManager().findFragmentByTag(tag);
			
		if (v != null && settingsFragment != null) 
		{
			int itemPosition = ((Integer)savedIndexes.get(expandedPosition)).intValue();
			if (itemPosition >= AppUtils.savedSearches.size()) return; 
			SavedSearch item = (SavedSearch)AppUtils.savedSearches.get(itemPosition);
				
			LocationQuery q = new LocationQuery(item.query);
		
			item.name = ((EditText)v.findViewById(R.id.editSearchName)).getText().toString();
			q.query = ((EditText)v.findViewById(R.id.editKeywords)).getText().toString();
			q.urlParams = settingsFragment.buildQueryString(settingsHolder);
			q.refreshParams();
			item.query = q.serialize();
		}
		 
		SettingsStore.saveSavedSearches();
	}
    
	
	// -----------------------------------------------------------------------
	// 
	// 	PUBLIC METHODS
	//
	// -----------------------------------------------------------------------	
	
    public void openSearch(int position)
    {
    	// Saves the previous lastCheckedAt before stamping the search as checked now and clearing
    	// its result count, so the caller can still tell which results are new.
    	int savedIndex = ((Integer)savedIndexes.get(position)).intValue();
    	
        // return the chosen search to the main screen
        SavedSearch post = (SavedSearch)AppUtils.savedSearches.get(savedIndex);
        
        long lastChecked = post.lastCheckedAt;
        
        post.lastCheckedAt = System.currentTimeMillis();
        post.resultCount = 0;
        SettingsStore.saveSavedSearches();

        AppUtils.reloadRequested = true;
        AppUtils.resetResults = false;
        
		Intent intent = new Intent(SavedSearches_cPro.this, MainScreen_cPro.class);
  	    // The same intent object is passed to setResult and then given the search index and
  	    // previous check time as extras.
  	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	    setResult(RESULT_OK, intent);

  	    intent.putExtra("savedSearch", savedIndex);
  	    intent.putExtra("searchLastChecked", lastChecked);
  	    
  	    finish();
    }
    
    public void clearAllSearches()
    {
    	// Empties and persists the global list; the rebuild then yields an empty index, which
    	// makes finishIfEmpty close the screen.
    	AppUtils.savedSearches.clear();
    	SettingsStore.saveSavedSearches();
		savedIndexes.clear();
		
    	reloadSavedIndex();
        notifyAdapterChanged();
        finishIfEmpty();
	}
    
    public void confirmDelete(int position)
    {
    	pendingDeletePosition = position;
    	showConfirmDialog(0, "", "Would you like to delete this search?", true, true);
    }
    
    /**
     * Removes by global index, then rebuilds the whole index, because every global index after the
     * removed one shifts down by one.
     */
    public void deleteSearch()
    {
    	int savedIndex = ((Integer)savedIndexes.get(pendingDeletePosition)).intValue();

		AppUtils.savedSearches.remove(savedIndex);
		SettingsStore.saveSavedSearches();
		savedIndexes.remove(pendingDeletePosition);
	    
	    reloadSavedIndex();
	    notifyAdapterChanged();
	    finishIfEmpty();
    }
    
	@Override public void onClick(View v) 
	{		
		if (v.getId() == R.id.buttonBack) 
		{ 
			finish();
		}
		else if (v.getId() == R.id.buttonClearAll)
		{
			showConfirmDialog(3, "", "Would you like to remove all saved searches from your list?", true, true); 
		}
		else if (v.getId() == R.id.buttonEdit)
		{
			// Entering edit mode first saves and collapses any expanded row, so delete controls
			// never show alongside an open editor.
			if (expandedPosition >= 0) saveExpandedEdits();
			expandedPosition = -1;
			hideKeyboard();
			setEditMode(true); 
		}
		else if (v.getId() == R.id.buttonDone)
		{
			setEditMode(false); 
		}
	}
	
}
// end class
