/*
 * Hosts a Google map inside a fragment and runs it in two modes. In normal viewing, taps on
 * game-object markers and camera moves are reported through the OnMapActions listener. In
 * point-select mode, a draggable marker, a place search field and an OK/cancel panel let the user
 * pick a position. The map arrives asynchronously in onMapReady, so the stored padding and the
 * MapGameManager's objects are applied only once it exists. Geocoding runs on AsyncTasks: a typed
 * name moves the marker to the first match, and a new marker position is reverse-geocoded into its
 * title; for alliance events, a radio group built from the registered sizes sets the extent of a
 * red rectangle drawn around the marker.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.welsatra.leitstellenspiel.v2.Model.AllianceEventSize;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as every listener it implements. Editor actions from the search field, clicks
 * on OK and cancel, and size changes in the radio group are wired in onCreateView. Marker,
 * info-window, map-click and camera-idle events are wired in onMapReady.
 */
public class LeitstellenMapFragment extends Fragment
        implements OnMapReadyCallback,
        TextView.OnEditorActionListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener {


    /**
     * Null until onMapReady delivers the map, so the public entry points check it before use.
     */
    private GoogleMap mMap;
    /**
     * Created in the constructor so game objects can be added before the view or map exist;
     * onMapReady hands the map over and the manager then draws what it holds.
     */
    private MapGameManager mMapManager;
    /**
     * Draggable marker of point-select mode; its position is what OK reports, and switchToNormal
     * removes it and sets it back to null.
     */
    private Marker mNewMarker;
    /**
     * Red rectangle outlining the chosen alliance event size around mNewMarker; it is removed and
     * redrawn rather than moved.
     */
    private Polygon mRegion;

    private EditText mPlaceSearchField;
    private LinearLayout mActionPanel;
    private LinearLayout mPlaceSearchPanel;

    /**
     * Padding in the order setPadding takes it (left, top, right, bottom). It is kept here so a
     * padding set before the map is ready can be applied in onMapReady; only the bottom entry is
     * ever changed, by setMapBottomPadding.
     */
    private int[] mMapPadding = new int[]{0, 0, 0, 0};

    private MapView mMapView;

    private RadioGroup mAllianceSizesBtnGroup;
    /**
     * Kept sorted by id by addAllianceEventSize; one radio button is built per entry.
     */
    private ArrayList<AllianceEventSize> mAllianceEventSizes = new ArrayList<AllianceEventSize>();
    /**
     * Size whose radio button is checked; passed to onSelectPosition and used by drawRect, which
     * draws nothing while it is null.
     */
    private AllianceEventSize mCurrentSize;

    private OnMapActions mOnMapAction;
    /**
     * Callbacks to the host. onMapMoveEnde receives the visible bounds after each camera stop, and
     * onSelectPosition receives a null position when OK is pressed with no marker.
     */
    public interface OnMapActions {
        void onSelectPosition(LatLng pos, MapPointSelectMode mode, AllianceEventSize size);
        void onCancel();
        void onGameObjectClick(GameObject object);
        void onMapMoveEnde(LatLng northeast, LatLng southwest);
    }

    public static LeitstellenMapFragment newInstance() {
        return new LeitstellenMapFragment();
    }

    /**
     * Id of the marker tapped last; a second tap on the same marker opens its game object, and a
     * tap on empty map clears it.
     */
    private String mSelectedMarkerId;


    public LeitstellenMapFragment() {
        mMapManager = new MapGameManager();
    }

    /**
     * Null in normal mode; otherwise the kind of point being chosen, which also decides whether a
     * finished place search is applied.
     */
    private MapPointSelectMode mMapPointMode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leitstellen_map, container, false);

        mMapView = view.findViewById(R.id.leitstellen_map_view);
        // The MapView needs onCreate with the saved state before getMapAsync; the map itself
        // arrives later in onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mPlaceSearchField = view.findViewById(R.id.map_place_search_field);
        mPlaceSearchField.setOnEditorActionListener(this);

        mPlaceSearchPanel = view.findViewById(R.id.map_place_search_panel);

        mActionPanel = view.findViewById(R.id.map_place_action_panel);
        mActionPanel.findViewById(R.id.map_place_cancel).setOnClickListener(this);
        mActionPanel.findViewById(R.id.map_place_ok).setOnClickListener(this);

        mAllianceSizesBtnGroup = view.findViewById(R.id.map_place_alliance_sizes);
        // Buttons are built later from mAllianceEventSizes, so any children from the layout are
        // dropped.
        mAllianceSizesBtnGroup.removeAllViews();
        mAllianceSizesBtnGroup.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        // The manager draws every object it already holds onto the new map.
        this.mMapManager.setMap(this.mMap);

        this.mMap.setOnInfoWindowClickListener(this);
        this.mMap.setOnMarkerClickListener(this);
        this.mMap.setOnMapClickListener(this);
        this.mMap.setOnMarkerDragListener(mOnDragListener);

        // Applies any padding set through setMapBottomPadding before the map existed.
        this.mMap.setPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3]);
        this.mMap.getUiSettings().setMapToolbarEnabled(false);
        this.mMap.getUiSettings().setZoomControlsEnabled(false);
        this.mMap.getUiSettings().setMyLocationButtonEnabled(false);

        this.mMap.setOnCameraIdleListener(this);
    }

    /**
     * Jumps the camera at once; animMap does the same with an animation. Both only log when the
     * map is not ready or pos is null, so the request is lost rather than deferred.
     */
    public void moveMap(LatLng pos, float zoom) {
        if (mMap != null && pos != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
        else
            Log.d("Map", "Map is not ready for move.");
    }

    public void animMap(LatLng pos, float zoom) {
        if (mMap != null && pos != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
        else
            Log.d("Map", "Map is not ready for move.");
    }

    /**
     * type goes straight to GoogleMap.setMapType, so it takes that class's MAP_TYPE constants; the
     * call is ignored before the map is ready.
     */
    public void switchMapDisplayType(int type) {
        if (mMap != null) {
            mMap.setMapType(type);
        }
    }

    /**
     * Shows the OK/cancel panel and the search field, plus the size buttons for alliance events;
     * for the other modes any region left from an event selection is removed.
     */
    public void switchToPointSelectMode(MapPointSelectMode mode) {
        mMapPointMode = mode;
        mActionPanel.setVisibility(View.VISIBLE);
        mPlaceSearchPanel.setVisibility(View.VISIBLE);
        mPlaceSearchField.setText("");

        switch (mode) {
            case Building:
            case POI:
            case AllianceMission:
                mAllianceSizesBtnGroup.setVisibility(View.INVISIBLE);
                if (mRegion != null) {
                    mRegion.remove();
                    mRegion = null;
                }
                break;
            case AllianceEvent:
                // Rebuilding checks the first button, which through onCheckedChanged sets the
                // current size and draws its rectangle.
                createAllianceSizesBtnGroup();
                mAllianceSizesBtnGroup.setVisibility(View.VISIBLE);
                break;
        }

        // A fresh marker is dropped at the camera centre and reverse-geocoded for its title; a
        // marker that already exists stays where it is.
        if (mNewMarker == null && mMap != null) {
            CameraPosition pos = mMap.getCameraPosition();
            if(pos.target != null) {
                newMarker(null, pos.target);
                new SearchForLocationTask().execute(pos.target);
            }
        }

        // Bottom padding equal to the action panel's height keeps the map's centre and controls
        // clear of the panel.
        setMapBottomPadding(mActionPanel.getHeight());
    }

    /**
     * Leaves select mode: hides the panels, removes the marker and region, and resets the bottom
     * padding to zero.
     */
    public void switchToNormal() {
        mMapPointMode = null;
        mActionPanel.setVisibility(View.INVISIBLE);
        mPlaceSearchPanel.setVisibility(View.GONE);
        mAllianceSizesBtnGroup.setVisibility(View.INVISIBLE);

        if(mNewMarker != null) {
            mNewMarker.remove();
            mNewMarker = null;
        }

        if(mRegion != null) {
            mRegion.remove();
            mRegion = null;
        }

        setMapBottomPadding(0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Done, Go and Search all start a place search and hide the keyboard; returning true
        // consumes the action, and any other action falls through to default handling.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
                searchForPlaceByName(v.getText().toString());
                closeInput();
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // Without a listener both buttons do nothing, so the fragment also stays in select mode.
        if(mOnMapAction == null)
            return;

        switch (view.getId()) {
            case R.id.map_place_cancel:
                mOnMapAction.onCancel();
                break;
            case R.id.map_place_ok:
                LatLng pos = null;
                if(mNewMarker != null)
                    pos = mNewMarker.getPosition();

                mOnMapAction.onSelectPosition(pos, mMapPointMode, mCurrentSize);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each button carries its AllianceEventSize as tag, set in createAllianceSizesBtnGroup; if
        // no view is found, the current size is left unchanged.
        View view = radioGroup.findViewById(checkedId);
        if(view != null) {
            AllianceEventSize size = (AllianceEventSize) view.getTag();
            setCurrentSize(size);
        }
    }

    /**
     * Stores the size, redraws the rectangle and zooms out until the whole event area fits. The
     * area spans the range on each side of the centre: with centre latitude 50.0 and range
     * latitude 0.01 it runs from 49.99 to 50.01.
     */
    private void setCurrentSize(AllianceEventSize size) {
        mCurrentSize = size;
        drawRect();
        // Before the map is ready there is no camera to adjust.
        if(mCurrentSize != null && mMap != null) {
            // Wenn der Kartenbereich der erstellt wird nicht vollständig zu sehen ist, wird die
            // Karte vergrößert bis alles zu sehen ist.
            LatLng center = null;
            // The centre is the marker if one exists, otherwise the camera target.
            if (mNewMarker != null)
                center = mNewMarker.getPosition();
            else
                center = mMap.getCameraPosition().target;

            LatLng sw = new LatLng(center.latitude - size.getRangeLatitude(), center.longitude - size.getRangeLongitude());
            LatLng ne = new LatLng(center.latitude + size.getRangeLatitude(), center.longitude + size.getRangeLongitude());
            LatLngBounds rect = new LatLngBounds.Builder().include(sw ).include(ne).build();

            LatLngBounds visibleBounds  = mMap.getProjection().getVisibleRegion().latLngBounds;
            // The camera moves when either corner is not visible.
            if (visibleBounds == null || !visibleBounds .contains(rect.northeast) || !visibleBounds .contains(rect.southwest)) {
                // Fitting the bounds with this padding leaves a margin between the rectangle and
                // the screen edge.
                int padding = Math.round(getResources().getDimension(R.dimen.map_region_zoom_padding));
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(rect, padding));
            }
        }
    }



    /**
     * The lookup runs off the UI thread; a null or empty name starts no task.
     */
    private void searchForPlaceByName(String place) {
        Context context = getContext();
        if(context == null)
            return;

        if (place != null && !place.isEmpty()) {
            (new SearchForPlaceTask()).execute(place);
        }
    }

    /**
     * Replaces any existing marker, so at most one select marker exists, and centres the camera on
     * it without changing the zoom. The info window opens at once only when a title is given.
     */
    private void newMarker(String title, LatLng pos) {
        if (mNewMarker != null)
            mNewMarker.remove();

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(pos).title(title).draggable(true);

        mNewMarker = mMap.addMarker(markerOption);
        if (title != null)
            mNewMarker.showInfoWindow();
        mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));

        // In event mode the rectangle follows the new marker.
        if(mMapPointMode == MapPointSelectMode.AllianceEvent) {
            drawRect();
        }
    }

    /**
     * Needs both a marker and a size, and draws a rectangle spanning the size's ranges on each
     * side of the marker. Corners are added sw, se, ne, nw so the outline goes round the rectangle
     * without crossing itself.
     */
    private void drawRect() {
        if(mNewMarker == null || mCurrentSize == null)
            return;

        Context context = getContext();
        if(context == null)
            return;

        // The border width comes from a dimension resource in pixels, which is why a context is
        // required.
        int borderWidth = Math.round(getResources().getDimension(R.dimen.map_rect_border));

        LatLng center = mNewMarker.getPosition();
        LatLng sw = new LatLng(center.latitude - mCurrentSize.getRangeLatitude(), center.longitude - mCurrentSize.getRangeLongitude());
        LatLng se = new LatLng(center.latitude - mCurrentSize.getRangeLatitude(), center.longitude + mCurrentSize.getRangeLongitude());
        LatLng nw = new LatLng(center.latitude + mCurrentSize.getRangeLatitude(), center.longitude - mCurrentSize.getRangeLongitude());
        LatLng ne = new LatLng(center.latitude + mCurrentSize.getRangeLatitude(), center.longitude + mCurrentSize.getRangeLongitude());
        PolygonOptions rect = new PolygonOptions()
                .add(sw)
                .add(se)
                .add(ne)
                .add(nw)
                .strokeWidth(borderWidth)
                .strokeColor(Color.RED)
                .fillColor(Color.TRANSPARENT);

		// The previous polygon is removed first so only one region is on the map.
		if(mRegion != null) mRegion.remove();
        mRegion = mMap.addPolygon(rect);
    }

    /**
     * Hides the info window while dragging, keeps the rectangle under the marker at every drag
     * step, and looks up the new address when the drag ends.
     */
    private GoogleMap.OnMarkerDragListener mOnDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            marker.hideInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            drawRect();
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            (new SearchForLocationTask()).execute(marker.getPosition());
            drawRect();
        }
    };

    /**
     * Geocodes a typed place name into at most five addresses, of which only the first is used. An
     * IOException from the geocoder is logged and yields null, which onPostExecute reports with a
     * toast.
     */
    private class SearchForPlaceTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... params) {
            Context context = getContext();
            if(context == null || params.length == 0)
                return null;

            List<Address> result = null;

            String place = params[0];
            if (place != null && !place.isEmpty()) {
                Geocoder coder = new Geocoder(getContext());

                try {
                    result = coder.getFromLocationName(place, 5);
                } catch (IOException e) {
                    Log.d("Geocoder", e.toString());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            Context context = getContext();
            // The fragment may have been detached, or select mode left, while the lookup ran.
            if(context == null || mMapPointMode == null) {
                return;
            }

            // The first match becomes the new marker, titled with its formatted address.
            if(addresses != null && !addresses.isEmpty()) {
                Address firstAddr = addresses.get(0);

                LatLng pos = new LatLng(firstAddr.getLatitude(), firstAddr.getLongitude());
                newMarker(Utils.AddressToString(firstAddr), pos);
            }
            else {
                Toast.makeText(getContext(), R.string.places_search_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Reverse-geocodes a position into at most five addresses and titles the marker with the
     * first. When none is found or the lookup fails, the marker gets an unknown-location text
     * instead.
     */
    private class SearchForLocationTask extends AsyncTask<LatLng, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(LatLng... params) {
            Context context = getContext();
            if(context == null || params.length == 0)
                return null;

            List<Address> result = null;

            LatLng position = params[0];
            if (position != null) {
                Geocoder coder = new Geocoder(getContext());

                try {
                    result = coder.getFromLocation(position.latitude, position.longitude, 5);
                } catch (IOException e) {
                    Log.d("Geocoder", e.toString());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            Context context = getContext();
            // The marker may have been removed by switchToNormal while the lookup ran.
            if(context == null || mNewMarker == null)
                return;

            String title;

            if(addresses != null && !addresses.isEmpty()) {
                Address firstAddr = addresses.get(0);
                title = Utils.AddressToString(firstAddr);
            }
            else {
                title = getString(R.string.location_search_unknown);
            }

            mNewMarker.setTitle(title);
            mNewMarker.showInfoWindow();
        }
    }

    /**
     * MapView needs each lifecycle call forwarded from its host; the null checks cover calls made
     * before onCreateView has built the view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        if(mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

	public GoogleMap getMap() {
        return mMap;
    }

    public MapGameManager getMapManager() {
        return mMapManager;
    }

    public MapPointSelectMode getMapPointMode() {
        return mMapPointMode;
    }

    public void setOnMapAction(OnMapActions onMapAction) {
        this.mOnMapAction = onMapAction;
    }

    public void clearMap() {
        mMapManager.clear();
    }

    /**
     * Stores the padding even when the map does not exist yet, so onMapReady can apply it later.
     */
    public void setMapBottomPadding(int padding) {
        mMapPadding[3] = padding;
        if(mMap != null) {
            mMap.setPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3]);
        }
    }

    public static enum MapPointSelectMode {
        Building,
        POI,
        AllianceMission,
        AllianceEvent
    }

    /**
     * Adds a size and keeps the list sorted by ascending id. While the group is visible the
     * buttons are rebuilt, which re-checks the first button and so resets the current size to it;
     * otherwise they are built on the next switch into event mode. A null size is not added but
     * may still trigger the rebuild.
     */
    public void addAllianceEventSize(AllianceEventSize size) {
        if(mAllianceEventSizes == null) {
            mAllianceEventSizes = new ArrayList<AllianceEventSize>();
        }

        if(size != null) {
            mAllianceEventSizes.add(size);
            Collections.sort(mAllianceEventSizes, new Comparator<AllianceEventSize>() {
                @Override
                public int compare(AllianceEventSize s1, AllianceEventSize s2) {
                    return (int)(s1.getId() - s2.getId());
                }
            });
        }

        if(mAllianceSizesBtnGroup.getVisibility() == View.VISIBLE) {
            createAllianceSizesBtnGroup();
        }
    }

    /**
     * Whatever CreateByJson returns goes to the overload above, which ignores null.
     */
    public void addAllianceEventSize(Object jObj) {
        addAllianceEventSize(AllianceEventSize.CreateByJson(jObj));
    }

    /**
     * Builds one radio button per size, labelled with its name and tagged with the size object;
     * each gets weight 0.3 and 5-pixel margins, applied after addView.
     */
    private void createAllianceSizesBtnGroup() {
        mAllianceSizesBtnGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for(AllianceEventSize size : mAllianceEventSizes) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.group_button, null);
            button.setText(size.getName());
            button.setTag(size);
            button.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
            params.setMargins(5, 5, 5, 5);
            mAllianceSizesBtnGroup.addView(button);
            button.setLayoutParams(params);
        }

        // Checking the first button fires onCheckedChanged and thus setCurrentSize.
        if(mAllianceSizesBtnGroup.getChildCount() > 0) {
            ((RadioButton) mAllianceSizesBtnGroup.getChildAt(0)).setChecked(true);
        }
    }

    public void clearAllianceEventSizes() {
        if(mAllianceEventSizes != null)
            mAllianceEventSizes.clear();

        mAllianceSizesBtnGroup.removeAllViews();
    }

    /**
     * Hides the soft keyboard for the focused view; any exception, such as no view having focus,
     * is printed and otherwise ignored.
     */
    private void closeInput() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A first tap on a marker only records it, and returning false lets the map's default handling
     * centre on the marker and open its info window. A second tap on the same marker opens its
     * game object.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if(mSelectedMarkerId != null && mSelectedMarkerId.equals(marker.getId())) {
            openGameObjectDialog(marker);
        }
        else {
            mSelectedMarkerId = marker.getId();
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        openGameObjectDialog(marker);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mSelectedMarkerId = null;
    }

    /**
     * Only markers tagged with a GameObject are reported; untagged ones, such as the select
     * marker, are ignored.
     */
    private void openGameObjectDialog(Marker marker) {
        Object tag = marker.getTag();
        if (tag == null || !(tag instanceof GameObject))
            return;

        GameObject obj = (GameObject)tag;
        if(mOnMapAction != null)
            mOnMapAction.onGameObjectClick(obj);

    }

    /**
     * Reports the visible bounds after every camera stop, whether the user moved the map or
     * moveMap, animMap, newMarker or setCurrentSize did.
     */
    @Override
    public void onCameraIdle() {
        if(mMap == null) return;

        LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        if(visibleBounds == null) return;

        LatLng ne = visibleBounds.northeast;
        LatLng sw = visibleBounds.southwest;

        if (mOnMapAction != null) {
            mOnMapAction.onMapMoveEnde(ne, sw);
        }
    }
}
