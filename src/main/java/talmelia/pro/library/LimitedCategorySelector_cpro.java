/*
 * Lets the user pick one category from the first group in AppUtils.limitedCategories and writes it
 * into the shared search parameters. CategoryAdapter shows one row per entry of that group plus
 * one trailing row that opens the store page of the full app. Tapping a row calls selectCategory,
 * which either opens the store or runs applySelection. That updates
 * AppUtils.searchParams.category, saves it, broadcasts a recordEvent and finishes with a result
 * asking the caller to refresh its labels. The close button and key code 4 just finish without
 * setting a result.
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import app.core.AppUtils;

import com.r0adkll.slidr.model.SlidrInterface;

import app.res.Category;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

public class LimitedCategorySelector_cpro extends FragmentActivity implements View.OnClickListener {
    private CategoryAdapter categoryAdapter;
    private int selectedIndex = -1;
    /**
     * listPosition and listOffset go to setSelectionFromTop as the adapter position and its offset
     * from the top of the list.
     */
    private int listOffset = 0;
    private int listPosition = 0;
    private ListView listView = null;
    private String filterText = "";
    SlidrInterface overlay;

    private void refreshAdapter() {
        categoryAdapter.notifyDataSetChanged();
    }

    private void scrollToSavedPosition() {
        listView.setSelectionFromTop(listPosition, listOffset);
    }

    /**
     * Tries the market: URI first. If no installed activity handles it, ActivityNotFoundException
     * falls back to the https store page.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cpro.app")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cpro.app")));
        }
    }

    /**
     * The adapter refresh runs on the UI thread, and the scroll is posted to the list's queue so
     * it runs in a later message, after the data change.
     */
    private void refreshAndRestoreScroll() {
        runOnUiThread(this::refreshAdapter);
        listView.post(this::scrollToSavedPosition);
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }




    /**
     * Positions follow the adapter: 0 to n-1 are entries of the first group and n is the store
     * row. With 5 entries, position 5 opens the store, 2 selects the third entry, and negative or
     * larger values do nothing.
     */
    public void selectCategory(int position) {
        // The row after the last category links to the full app
        if (position == getCategoryCount()) {
            openPlayStore();
        } else if (position >= 0) {
            int i = 0;
            if (AppUtils.limitedCategories.size() > 0) {
                // Only the first key in the map's iteration order is used, so other groups never
                // appear.
                String catGroup = (String) AppUtils.limitedCategories.keySet().toArray()[i];
                if (position < AppUtils.limitedCategories.get(catGroup).size()) {
                    this.selectedIndex = position;
                    applySelection(position);
                    refreshAndRestoreScroll();
                }
            }
        }
    }

    /**
     * Gives the size of the first group, or 0 when the map is empty or its first key is an empty
     * string.
     */
    public int getCategoryCount() {
        int i = 0;
        if (AppUtils.limitedCategories.size() <= 0) {
            return 0;
        }
        String catGroup = (String) AppUtils.limitedCategories.keySet().toArray()[i];
        if (catGroup.isEmpty() || !AppUtils.limitedCategories.containsKey(catGroup)) {
            return 0;
        }
        return AppUtils.limitedCategories.get(catGroup).size();
    }

    public void returnResult() {
        Intent i = new Intent();
        i.putExtra("refreshCatLabels", "yes");
        // The extra tells the caller to refresh its category labels. Result code -1 is set before
        // finish so the caller receives it.
        setResult(-1, i);
        finish();
    }

    /**
     * Expects the first group key as "label :: code" and each entry as "code :: label". A part
     * without the separator makes index [1] throw ArrayIndexOutOfBoundsException.
     */
    public void applySelection(int position) {
        if (position >= 0) {
            int i = 0;
            if (AppUtils.limitedCategories.size() <= 0) {
                return;
            }

            String catGroupLabel = (String) AppUtils.limitedCategories.keySet().toArray()[i];
            String[] catGroup = catGroupLabel.split(" :: ");
            String groupLabel = catGroup[0];
            String groupCode = catGroup[1];

            if (position < AppUtils.limitedCategories.get(catGroupLabel).size()) {
                // Entries have the form "code :: label"
                String categoryStr = AppUtils.limitedCategories.get(catGroupLabel).get(position);
                String[] categoryItem = categoryStr.split(" :: ");
                String categoryCode = categoryItem[0];
                String categoryLabel = categoryItem[1];

                // Changes the shared Category object in place, so anything holding the same
                // AppUtils.searchParams.category reference sees the new name and code.
                // searchParams and its category must be non-null here.
                Category mainSelectedCategory = AppUtils.searchParams.category;
                mainSelectedCategory.name = categoryLabel;
                mainSelectedCategory.code = categoryCode;

                // Saves the updated category, then sends recordEvent with eventType "1" through
                // LocalBroadcastManager, which only reaches receivers in this process.
                SettingsStore.saveSelectedCategory();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "1"));
                returnResult();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.limited_category_selector);

        View topView = findViewById(R.id.topBar);
        ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
        layoutParams.height = AppUtils.topBarHeight;

        View bottomView = findViewById(R.id.bottomBar);
        layoutParams = bottomView.getLayoutParams();
        layoutParams.height = AppUtils.bottomBarHeight;

        topView.setBackgroundColor(0);
        // Edge size is a fraction of AppUtils.screenWidth, so the drag zone spans 48 of its units.
        // A width of 1080 gives 48/1080 ≈ 0.044.
        this.overlay = Slidr.attach(this, new SlidrConfig.Builder().position(SlidrPosition.TOP).edge(true).edgeSize(((float) 48) / AppUtils.screenWidth).scrimColor(Color.parseColor("#bb000000")).scrimStartAlpha(0.4f).build());

        findViewById(R.id.closeButton).setOnClickListener(this);
        Button closeButton = findViewById(R.id.closeButton);
        closeButton.setTypeface(AppUtils.typeface);

        this.categoryAdapter = new CategoryAdapter();
        this.listView = (ListView) findViewById(R.id.categoryList);
        this.listView.setAdapter(this.categoryAdapter);

        // Fills the list on first display. listPosition and listOffset start at 0, so the list
        // opens at the top.
        refreshAndRestoreScroll();
    }
    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // Only key code 4 finishes on key release and consumes the event. Every other key goes to
        // the default handling.
        if (i != 4) {
            return super.onKeyUp(i, keyEvent);
        }
        finish();
        return true;
    }

    public class CategoryAdapter extends BaseAdapter {

        @Override // android.widget.Adapter
        public int getCount() {
            // One row more than the entries, for the trailing store link, so an empty map still
            // shows that one row.
            return LimitedCategorySelector_cpro.this.getCategoryCount() + 1;
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return null;
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row when given one but always rebinds it, since it still carries the
         * text, colors and listener of its earlier position.
         */
        @Override // android.widget.Adapter
        public View getView(final int position, View v, ViewGroup parent) {
            if (v == null) {
                v = createView(position, parent);
            }
            bindView(position, v);
            return v;
        }

        private View createView(int i, ViewGroup viewGroup) {
            View createView = LimitedCategorySelector_cpro.this.getLayoutInflater().inflate(R.layout.limited_category_item, viewGroup, false);
            return createView;

        }

        private void bindView(final int position, View view) {
            String categoryText;
            String categoryCode = "";

            // categoryText stays empty for the store row and for an empty map, so those rows keep
            // an empty category code.
            if (AppUtils.limitedCategories.size() > 0) {
                String catGroupLabel = (String) AppUtils.limitedCategories.keySet().toArray()[0];
                if (position < AppUtils.limitedCategories.get(catGroupLabel).size()) {
                    categoryText = AppUtils.limitedCategories.get(catGroupLabel).get(position);
                } else {
                    categoryText = categoryCode;
                }
            } else {
                categoryText = categoryCode;
            }
            TextView categoryLabel = (TextView) view.findViewById(R.id.categoryLabel);
            if (categoryLabel != null) {
                if (position == LimitedCategorySelector_cpro.this.getCategoryCount()) {
                    categoryLabel.setText("100+ additional categories in main cPro");
                } else {
                    if (categoryText.contains(" :: ")) {
                        String[] catParts = categoryText.split(" :: ");
                        categoryCode = catParts[0];
                        categoryLabel.setText(catParts[1]);
                    } else {
                        categoryLabel.setText(categoryCode);
                    }
                }
            }
            RelativeLayout rl_catlabel = (RelativeLayout) view.findViewById(R.id.categoryRow);
            // The store row gets a fixed cream background. Other rows get the accent color only
            // when their parsed code equals the current search category code, and text color -1 is
            // 0xFFFFFFFF, opaque white.
            if (position == LimitedCategorySelector_cpro.this.getCategoryCount()) {
                rl_catlabel.setBackgroundColor(Color.parseColor("#FFF5DD"));
                categoryLabel.setTextColor(Color.BLACK);
            } else if (AppUtils.searchParams == null || AppUtils.searchParams.category == null || !categoryCode.equals(AppUtils.searchParams.category.code)) {
                rl_catlabel.setBackgroundColor(Color.rgb(255, 255, 255));
                categoryLabel.setTextColor(Color.parseColor("#000000"));
            } else {
                rl_catlabel.setBackgroundColor(LimitedCategorySelector_cpro.this.getResources().getColor(R.color.accent, null));
                categoryLabel.setTextColor(-1);
            }
            // The listener captures this bind's position, so it is set again on every bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LimitedCategorySelector_cpro.this.selectCategory(position);
                }
            });
        }
    }
}
