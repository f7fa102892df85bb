/*
 * Drives LocationHandler inside a Robolectric activity. Permission is granted or denied through
 * the shadow application, the explanation dialogs are tapped through ShadowAlertDialog, and fixes
 * are fed through the shadow LocationManager. Every answer the handler gives is recorded as one
 * "granted lat lng" string, so each test checks the whole sequence of answers. The tests expect a
 * denial to be asked about a second time under a new request code. A second denial or a cancel
 * answers false with -1 coordinates, and later handlers act on the decision without showing a
 * dialog again.
 */
package de.welsatra.leitstellenspiel.v2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

    /**
     * setup() takes the activity through create, start and resume, so it can show dialogs and take
     * permission requests.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final LocationHandler handler = new LocationHandler();
    private final List<String> answers = new ArrayList<>();
    /**
     * The string form makes order and duplicates visible; a refusal is recorded as "false -1.0
     * -1.0".
     */
    private final LocationCallback callback = (granted, lat, lng) -> answers.add(granted + " " + lat + " " + lng);
    /**
     * Sent back with each simulated result; its one entry lines up with the one grant result built
     * in answer().
     */
    private final String[] asked = {ACCESS_FINE_LOCATION};

    private ShadowApplication app() {
        return shadowOf(activity.getApplication());
    }

    /** Taps OK on the dialog on screen; gives the request code the activity was asked with. */
    private int ok(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the permission request has reached the
        // activity before its request code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    private void answer(int requestCode, int result) {
        handler.onRequestPermissionsResult(activity, requestCode, asked, new int[]{result}, activity);
    }

    private void gpsOnly() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled, so the fix the handler waits for can come from the GPS provider
        // alone.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void simulate(double lat, double lng) {
        simulate(LocationManager.GPS_PROVIDER, lat, lng);
    }

    private void simulate(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The shadow delivers the fix to registered listeners; idling runs any callbacks posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedGivesTheFix() {
        app().grantPermissions(ACCESS_FINE_LOCATION);
        gpsOnly();
        handler.checkLocationPermission(activity, callback);
        // Permission already held, so no explanation dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        simulate(52.5, 13.4);
        assertEquals(List.of("true 52.5 13.4"), answers);
    }

    @Test
    public void gpsFixReplacesNetworkFixButNotTheReverse() {
        app().grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        handler.checkLocationPermission(activity, callback);
        // Trace: the network fix 1,1 is answered, the GPS fix 2,2 replaces it and is answered,
        // then a second handler gets 3,3 from GPS. The later network fix 4,4 is not answered, so
        // the list holds three entries.
        simulate(LocationManager.NETWORK_PROVIDER, 1, 1);
        simulate(2, 2);
        new LocationHandler().checkLocationPermission(activity, callback);
        simulate(3, 3);
        simulate(LocationManager.NETWORK_PROVIDER, 4, 4);
        assertEquals(List.of("true 1.0 1.0", "true 2.0 2.0", "true 3.0 3.0"), answers);
    }

    @Test
    public void deniedTwiceGivesFalseAndIsRemembered() {
        app().denyPermissions(ACCESS_FINE_LOCATION);
        handler.checkLocationPermission(activity, callback);
        assertEquals(activity.getString(R.string.gps_usage_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first dialog shows the gps_usage text; OK leads to the permission request whose code
        // is kept.
        int first = ok(R.string.gps_usage);
        answer(first, PackageManager.PERMISSION_DENIED);
        // One denial alone gives no answer yet; the second-try dialog follows.
        assertTrue(answers.isEmpty());
        int second = ok(R.string.gps_usage_second_try);
        // The two asks must use different request codes so the handler can tell which try a result
        // belongs to.
        assertTrue(second != first);
        answer(second, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("false -1.0 -1.0"), answers);

        // Clearing the latest dialog means a null below proves the new handler showed none.
        ShadowAlertDialog.reset();
        // A fresh handler answers false at once, so the second denial outlives the handler
        // instance.
        new LocationHandler().checkLocationPermission(activity, callback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("false -1.0 -1.0", "false -1.0 -1.0"), answers);
    }

    @Test
    public void grantedOnSecondTryGivesFixLaterCallsReuseItAndARestartAsksAgain() {
        app().denyPermissions(ACCESS_FINE_LOCATION);
        gpsOnly();
        handler.checkLocationPermission(activity, callback);
        answer(ok(R.string.gps_usage), PackageManager.PERMISSION_DENIED);
        int second = ok(R.string.gps_usage_second_try);
        // Granted in the shadow application before the result arrives, so the handler's own
        // permission check agrees with the result.
        app().grantPermissions(ACCESS_FINE_LOCATION);
        answer(second, PackageManager.PERMISSION_GRANTED);
        simulate(48.1, 11.6);
        ShadowAlertDialog.reset();
        // The same handler, called again, answers at once with the fix it already holds and shows
        // no dialog.
        handler.checkLocationPermission(activity, callback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("true 48.1 11.6", "true 48.1 11.6"), answers);
        // after a restart, a fresh handler asks for a new fix without asking the user again
        new LocationHandler().checkLocationPermission(activity, callback);
        simulate(50, 8);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("true 48.1 11.6", "true 48.1 11.6", "true 50.0 8.0"), answers);
    }

    @Test
    public void cancelOnSecondTryGivesFalse() {
        app().denyPermissions(ACCESS_FINE_LOCATION);
        handler.checkLocationPermission(activity, callback);
        answer(ok(R.string.gps_usage), PackageManager.PERMISSION_DENIED);
        // Negative button of the second-try dialog; it must answer false just like a second
        // denial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false -1.0 -1.0"), answers);
    }
}
