// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbar = true, zoomControls, myLocationButton = true;

    UiSettings() {}

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
