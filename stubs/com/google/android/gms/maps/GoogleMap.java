// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** In-memory map state; camera idle is posted to the main looper after each camera move. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final double MAX_LAT = 85.05;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextMarkerId;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) { this.view = view; }

    public void setMapType(int type) { mapType = type; view.updateBackground(type); }
    public int getMapType() { return mapType; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(m);
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, polygons);
        polygons.add(p);
        return p;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        polygons.clear();
    }

    /**
     * Not in the Maps API, which offers no list of added markers or polygons.
     */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }
    public List<Polygon> getPolygons() { return Collections.unmodifiableList(new ArrayList<>(polygons)); }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fitBounds(update.bounds, update.paddingPx);
        } else {
            camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Jumps at once exactly like moveCamera; the Maps API animates and reaches the target later.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        LatLng t = camera.target;
        if (t == null) return new Projection(new VisibleRegion(null));
        double world = worldPx(camera.zoom);
        double lngSpan = Math.min(360, 360 * widthPx() / world);
        double y = mercY(t.latitude), halfY = Math.PI * heightPx() / world;
        boolean all = lngSpan >= 360;
        LatLngBounds b = new LatLngBounds(
                new LatLng(lat(y - halfY), all ? -180 : wrap(t.longitude - lngSpan / 2)),
                new LatLng(lat(y + halfY), all ? 180 : wrap(t.longitude + lngSpan / 2)));
        return new Projection(new VisibleRegion(b));
    }

    /** Target = Mercator centre of the bounds; zoom = largest zoom at which bounds + padding fit. */
    private CameraPosition fitBounds(LatLngBounds b, int pad) {
        double dLng = b.northeast.longitude - b.southwest.longitude;
        if (dLng < 0) dLng += 360;
        double ySw = mercY(b.southwest.latitude), yNe = mercY(b.northeast.latitude);
        double w = Math.max(1, widthPx() - 2 * pad), h = Math.max(1, heightPx() - 2 * pad);
        double base = 256 * density();
        double z = Math.min(log2(360 * w / (base * dLng)), log2(2 * Math.PI * h / (base * (yNe - ySw))));
        z = Math.max(0, Math.min(21, z));
        float fz = (float) z;
        if (fz > z) fz = Math.nextDown(fz);
        LatLng centre = new LatLng(lat((ySw + yNe) / 2), wrap(b.southwest.longitude + dLng / 2));
        return new CameraPosition(centre, fz);
    }

    private double worldPx(float zoom) { return 256 * Math.pow(2, zoom) * density(); }
    private double density() { return view.getResources().getDisplayMetrics().density; }
    /**
     * An unmeasured view counts as 320 by 480 pixels, so fits and projections still give numbers
     * before layout.
     */
    private double widthPx() { return view.getWidth() > 0 ? view.getWidth() : 320; }
    private double heightPx() { return view.getHeight() > 0 ? view.getHeight() : 480; }
    private static double log2(double v) { return Math.log(v) / Math.log(2); }
    private static double wrap(double lng) { return lng >= -180 && lng < 180 ? lng : ((lng + 180) % 360 + 360) % 360 - 180; }

    private static double mercY(double lat) {
        lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double lat(double y) {
        return Math.max(-MAX_LAT, Math.min(MAX_LAT, Math.toDegrees(Math.atan(Math.sinh(y)))));
    }

    /**
     * The stored padding only comes back from getPadding; camera moves and projections here ignore
     * it, whereas the Maps API shifts the camera centre and fitted bounds by it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    public int[] getPadding() { return padding.clone(); }

    public UiSettings getUiSettings() { return uiSettings; }

    /** Acts like a user's tap on the marker; returns the click listener's result. */
    public boolean clickMarker(Marker m) {
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(m);
        if (!handled) {
            m.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
        }
        return handled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDragListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }

    /**
     * These getters are absent from the Maps API, which only has the setters.
     */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return infoWindowClickListener; }
    public OnMarkerClickListener getOnMarkerClickListener() { return markerClickListener; }
    public OnMapClickListener getOnMapClickListener() { return mapClickListener; }
    public OnMarkerDragListener getOnMarkerDragListener() { return markerDragListener; }
    public OnCameraIdleListener getOnCameraIdleListener() { return cameraIdleListener; }
}
