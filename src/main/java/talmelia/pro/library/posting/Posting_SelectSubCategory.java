/*
 * Lists the subcategories of the current category, narrows them with a search box, and opens the
 * next posting screen when a row is tapped. onCreate picks a category if none is set, clears
 * AppUtils.subcategory, fills the items list through filterItems and attaches the adapter, which
 * reads items and selectedIndex directly. Each edit to the search text rebuilds items, resets the
 * selection and redraws the list. A row tap stores the row's code in AppUtils.subcategory,
 * re-highlights the visible rows, and starts either Posting_WantedOrFunding or PostAnAd_cPro.
 * AppUtils.category and AppUtils.subcategory are static state shared with other screens, so this
 * screen both reads and overwrites them.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.DialogResultListener;

import talmelia.pro.library.MainScreen_cPro;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.Locale;


public class Posting_SelectSubCategory extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    float density;
    int screenWidth;
    SlidrInterface imageLoader;
    private CardView clearCard = null;
    /**
     * Holds raw "code :: name" strings for the rows now shown; filterItems clears and refills it
     * in place, so the adapter never needs a new list.
     */
    private ArrayList items = new ArrayList();
    EditText searchBox = null;
    RelativeLayout searchPanel = null;
    Button searchToggle = null;
    private SubCategoryAdapter adapter;
    private ListView resultList;
    private boolean destroyed = false;
    private RelativeLayout headerBar = null;
    /**
     * Index into items of the tapped row, or -1 for none; it is reset on every text change because
     * filtering moves entries to new positions.
     */
    int selectedIndex = -1;


    public class SubCategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list still reports one row, so getView can show the empty-state layout
            // instead of a blank list.
            if (items.size() == 0) return 1;
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row;
            // A new row is inflated on every call and convertView is not reused, so each row's tag
            // and click listener always belong to the position just bound.
            if (items.size() == 0) {
                row = getLayoutInflater().inflate(R.layout.selectSubCategoryEmptyRow, parent, false);
            } else {
                row = getLayoutInflater().inflate(R.layout.selectSubCategoryRow, parent, false);
                bindRow(position, row);
            }
            return row;
        }

        private void bindRow(final int i, final View row) {
            // The position is stored as a string tag; refreshVisibleRows parses it back to learn
            // which items entry a visible child shows.
            row.setTag(i+"");
            String item = (i<items.size()) ? (String) items.get(i) : "";
            TextView label = (TextView) row.findViewById(R.id.rowLabel);

            // Only the part after the separator is shown, lowercased: "abc :: Cars" displays
            // "cars", and an entry without " :: " gets an empty label.
            if (item.contains(" :: ")) {
                label.setText(item.split(" :: ")[1].toLowerCase(Locale.ROOT));
            } else {
                label.setText("");
            }

            highlightRow(i, row);

            ((Button) row.findViewById(R.id.rowButton)).setOnClickListener(view -> onRowButtonClick(i, view));
            // The divider is hidden under the last entry only.
            row.findViewById(R.id.rowDivider)
                    .setVisibility(i==(items.size()-1) ? View.GONE : View.VISIBLE);
        }

        private void onRowButtonClick(final int i, final View view) {
            selectItem(i);
        }

        /**
         * Shared by bindRow and refreshVisibleRows; the selected row gets a grey background and
         * every other row gets white, so an old highlight is cleared as well.
         */
        private void highlightRow(final int i, final View row) {
            if (row == null) return;
            final RelativeLayout card = (RelativeLayout) row.findViewById(R.id.rowBackground);
            if (card == null) return;
            if (i==selectedIndex) card.setBackgroundColor(Color.parseColor("#f0f0f0"));
            else card.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }


    //////////////////////////////// USER ACTION //////////////////////////////
    private void onOpenClick(final View view) {
        openSearch();
    }

    /**
     * Showing the panel hides the header and its toggle; requesting focus fires
     * onSearchFocusChange, which raises the keyboard.
     */
    private void openSearch() {
        searchPanel.setVisibility(View.VISIBLE);
        searchToggle.setVisibility(View.GONE);
        if (headerBar != null) headerBar.setVisibility(View.GONE);
        searchBox.requestFocus();
    }

    private void onCloseClick(final View view) {
        closeSearch();
    }

    /**
     * Setting empty text fires afterTextChanged, so the full list comes back and the selection is
     * reset before the panel is hidden.
     */
    private void closeSearch() {
        if (searchBox != null) searchBox.setText("");
        searchBox.clearFocus();
        AppUtils.hideKeyboard(this);
        searchPanel.setVisibility(View.GONE);
        if (headerBar != null) headerBar.setVisibility(View.VISIBLE);
        searchToggle.setVisibility(View.VISIBLE);
    }

    private void onClearClick(final View view) {
        clearSearch();
    }

    /**
     * The clear button is visible only while the box holds text; the keyboard call is posted so it
     * runs after the focus change has been handled.
     */
    private void onSearchFocusChange(final View view, final boolean hasFocus) {
        if (clearCard != null)
            clearCard.setVisibility(searchBox.getText().toString().equals("") ? View.INVISIBLE : View.VISIBLE);
        if (hasFocus && searchBox.isEnabled() && searchBox.isFocusable()) searchBox.post(() -> showKeyboard());
    }

    private void showKeyboard() {
        showSoftKeyboard(searchBox);
    }


    //////////////////////////////// APP LOGIC ///////////////////////////////
    private void filterItems() {
        // Category keys look like "abc : Label", and the code is the part before " : " (and before
        // " :: "), so that key yields "abc". A category is used when its code equals
        // AppUtils.category, or when it is the only category, whatever AppUtils.category holds.
        // The query is trimmed and lowercased, and an entry must contain it within its name.
        items.clear();
        final String q = (searchBox != null) ? searchBox.getText().toString().trim().toLowerCase(Locale.ROOT) : "";
        for (int k = 0; k < AppUtils.appCategoryLists.size(); k++) {        // for each category
            // The key set is turned into an array on every pass, so the order of categories
            // follows the map's own iteration order.
            String categoryName = (String) AppUtils.appCategoryLists.keySet().toArray()[k];
            String cCode = categoryName.split(" : ")[0].split(" :: ")[0];
            if (cCode.equals(AppUtils.category) || AppUtils.appCategoryLists.size() == 1) {
                ArrayList subItems = (ArrayList) AppUtils.appCategoryLists.get(categoryName);
                for (int kk = 0; kk < subItems.size(); kk++) {
                    String item = (String) subItems.get(kk);
                    String scode = item.split(" :: ")[0];
                    // The name is empty unless the entry splits into exactly two parts; such
                    // entries still show with an empty query but never match a non-empty one.
                    String sname = item.split(" :: ").length == 2 ? item.split(" :: ")[1] : "";
                    if (AppUtils.isExcludedSubCategory(scode)) continue;
                    if (!"".equals(q) && !sname.toLowerCase(Locale.ROOT).contains(q)) continue;
                    // Duplicate entries are dropped only while a query is typed; with an empty
                    // query every copy is listed.
                    if (!"".equals(q) && containsItem(item)) continue;
                    items.add(item);
                }
            }
        }
    }

    private void clearSearch() {
        if (searchBox != null) searchBox.setText("");
    }

    private boolean containsItem(final String item) {
        if (item == null) return false;
        for (int i = 0; i < items.size(); i++) {
            if (item.equals((String) items.get(i))) return true;
        }
        return false;
    }

    /**
     * Both category and subcategory are cleared, then the main screen is brought forward;
     * CLEAR_TOP closes the activities stacked above an existing main screen.
     */
    private void returnToMain() {
        AppUtils.hideKeyboard(this);
        AppUtils.category = "";
        AppUtils.subcategory = "";
        final Intent i = new Intent(this, MainScreen_cPro.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }


    //////////////////////////////// HELPER FUNCTIONS /////////////////////////
    private void showSoftKeyboard(final EditText searchBox) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Recolors the rows now on screen without rebuilding the list. The header view has no tag and
     * is skipped, and because the index comes from each row's tag rather than from its list
     * position, the header's offset does not change which entry gets highlighted.
     */
    private void refreshVisibleRows() {
        int first = resultList.getFirstVisiblePosition();
        int last = resultList.getLastVisiblePosition();
        for (int i = first; i <= last+1; i++) {
            if (i < 0 || i > items.size()) continue;
            View child = resultList.getChildAt(i - first);
            if (child == null || child.getTag() == null) continue;
            String tag = (String) child.getTag();
            int idx = -1;
            try { idx = Integer.parseInt(tag); } catch(Exception ignore) {}
            if (idx < 0 || idx >= items.size()) continue;
            adapter.highlightRow(idx, child);
        }
    }

    /**
     * The title drops every "All " from the category title, for example "All Vehicles" becomes
     * "Vehicles". This also sets searchToggle and headerBar, which openSearch and closeSearch use.
     */
    private void bindHeader(final RelativeLayout header) {
        String s = AppUtils.getCategoryTitle(AppUtils.category);
        s = s.replace("All ", "");
        final TextView title = (TextView) header.findViewById(R.id.headerTitle);
        title.setText(s);
        searchToggle = (Button) header.findViewById(R.id.headerSearchButton);
        searchToggle.setTypeface(AppUtils.buttonTypeface);
        searchToggle.setOnClickListener(view -> onOpenClick(view));
        headerBar = (RelativeLayout) header.findViewById(R.id.headerBar);
    }

    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyActivitySettings(this);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.homeButton) this.returnToMain();
        else if (v.getId() == R.id.backButton) {
            AppUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectSubCategory);
        findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topBarHeight;
        findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomBarHeight;
        // Attaches swipe-to-close with a 0.4 distance threshold; the returned interface is kept in
        // the imageLoader field.
        imageLoader = Slidr.attach(this, new SlidrConfig.Builder().distanceThreshold(0.4f).build());
        AppUtils.applyActivitySettings(this);
        density = getResources().getDisplayMetrics().density;
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        final Button confirmButton = (Button) findViewById(R.id.homeButton);
        confirmButton.setOnClickListener(this);
        confirmButton.setTypeface(AppUtils.buttonTypeface);

        final Button cancelButton = (Button) findViewById(R.id.backButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(AppUtils.buttonTypeface);

        // The back button is shown only when the caller passes "1" in this extra.
        String extra = getIntent().getStringExtra("CALLED_FROM_MAIN_CATEGORY_SELECTION");
        if ("1".equals(extra)) cancelButton.setVisibility(View.VISIBLE);
        else cancelButton.setVisibility(View.GONE);

        // With several categories and none chosen, "sss" is taken if present, otherwise the first
        // code in iteration order: for codes abc then sss, abc is set first and sss then replaces
        // it. With a single category it stays empty, and filterItems still uses that category.
        if ("".equals(AppUtils.category)) {
            // Select Category first
            if (AppUtils.appCategoryLists.size() > 1) {
                for (int i = 0; i < AppUtils.appCategoryLists.size(); i++) {
                    String categoryName = (String) AppUtils.appCategoryLists.keySet().toArray()[i];
                    String cCode = categoryName.split(" : ")[0].split(" :: ")[0];
                    if ("sss".equals(cCode)) AppUtils.category = cCode;
                    else if ("".equals(AppUtils.category)) AppUtils.category = cCode;
                }
            }
        }
        // Cleared so a subcategory chosen on an earlier visit does not carry over.
        AppUtils.subcategory = "";
        // searchBox is still null at this point, so this first fill uses an empty query and lists
        // every entry.
        filterItems();

        adapter = new SubCategoryAdapter();
        resultList = (ListView) findViewById(R.id.subCategoryList);
        resultList.setAdapter(adapter);

        searchPanel = (RelativeLayout) findViewById(R.id.searchPanel);

        final Button closeButton = (Button) findViewById(R.id.searchCloseButton);
        closeButton.setTypeface(AppUtils.materialIcons);
        closeButton.setOnClickListener(view -> onCloseClick(view));

        final Button clearButton  = (Button) findViewById(R.id.searchClearButton);
        clearButton.setTypeface(AppUtils.materialIcons);
        clearButton.setOnClickListener(view -> onClearClick(view));
        clearCard = (CardView) findViewById(R.id.searchClearCard);

        searchBox = (EditText) findViewById(R.id.searchInput);
        searchBox.setOnFocusChangeListener((view, b) -> onSearchFocusChange(view, b));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
            @Override
            public void afterTextChanged(final Editable s) {
                // The order matters: items is rebuilt first, then the stale selection is dropped,
                // then the list is told to redraw.
                if (clearCard != null)
                    clearCard.setVisibility((s.toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
                filterItems();
                selectedIndex = -1;
                adapter.notifyDataSetChanged();
            }
        });

        // Header
        final RelativeLayout header = (RelativeLayout) View.inflate(this, R.layout.selectSubCategoryHeader, null);
        bindHeader(header);
        resultList.addHeaderView(header);
    }

    @Override
    protected void onDestroy() {
        // The view fields are nulled after the flag is set; later calls into methods that use them
        // would find null.
        destroyed = true;
        searchBox = null;
        searchPanel = null;
        clearCard = null;
        headerBar = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // CALLED FROM ADAPTER ====================================================
    public void selectItem(final int i) {
        // Positions at or beyond the end of items are ignored.
        if (i < items.size()) {
            String key = (String) items.get(i);
            // Only the code before " :: " is kept, and other screens read it from AppUtils.
            key = key.split(" :: ")[0];

            AppUtils.subcategory = key;
            selectedIndex = i;

            refreshVisibleRows();

            // The "waa" code opens Posting_WantedOrFunding and every other code opens
            // PostAnAd_cPro; both use the same request code.
            if ("waa".equals(key)) {
                final Intent intent = new Intent(this, Posting_WantedOrFunding.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9003);
            } else {
                final Intent intent = new Intent(this, PostAnAd_cPro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9003);
            }
        }
    }

    @Override
    public void onResult(final String optionSelected, final boolean isPositiveButton, final CharSequence emailAddress) {
        // Both branches only try to parse the number after "alert:" and drop it; a bad or missing
        // suffix is caught.
        if ((!isPositiveButton) && optionSelected.startsWith("alert:")) {
            try {
                Integer.parseInt(optionSelected.split(":")[1]);
            } catch (final Exception e) {
            }
        } else if (isPositiveButton && optionSelected.startsWith("alert:")) {
            try {
                Integer.parseInt(optionSelected.split(":")[1]);
            } catch (final Exception e) {
            }
        }
    }
}
