// Stand-in for the Google Maps Android API (Google Play services are not available here).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Plain view: light green background, dark green for the satellite map type. */
public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground(GoogleMap.MAP_TYPE_NORMAL);
    }

    void updateBackground(int mapType) {
        setBackgroundColor(mapType == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF2E5D32 : 0xFFC8E6C9);
    }

    /** Delivers this view's single GoogleMap to the callback, posted on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { callback.onMapReady(map); }
        });
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
}
