/*
 * Shows a notification-settings dialog whose rows are built at runtime from colon-separated lines
 * that the server returns. onCreateView starts FetchSettingsTask, and applyFetchedSettings keeps
 * the usable lines in settingLines and then calls buildSettingsViews to add section headers,
 * checkbox rows and a delete-account button. Each checkbox toggle rewrites its own line through
 * updateSetting. Pressing save or back calls saveSettings, which posts the edited lines through
 * SaveSettingsTask. The shared cancelled flag, once dismissDialog sets it, makes both tasks skip
 * their request and their result handling. The hosting activity must implement
 * DialogResultListener to receive the result.
 */
package app.core;

import talmelia.pro.library.R;
import app.net.HttpClient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationSettingsDialog 
	extends DialogFragment
	implements View.OnClickListener, DialogInterface.OnClickListener {
		
	/**
	 * Layout inflated in onCreateDialog; used whenever getView() returns null, which is the case
	 * for this dialog-only fragment.
	 */
	private View dialogView = null;
	
	/**
	 * Set only by dismissDialog; after that, both tasks return an empty response without a request
	 * and ignore their results.
	 */
	private boolean cancelled = false;
	
	/**
	 * Guards applyFetchedSettings so rows are built at most once, even though onCreateView can
	 * start more than one fetch.
	 */
	private boolean fetched = false;
	/**
	 * Raw setting lines, each with at least four colon-separated fields: a kind prefix such as
	 * email or push, then the enabled flag at index 1 and the label at index 3.
	 */
	private ArrayList settingLines = new ArrayList();
	
	/**
	 * settingsChanged becomes true on any checkbox toggle, and saveClicks counts calls to
	 * saveSettings; together they decide when saveSettings dismisses right away.
	 */
	private boolean settingsChanged = false;	
	private int saveClicks = 0;		
	
    // =======================================================================
    
    @Override
    public void onClick(View v) {

		// Reached for the buttons wired by bindClickListeners in onCreateDialog.
		if (v.getId() == R.id.SAVE_BUTTON)
			
			saveSettings();
		
		else if (v.getId() == R.id.SETTINGS_LINK) {
			
			// Only broadcasts a request to open the notification settings; this dialog stays open
			// and keeps its state.
			Intent nIntent = new Intent("OpenNotificationSettings");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(nIntent);
		}
	}
    
    // -----------------------------------------------------------------------
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    	// Local variable that shadows the field; it is only reported to the listener and does not
    	// stop the tasks.
    	boolean cancelled = (which == Dialog.BUTTON2);
    	
    	// The cast throws if the hosting activity does not implement DialogResultListener.
    	DialogResultListener receiver = (DialogResultListener) getActivity();
    	
    	if (receiver != null)
    		
    		receiver.onResult(getTag(), cancelled, "Ok");
	}

	// -----------------------------------------------------------------------
	
	private void bindClickListeners(View view) {
		
		// Walks the view tree depth-first and makes this fragment the click listener of every
		// Button and ImageButton it finds.
		if (view == null)
			return;
		
		if (!(view instanceof ViewGroup)) {
			
			// Leaf views that are not buttons are skipped; ViewGroups are never given a listener
			// themselves.
			if ((view instanceof Button) || (view instanceof ImageButton))
				view.setOnClickListener(this);
			
		} else {
			
			ViewGroup vg = (ViewGroup) view;
			// Recurses into each child, so buttons nested at any depth get the listener.
			for (int i = 0; i < vg.getChildCount(); i++)
				bindClickListeners(vg.getChildAt(i));
		}
	}

	// -----------------------------------------------------------------------

	private boolean hasSettingPrefix(String prefix) {

		// Returns true on the first line that starts with the prefix; with no lines,
		// buildSettingsViews skips that section's header.
		for (Iterator i = settingLines.iterator(); i.hasNext();) {
			String line = (String) i.next();
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	// =======================================================================
	
	private void updateSetting(int index, boolean enabled) {
		
		// Indices come from checkbox ids, so an index outside the list is ignored instead of
		// throwing.
		if (index < 0 || index >= settingLines.size())
			return;

		// Marked before the field check, so a toggle counts as a change even on a line too short
		// to rewrite.
		settingsChanged = true;
		
		String line = (String) settingLines.get(index);
		// split drops trailing empty fields, so a line such as "email:1:x:" yields three parts and
		// is left unchanged.
		String[] parts = line.split(":");
		if (parts.length >= 4) {
			// Only the enabled field is replaced; the label and other fields keep their text.
			parts[1] = enabled ? "1" : "0";
		}
		// Rejoining with ":" restores any colons that the label itself contained.
		String newLine = TextUtils.join(":", parts);
		settingLines.set(index, newLine);
	}
	
	// =======================================================================
	
	private RelativeLayout addDeleteAccountButton(
		RelativeLayout container,
		RelativeLayout afterRow,
		int rowId) {
		
		// Builds a 40 dp row, placed 20 dp below afterRow, that holds one full-size button; the
		// button's id is rowId + 1, so 3020 gives 3021.
		RelativeLayout row = new RelativeLayout(getContext());
		row.setId(rowId);
		
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				AppUtils.dpToPx(40.0F));
		
		params.topMargin = AppUtils.dpToPx(20.0F);
		
		row.setGravity(Gravity.CENTER_VERTICAL);
		
		if (afterRow != null)
			params.addRule(RelativeLayout.BELOW, afterRow.getId());
		
		row.setLayoutParams(params);
		container.addView(row);
		
		int buttonPadding = AppUtils.dpToPx(10.0F);
		
		Button button = new Button(getActivity());
		button.setId(rowId + 1);
		
		RelativeLayout.LayoutParams buttonParams =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		button.setPadding(buttonPadding, buttonPadding,
			buttonPadding, buttonPadding);
		
		buttonParams.setMargins(0, 0, 0, 0);
		button.setLayoutParams(buttonParams);
		
		button.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
		button.setAllCaps(false);
		button.setText("Delete My Account");
		button.setTextColor(Color.parseColor("#555555"));
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		
		Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.ROUNDED_BACKGROUND, null);
		button.setBackground(background);
		
		row.addView(button);
		
		// This button has its own listener, so it does not go through onClick(View).
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openDeleteAccount();
			}
		});

		return row;
	}

	/**
	 * Only broadcasts a request for a confirmation step; nothing is deleted here.
	 */
	private void openDeleteAccount() {

		Intent nIntent = new Intent("DeleteAccountRequestConfirmation");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(nIntent);
	}

	private void dismissDialog() {

		// Setting cancelled stops any fetch or save still in flight, and the listener is told the
		// outcome is not a cancel.
		cancelled = true;

		DialogResultListener receiver = (DialogResultListener) getActivity();

		if (receiver != null)

			receiver.onResult(getTag(), false, "Ok");
	}

	// =======================================================================

	private RelativeLayout addSpacer(
		RelativeLayout container,
		RelativeLayout afterRow,
		int spacerId,
		int spacerHeight) {

		// Empty full-width row of spacerHeight pixels, used to add vertical gaps between sections.
		RelativeLayout row = new RelativeLayout(getContext());
		row.setId(spacerId);
		
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				spacerHeight);

		if (afterRow != null)
			params.addRule(RelativeLayout.BELOW, afterRow.getId());
		
		row.setLayoutParams(params);
		container.addView(row);
		
		return row;
	}

	// =======================================================================

	private RelativeLayout addSectionHeader(
		RelativeLayout container,
		RelativeLayout afterRow,
		String headerText,
		int rowId) {

		// Header row 30 dp below afterRow, holding a left-aligned label indented 20 dp; the first
		// header has no BELOW rule and sits at the container's top.
		RelativeLayout row = new RelativeLayout(getContext());
		row.setId(rowId);
		
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		params.topMargin = AppUtils.dpToPx(30.0F);
		
		if (afterRow != null)			
			params.addRule(RelativeLayout.BELOW, afterRow.getId());
		
		row.setLayoutParams(params);
		container.addView(row);

		TextView textView = new TextView(getContext());

		RelativeLayout.LayoutParams tvParams =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);	
		
		tvParams.setMargins(AppUtils.dpToPx(20.0F), 0, 0, 0);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setLayoutParams(tvParams);		
		textView.setTextColor(Color.parseColor("#555555"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textView.setText(headerText);

		row.addView(textView);
		
		return row;
	}

	// =======================================================================

	private RelativeLayout addSettingRow(
	    RelativeLayout container,
	    RelativeLayout afterRow,
	    String labelText,
	    int enabledState,
	    int rowId) {

	    // Row whose checkbox is pinned to the right and whose label is right-aligned to its left;
	    // checked state is true only when enabledState is 1.
	    RelativeLayout row = new RelativeLayout(getContext());
	    row.setId(rowId);
		
	    RelativeLayout.LayoutParams rowParams =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		rowParams.topMargin = AppUtils.dpToPx(20.0F);
		
		row.setGravity(Gravity.CENTER_VERTICAL);
		
	    if (afterRow != null) {
	    	rowParams.addRule(RelativeLayout.BELOW, afterRow.getId());
	    }
	    
	    row.setLayoutParams(rowParams);
	    container.addView(row);

	    AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
	    // Derived ids: a row at 2000 + index gives its checkbox 2500 + index and its label 2250 +
	    // index, so the listener can recover the line index.
	    checkBox.setId(rowId + 500);
	    RelativeLayout.LayoutParams checkParams =
			new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(70.0F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
	    checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    checkBox.setLayoutParams(checkParams);
	    checkBox.setTextColor(Color.parseColor("#ffffff"));
	    // Set before the listener is attached, so building the row does not call updateSetting or
	    // mark settingsChanged.
	    checkBox.setChecked(enabledState == 1);
	    
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton currentView, boolean isChecked) {
				// checkbox id is 2000 + line index + 500
				int index = currentView.getId() - 2500;
				// For line index 3, the row id is 2003 and the checkbox id is 2503, so 2503 - 2500
				// gives index 3.
				updateSetting(index, isChecked);
			}
		});

	    row.addView(checkBox);

	    TextView textView = new TextView(getContext());
	    textView.setId(rowId + 250);
	    RelativeLayout.LayoutParams tvParams =
			new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
	    tvParams.setMargins(AppUtils.dpToPx(20.0F), 0, AppUtils.dpToPx(40.0F), 0);
	    tvParams.addRule(RelativeLayout.LEFT_OF, checkBox.getId());
	    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	    textView.setLayoutParams(tvParams);
	    textView.setMinimumHeight(AppUtils.dpToPx(30.0F));
	    textView.setTextColor(Color.parseColor("#000000"));
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	    textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	    textView.setText(labelText);

	    row.addView(textView);

	    return row;
	}

	// =======================================================================
	
	private void retryBuild() {
	    
		// Rebuilds through the main-thread handler until a view is available.
		buildSettingsViews();
	}

	// -----------------------------------------------------------------------

	public static NotificationSettingsDialog newInstance(int viewId) {
		
		// The layout resource id travels in the arguments, so onCreateDialog can read it again
		// when the fragment is recreated.
		NotificationSettingsDialog dialog = new NotificationSettingsDialog();

		Bundle args = new Bundle();
		args.putInt("alert-viewId", viewId);

		dialog.setArguments(args);
		return dialog;
	}

	private void buildSettingsViews() {
		
		// Falls back to the inflated field when the fragment has no view, and retries every 100 ms
		// until one of them exists.
		View dialogView = this.getView();
		
		if (dialogView == null)
			dialogView = this.dialogView;
			
		if (dialogView == null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> retryBuild(), 100);
			return;
		}
		
		View progressOverlay = dialogView.findViewById(R.id.PROGRESS_OVERLAY);		
		// Hides the loading overlay before the rows are added.
		progressOverlay.setVisibility(View.GONE);
		
		RelativeLayout container =
			(RelativeLayout) dialogView.findViewById(R.id.SETTINGS_CONTAINER);
		
	    // Each added row becomes the anchor for the next row's BELOW rule, so the rows stack in
	    // the order they are created.
	    RelativeLayout previousRow = null;

		// email/push sections
		for (int i = 0; i < 2; i++) {
			// Pass 0 builds the email section and pass 1 the push section.
			String prefix = (i == 0) ? "email:" : "push:";
			
			if (!hasSettingPrefix(prefix))
				continue;
			
			String headerText = (i == 0) ?
				"Emails:" :
				"Push notifications:";
			
			// Header ids are 1000 for email and 1001 for push.
			previousRow = addSectionHeader(container, previousRow, headerText, 1000 + i);
			
			for (int index = 0; index < settingLines.size(); index++) {
				
				String line = (String) settingLines.get(index);
				String[] parts = line.split(":");
				
				// Lines with fewer than four fields have no label, so they are skipped, as in
				// applyFetchedSettings.
				if (parts.length < 4)
					continue;

				if (!line.startsWith(prefix))
					continue;
				
				// The parsed flag goes to addSettingRow, where only the value 1 checks the box.
				int enabledState = AppUtils.parseIntOr(parts[1], 1, 0, 1);

				String labelText = parts[3];
				previousRow = addSettingRow(container, previousRow, labelText,
					enabledState, 2000 + index);
			}
			
			// Spacer ids are 3000 or 3001 and add 20 dp after each section; they are skipped if
			// nothing has been added yet.
			if (previousRow != null)
				previousRow = addSpacer(container, previousRow, 3000 + i, AppUtils.dpToPx(20.0F));
		}
		
		// An extra 20 dp gap sits above the delete button whenever any section was shown.
		if (previousRow != null)
			previousRow = addSpacer(container, previousRow, 3010, AppUtils.dpToPx(20.0F));

		// The delete button is always added; with no setting lines it is the only row, placed at
		// the top.
		previousRow = addDeleteAccountButton(container, previousRow, 3020);

		if (previousRow != null)
			previousRow = addSpacer(container, previousRow, 3011, AppUtils.dpToPx(40.0F));
	}

	// =======================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}

	// =======================================================================
	
    public void saveSettings() {
	
		// Dismisses right away when nothing changed or on the second call; on a first call with
		// changes, dismissal waits for onSaveFinished.
		if (++saveClicks >= 2 || (!settingsChanged))
			dismissDialog();
		
		// Shows the overlay with a status message while the save request runs.
		View view = getView();
		
		if (view == null)
			view = dialogView;
		
		if (view != null) {
			
			view.findViewById(R.id.PROGRESS_OVERLAY)
				.setVisibility(View.VISIBLE);
			
			TextView loadingText = 
				(TextView) view.findViewById(R.id.STATUS_TEXT);
			
			loadingText.setText("saving notification settings...");
		}
		
		// If dismissDialog has just run, cancelled is set, so this task sends nothing and does not
		// dismiss a second time.
		new SaveSettingsTask().execute(new Void[0]);
	}

	// -----------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		
		// A tap outside dismisses the dialog without going through saveSettings.
		requireDialog().setCanceledOnTouchOutside(true);
		// Starts a fetch each time the view is created; the fetched flag stops later results from
		// rebuilding the rows.
		new FetchSettingsTask().execute(new Void[0]);
		
		// The visible content comes from onCreateDialog, so the view returned here may be null.
		return super.onCreateView(inflater, container, savedInstanceState);
    }
    
	// =======================================================================

	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Back is consumed and routed to saveSettings, so unsaved changes are posted before the
	    // dialog is dismissed.
	    requireDialog()
	    	.setOnKeyListener(new Dialog.OnKeyListener() {		    	
		    	@Override
		        public boolean onKey(DialogInterface arg0, int keyCode,
		        	KeyEvent event) {
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		            	
		            	saveSettings();
		            	
		                return true;
		            } else
		                return false;
		        }
		    });
	}
	
	// =======================================================================

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
		// Stays -1 when the arguments lack the key; then no layout is inflated and the dialog is
		// empty.
		int viewId = -1;

		AlertDialog.Builder build =
			new AlertDialog.Builder(getActivity(), R.style.DIALOG_THEME);
		
		Bundle args = getArguments();
		
		viewId = args.getInt("alert-viewId", -1);
		
		if (viewId != -1) {

			dialogView =
				getActivity().getLayoutInflater().inflate(viewId, null);

			build.setView(dialogView);
			
			// Only the settings layout gets its buttons wired, through both bindClickListeners and
			// AppUtils.bindClickable.
			if (viewId == R.layout.SETTINGS_DIALOG) {
				bindClickListeners(dialogView);
				
				AppUtils.bindClickable(
					R.id.SAVE_BUTTON, dialogView);
			}
		}
		
		Dialog dialog = build.create();

		
		return dialog;
    }

	// -----------------------------------------------------------------------
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	// =======================================================================
	// helper classes
	// =======================================================================	
	
	private class FetchSettingsTask 
		extends BackgroundTask {
		
		@Override
		public Object doInBackground(Object[] r) {
			
			return fetchSettingsString((Void[]) r);
		}

		@Override
		public void onPostExecute(Object value) {
			applyFetchedSettings((String) value);
		}
		
		@Override
		public void onPreExecute() {
			// no op
		}
		
		// ---------------------------------------------------
		
		public String fetchSettingsString(Void... unused) {
		
			// Returns an empty string without a request when dismissed already or when any session
			// field is empty.
			String response = "";
			
			if (cancelled)
				return response;
			
			if (("".equals(AppUtils.session.username)) ||
				("".equals(AppUtils.session.userId)) ||
				("".equals(AppUtils.session.key)))
				
				return response;
			
			HashMap params = new HashMap();
			// Posts the user id and key to the settings endpoint; the trimmed body is expected to
			// hold one setting per line.
			String actionUrl = "https://" + AppUtils.serverHost + "/a/not_sets.x";
			
			params.put("u", AppUtils.session.userId);	
			params.put("k", AppUtils.session.key);
			
			response = HttpClient.post("POST", actionUrl, params);
			response = response.trim();
			
			return response;
		}
		
		public void applyFetchedSettings(String response) {
			
			// Also skipped after dismissal, so no rows are built on a closed dialog.
			if (cancelled || fetched)
				return;
			
			fetched = true;
			// An empty response splits into one empty line, which fails the field check, so only
			// the delete button gets built.
			String[] lines = response.split("\n");
			
			settingLines.clear();
			
			for (int i = 0; i < lines.length; i++) {
				// Keeps only lines with at least four fields; this is the rule that updateSetting
				// and buildSettingsViews rely on.
				if (lines[i].split(":").length >= 4)
					settingLines.add((String) lines[i]);
			}
			
			// Called after the list is filled, so the rows match settingLines index for index.
			buildSettingsViews();
		}
    }
   
	// =======================================================================
	
	private class SaveSettingsTask 
		extends BackgroundTask {
	
		@Override
		public Object doInBackground(Object[] r) {
			
			return saveSettingsString((Void[]) r);
		}

		@Override
		public void onPostExecute(Object value) {
			onSaveFinished((String) value);
		}
		
		@Override
		public void onPreExecute() {
			// no op
		}
		
		// ---------------------------------------------------
		
		public String saveSettingsString(Void... unused) {
		
			// Same guards as the fetch: no request after dismissal or without a complete session.
			String response = "";
			
			if (cancelled)
				return response;
			
			if (("".equals(AppUtils.session.username)) ||
				("".equals(AppUtils.session.userId)) ||
				("".equals(AppUtils.session.key)))
				
				return response;
			
			HashMap params = new HashMap();
			String actionUrl = "https://" + AppUtils.serverHost + "/a/not_save.x";
			
			params.put("u", AppUtils.session.userId);	
			params.put("k", AppUtils.session.key);
			
			// All lines are sent back in a single "s" field, one per line, including lines the
			// user never changed.
			String joined = TextUtils.join("\n", settingLines);
			params.put("s", joined);
			
			response = HttpClient.post("POST", actionUrl, params);
			response = response.trim();
			
			return response;
		}
		
		public void onSaveFinished(String response) {

			// Dismisses only once the request returns, whatever the response text.
			if (cancelled)
				return;
			
			dismissDialog();
		}
    }
}
