/*
 * Asks for a name, then stores a new SavedSearch built from that name and the search string from
 * the extras, and writes out the whole saved list. onCreate copies the extras into fields and
 * fills in the proposed name. onClick either saves and finishes with RESULT_OK, or finishes with
 * RESULT_CANCELED.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.SettingsStore;
import app.res.SavedSearch;

/**
 * Asks for the name of a search being saved (or of a notifier) and adds it to the saved searches.
 * Extras: "searchName" (the proposed name), "searchFieldTitle" (the question), "isNotifier" and
 * "searchString" (the serialized search). Ends with RESULT_OK once saved.
 */
public class NameSearch_cPro extends FragmentActivity implements View.OnClickListener {

	EditText nameField;
	String searchString = "";
	boolean isNotifier = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_search);

		Bundle extras = getIntent().getExtras();
		String name = "";
		String question = "Search name:";
		if (extras != null) {
			name = extras.getString("searchName", "");
			question = extras.getString("searchFieldTitle", question);
			isNotifier = extras.getBoolean("isNotifier", false);
			searchString = extras.getString("searchString", "");
		}

		((TextView) findViewById(R.id.nameSearchTitle)).setText(question);
		nameField = (EditText) findViewById(R.id.nameSearchField);
		nameField.setText(name);
		// Puts the cursor after the proposed name so the user can keep typing.
		nameField.setSelection(nameField.getText().length());
		((Button) findViewById(R.id.nameSearchSave)).setOnClickListener(this);
		((Button) findViewById(R.id.nameSearchCancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nameSearchSave) {
			String name = nameField.getText().toString().trim();
			// Save does nothing, leaving the screen open, when the trimmed name is empty or no
			// search string came with the extras.
			if (name.length() == 0 || searchString.length() == 0)
				return;
			saveSearch(name);
			setResult(RESULT_OK, new Intent());
			finish();
		} else if (v.getId() == R.id.nameSearchCancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void saveSearch(String name) {
		// One timestamp serves as created, updated and last-checked time, so a new search starts
		// out as just checked.
		long now = System.currentTimeMillis();
		SavedSearch search = new SavedSearch();
		search.name = name;
		search.query = searchString;
		search.isNotifier = isNotifier;
		search.createdAt = now;
		search.updatedAt = now;
		search.lastCheckedAt = now;
		// The search is added to the shared list first, then SettingsStore writes the whole list
		// out.
		AppUtils.savedSearches.add(search);
		SettingsStore.saveSavedSearches();
	}
}
