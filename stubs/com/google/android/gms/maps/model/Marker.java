// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps.model;

import java.util.List;

/** Made by GoogleMap.addMarker; keeps a reference to its map's marker list. */
public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private final boolean draggable;
    private final float zIndex;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private boolean visible, infoWindowShown;
    private Object tag;

    /** For GoogleMap only. */
    public Marker(String id, MarkerOptions o, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
        icon = o.getIcon();
        visible = o.isVisible();
        draggable = o.isDraggable();
        zIndex = o.getZIndex();
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public String getTitle() { return title; }
    public void setTitle(String t) { title = t; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String s) { snippet = s; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor i) { icon = i; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public Object getTag() { return tag; }
    public void setTag(Object t) { tag = t; }
    public boolean isDraggable() { return draggable; }
    public float getZIndex() { return zIndex; }

    /** Hides the info window of every other marker on the same map. */
    public void showInfoWindow() {
        if (!owner.contains(this)) return;
        for (Marker m : owner) m.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
