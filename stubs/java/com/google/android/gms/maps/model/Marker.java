// Stand-in for Google Maps' Marker: one pin on the map, holding its place, texts, icon and tag.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Told when a marker leaves the map, so the map stops holding it. */
    public interface RemovalListener {
        void onRemoved(Marker marker);
    }

    private final RemovalListener owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by the map from the options given to addMarker. */
    public Marker(MarkerOptions options, RemovalListener owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void remove() {
        infoWindowShown = false;
        if (owner != null) {
            owner.onRemoved(this);
        }
    }
}
