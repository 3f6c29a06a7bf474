/*
 * Shows a fixed three-row list of free, wanted and barter posting choices and sends the user on
 * from the chosen row. onCreate fills items with " :: "-separated strings, and the inner adapter
 * splits each one into code, title and description when it binds a row. A tap on a row's open view
 * reaches onCategoryChosen, which records selectedIndex, repaints the highlight of the visible
 * rows and then starts either PostAnAd_cPro or Posting_WantedOrFunding. AppUtils.category and
 * AppUtils.subcategory are shared static state: onCreate sets them, a choice may overwrite the
 * subcategory, and the close button clears the subcategory before returning to the main screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.DialogResultListener;

import talmelia.pro.library.MainScreen_cPro;

import java.util.ArrayList;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


public class Posting_FreeBarterWantedCategory extends FragmentActivity implements View.OnClickListener, DialogResultListener {
    Button closeButton;
    float density;
    int screenWidth;
    ListView listView;
    /**
     * Raw row strings in the form code :: title :: description. The adapter and onCategoryChosen
     * both index this list by row position, so its order is the on-screen order.
     */
    private ArrayList items = new ArrayList();
    private FreeBarterCategoryAdapter adapter;
    /**
     * Position of the last chosen row, or -1 for none; highlightRow compares each row position
     * against it.
     */
    int selectedIndex = -1;
    /**
     * Handle returned by Slidr.attach; the attachment is what lets the user swipe this screen
     * away.
     */
    SlidrInterface imageLoader;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.applyScreenSettings(this);
    }

    public class FreeBarterCategoryAdapter extends BaseAdapter {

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
            return getLayoutInflater().inflate(R.layout.xlisting_recycler_row_2, parent, false);
        }

        private void bindRow(final int position, View row) {
            // The position is stored as a string tag so refreshVisibleRows can later tell which
            // item a visible child shows.
            row.setTag("" + position);

            String categoryCode = "";
            String categoryTitle = "";
            String categoryDescription = "";
            // A position past the list, or an entry with fewer than three parts, leaves all three
            // strings empty, and the empty code then falls to the default branch. Example: "bar ::
            // Barter or trade :: Barter" gives code bar, title "Barter or trade" and description
            // "Barter".
            if(position < items.size()) {
                String line = (String) items.get(position);
                String[] parts = line.split(" :: ");
                if(parts.length >= 3) {
                    categoryCode = parts[0];
                    categoryTitle = parts[1];
                    categoryDescription = parts[2];
                }
            }

            TextView textStyle1 = (TextView) row.findViewById(R.id.textview1);
            TextView textStyle3 = (TextView) row.findViewById(R.id.textview3);
            ImageView imageView = (ImageView) row.findViewById(R.id.image1);

            textStyle1.setText(categoryTitle);
            textStyle3.setText(categoryDescription);

            // Unknown or empty codes get no drawable, so a recycled row never keeps the previous
            // row's icon.
            switch (categoryCode) {
                case "zip":
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_camera, null));
                    break;
                case "waa":
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_info_details, null));
                    break;
                case "bar":
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_set_as, null));
                    break;
                default:
                    imageView.setImageDrawable(null);
                    break;
            }

            highlightRow(position, row);

            // A new listener is set on every bind so the lambda captures the current position, not
            // the one the recycled view was first created for.
            row.findViewById(R.id.open).setOnClickListener(v -> {
                onRowButtonClicked(position, v);
            });

        }

        private void onRowButtonClicked(final int position, View v) {
            onCategoryChosen(position);
        }

        /**
         * Only the background of the row's root layout changes; if the row or its root view is
         * missing, nothing is painted. Both colours are set explicitly so a recycled row loses any
         * stale highlight.
         */
        private void highlightRow(final int position, View row) {
            if(row == null) {
                return;
            }

            RelativeLayout root = (RelativeLayout) row.findViewById(R.id.root);

            if(root == null) {
                return;
            }

            if(position == selectedIndex) {
                root.setBackgroundColor(Color.parseColor("#f5f5ff"));
            } else {
                root.setBackgroundColor(Color.parseColor("#ffffff"));
            }

        }

    }

    /**
     * Clears only the subcategory and leaves AppUtils.category as onCreate set it. CLEAR_TOP with
     * SINGLE_TOP brings an existing main screen to the front and finishes the activities above it,
     * rather than stacking a new copy.
     */
    private void returnToMain() {

        AppUtils.hideKeyboard(this);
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
     * Repaints the highlight of on-screen rows only, so a new selection shows without rebinding
     * the whole list. Each child's tag decides which item it shows, not the loop counter, and tags
     * that are missing, non-numeric or out of range are skipped. The loop also tries one position
     * past the last visible one; getChildAt yields null there when no such child exists, and that
     * row is skipped.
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
        setContentView(R.layout.xposting_category_free_barter_wanted);

        // Header and footer heights are taken from AppUtils and set in onCreate, before the first
        // layout pass, so no extra layout request is needed.
        findViewById(R.id.header).getLayoutParams().height = AppUtils.headerHeight;
        findViewById(R.id.footer).getLayoutParams().height = AppUtils.bottomBarHeight;

        // A swipe has to cover 0.4 of the screen before Slidr closes the activity.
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

        AppUtils.subcategory = "";
        // The three choices are subcategories of "sss" (for sale), the main category the ad form reads.
        AppUtils.category = "sss";

        // Each entry: code :: title :: description
        items.clear();
        items.add("zip :: Give away an item :: Free stuff");
        // The embedded newline makes this title wrap onto two lines in the row.
        items.add("waa :: Ask for a free item\nor financial support :: Wanted and Crowdfunding");
        items.add("bar :: Barter or trade :: Barter");

        adapter = new FreeBarterCategoryAdapter();
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

    }

    /**
     * Positions at or past the end of items are ignored. The code is the text before the first "
     * :: ", for example "zip" for row 0. selectedIndex and the highlight are updated before
     * navigating, so the choice is still marked when the user returns.
     */
    public void onCategoryChosen(int position) {
        if(position >= items.size()) {
            return;
        }
        String category = ((String) items.get(position)).split(" :: ")[0];

        selectedIndex = position;

        refreshVisibleRows();

        // Every code except "waa" is stored as the subcategory and opens PostAnAd_cPro directly.
        // "waa" leaves AppUtils.subcategory as it was and opens Posting_WantedOrFunding.
        if(!"waa".equals(category)) {
            AppUtils.subcategory = category;
            Intent subIntent = new Intent(this, PostAnAd_cPro.class);
            subIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(subIntent, 9003);
            return;
        }

        Intent intent = new Intent(this, Posting_WantedOrFunding.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
