// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point and zoom, or to fit an area.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, Projection.clampZoom(zoom));
            }
        });
    }

    /** Fits the bounds into the map's own size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return Projection.fit(bounds, widthPx, heightPx, padding, density);
            }
        });
    }

    /** Fits the bounds into a box of the given size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return Projection.fit(bounds, width, height, padding, density);
            }
        });
    }
}
