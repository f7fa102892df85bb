// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Opaque camera change; made by {@link CameraUpdateFactory}, applied by {@link GoogleMap}. */
public final class CameraUpdate {
    final LatLng target;       // null when bounds is set
    final float zoom;          // NaN = keep the current zoom
    final LatLngBounds bounds; // non-null for newLatLngBounds
    final int paddingPx;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int paddingPx) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.paddingPx = paddingPx;
    }
}
