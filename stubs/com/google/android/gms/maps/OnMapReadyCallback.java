// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
