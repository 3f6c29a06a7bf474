/*
 * Builds a tickable list of places and writes the ticked ones as the search locations. onCreate
 * fills places from four sources in a fixed order through addPlace, which keeps the first place of
 * each name, so the current search locations win over GPS, saved cities and areas. places is the
 * display order and selected the tick order; both hold the same objects, and Done writes selected
 * as it stands. LookupTask geocodes a typed name off the UI thread and puts the found place ticked
 * at the top of the list.
 */
package talmelia.pro.library;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppUtils;
import app.res.CityEntry;
import talmelia.pro.library.commons.ActivityHelper;
import talmelia.pro.library.commons.AppGlobals;

/**
 * Picks the places searches look in (AppGlobals.searchLocations). It offers the GPS city, the
 * current search locations, the places searched before (AppUtils.cityList) and the known areas
 * (AppGlobals.areaCoordinates, named "area, city" as the home screen names them); a typed place name is looked up with the Geocoder. Tapping a row
 * ticks or unticks it; Done saves the ticked places in order and returns RESULT_OK, Back returns
 * RESULT_CANCELED.
 */
public class CitySelector_cPro extends FragmentActivity {

    /**
     * Rows in display order; the adapter and the item click both index this list by position.
     */
    private final List<FilterState> places = new ArrayList<FilterState>();
    /**
     * Ticked places in the order they were ticked, which is the order Done saves.
     */
    private final List<FilterState> selected = new ArrayList<FilterState>();
    private PlaceAdapter adapter;
    private EditText placeField;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Current locations are added first and ticked, so they keep their coordinates over later
        // places of the same name.
        for (FilterState fs : AppGlobals.searchLocations) {
            addPlace(fs.latitude, fs.longitude, fs.name, true);
        }
        // The GPS city is offered only with a fix and a non-empty name.
        if (AppGlobals.hasGpsLocation() && AppGlobals.gpsCityName.length() > 0) {
            addPlace(AppGlobals.gpsLatitude, AppGlobals.gpsLongitude, AppGlobals.gpsCityName, false);
        }
        if (AppUtils.cityList != null) {
            for (Object o : AppUtils.cityList) {
                // Items of cityList that are not CityEntry objects are ignored.
                if (o instanceof CityEntry) {
                    CityEntry ce = (CityEntry) o;
                    addPlace(ce.latitude, ce.longitude, ce.name, false);
                }
            }
        }
        for (String key : AppGlobals.areaCoordinates.keySet()) {
            // Each value holds latitude, longitude and city separated by tabs; other shapes are
            // skipped, and a key "Downtown" with city "Springfield" is listed as "Downtown,
            // Springfield".
            String[] parts = AppGlobals.areaCoordinates.get(key).split("\t");
            if (parts.length == 3) {
                addPlace(AppGlobals.parseDouble(parts[0], 0, -180, 180), AppGlobals.parseDouble(parts[1], 0, -180, 180), key + ", " + parts[2], false);
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        placeField = new EditText(this);
        placeField.setHint("City, state or zip");
        placeField.setSingleLine(true);
        searchRow.addView(placeField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button findButton = new Button(this);
        findButton.setText("Find");
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = placeField.getText().toString().trim();
                if (name.length() > 0) {
                    messageText.setText("Looking up " + name + "...");
                    // The lookup goes on the thread pool executor; messageText shows progress
                    // until onPostExecute replaces it.
                    new LookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
                }
            }
        });
        searchRow.addView(findButton);
        layout.addView(searchRow);

        messageText = new TextView(this);
        layout.addView(messageText);

        ListView list = new ListView(this);
        adapter = new PlaceAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles the place; ticking again after unticking moves it to the end of
                // selected and so changes the saved order.
                FilterState fs = places.get(position);
                if (selected.contains(fs)) {
                    selected.remove(fs);
                } else {
                    selected.add(fs);
                }
                adapter.notifyDataSetChanged();
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The global list is replaced outright: with nothing ticked the search locations
                // become empty.
                AppGlobals.searchLocations.clear();
                AppGlobals.searchLocations.addAll(selected);
                ActivityHelper.saveSearchLocations(CitySelector_cPro.this);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(doneButton);

        setContentView(layout);
    }

    // adds a place unless one of that name is listed already
    private FilterState addPlace(double lat, double lng, String name, boolean select) {
        for (FilterState fs : places) {
            if (fs.name.equalsIgnoreCase(name)) {
                if (select && !selected.contains(fs)) {
                    selected.add(fs);
                }
                return fs;
            }
        }
        FilterState fs = new FilterState(lat, lng, name);
        places.add(fs);
        if (select) {
            selected.add(fs);
        }
        return fs;
    }

    private class LookupTask extends AsyncTask<String, Void, Address> {

        /**
         * Set in doInBackground and read in onPostExecute, so the message names the text this
         * lookup was started with.
         */
        private String query = "";

        @Override
        protected Address doInBackground(String... params) {
            query = params[0];
            try {
                // At most one match is asked for; any exception, such as a geocoder with no
                // network, ends as null and the "No place found" message.
                List<Address> found = new Geocoder(CitySelector_cPro.this, Locale.getDefault()).getFromLocationName(query, 1);
                if (found != null && found.size() > 0) {
                    return found.get(0);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address == null) {
                messageText.setText("No place found for " + query + ".");
                return;
            }
            // The name is the locality, or the typed text when there is none, plus the abbreviated
            // region when the address has one.
            String name = address.getLocality() != null ? address.getLocality() : query;
            if (address.getAdminArea() != null) {
                name += ", " + AppGlobals.abbreviateRegion(address.getAdminArea());
            }
            messageText.setText("");
            placeField.setText("");
            // If a place of that name is already listed, that row is ticked and moved instead of
            // adding the new coordinates.
            FilterState fs = addPlace(address.getLatitude(), address.getLongitude(), name, true);
            places.remove(fs);
            places.add(0, fs);
            adapter.notifyDataSetChanged();
        }
    }

    private class PlaceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public Object getItem(int position) {
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView is reused, so the text, colours and padding are set again on
            // each call.
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(CitySelector_cPro.this);
            FilterState fs = places.get(position);
            boolean ticked = selected.contains(fs);
            int pad = AppGlobals.dpToPx(12);
            text.setPadding(pad, pad, pad, pad);
            text.setTextSize(16);
            // Unticked rows get leading spaces in place of the check mark so names line up.
            text.setText((ticked ? "\u2713 " : "    ") + fs.name);
            text.setTypeface(AppGlobals.typeface);
            text.setBackgroundColor(ticked ? getResources().getColor(R.color.accent, null) : Color.TRANSPARENT);
            text.setTextColor(ticked ? Color.WHITE : Color.parseColor("#333333"));
            return text;
        }
    }
}
