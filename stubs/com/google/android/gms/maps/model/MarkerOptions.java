// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps.model;

/**
 * Unlike the real MarkerOptions, this stub has no alpha, anchor, rotation, flat or info window
 * anchor settings.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private boolean draggable;
    private float zIndex;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions draggable(boolean d) { draggable = d; return this; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public MarkerOptions visible(boolean v) { visible = v; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public boolean isDraggable() { return draggable; }
    public float getZIndex() { return zIndex; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isVisible() { return visible; }
}
