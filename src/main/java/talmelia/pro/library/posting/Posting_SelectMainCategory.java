/*
 * Builds the main-category rows from the keys of AppUtils.appCategoryLists and sends the chosen
 * code on to the subcategory step. onCreate first resets the shared AppUtils fields, then filters
 * the keys into items and marks the row that matches AppUtils.getMainCategory(). The inner adapter
 * shows each item's title with an icon glyph picked from keywords in that title. A tap on a row's
 * open view calls openSubCategory, which updates the shared state and the highlight before
 * starting Posting_SelectSubCategory.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.DialogResultListener;

import talmelia.pro.library.MainScreen_cPro;

import java.util.ArrayList;
import java.util.Locale;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


/**
 * Lists the main categories taken from AppUtils.appCategoryLists. Choosing one stores its code as the
 * main category, clears the sub category and opens the sub category screen.
 */
public class Posting_SelectMainCategory extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    Button closeButton;
    float density;
    int screenWidth;
    ListView listView;
    /**
     * Filtered key prefixes of the form code :: title, in the map's key iteration order, which is
     * also the row order.
     */
    private ArrayList items = new ArrayList();
    private MainCategoryAdapter adapter;
    /**
     * Row to highlight. It stays -1 until onCreate finds a match for the current main category or
     * a row is tapped.
     */
    int selectedIndex = -1;
    SlidrInterface imageLoader;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyScreenSettings(this);
    }

    public class MainCategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = createRowView(position, parent);
            }
            bindRow(position, convertView);
            return convertView;
        }

        private View createRowView(int position, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.xlisting_recycler_row_0, parent, false);
        }

        private void bindRow(final int position, View row) {
            row.setTag("" + position);

            String item = (position < items.size()) ? (String) items.get(position) : "";

            TextView textStyle1 = (TextView) row.findViewById(R.id.title);
            TextView textIcon = (TextView) row.findViewById(R.id.icon);

            // The icon view is hidden and blanked first, so a recycled row never keeps the
            // previous glyph when the new item has no " :: ".
            textIcon.setVisibility(View.GONE);
            textIcon.setText("");

            if(item.contains(" :: ")) {

                // The title is the text after the first " :: ", for example "Housing" from "abc ::
                // Housing".
                String title = item.split(" :: ")[1];
                String titleLower = title.toLowerCase(Locale.ROOT);
                textStyle1.setText(title);

                // Icon glyphs rendered with the icon typeface
                if(titleLower.contains("for sale")) {
                    // Checks run top to bottom and stop at the first keyword found, so a title
                    // that contains both "jobs" and "gigs" gets the jobs glyph.
                    textIcon.setText("\uf1cc");
                } else if(titleLower.contains("housing")) {
                    textIcon.setText("\ue587");
                } else if(titleLower.contains("services")) {
                    textIcon.setText("\uf10b");
                } else if(titleLower.contains("jobs")) {
                    textIcon.setText("\ue8f9");
                } else if(titleLower.contains("community")) {
                    textIcon.setText("\uea66");
                } else if(titleLower.contains("gigs")) {
                    textIcon.setText("\uef49");
                } else if(titleLower.contains("dating")) {
                    textIcon.setText("\ue87d");
                }

                // The typeface and visibility are applied whether or not a keyword matched, so a
                // title that matches none shows an empty icon slot.
                textIcon.setTypeface(AppUtils.materialIcons);
                textIcon.setVisibility(View.VISIBLE);

            } else {
                // Items without the separator show a blank title, and the icon stays hidden.
                textStyle1.setText("");
                textIcon.setText("");
            }

            highlightRow(position, row);

            // The listener is replaced on every bind so it captures this row's current position.
            row.findViewById(R.id.open).setOnClickListener(v -> {
                onRowButtonClicked(position, v);
            });

        }

        private void onRowButtonClicked(final int position, View v) {
            openSubCategory(position);
        }

        /**
         * The selected row gets the darker grey and every other row the lighter one. Both colours
         * are set explicitly so recycled rows drop a stale highlight.
         */
        private void highlightRow(final int position, View row) {
            if(row == null) {
                return;
            }

            RelativeLayout root = (RelativeLayout) row.findViewById(R.id.root);;

            if(root == null) {
                return;
            }

            if(position == selectedIndex) {
                root.setBackgroundColor(Color.parseColor("#eaeaea"));
            } else {
                root.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }
        }

    }

    /**
     * Both shared category fields are cleared so no partial choice survives. The intent flags
     * reuse the existing main screen instead of creating a new one.
     */
    private void returnToMain() {

        AppUtils.hideKeyboard(this);
        AppUtils.category = "";
        AppUtils.subcategory = "";
        Intent mainIntent = new Intent(this, MainScreen_cPro.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.button1) {
            returnToMain();
        }
    }

    /**
     * Uses the same tag-driven repaint as the adapter: each visible child's stored position
     * decides its highlight, and unreadable or out-of-range tags are skipped.
     */
    private void refreshVisibleRows() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int p = first; p <= last + 1; p++) {
            if (p < 0 || p >= items.size()) {
                continue;
            }
            View row = listView.getChildAt(p - first);
            if (row == null || row.getTag() == null) {
                continue;
            }
            String pStr = (String) row.getTag();
            int positionIndex = -1;
            try {
                positionIndex = Integer.parseInt(pStr);
            } catch (Exception ignored) {
            }
            if (positionIndex < 0 || positionIndex >= items.size()) {
                continue;
            }
            adapter.highlightRow(positionIndex, row);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.xposting_category_select_main);

        findViewById(R.id.header).getLayoutParams().height = AppUtils.headerHeight;
        findViewById(R.id.footer).getLayoutParams().height = AppUtils.bottomBarHeight;

        imageLoader = Slidr.attach(this, new SlidrConfig.Builder()
                .distanceThreshold(0.4f).build());

        AppUtils.applyScreenSettings(this);

        density = getResources().getDisplayMetrics().density;

        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        screenWidth = p.x;

        closeButton = (Button) findViewById(R.id.button1);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.materialIcons);

        // Shared category state is reset each time the screen is created, before the list is
        // built.
        AppUtils.category = "";
        AppUtils.subcategory = "";

        items.clear();
        // Each key is cut at the first " : " and kept only if the rest contains " :: " and does
        // not contain "ppp". Because " :: " holds no " : ", the cut never splits the separator.
        // Example: "abc :: Title : more" becomes "abc :: Title" and is listed, while a key without
        // " :: " is dropped.
        for(int x=0;x<AppUtils.appCategoryLists.size();x++) {
            String id = ((String) AppUtils.appCategoryLists.keySet().toArray()[x]).split(" : ")[0];

            if(!(id.contains("ppp") || !id.contains(" :: "))) {
                items.add(id);
                // If several items contain the current main category followed by " :: ", the last
                // of them becomes selectedIndex.
                if(id.contains(AppUtils.getMainCategory() + " :: ")) {
                    selectedIndex = items.size() - 1;
                }
            }

        }

        adapter = new MainCategoryAdapter();
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

    }

    /**
     * Indexes at or past the end are ignored. AppUtils.category receives the text before " :: ",
     * for example "abc" from "abc :: Title". The subcategory is cleared so one picked under an
     * earlier main category is not carried over.
     */
    public void openSubCategory(int index) {
        if(index >= items.size()) {
            return;
        }

        AppUtils.category = ((String) items.get(index)).split(" :: ")[0];
        AppUtils.subcategory = "";

        selectedIndex = index;

        refreshVisibleRows();

        Intent intent = new Intent(this, Posting_SelectSubCategory.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Marks the launch as coming from main category selection, with the string value "1".
        intent.putExtra("CALLED_FROM_MAIN_CATEGORY_SELECTION", "1");
        startActivityForResult(intent, 9003);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onResult(String id, boolean response, CharSequence input) {

        if(!response && id.startsWith("alert:")) {
            try {
                Integer.parseInt(id.split(":")[1]);
            }catch (Exception ex) {}
        } else if(response && id.startsWith("alert:")) {
            try {
                Integer.parseInt(id.split(":")[1]);
            }catch (Exception ex) {}
        }

    }

}
