/*
 * Shows one place from AppGlobals.mapLocation as a titled marker on a Google map and offers
 * directions to it. onCreate only wires the buttons and requests the map. onMapReady stores the
 * map, sets a default view, and starts CoordinatesTask, which shows a loading overlay while
 * parseTarget resolves the place, either by parsing "@lat,lng" or by starting GeocodeTask. Both
 * paths store "lat,lng" in selectedLocation and call showLocation, which adds the marker on the UI
 * thread. showMarker needs googleMap, so parseTarget runs only after onMapReady.
 */
package talmelia.pro.library.map;

import talmelia.pro.library.R;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.core.AppUtils;
import app.core.BackgroundTask;
import talmelia.pro.library.commons.AppGlobals;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

public class ShowSelectedOnMap extends FragmentActivity
        implements View.OnClickListener, OnMapReadyCallback
{
    Button closeButton;
    TextView titleView;
    TextView subtitleView;
    SlidrInterface helper;
    private GoogleMap googleMap;
    /**
     * Holds "lat,lng" of the last shown place and is passed to Directions. It stays empty until
     * parseTarget or GeocodeTask resolves a location.
     */
    String selectedLocation = "";

    RelativeLayout overlay;
    /**
     * Kept as a field so that showLoading and hideLoading can cancel the progress indicator's
     * sweep animation.
     */
    TranslateAnimation animation = null;

    /**
     * Adds one marker titled AppGlobals.mapTitle and moves the camera to it at zoom 12. Expects
     * onMapReady to have set googleMap already.
     */
    private void showMarker(final double lat, final double lng)
    {
        ArrayList iconCache = AppUtils.iconCache;
        BitmapDescriptor markerIcon = null;
        try
        {
            // If the marker drawable cannot be loaded, the exception is swallowed and the marker
            // falls back to the default icon with the same title.
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
        }
        catch (Exception e){}


        LatLng pos = new LatLng(lat,lng);
        MarkerOptions mOptions = new MarkerOptions();
        mOptions.position(pos);
        if (markerIcon != null){
            mOptions.title(AppGlobals.mapTitle).icon(markerIcon);
        } else
            mOptions.title(AppGlobals.mapTitle);

        // The info window opens at once, so the title shows without a tap. The camera then
        // animates from the zoom-8 default view to zoom 12 at the place.
        googleMap.addMarker(mOptions).showInfoWindow();

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12.0f));

    }

    private class GeocodeTask extends BackgroundTask<Void, Void, Address>
    {
        @Override
        public void onPreExecute(){}

        @Override
        public Address doInBackground(Void... params)
        {
            // Geocodes the raw AppGlobals.mapLocation, not the stripped copy made in parseTarget,
            // so a target like "@1,2,3" is looked up with its "@" still in place.
            String locationCoords = AppGlobals.mapLocation;

            Geocoder geocoder = new Geocoder(ShowSelectedOnMap.this, Locale.getDefault());
            Address address = null;
            List<Address> addressList;
            try {
                // Asks for at most one match. A null or empty list, or any exception, leaves
                // address null.
                addressList = geocoder.getFromLocationName(locationCoords, 1);

                if (addressList != null && addressList.size() > 0) {
                    address = addressList.get(0);
                }
            } catch (Exception e){
            }
            return address;
        }

        @Override
        public void onPostExecute(Address address)
        {
            if (address != null) {
                double lat = address.getLatitude();
                double lng = address.getLongitude();

                // A result within 0.01 of zero on both axes is ignored. For example, (0.005,
                // -0.003) shows nothing, while (0.005, 3.2) is shown because the longitude passes.
                if ((Math.abs(lat) > 0.01) || (Math.abs(lng) > 0.01)) {
                    selectedLocation = lat + "," + lng;
                    showLocation(lat, lng);
                }
            }
        }


    }

    /**
     * Shows the loading layer and a dimmed progress bar, then sweeps the progress indicator
     * sideways. With density 2 the start offset is (int)(40.5) = 40 px and the end is screenWidth
     * + 40 px. The sweep takes 2000 ms and repeats until hideLoading cancels it.
     */
    public void showLoading()
    {
        ((RelativeLayout)(findViewById(R.id.loadingLayer))).setVisibility(View.VISIBLE);
        int pr = R.id.progressLayout;
        RelativeLayout progressLayout = (RelativeLayout)(findViewById(pr));

        int im = R.id.progressIndicator;
        RelativeLayout i = (RelativeLayout)(findViewById(im));

        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setBackgroundColor(Color.argb(85,0, 0,0));


        // Cancels the previous sweep first, so a repeated call does not leave the old animation
        // running beside the new one.
        if (animation!=null) animation.cancel();
        animation = new TranslateAnimation((int)(AppUtils.density*20.0 +0.5), AppUtils.screenWidth+(int)(AppUtils.density*20.0 +0.5), 0f, 0f);
        animation.setDuration(2000);  // animation duration
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);  // animation repeat count
        animation.setRepeatMode(Animation.INFINITE);


        i.startAnimation(animation);
    }

    /**
     * Stops the sweep, turns the progress bar red, and fades it out over 500 ms. Only when the
     * fade ends are its background reset and both progressLayout and loadingLayer hidden.
     */
    public void hideLoading()
    {
        if (animation!=null) animation.cancel();

        int pr = R.id.progressLayout;
        RelativeLayout progressLayout = (RelativeLayout)(findViewById(pr));

        int im = R.id.progressIndicator;
        RelativeLayout i = (RelativeLayout)(findViewById(im));
        i.clearAnimation();

        progressLayout.setBackgroundColor(Color.argb(255,170, 0,0));

        Animation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(500);

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                int pr = R.id.progressLayout;
                RelativeLayout progressLayout = (RelativeLayout)(findViewById(pr));
                progressLayout.clearAnimation();
                progressLayout.setBackgroundColor(Color.parseColor("#29000000"));
                progressLayout.setVisibility(View.GONE);
                ((RelativeLayout)(findViewById(R.id.loadingLayer))).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }});

        progressLayout.startAnimation(fade);
    }

    /**
     * Posts showMarker through runOnUiThread, so it can be called both from parseTarget inside
     * CoordinatesTask's doInBackground and from GeocodeTask's onPostExecute.
     */
    public void showLocation(final double lat, final double lng){

        ShowSelectedOnMap act = this;

        runOnUiThread(()-> act.showMarker(lat, lng));

    }

    public void parseTarget(){

        boolean done = false;
        double lat = 0;
        double lng = 0;
        String latlng = "";

        String target = AppGlobals.mapLocation;

        if (target.startsWith("@")){
            if (target.contains(",")){
                // Removes only a leading "@". The split must then give exactly two parts, so
                // "@1,2,3" falls through to geocoding.
                target = target.replaceAll("^@", "");
                String[] coords = target.split(",");

                if (coords.length == 2) {
                    latlng = target;
                    done = true;
                }
            }
        }

        if (!done){
            if (!target.isEmpty()){

                (new GeocodeTask()).execute();

                return;
            }
        }

        if (latlng.length()>0){
            if (latlng.contains(",")){
                // Parts that are not numbers, such as in "@a,b", throw here and are dropped
                // silently, so no marker is added and selectedLocation is unchanged.
                try {
                    lat = Double.parseDouble(latlng.split(",")[0]);
                    lng = Double.parseDouble(latlng.split(",")[1]);
                    selectedLocation = latlng;
                    showLocation(lat, lng);
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * Wraps parseTarget between showLoading and hideLoading, so the loading layer covers the map
     * while the target is resolved.
     */
    private class CoordinatesTask extends BackgroundTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute(){
            showLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            parseTarget();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            hideLoading();
        }
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.setupWindow(this);
    }

    @Override
    public void onClick(View view){
        if (view.getId() == R.id.backButton){
            finish();
        }
        else if (view.getId() == R.id.directionsButton){
            // Passes selectedLocation as the "location" extra; it is "" if no place has been shown
            // yet.
            Intent dir = new Intent(this, Directions.class);
            dir.putExtra("location", selectedLocation);
            startActivity(dir);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_selected_on_map);

        findViewById(R.id.header).getLayoutParams().height = (int)(AppUtils.headerHeight);
        findViewById(R.id.topInset).getLayoutParams().height = (int)(AppUtils.statusBarHeight);

        helper = Slidr.attach(this, new SlidrConfig.Builder()
                .distanceThreshold(0.4f).build());

        titleView = (TextView)(findViewById(R.id.mapTitle));
        subtitleView = (TextView)(findViewById(R.id.mapSubtitle));

        overlay = (RelativeLayout)(findViewById(R.id.mapOverlay));
        overlay.setVisibility(View.GONE);

        int bb = R.id.backButton;
        ((Button)(findViewById(bb))).setTypeface(AppUtils.fontRegular);

        closeButton = (Button)(findViewById(bb));
        closeButton.setOnClickListener(this);

        Button dirButton = ((Button)(findViewById(R.id.directionsButton)));
        dirButton.setOnClickListener(this);

        closeButton.setTypeface(AppUtils.mainTypeface);
        dirButton.setTypeface(AppUtils.mainTypeface);

        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // The map arrives later in onMapReady, which starts the coordinates task.
        mapFragment.getMapAsync(this);



    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        // Centers first on the app's default coordinates at zoom 8 and clears old markers, so the
        // map has a view before the target's marker is added.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.defaultLatitude, AppUtils.defaultLongitude), 8.0f));
        googleMap.clear();

        // A result of 0 is PackageManager.PERMISSION_GRANTED. The my-location layer is enabled
        // only then, and any failure in enabling it is ignored.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0){
            try{
                googleMap.setMyLocationEnabled(true);
            }
            catch (Exception e){}
        }

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

            }
        });

        (new CoordinatesTask()).execute();
    }


}
