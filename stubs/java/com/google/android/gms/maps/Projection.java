// Stand-in for Google Maps' Projection: converts between map coordinates and screen pixels with the
// Web Mercator projection, for the camera and size the map had when it was asked.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;
    /** Width of the whole world at zoom 0, in dp. */
    private static final double TILE_DP = 256.0D;

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldPx(camera.zoom, density);
        double dx = (x(location.longitude) - x(camera.target.longitude)) * world;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * world;
        return new Point((int) Math.round(widthPx / 2.0D + dx), (int) Math.round(heightPx / 2.0D + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldPx(camera.zoom, density);
        double wx = x(camera.target.longitude) + (point.x - widthPx / 2.0D) / world;
        double wy = y(camera.target.latitude) + (point.y - heightPx / 2.0D) / world;
        return new LatLng(latitude(wy), wx * 360.0D - 180.0D);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, heightPx));
        LatLng northeast = fromScreenLocation(new Point(widthPx, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** The camera that shows the whole of bounds in a box of the given size. */
    static CameraPosition fit(LatLngBounds bounds, int widthPx, int heightPx, int padding, float density) {
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0D;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double centerX = (west + east) / 2.0D;
        double centerY = (north + south) / 2.0D;
        LatLng center = new LatLng(latitude(centerY), centerX * 360.0D - 180.0D);
        double spanX = east - west;
        double spanY = south - north;
        double roomX = Math.max(1, widthPx - 2 * padding);
        double roomY = Math.max(1, heightPx - 2 * padding);
        double tile = TILE_DP * density;
        double zoomX = spanX > 0.0D ? Math.log(roomX / (spanX * tile)) / Math.log(2.0D) : MAX_ZOOM;
        double zoomY = spanY > 0.0D ? Math.log(roomY / (spanY * tile)) / Math.log(2.0D) : MAX_ZOOM;
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double worldPx(float zoom, float density) {
        return TILE_DP * density * Math.pow(2.0D, zoom);
    }

    /** Longitude as a share of the world's width, 0 at 180 W. */
    private static double x(double longitude) {
        return (longitude + 180.0D) / 360.0D;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511D, Math.min(85.0511D, latitude))));
        return 0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / (4.0D * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0D - 2.0D * y))));
    }
}
