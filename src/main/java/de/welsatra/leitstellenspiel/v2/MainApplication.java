package de.welsatra.leitstellenspiel.v2;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * The application; keeps its context for the parts that have none of their own.
 */
public class MainApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        FacebookSdk.sdkInitialize(sAppContext);
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
