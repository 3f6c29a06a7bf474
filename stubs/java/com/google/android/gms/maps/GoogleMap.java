// Stand-in for Google Maps' GoogleMap: holds the markers, the camera and the listeners; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private final Marker.RemovalListener removal = new Marker.RemovalListener() {
        @Override
        public void onRemoved(Marker marker) {
            markers.remove(marker);
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0.0D, 0.0D), Projection.MIN_ZOOM);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, removal);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Moves at once: the stand-in has no frames to animate through. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, widthPx(), heightPx(), density());
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    /** Needs a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapView.getContext();
        if (enabled
                && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        this.myLocationEnabled = enabled;
    }

    private boolean buildingsEnabled = true;

    public void setBuildingsEnabled(boolean enabled) {
        this.buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    /**
     * Test-only (no such call in the real library): a tap on a marker, handed to the marker-click
     * listener as the map does; when there is none or it returns false, the marker's info window opens.
     */
    public void tapMarkerForTest(Marker marker) {
        // Only opens the info window; the real map's default also moves the camera so that the
        // marker is centred.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** Test-only (no such call in the real library): a tap on a marker's info window. */
    public void tapInfoWindowForTest(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Sets the camera, then tells the listeners on the main thread, as the map does after a move. */
    private void applyCamera(CameraUpdate update) {
        camera = update.move.apply(camera, widthPx(), heightPx(), density());
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    private DisplayMetrics metrics() {
        return mapView.getContext().getResources().getDisplayMetrics();
    }

    /**
     * Falls back to the display size before layout, unlike the real map, which throws
     * IllegalStateException when a bounds-only newLatLngBounds update is applied before the map
     * has been laid out.
     */
    private int widthPx() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics().widthPixels;
    }

    private int heightPx() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }
}
