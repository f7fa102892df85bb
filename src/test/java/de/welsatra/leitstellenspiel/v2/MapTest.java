package de.welsatra.leitstellenspiel.v2;

import static de.welsatra.leitstellenspiel.v2.MainPage.game;
import static de.welsatra.leitstellenspiel.v2.MainPage.idle;
import static de.welsatra.leitstellenspiel.v2.MainPage.map;
import static de.welsatra.leitstellenspiel.v2.MainPage.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.json.simple.parser.JSONParser;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainPage.class)
public class MapTest {
    private static final String URL = "https://www.game-portal.example";
    private static final String DE = "\"drawable://" + R.drawable.de + "\"", FR = "\"drawable://" + R.drawable.fr + "\"";

    private Main main;
    private MainPage page;

    @After
    public void tearDown() {
        MainPage.stop();
    }

    private void start() {
        main = MainPage.start(null);
        page = game().loaded();
    }

    private LeitstellenMapFragment mapFragment() {
        return (LeitstellenMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_map_fragment_container);
    }

    /**
     * Gives the first marker with this title, or null if none has it.
     */
    private static Marker marker(String title) {
        for (Marker m : map().getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        return null;
    }

    /**
     * Gives vehicle_move params for vehicle 3. The normal and sonderrechte icons are different
     * flags, so a change of icon can be seen.
     */
    private static String vehicle(String sonderrechte, double lat) {
        return "{\"id\":3,\"title\":\"Engine\",\"latitude\":" + lat + ",\"longitude\":13.4,\"sonderrechte\":\"" + sonderrechte
                + "\",\"app_icon_path_normal\":" + DE + ",\"app_icon_path_sonderrechte\":" + FR + "}";
    }

    /** Taps the add button and the dialog's item. */
    private void add(int item, int items) {
        main.findViewById(R.id.map_btn_add).performClick();
        // The dialog lists two items normally and four after alliance_menu with show true.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(items, list.getAdapter().getCount());
        // Position and id are both the item index.
        list.performItemClick(list, item, item);
        idle();
    }

    private Fragment lightbox() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_lightbox_container);
    }

    private void click(int id) {
        mapFragment().getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void eventsPutMarkersOnTheMapAndTakeThemOff() {
        start();
        page.events("building_add", "{\"id\":1,\"name\":\"Station\",\"latitude\":52.5,\"longitude\":13.4,\"app_icon_path\":" + DE + "}",
                "mission", "{\"id\":2,\"caption\":\"Fire\",\"address\":\"Main St\",\"latitude\":52.6,\"longitude\":13.4,\"app_icon_path\":" + DE + "}",
                "vehicle_move", vehicle("1", 52.7));
        GoogleMap map = map();
        // Markers may show only once their icons are loaded, so the test waits for all three and
        // their visibility.
        until(() -> map.getMarkers().size() == 3 && marker("Station").isVisible() && marker("Fire").isVisible());
        assertEquals("Main St", marker("Fire").getSnippet());
        Marker vehicle = marker("Engine");
        Set<BitmapDescriptor> icons = new HashSet<>();
        // With sonderrechte "1" the vehicle icon changes over time. The wait ends once two
        // different descriptors have been collected; the set drops repeats.
        until(() -> vehicle.getIcon() != null && icons.add(vehicle.getIcon()) && icons.size() == 2);

        page.events("mission_delete", "{\"id\":2}", "vehicle_remove", "{\"id\":3}");
        // The mission and vehicle removals leave only the station marker.
        assertEquals(Arrays.asList(marker("Station")), map.getMarkers());

        page.events("map_move", "{\"latitude\":52.5,\"longitude\":13.4}");
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        // After map_move, Main asks the page for alliance buildings inside the visible bounds, in
        // the order south, north, west, east.
        assertEquals("building_load_alliance_app(" + seen.southwest.latitude + ", " + seen.northeast.latitude + ", "
                + seen.southwest.longitude + ", " + seen.northeast.longitude + ");", last(page.scripts));
    }

    @Test
    public void secondTapOpensTheLightboxWhichBackOrItsCloseEventCloses() {
        start();
        page.events("building_add", "{\"id\":7,\"name\":\"Station\",\"latitude\":52.5,\"longitude\":13.4}");
        Marker station = marker("Station");
        // The first tap only selects the marker; no lightbox opens yet.
        map().clickMarker(station);
        idle();
        assertNull(lightbox());
        // A second tap on the selected marker opens the lightbox at the building's page, built
        // from the building id 7.
        map().clickMarker(station);
        idle();
        assertEquals(URL + "/buildings/7", MainPage.page(R.id.main_lightbox_container).getLastLoadedUrl());
        main.onBackPressed();
        idle();
        assertNull(lightbox());

        // A tap on the info window also opens the lightbox.
        map().getOnInfoWindowClickListener().onInfoWindowClick(station);
        idle();
        MainPage.page(R.id.main_lightbox_container).loaded()
                .events("tell_main", "{\"jscode\":\"reloadMissions();\"}", "close", "null");
        assertNull(lightbox());
        assertEquals("reloadMissions();", last(page.scripts));
    }

    @Test
    public void addButtonSelectsAPositionAndSendsIt() {
        start();
        page.events("loggedin", "null", "map_move", "{\"latitude\":52.5,\"longitude\":13.4}");
        // Item 0 of two enters building placement mode.
        add(0, 2);
        assertEquals(LeitstellenMapFragment.MapPointSelectMode.Building, mapFragment().getMapPointMode());
        click(R.id.map_place_ok);
        List<String> js = page.scripts;
        // The position script goes before the click script; the position is the map_move centre
        // 52.5, 13.4.
        assertEquals("var prepared_position={latitude:52.5, longitude: 13.4};", js.get(js.size() - 2));
        assertEquals("$('#build_new_building').click();", last(js));

        page.events("alliance_menu", "{\"show\":true}");
        // Item 3 of four enters alliance event placement.
        add(3, 4);
        // No sizes are known yet, so there are no radio buttons, and OK shows the size error
        // toast.
        assertEquals(0, ((ViewGroup) mapFragment().getView().findViewById(R.id.map_place_alliance_sizes)).getChildCount());
        click(R.id.map_place_ok);
        assertEquals(main.getString(R.string.location_search_size_error), ShadowToast.getTextOfLatestToast());
        click(R.id.map_place_cancel);
        // Size L (id 2) arrives before S (id 1); the rectangle below uses S's ranges, so S is the
        // one preselected.
        page.events("alliance_event_size_add", "{\"id\":2,\"name\":\"L\",\"range_latitude\":0.2,\"range_longitude\":0.4}",
                "alliance_event_size_add", "{\"id\":1,\"name\":\"S\",\"range_latitude\":0.1,\"range_longitude\":0.2}");
        add(3, 4);
        // Corners are the centre plus or minus 0.1 latitude and 0.2 longitude, from south-west to
        // south-east, north-east and north-west.
        assertEquals(Arrays.asList(new LatLng(52.5 - 0.1, 13.4 - 0.2), new LatLng(52.5 - 0.1, 13.4 + 0.2),
                new LatLng(52.5 + 0.1, 13.4 + 0.2), new LatLng(52.5 + 0.1, 13.4 - 0.2)), map().getPolygons().get(0).getPoints());
        click(R.id.map_place_ok);
        String sent = js.get(js.size() - 2);
        // The chosen size's JSON with id 1 is sent in front of the position.
        assertTrue(sent, sent.startsWith("var prepared_size = {") && sent.contains("\"id\":1")
                && sent.endsWith("};var prepared_position={latitude:52.5, longitude: 13.4};"));
        assertEquals("$('#btn-alliance-new-event').click();", last(js));

        // Cancel leaves placement mode and removes the pin and any rectangle.
        add(0, 4);
        click(R.id.map_place_cancel);
        assertNull(mapFragment().getMapPointMode());
        assertTrue(map().getMarkers().isEmpty() && map().getPolygons().isEmpty());
    }

    @Test
    public void allianceEventChosenBeforeTheMapIsReady() throws Exception {
        // The fragment is hosted in a bare activity, so its map is still null when the size and
        // mode are set.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LeitstellenMapFragment fragment = LeitstellenMapFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNull(fragment.getMap());
        fragment.addAllianceEventSize(new JSONParser().parse("{\"id\":1,\"name\":\"S\",\"range_latitude\":0.1,\"range_longitude\":0.2}"));
        fragment.switchToPointSelectMode(LeitstellenMapFragment.MapPointSelectMode.AllianceEvent);
        RadioGroup sizes = fragment.getView().findViewById(R.id.map_place_alliance_sizes);
        // Even without a map, the size added first is turned into a radio button and checked.
        assertTrue(((RadioButton) sizes.getChildAt(0)).isChecked());
    }

    @Test
    public void updatesMoveTheSameMarkerAndRemovalsKeepOtherTypes() {
        start();
        // A repeated building id moves the one marker to 52.4. Two vehicle_move events for id 3
        // leave one marker at the last position, 52.8.
        page.events("building_add", "{\"id\":1,\"name\":\"Station\",\"latitude\":52.5,\"longitude\":13.4}",
                "building_add", "{\"id\":1,\"name\":\"Station\",\"latitude\":52.4,\"longitude\":13.4}",
                "mission", "{\"id\":2,\"caption\":\"Fire\",\"latitude\":52.6,\"longitude\":13.4}",
                "vehicle_move", vehicle("1", 52.7), "vehicle_move", vehicle("0", 52.8));
        Marker engine = marker("Engine");
        assertEquals(3, map().getMarkers().size());
        assertEquals(new LatLng(52.8, 13.4), engine.getPosition());
        assertEquals(new LatLng(52.4, 13.4), marker("Station").getPosition());
        until(engine::isVisible);
        BitmapDescriptor icon = engine.getIcon();
        // After 1.5 s with sonderrechte "0" the icon must be the very same descriptor.
        long end = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > end);
        assertSame(icon, engine.getIcon());

        page.events("building_remove_all", "null");
        // building_remove_all leaves the mission and vehicle markers in their order; loggedout
        // then removes all markers.
        assertEquals(Arrays.asList(marker("Fire"), engine), map().getMarkers());
        page.events("loggedout", "null");
        assertTrue(map().getMarkers().isEmpty());
    }

    @Test
    public void mapTapResetsTheMarkerAndBackStepsOutOfLightboxSelectModeThenToTheMap() {
        start();
        page.events("loggedin", "null", "building_add", "{\"id\":7,\"name\":\"Station\",\"latitude\":1,\"longitude\":2}");
        Marker station = marker("Station");
        map().clickMarker(station);
        // A map tap drops the selection, so the next marker tap selects again and opens no
        // lightbox.
        map().getOnMapClickListener().onMapClick(new LatLng(0, 0));
        map().clickMarker(station);
        idle();
        assertNull(lightbox());
        // In building placement mode, tapping the already selected marker still opens the
        // lightbox.
        add(0, 2);
        map().clickMarker(station);
        idle();
        assertNotNull(lightbox());

        // Back steps out one layer at a time: the lightbox first, keeping placement mode, then
        // placement mode, then the buildings panel back to the map, and only then does Main
        // finish.
        main.onBackPressed();
        idle();
        assertNull(lightbox());
        assertEquals(LeitstellenMapFragment.MapPointSelectMode.Building, mapFragment().getMapPointMode());
        main.onBackPressed();
        assertNull(mapFragment().getMapPointMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_logged_in_panel).getVisibility());
        main.findViewById(R.id.logged_in_btn_buildings).performClick();
        main.onBackPressed();
        assertTrue(main.findViewById(R.id.logged_in_btn_map).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_map_panel).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void draggedMarkerTakesTheRectangleAndTheSentPositionAlong() {
        start();
        page.events("loggedin", "null", "map_move", "{\"latitude\":52.5,\"longitude\":13.4}", "alliance_menu", "{\"show\":true}",
                "alliance_event_size_add", "{\"id\":1,\"name\":\"S\",\"range_latitude\":0.1,\"range_longitude\":0.2}");
        add(3, 4);
        Marker pin = map().getMarkers().get(0);
        // The drag start and end are called by hand around setting the pin's new position.
        map().getOnMarkerDragListener().onMarkerDragStart(pin);
        pin.setPosition(new LatLng(53, 14));
        map().getOnMarkerDragListener().onMarkerDragEnd(pin);
        MainPage.settle();
        // After the drag, the pin title is set to the location_search_unknown string.
        assertEquals(main.getString(R.string.location_search_unknown), pin.getTitle());
        assertEquals(1, map().getPolygons().size());
        // The rectangle follows the pin: its first corner is 53 - 0.1, 14 - 0.2.
        assertEquals(new LatLng(53 - 0.1, 14 - 0.2), map().getPolygons().get(0).getPoints().get(0));
        click(R.id.map_place_ok);
        // OK sends the dragged position, not the map_move centre.
        assertTrue(page.scripts.get(page.scripts.size() - 2).endsWith("prepared_position={latitude:53.0, longitude: 14.0};"));
    }

    @Test
    public void satelliteButtonSwitchesTheMapType() {
        start();
        main.findViewById(R.id.map_btn_satellite).performClick();
        // The satellite and normal buttons set the map type directly.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        main.findViewById(R.id.map_btn_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
    }

    /**
     * Last element; the list must not be empty.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
