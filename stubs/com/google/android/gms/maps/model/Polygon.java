// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Made by GoogleMap.addPolygon; keeps a reference to its map's polygon list. */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final int strokeColor, fillColor;

    /** For GoogleMap only. */
    public Polygon(PolygonOptions o, List<Polygon> owner) {
        this.owner = owner;
        points = Collections.unmodifiableList(new ArrayList<>(o.getPoints()));
        strokeWidth = o.getStrokeWidth();
        strokeColor = o.getStrokeColor();
        fillColor = o.getFillColor();
    }

    public List<LatLng> getPoints() { return points; }
    public float getStrokeWidth() { return strokeWidth; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }

    public void remove() { owner.remove(this); }
}
