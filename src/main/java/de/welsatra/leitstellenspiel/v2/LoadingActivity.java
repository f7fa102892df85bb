/*
 * Start-up screen that shows the app version, initialises image loading and the Facebook SDK, then
 * hands off to Main. onCreate registers one hard-coded server as the only available one and starts
 * Main with it directly, so the remote load in loadGameServer runs only when the retry dialog is
 * dismissed. serverLoaded is the listener end of that load: success starts Main, and failure shows
 * the dialog again, which loops until a server is found.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;

import java.util.Locale;

public class LoadingActivity extends AppCompatActivity implements ServerLoadingListener {

    /**
     * True while a server load is running, from loadGameServer until serverLoaded; it is saved and
     * restored with the instance state so the guard survives recreation.
     */
    private boolean loadingInProgress = false;
    private static final String LOADING_IN_PROGRESS_KEY = "LOADING_IN_PROGRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideSystemBars(this);

        if (savedInstanceState != null) {
            this.loadingInProgress = savedInstanceState.getBoolean(LOADING_IN_PROGRESS_KEY, false);
        }

        this.setContentView(R.layout.activity_loading);

        // Display version
        TextView tvVersion = this.findViewById(R.id.versionCodetextView);
        tvVersion.setText(getVersion());

        // Init libraries
        Utils.initImageLoader(this);
        FacebookSdk.fullyInitialize();

        // Set flag server
        GameServer flagServer = new GameServer("Mission Chief", "2002", "https://www.game-portal.example", null, Locale.US, "https://www.game-portal.example/images/us.png");
        ServerUtilities.setAvailableServers(this, new GameServer[]{flagServer});

        this.startMainActivity(flagServer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOADING_IN_PROGRESS_KEY, this.loadingInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // - Load Methods

    private void loadGameServer(Context context, ServerLoadingListener listener) {
        // Ignores the call while a load is running, so repeated dismissals cannot queue parallel
        // requests.
        if (!this.loadingInProgress) {
            this.loadingInProgress = true;
            LoadingUtils.loadGameServer(context, listener);
        }
    }

    // - Helper methods

    private void startMainActivity(GameServer preferredServer) {
        // The preferred server is stored before the locale and help metadata are set from it, and
        // finish removes this screen so back from Main does not return here.
        ServerUtilities.setPreferredServer(LoadingActivity.this, preferredServer);
        LocaleHelper.setLocale(this, preferredServer.getLocale());
        HelpShiftImpl.metaData.setServer(preferredServer.getMainUrl());

        Intent intent = new Intent(LoadingActivity.this, Main.class);
        LoadingActivity.this.startActivity(intent);
        LoadingActivity.this.finish();
    }

    public String getVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // From Android P the long version code is read, and older releases use the int field;
            // e.g. name 2.1 with code 57 yields "2.1 (57)". A missing package gives an empty
            // string.
            long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode;
            return pInfo.versionName + " (" + version + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void showErrorAndRetry(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.connection_error_dialog_title)
                .setMessage(R.string.connection_error_dialog_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissing the dialog, by the button or otherwise, starts a new load, so
                        // the dialog repeats until a server arrives.
                        LoadingActivity.this.loadGameServer(LoadingActivity.this, LoadingActivity.this);
                    }
                })
                .setIcon(R.drawable.ic_alert_colored)
                .show();
    }

    @Override
    public void serverLoaded(boolean success, GameServer preferredServer) {
        // The flag is cleared first so the retry started from the error dialog is not blocked by
        // the guard.
        this.loadingInProgress = false;
        if(success && preferredServer!=null){
            this.startMainActivity(preferredServer);
        }else{
            this.showErrorAndRetry();
        }
    }
}
