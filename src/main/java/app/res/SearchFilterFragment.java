/*
 * Builds a search-filter form at runtime inside a RelativeLayout and turns the user's choices back
 * into a query string. onActivityCreated resets the bookkeeping, reads rule lines from
 * SettingsStore and passes each one to parseFilterLine. That method picks a checkbox, dropdown,
 * input or slider builder, and each builder seeds its controls from the saved settings string in
 * label and records a "type#fieldNames#viewIds" entry in filterSpecs. buildQueryString later walks
 * filterSpecs, finds each control by its stored id or tag, and appends "&name=value" pairs. The
 * builders share the nextViewId counter, so rows stack in the order they are built, and all
 * lookups need filterContainer, which exists only between onCreateView and onDestroyView.
 */
package app.res;

import talmelia.pro.library.R;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.core.DialogResultListener;
import app.core.SettingsStore;
import app.core.CustomTypefaceSpan;
import app.core.AppUtils;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.SavedSearches_cPro;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFilterFragment extends Fragment implements
		View.OnClickListener, DialogResultListener {
	/**
	 * Set in onCreateView and cleared in onDestroyView; every row builder adds views to it and
	 * buildQueryString and showDropdownMenu search it.
	 */
	RelativeLayout filterContainer;
	int selectedCount = 0;
	int selectedIndex = -1;
	/**
	 * Base of the id block of the last row added. Each row takes the next block of 1000: the row
	 * gets nextViewId+1000 and its children nextViewId+1001 upward. The value 10000 therefore also
	 * means "no row yet", and the first row gets no BELOW rule.
	 */
	int nextViewId = 10000;
	public SearchParams searchParams = null;
	/**
	 * id holds the category code from searchParams; sid is the key derived from it, used to fetch
	 * the rules and the stored settings.
	 */
	public String sid, id;
	/**
	 * Settings string from which SettingsStore.extractParamValue reads each control's starting
	 * value.
	 */
	String label;
	public String savedLabel;
    /**
     * When true, onActivityCreated reads starting values from savedLabel instead of stored
     * settings and adds no action buttons.
     */
    public boolean restoreSaved;
	/**
	 * Fixed height of checkbox and dropdown rows; input and slider rows wrap their content.
	 */
	private int rowHeight = AppUtils.dpToPx(36.0F);
	/**
	 * Applied as a dip size to all control text and, through buildLabelSpan, to dropdown labels.
	 */
	private float textSize = 12;
	// Entries of the form "type#fieldNames#viewIds".
	ArrayList filterSpecs = new ArrayList();
	/**
	 * Maps a checkbox label to the fragment it adds when checked, e.g. "Pool" to "&pool=1" for the
	 * entry "pool,1,Pool".
	 */
	HashMap checkboxValues = new HashMap();
	/**
	 * Maps a dropdown label, which is also its button's tag, to its option string
	 * "code__label##code__label".
	 */
	HashMap dropdownOptions = new HashMap();

	public SearchFilterFragment() {
		sid = "";
		id = "";
		label = "";
		savedLabel = "";
        restoreSaved = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filterLayout, container, false);
		filterContainer = (RelativeLayout) view.findViewById(R.id.filterContainerId);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		filterContainer = null;
		super.onDestroyView();
	}
	
	/**
	 * Returns the concatenated "&name=value" pairs for every control that holds a value, or ""
	 * when none do. Each filterSpecs entry's third part tells where its control lives.
	 */
	public String buildQueryString(SearchParams searchParams) {
		String querySpec = "";
		int k;
		int viewId;

		RelativeLayout filterLayout = filterContainer;

		for (int j = 0; j < filterSpecs.size(); j++) {
			String [] parts = ((String) filterSpecs.get(j)).split("#");
			String type = parts[0];

			// Checkbox entry: parts[1] holds labels that key checkboxValues, and parts[2] holds
			// the label button's id. The checkbox itself is one id higher (button currRowID+1,
			// checkbox currRowID+2).
			if (type.contains("checkbox")) {
				if (parts.length != 3) {
					continue;
				}
				String [] checkboxIds = parts[1].split(":");
				String [] checkboxViewIds = parts[2].split(":");

				for (k = 0; k < checkboxIds.length && k < checkboxViewIds.length; k++) {
					if (checkboxIds[k].length() > 0 && checkboxViewIds[k].length() > 0){
						viewId = -1;
						// A part that is not a number, such as the placeholder "-", leaves viewId
						// at -1, so the entry is skipped.
						try {
							viewId = Integer.parseInt(checkboxViewIds[k]);
						} catch (Exception e) {
						}

						if (viewId > -1) {
							AppCompatCheckBox checkboxView = (AppCompatCheckBox) filterLayout.findViewById(viewId + 1);

							boolean isChecked = checkboxView.isChecked();
							if (isChecked) {
								querySpec += (String) checkboxValues.get(checkboxIds[k]);
							}
						}
					}
				}
			}
			else if (type.contains("input")) {
				// Input entry, e.g. "input#minprice:maxprice#11007:11017". Java's split drops
				// trailing empty strings, so a single-field "code:" yields one field and the
				// unused "0" slot is never read.
				if (parts.length != 3) {
					continue;
				}

				String [] inputFields = parts[1].split(":");
				String [] inputViewIds = parts[2].split(":");

				for (k = 0; k < inputFields.length && k < inputViewIds.length; k++) {
					if (inputFields[k].length() > 0 && inputViewIds[k].length() > 0){
						viewId = -1;
						try {
							viewId = Integer.parseInt(inputViewIds[k]);
						} catch (Exception e) {
						}

						if (viewId > -1) {
							EditText inputView = (EditText) filterLayout.findViewById(viewId);
							// A missing view reads as "", and empty text adds nothing.
							String editValue = inputView == null ? "" : inputView.getText().toString();

							if (editValue.length() > 0) {
								querySpec += "&" + inputFields[k] + "=" + editValue;
							}
						}
					}
				}
			}
			else if (type.contains("slider")) {
				// Slider entry: parts[1] is the field name and parts[2] the SeekBar id. Progress 0
				// adds nothing, so the lowest position means no filter.
				viewId = -1;

				try {
					viewId = Integer.parseInt(parts[2]);
				} catch (Exception e) {
				}

				if (viewId != -1) {
					SeekBar expandRadius = (SeekBar) filterLayout .findViewById(viewId);

					if (expandRadius != null) {
						int sliderValue = expandRadius.getProgress();

						if (sliderValue > 0) {
							querySpec += "&" + parts[1] + "=" + sliderValue;
						}
					}
				}
			}
			else if (type.contains("dropbox")) {
				// Dropdown entry: parts[2] is the row label, which is also the button tag and the
				// dropdownOptions key.
				String fieldName = parts[1];
				String tag = parts[2];
				Button button = null;
				
				if (filterLayout != null && filterLayout.findViewWithTag(tag) != null) {
					button = (Button) filterLayout.findViewWithTag(tag);
				}
				
				if (button != null) {
					String value = button.getText().toString();
					// The button text is the label plus two spaces and one glyph from
					// buildLabelSpan. Dropping the last character and trimming recovers the label,
					// e.g. "House  ?" becomes "House".
					value = value.substring(0, value.length() - 1).trim();
					String [] options = ((String)dropdownOptions.get(tag)).split("##");
					String optionId = "";
					
					// Reverse lookup from label to code. "any" matches no option, so optionId
					// stays empty and nothing is added. If two options share a label, the later
					// code wins.
					for (int i1 = 0; i1 < options.length; i1++) {
						String [] labelAndCode = options[i1].split("__");
						if (labelAndCode.length == 2 && value.equals(labelAndCode[1])) {
							optionId = labelAndCode[0];
						}
					}
					
					if (!"".equals(optionId)) {
						querySpec += "&" + fieldName + "=" + optionId;
					}
				}
			}
		}

		return querySpec;
	}

	/**
	 * Opens a popup for the dropdown button with the given id. The popup lists "any" followed by
	 * each option label, and a pick rewrites the button text through buildLabelSpan so
	 * buildQueryString can map it back to a code. It returns without showing anything when the
	 * layout is gone, the id is not found, or the button's tag has no options.
	 */
	public void showDropdownMenu(int id) {
		if (filterContainer == null) {
			return;
		}

		final Button button = (Button) filterContainer.findViewById(id);

		if (button == null) {
			return;
		}

		String tag = (String) button.getTag();

		if (tag == null || "".equals(tag) || !dropdownOptions.containsKey(tag)) {
			return;
		}

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.dropdownStyle);

		PopupMenu popup = new PopupMenu(ctw, button);
		popup.getMenuInflater().inflate(R.menu.dropdown_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Spannable valueSpan = buildLabelSpan((String) item.getTitle());
				button.setText(valueSpan);
				return true;
			}
		});

		String options = (String) dropdownOptions.get(tag);
		// "any" goes in first so it heads the list; it has no code, so picking it clears the
		// filter.
		popup.getMenu().add("any");
		String [] optionList = options.split("##");

		for (int i = 0; i < optionList.length; i++) {
			String [] labelAndCode = optionList[i].split("__");
			// Entries that do not split into exactly a code and a label are not offered.
			if (labelAndCode.length == 2) {
				popup.getMenu().add(labelAndCode[1]);
			}
		}

		popup.show();
	}

	@Override
	public void onClick(View v) {
	}

	// -----------------------------------------------------------------------
	// Utility tasks.

	private void addCheckboxRow(String label, boolean checked, int filterSpecIndex) {
		// Adds a full-width button showing the label, with a checkbox at its right edge; tapping
		// anywhere on the button toggles the box. It then writes the button id into the
		// filterSpecs entry at filterSpecIndex.
		int prevRowID = nextViewId;
		int currRowID = (prevRowID + 1000);
		nextViewId = currRowID;

		int padding = AppUtils.dpToPx(10.0F);

		// First row.
		RelativeLayout rowLayout = new RelativeLayout(getActivity());
		rowLayout.setId(currRowID);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Every row after the first is placed below the previous row, whose id is prevRowID.
		if (prevRowID != 10000) {
			params.addRule(RelativeLayout.BELOW, prevRowID);
		}
		rowLayout.setLayoutParams(params);
		filterContainer.addView(rowLayout);

		// Button with label
		Button btnshowHidden = new Button(getActivity());
		btnshowHidden.setId(prevRowID + 1001);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.MATCH_PARENT);
		btnshowHidden.setPadding(padding, padding, padding, padding);
		btnshowHidden.setLayoutParams(params);
		btnshowHidden.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		btnshowHidden.setText(label);
		btnshowHidden.setTextColor(Color.parseColor("#000000"));
		btnshowHidden.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		btnshowHidden.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.buttonBackground, null));
		btnshowHidden.setAllCaps(false);
		rowLayout.addView(btnshowHidden);
		btnshowHidden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lookup is made within the row. currRowID+2 equals prevRowID+1002, the
				// checkbox id set below.
				RelativeLayout rowLayout = (RelativeLayout) v.getParent();
				AppCompatCheckBox checkboxView = (AppCompatCheckBox) rowLayout.findViewById(currRowID + 2);
				checkboxView.setChecked(!checkboxView.isChecked());
			}
		});

		// The checkbox.
		String prefix = "" + btnshowHidden.getId();
		AppCompatCheckBox checkboxView = new AppCompatCheckBox(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.checkboxStyle));
		checkboxView.setId(prevRowID + 1002);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		checkboxView.setLayoutParams(params);
		checkboxView.setScaleX(0.7f);
		checkboxView.setScaleY(0.7f);
		checkboxView.setText("");
		checkboxView.setChecked(checked);
		rowLayout.addView(checkboxView);

		String [] parts = ((String) filterSpecs.get(filterSpecIndex)).split("#");
		// Replaces the "-:-" placeholder with the button id, e.g. "checkbox#Pool#11001".
		filterSpecs.set(filterSpecIndex, parts[0] + "#" + parts[1] + "#" + prefix);
	}

	/**
	 * Uses only the first parsed entry, expected as "code,value,label". The box starts checked
	 * when the stored value for code equals value. With fewer than three parts, nothing is added.
	 */
	private void addCheckboxFilter (ArrayList filterLabels) {
		if (filterLabels.size() < 1) {
			return;
		}

		String [] parts = ((String) filterLabels.get(0)).split(",");
		
		if (parts != null && parts.length >= 3) {
			String code = parts[0];
			String value = SettingsStore.extractParamValue(code, sid, label);
			boolean checked =  value.equals(parts[1]);
			String filterLabel = parts[2];
			String param = "&" + code + "=" + parts[1];

			checkboxValues.put(filterLabel, param);
			// The placeholder id part is filled in by addCheckboxRow, which receives this entry's
			// index.
			filterSpecs.add("checkbox#" + filterLabel + "#-:-");

			addCheckboxRow(filterLabel, checked, filterSpecs.size() - 1);
		}
	}

	/**
	 * Chooses between three layouts. One entry gives a single text field. Two entries where the
	 * first contains "min" or starts with "f," give one numeric min/max row. Anything else gives
	 * one text row per entry at an even index.
	 */
	private void addFilterRows(ArrayList filterLabels, String labelText) {
		if (filterLabels.size() == 1) {		// single value, no min / max
			String code = ((String) filterLabels.get(0)).split(",")[0];
			String filterValue = SettingsStore.extractParamValue(code, sid, label);

			filterSpecs.add("input#" + code+ ":#-:-");

			addInputFilter(labelText, new String[] { code, "" }, new String[] {filterValue, "" }, filterSpecs.size() - 1, false, false);
		}
		else {
			// In this paired case the first code goes in the left field and the second in the
			// right; both fields are numeric and show min/max hints.
			if (filterLabels.size() == 2 && (((String)filterLabels.get(0)).contains("min") || ((String)filterLabels.get(0)).startsWith("f," ))) {
				String code1 = ((String) filterLabels.get(0)).split(",")[0];
				String code2 = ((String) filterLabels.get(1)).split(",")[0];
				String fieldValue1 = SettingsStore.extractParamValue(code1, sid, label);
				String fieldValue2 = SettingsStore.extractParamValue(code2, sid, label);

				filterSpecs.add("input#" + code1+ ":" + code2 + "#-:-");
				addInputFilter(labelText, new String[] { code1, code2 }, new String[] {fieldValue1, fieldValue2 }, filterSpecs.size() - 1, true, true);
			}
			else {
				// The step of 2 means entries 0, 2, 4... become rows and odd entries are skipped.
				// Every row gets the same labelText.
				for (int i1 = 0; i1 < filterLabels.size(); i1 += 2) {
					String code = ((String) filterLabels.get(i1)).split(",")[0];
					String filterValue = SettingsStore.extractParamValue(code, sid, label);

					filterSpecs.add("input#" + code+ ":#-:-");

					addInputFilter(labelText, new String[] { code, "" }, new String[] {filterValue, "" }, filterSpecs.size() - 1, false, false);
				}
			}
		}
	}

	/**
	 * Builds a row with a 90dp label and up to two EditTexts, one for each non-empty name in
	 * paramNames (which needs exactly two slots). It then stores the EditText ids in the
	 * filterSpecs entry.
	 */
	private void addInputFilter(String text, String [] paramNames, String [] values, int filterSpecIndex, boolean numeric, boolean labelEdits) {
		int paddingY = AppUtils.dpToPx(5.0F);
		int padding = AppUtils.dpToPx(10.0F);

		if (paramNames.length != 2) {
			return;
		}

		RelativeLayout.LayoutParams params;
		RelativeLayout.LayoutParams rowParams;

		LinearLayout fieldInputContainer;
		RelativeLayout fieldLabelHolder;
		EditText editText;
		
		// Add a row
		int prevRowID = nextViewId;
		// The row claims the next id block; its children use offsets up to +1017, still below the
		// next row's block.
		int currRowID = (prevRowID + 1000);
		nextViewId = currRowID;

		RelativeLayout rowLayout = new RelativeLayout(getActivity());
		rowLayout.setId(currRowID);
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		if (prevRowID != 10000) {
			rowParams.addRule(RelativeLayout.BELOW, prevRowID);
		}

		rowLayout.setLayoutParams(rowParams);
		filterContainer.addView(rowLayout);
		
		// Label.
		TextView fieldLabel = new TextView(getActivity());
		fieldLabel.setId(prevRowID + 1001);
		params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(90.0F),	LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(padding, 0, paddingY, 0);
		fieldLabel.setLayoutParams(params);
		fieldLabel.setSingleLine();
		fieldLabel.setTextColor(Color.parseColor("#000000"));
		fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		fieldLabel.setText(text);
		rowLayout.addView(fieldLabel);

		// Parent Layout to hold <= 2 input fields.
		fieldLabelHolder = new RelativeLayout(getActivity());
		fieldLabelHolder.setId(prevRowID + 1002);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
		fieldLabelHolder.setLayoutParams(params);
		rowLayout.addView(fieldLabelHolder);

		// Field holder.
		fieldInputContainer = new LinearLayout(getActivity());
		fieldInputContainer.setId(prevRowID + 1003);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		fieldInputContainer.setOrientation(LinearLayout.HORIZONTAL);
		fieldInputContainer.setLayoutParams(params);
		fieldLabelHolder.addView(fieldInputContainer);

		String [] editIds = {"0", "0" };

		for (int i = 0; i < 2; i++) {		// always 2 slots; empty names are skipped
			if (!paramNames[i].isEmpty()) {
				LinearLayout linearLayout = new LinearLayout(getActivity());
				// Worked ids for the first row (prevRowID 10000): slot 0 uses 11004, 11005 and
				// EditText 11007; slot 1 uses 11014, 11015 and EditText 11017.
				int viewId = prevRowID + 1004 + i * 10;
				linearLayout.setId(viewId);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				linearLayout.setLayoutParams(params2);
				linearLayout.setPadding(0, paddingY, padding, paddingY);
				fieldInputContainer.addView(linearLayout);
	
				RelativeLayout relativeLayout = new RelativeLayout(getActivity());
				relativeLayout.setId(viewId + 1);
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				relativeLayout.setGravity(Gravity.CENTER);
				relativeLayout.setLayoutParams(relativeParams);
				linearLayout.addView(relativeLayout);

				editText = new EditText(getActivity());
				editText.setId(viewId + 3);
	
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
				editText.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.editTextBackground, null));
				editText.setGravity(Gravity.CENTER);
				editText.setLayoutParams(params);
				editText.setPadding(paddingY, paddingY, paddingY, paddingY);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
				editText.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
				// Hints appear only for min/max pairs, where slot 0 is the lower bound.
				if (labelEdits) editText.setHint(i == 0 ? "min" : "max");
				editText.setText(values[i]);
				relativeLayout.addView(editText);

				// A skipped slot keeps "0", giving e.g. "11007:0" for a single field.
				editIds[i] = "" + editText.getId();
			}
		}

		// Update array list with attribute name and editText IDs.
		String [] parts = ((String) filterSpecs.get(filterSpecIndex)).split("#");
		filterSpecs.set(filterSpecIndex, parts[0] + "#" + parts[1] + "#" + editIds[0] + ":" + editIds[1]);
	}

	/**
	 * Uses the first parsed entry, expected as "code,options,label". The options use "##" and "__"
	 * separators because the entry itself is split on commas.
	 */
	private void addDropdownFilter(ArrayList filterLabels) {
		if (filterLabels.size() < 1) {
			return;
		}

		String [] parts = ((String) filterLabels.get(0)).split(",");
		
		if (parts != null && parts.length >= 3) {
			String code = parts[0];
			String value = SettingsStore.extractParamValue(code, sid, label);
			String options = parts[1];
			String labelText = parts[2];

			// The label is stored both as the spec's key and as the dropdownOptions key, so two
			// dropdowns with the same label share one options entry.
			filterSpecs.add("dropbox#" + code + "#" + labelText);
			dropdownOptions.put(labelText, options);
			
			// Add a row
			int paddingY = AppUtils.dpToPx(5.0F);
			int padding = AppUtils.dpToPx(10.0F);
			
			int prevRowID = nextViewId;
			int currRowID = (prevRowID + 1000);
			nextViewId = currRowID;

			RelativeLayout rowLayout = new RelativeLayout(getActivity());
			rowLayout.setId(currRowID);
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
			rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			if (prevRowID != 10000) {
				rowParams.addRule(RelativeLayout.BELOW, prevRowID);
			}

			rowLayout.setLayoutParams(rowParams);
			filterContainer.addView(rowLayout);
			
			RelativeLayout.LayoutParams params;

			// Field name
			TextView editText = new TextView(getActivity());
			editText.setId(prevRowID + 1001);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(padding, 0, paddingY, 0);
			editText.setGravity(Gravity.CENTER);
			editText.setLayoutParams(params);
			editText.setSingleLine();
			editText.setTextColor(Color.parseColor("#000000"));
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
			editText.setText(labelText);
			rowLayout.addView(editText);

			// The button to bring up the dropdown.
			if (!"".equals(value)) {
				// The stored code is shown as its label. An empty or unknown code shows "any".
				value = findOptionLabel(value, options);
			} else {
				value = "any";
			}
			Spannable valueSpan = buildLabelSpan(value);
			
			Button dropdownButton = new Button(getActivity());
			dropdownButton.setId(prevRowID + 1002);
			// The tag links this button to dropdownOptions in showDropdownMenu and to its
			// filterSpecs entry in buildQueryString.
			dropdownButton.setTag(labelText);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			dropdownButton.setPadding(padding, padding, padding, padding);
			params.setMargins(0, 0, 0, 0);
			params.addRule(RelativeLayout.RIGHT_OF, editText.getId());
			dropdownButton.setLayoutParams(params);
			dropdownButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			dropdownButton.setAllCaps(false);
			dropdownButton.setText(valueSpan);
			dropdownButton.setTextColor(Color.parseColor("#000000"));
			dropdownButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
			dropdownButton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.buttonBackground, null));
			rowLayout.addView(dropdownButton);
			// Looks the button up again by id, so a destroyed layout makes showDropdownMenu return
			// early.
			dropdownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clickedView) {
					showDropdownMenu(dropdownButton.getId());
				}
			});
		}
	}

	/**
	 * Adds a row with a caption, a SeekBar capped at maxProgress and a 24dp value readout. The
	 * start position is read from the stored value; a value that is not a number gives 0, and one
	 * above the cap is reduced to maxProgress.
	 */
	private void addSliderFilter(String sliderRowId, final int maxProgress, ArrayList filterLabels) {
		int prevRowID = nextViewId;
		int currRowID = (prevRowID + 1000);
		nextViewId = currRowID;
		String code = ((String) filterLabels.get(0)).split(",")[0];
		String value = SettingsStore.extractParamValue(code, sid, label);

		int filterValue = 0;
		
		try {
			filterValue = Integer.parseInt(value);
		} catch (Exception e) {
		}

		if (filterValue > maxProgress) {
			filterValue = maxProgress;
		}

		double density = AppUtils.density;
		// Rounds dp to pixels, e.g. density 2.0 gives paddingY 10 and padding 30.
		int paddingY = (int) (5.0 * density + 0.5);
		int padding = (int) (density * 15.0 + 0.5);

		// First row.
		RelativeLayout rowLayout = new RelativeLayout(getActivity());
		rowLayout.setId(currRowID);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (prevRowID != 10000) {
			params.addRule(RelativeLayout.BELOW, prevRowID);
		}
		rowLayout.setLayoutParams(params);
		rowLayout.setPadding(paddingY, paddingY, paddingY, paddingY);
		filterContainer.addView(rowLayout);

		// Slider label.
		TextView sliderLabel = new TextView(getActivity());
		sliderLabel.setId(prevRowID + 1001);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(paddingY, 0, 0, 0);
		sliderLabel.setLayoutParams(params);
		sliderLabel.setSingleLine();
		sliderLabel.setTextColor(Color.parseColor("#000000"));
		sliderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		sliderLabel.setText(sliderRowId);
		rowLayout.addView(sliderLabel);

		// Slider value.
		TextView sliderValue = new TextView(getActivity());
		sliderValue.setId(prevRowID + 1002);
		params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0F),LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		sliderValue.setGravity(Gravity.CENTER);
		sliderValue.setLayoutParams(params);
		sliderValue.setSingleLine();
		sliderValue.setTextColor(Color.parseColor("#000000"));
		sliderValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		sliderValue.setText("" + filterValue);
		rowLayout.addView(sliderValue);

		// Slider control.
		SeekBar seekBar = new SeekBar(getActivity());
		seekBar.setMax(maxProgress);
		seekBar.setId(prevRowID + 1003);
		params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, sliderLabel.getId());
		params.addRule(RelativeLayout.LEFT_OF, sliderValue.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(padding, 0, padding, 0);
		seekBar.setLayoutParams(params);

		Drawable drawable = getResources().getDrawable(R.drawable.sliderProgress); // background

		if (drawable != null) {
			seekBar.setProgressDrawable(drawable);
		}

		drawable = getResources().getDrawable(R.drawable.sliderThumb); // thumb drawable
		drawable.setBounds(new Rect(0, 0, (int) drawable.getIntrinsicWidth(), (int) drawable.getIntrinsicHeight()));
		seekBar.setThumb(drawable);
		seekBar.setThumbOffset(0);
		rowLayout.addView(seekBar);

		// Set after the max and listener-free setup, so the readout text set above already
		// matches.
		seekBar.setProgress(filterValue);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue,boolean fromUser) {
				RelativeLayout rowLayout = (RelativeLayout) seekBar.getParent();
				// The readout is the SeekBar's id minus 1 (prevRowID+1002 against +1003), so every
				// move updates the number beside it.
				TextView labelView = (TextView) rowLayout.findViewById((seekBar.getId() - 1));

				labelView.setText("" + progressValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar paramSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar paramSeekBar) {
			}
		});
		
		// Recorded after building, because the SeekBar id is needed as the view id part.
		filterSpecs.add("slider#" + code + "#" + seekBar.getId());
	}

	/**
	 * Appends two spaces and one glyph to the text. The text is drawn sans-serif, the glyph in
	 * AppUtils.typeface, and the whole string at textSize dip. buildQueryString strips exactly one
	 * trailing character, so the suffix must stay one character long.
	 */
	private Spannable buildLabelSpan(String value) {
		value += "  \uF0D7";
		
		SpannableString valueSpan = new SpannableString(value);
		valueSpan.setSpan(new TypefaceSpan("sans-serif"), 0, value.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		valueSpan.setSpan(new CustomTypefaceSpan("",AppUtils.typeface),value.length() - 1, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueSpan.setSpan(new AbsoluteSizeSpan((int)textSize, true), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return valueSpan;
	}

	/**
	 * Maps an option code to its label. null is treated as "", and "any" is returned when no
	 * option's code matches.
	 */
	private String findOptionLabel(String filterValue, String options) {
		if (filterValue == null) {
			filterValue = "";
		}
		
		String [] parts = options.split("##");
		
		for (int i = 0; i < parts.length; i++) {
			String [] labelAndCode = parts[i].split("__");
			if (labelAndCode.length == 2 && filterValue.equals(labelAndCode[0])) {
				return labelAndCode[1];
			}
		}

		return "any";
	}
	
	/**
	 * Adds a centered final row with "Clear all" and, to its right, "Done". The link is made
	 * through clearId, so the ids must be set before the RIGHT_OF rule.
	 */
	private void addActionButtons(){
		// Add a row
		int prevRowID = nextViewId;
		int currRowID = (prevRowID + 1000);
		nextViewId = currRowID;

		RelativeLayout rowLayout = new RelativeLayout(getActivity());
		rowLayout.setId(currRowID);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		if (prevRowID != 10000) {
			rowParams.addRule(RelativeLayout.BELOW, prevRowID);
		}

		rowLayout.setLayoutParams(rowParams);
		rowLayout.setGravity(Gravity.CENTER);
		filterContainer.addView(rowLayout);

		// First button.
		final Button clearAll = new Button(getActivity());
        int clearId = prevRowID + 1001;
		clearAll.setId(clearId);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100.0F),
				AppUtils.dpToPx(38.0F));
		clearAll.setLayoutParams(params);
		clearAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.buttonText));
		clearAll.setText("Clear all");
		clearAll.setGravity(Gravity.CENTER);
		clearAll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		int paddingY = AppUtils.dpToPx(5.0F);
		clearAll.setPadding(paddingY, paddingY, paddingY, paddingY);
		clearAll.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.actionButtonBackground, null));
		rowLayout.addView(clearAll);
		// Clear all only acts when the host is MainScreen_cPro; otherwise the click does
		// nothing.
		clearAll.setOnClickListener(new View.OnClickListener() {
			// The class-name test guards the cast, which would otherwise throw with any other
			// host.
			public void onClick(View v) {
				if (getActivity().getClass().toString().contains("MainScreen_cPro")) {
					((MainScreen_cPro) getActivity()).requestForcedRefresh();
				}
			}
		});

		// Second button.
		final Button okButton = new Button(getActivity());
		okButton.setId(prevRowID + 1002);

		params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100.0F), AppUtils.dpToPx(38.0F));
		params.addRule(RelativeLayout.RIGHT_OF, clearId);
		okButton.setLayoutParams(params);
		okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.buttonText));
		okButton.setText("Done");
		okButton.setGravity(Gravity.CENTER);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		okButton.setPadding(paddingY, paddingY, paddingY, paddingY);
		okButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.actionButtonBackground, null));
		rowLayout.addView(okButton);
		// Done refreshes the list only when the host is MainScreen_cPro.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				if (getActivity().getClass().toString().contains("MainScreen_cPro")) {
					((MainScreen_cPro) getActivity()).refreshList();
				}
			}
		});
	}

	private void parseFilterLine (String filterLine) {
		// The marker-stripped line is parsed into the entry list; the raw line is still used below
		// to choose the kind.
		String lineNoLabel = SettingsStore.removeMarkerPrefix(filterLine);
		ArrayList filterLabels = SettingsStore.parseQueryParams(lineNoLabel);

		// The order of tests matters. Prefixes are checked first, so a checkbox or multiselector
		// line containing "=," never reaches the input case. A line that matches no test,
		// including an empty one, adds nothing.
		if (filterLine.startsWith("checkbox")) {		// a standalone checkbox
			addCheckboxFilter(filterLabels);
		}
		else if (filterLine.startsWith("multiselector")) {  // a dropdown list
			addDropdownFilter(filterLabels);
		}
		else if (filterLine.contains("=,") || filterLine.endsWith("=")) { // one or more input fields
			// The row label is the text before the first "---".
			String rowLabel = filterLine.split("---")[0];
			addFilterRows(filterLabels, rowLabel);
		}
		else if (filterLine.startsWith("bedrooms") || filterLine.startsWith("bathrooms")) {
			// Both slider kinds get the caption "min bedrooms" or "min bathrooms" and a maximum of
			// 8.
			String rowLabel = "min ";
			int maxSliderValue = 8;

			if (filterLine.contains("bedrooms")) {
				rowLabel += "bedrooms";
			}
			else if (filterLine.contains("bathrooms")) {
				rowLabel += "bathrooms";
				maxSliderValue = 8;
			}
			else {
				rowLabel += filterLine.split("---")[0];
			}

			addSliderFilter(rowLabel, maxSliderValue, filterLabels);
		}
	}
	
	// --------------------------------------------------------------------
	// DialogResultListener implementation.
	@Override
	public void onResult(String key, boolean boolResp, CharSequence input) {
		// Two key forms are read. "alert::3::name" gives response 3 and key "name", and a
		// non-numeric middle part ends the call. Any other key containing "alert:22" takes
		// response 22 and uses the input text as the key.
		String[] nameParts = key.split("::");
		String alertKey = "";
		int alertResp = -1;

		if (nameParts.length == 3 && nameParts[0].equals("alert")) {
			try {
				alertResp = Integer.parseInt(nameParts[1]);
				alertKey = nameParts[2];
			} catch (Exception e) {
				return;
			}
		} else if (key.contains("alert:22")) {
			alertResp = 22;
			alertKey = "" + input;
		}

		if (alertResp >= 1) {
			alertKey.isEmpty();
		}
	}
	// End DialogResultListener implementation.


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Callers may set searchParams before this point; otherwise the app-wide current search is
		// used.
		if (searchParams == null) {
			searchParams = AppUtils.currentSearchParams;
		}

		id = searchParams.category.code;
		sid = AppUtils.categoryKey(id);

		// "sss" is the fallback key when the category yields none.
		if (sid.isEmpty()) sid = "sss";

		// The stored settings string for this category, or "" if none, seeds every control's start
		// value.
		label = talmelia.pro.library.commons.AppGlobals.settingsByCategory.getOrDefault(sid, "");

        if (restoreSaved) {
            label = savedLabel;
        }

		// Resetting the bookkeeping makes ids restart at 10000, so the first new row again has no
		// BELOW rule.
		filterSpecs.clear();
		checkboxValues.clear();
		dropdownOptions.clear();
		nextViewId = 10000;

		// Rules are newline-separated, one control per line, and rows stack in line order.
		String rules = SettingsStore.getRules(id, sid);
		String [] filterLines = rules.split("\n");

		for (String line : filterLines) {
			parseFilterLine(line);
		}

        // Saved-search restores show only the filters, without Clear all and Done.
        if (!restoreSaved) addActionButtons();

        // Lets a SavedSearches_cPro host resize for the rows just added; the name test guards the
        // cast.
        if (getActivity().getClass().toString().contains("SavedSearches_cPro")) {
			((SavedSearches_cPro) getActivity()).adjustExpandedHeight();
		}
	}
}
