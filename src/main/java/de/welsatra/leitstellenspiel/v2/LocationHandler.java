/*
 * Asks for fine location permission behind an explanatory dialog and reports the result through a
 * LocationCallback. checkLocationPermission starts the flow. Tapping OK sets a shared-preferences
 * flag and sends the system request, and the owning activity must pass the system answer to
 * onRequestPermissionsResult. A first denial offers a second dialog with its own request code, and
 * a second denial reports false. Once permission is held, requestUpdate asks the GPS and network
 * providers for one fix each, and the listener caches the accepted fix for later calls on the same
 * instance.
 */
package de.welsatra.leitstellenspiel.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationHandler {

    /**
     * Request code of the first system prompt; a denial under this code leads to the second
     * dialog, not to a false result.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code of the second prompt; a denial under this code ends the flow with false.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY = 99999999;

    private static final String TAG = "LocationHandler";
    private static final String LOCATION_ACCESSED_KEY = "LOCATION_ACCESSED_KEY";

    /**
     * Both stay null until the listener accepts a fix and are kept per instance, so only the same
     * handler can answer from them.
     */
    private Double lastLatitude = null;
    private Double lastLongitude = null;

    private LocationCallback locationCallback;
    protected LocationManager locationManager;

    /**
     * Written with apply, which is asynchronous. It is set when OK is tapped, before the user
     * answers the system prompt, so a later denial still leaves it set.
     */
    private static void persistLocationRequest() {
        SharedPreferences sharedPref = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean(LOCATION_ACCESSED_KEY, true);
        edit.apply();
    }

    private static boolean getPersistedLocationRequest() {
        SharedPreferences sharedPref = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(LOCATION_ACCESSED_KEY, false);
    }

    private void sendCallback(Boolean permissionsGranted) {
        // Failures carry -1 for both coordinates, so callers must read the flag rather than the
        // numbers.
        this.sendCallback(permissionsGranted, -1, -1);
    }

    private void sendCallback(Boolean permissionsGranted, double latitude, double longitude) {
        // With no callback registered, or after onDestroy, the result is dropped.
        if (this.locationCallback != null) this.locationCallback.locationReceived(permissionsGranted, latitude, longitude);
    }

    void onDestroy() {
        // Drops the callback so later dialog or listener results are not delivered to a destroyed
        // owner, and stops a pending update.
        if (this.locationCallback != null) this.locationCallback = null;
        if (this.locationManager != null) this.locationManager.removeUpdates(this.locationListener);
    }

    /**
     * When the flag is unset there are two outcomes: with permission already granted, updates
     * start without a dialog; without it, the dialog appears, and since it cannot be cancelled the
     * system prompt follows only after OK.
     */
    public void checkLocationPermission(Activity activity, LocationCallback callback) {
        // Each call replaces the previous callback, so only the latest caller receives results.
        this.locationCallback = callback;

        // Once the flag is set, this method never shows a dialog again. A fresh instance without a
        // stored location asks for one if the permission was granted, else it reports false.
        if(getPersistedLocationRequest()){
            // If location (valid) was sent, return the value
            if(this.lastLatitude != null && this.lastLongitude != null){
                this.sendCallback(true, lastLatitude, lastLongitude);

            }
            // If not, permission was already requested once -> Stop here, unless it was granted.
            else if(!requestUpdate(activity)){
                this.sendCallback(false);
            }
            return;
        }

        // Check if location is granted
        if (!requestUpdate(activity)) {
            // If the user accepts he will be prompted to respond via the permission result
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.gps_usage_title))
                .setMessage(activity.getString(R.string.gps_usage))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        persistLocationRequest();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                })
                .setCancelable(false)
                .create();

            // If the activity is finishing or destroyed, the dialog is not shown and no callback
            // is sent for this call.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        }
    }

    /**
     * Only the two location request codes are handled; any other code is ignored and sends no
     * callback.
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String permissions[], int[] grantResults, Activity activity) {
        switch (requestCode) {
            case LocationHandler.MY_PERMISSIONS_REQUEST_LOCATION:
            case LocationHandler.MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY: {
                // Without a context no update can be requested
                if(context == null){
                    sendCallback(false);
                    return;
                }

                // If permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   // Reached only with a non-empty result array; an empty one, as from an
                   // interrupted request, goes to the denial branch. requestUpdate rechecks the
                   // permission, so false here means that check disagreed.
                   if(!requestUpdate(context)){
                       sendCallback(false);
                   }
                } else {
                    // permission denied
                    if(requestCode == MY_PERMISSIONS_REQUEST_LOCATION){
                        // 1. Try: Open second dialog
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.gps_usage_second_try))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        persistLocationRequest();
                                        // Re-asks under the second code, so a further denial takes
                                        // the branch below instead of showing this dialog again.
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LocationHandler.MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY);
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendCallback(false);
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.show();
                        }
                    }else{
                        // 2. Try is exhausted
                        sendCallback(false);
                    }
                }
            }
            break;
        }
    }

    LocationListener locationListener = new LocationListener() {
        // Provider of the last accepted fix, shared by all updates delivered to this listener.
        private String lastProvider = null;

        @Override
        public void onLocationChanged(Location location) {
            String currentProvider = location.getProvider();
            // Accept the first fix, and let a later fix replace one from the network provider
            if(lastProvider == null || LocationManager.NETWORK_PROVIDER.equals(lastProvider)){
                // E.g. a network fix arrives first and is reported, then a GPS fix replaces it and
                // is reported too, and any fix after the GPS one is ignored. If the GPS fix comes
                // first, the later network fix is ignored, so the callback fires once or twice.
                this.lastProvider = currentProvider;
                lastLatitude = location.getLatitude();
                lastLongitude = location.getLongitude();
                sendCallback(true, location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, "onProviderDisabled");
        }
    };

    private boolean requestUpdate(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The manager is fetched on the first granted call and kept, which is why onDestroy
            // checks it for null.
            if (this.locationManager == null)
                this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gps = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Request the ones who are valid
            if (gps) {
                // A null looper makes the listener run on the calling thread.
                this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this.locationListener, null);
            }
            if (network) {
                this.locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this.locationListener, null);
            }
            // Returns true whenever permission is granted. If neither provider is enabled, no fix
            // can follow, so the callback gets false at once.
            if (!gps && !network)
                sendCallback(false);
            return true;
        }
        // Without permission nothing is requested and no callback is sent; the caller decides
        // whether to ask.
        return false;
    }
}
