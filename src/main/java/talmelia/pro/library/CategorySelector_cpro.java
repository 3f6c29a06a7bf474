/*
 * Lets the user choose a search section, or a category within a section, from a flat list.
 * onCreate loads the category lists if they are absent, flattens them with buildRows, and shows
 * the rows in a ListView through RowAdapter. A tap hands the row's position to selectRow, which
 * copies its four strings into the current search, saves it and closes the screen. The rows list
 * is shared by buildRows, the adapter and selectRow, so positions index it directly.
 */
package talmelia.pro.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppUtils;
import app.core.SettingsStore;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * Picks the search category from the full category list (AppUtils.allCategoryLists: "id :: name"
 * of each section to its "code :: name" entries). A section row selects the whole section, an
 * entry row that category within its section. The choice goes to AppGlobals.currentSearch, is
 * saved, and the screen returns RESULT_OK; Close or Back returns RESULT_CANCELED.
 */
public class CategorySelector_cpro extends FragmentActivity {

    // each row: {sectionName, sectionCode, categoryName, categoryCode}; a section row has its own name and code twice
    private final List<String[]> rows = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load failures are swallowed; if the lists stay null or empty, only the "All For Sale"
        // row is offered.
        if (AppUtils.allCategoryLists == null || AppUtils.allCategoryLists.isEmpty()) {
            try {
                SettingsStore.loadCategoryLists();
            } catch (Exception e) {
            }
        }
        buildRows();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ActivityHelper.addCloseButton(this, layout, "Close");

        ListView list = new ListView(this);
        list.setAdapter(new RowAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectRow(position);
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);
    }

    private void buildRows() {
        rows.clear();
        // This first row has empty section and category codes; since both codes are equal it is
        // drawn as a section row, and choosing it clears both codes.
        rows.add(new String[]{"All For Sale", "", "All For Sale", ""});
        if (AppUtils.allCategoryLists == null) {
            return;
        }
        for (Object o : AppUtils.allCategoryLists.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // A key such as "X :: Name" gives code "X" in section[0] and name "Name" in
            // section[1]; keys without " :: " are skipped with their entries.
            String[] section = entry.getKey().toString().split(" :: ");
            if (section.length < 2) {
                continue;
            }
            rows.add(new String[]{section[1], section[0], section[1], section[0]});
            Object values = entry.getValue();
            if (!(values instanceof List)) {
                continue;
            }
            for (Object v : (List) values) {
                String[] cat = v.toString().split(" :: ");
                // An entry with the section's own code is dropped, since the section row already
                // stands for it; entries without " :: " are dropped too.
                if (cat.length < 2 || cat[0].equals(section[0])) {
                    continue;
                }
                rows.add(new String[]{section[1], section[0], cat[1], cat[0]});
            }
        }
    }

    /**
     * The position comes straight from the adapter, whose count is rows.size(), so it always
     * indexes a row.
     */
    private void selectRow(int position) {
        String[] row = rows.get(position);
        AppGlobals.currentSearch.section.name = row[0];
        AppGlobals.currentSearch.section.code = row[1];
        AppGlobals.currentSearch.category.name = row[2];
        AppGlobals.currentSearch.category.code = row[3];
        ActivityHelper.saveSearchFilter(this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Equal section and category codes mark a section row; buildRows drops entries that would
     * otherwise match this.
     */
    private boolean isSectionRow(String[] row) {
        return row[1].equals(row[3]);
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView is reused, so every property set below must be set on each call.
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(CategorySelector_cpro.this);
            String[] row = rows.get(position);
            int pad = AppGlobals.dpToPx(12);
            boolean section = isSectionRow(row);
            // Entry rows are indented three times the padding to sit under their section.
            text.setPadding(section ? pad : pad * 3, pad, pad, pad);
            text.setText(row[2]);
            text.setTextSize(section ? 18 : 16);
            text.setTypeface(AppGlobals.typeface);
            // A row is highlighted only when both its category and section codes match the current
            // search, so the same category code in two sections highlights just one.
            boolean current = row[3].equals(AppGlobals.currentSearch.category.code) && row[1].equals(AppGlobals.currentSearch.section.code);
            text.setBackgroundColor(current ? getResources().getColor(R.color.accent, null) : Color.TRANSPARENT);
            text.setTextColor(current ? Color.WHITE : Color.parseColor("#333333"));
            return text;
        }
    }
}
