/*
 * Process-wide feature flags, a session id and a coin count kept in static fields, with helpers
 * that copy them into and out of a Bundle. LoadingUtils sets the two flags from the server
 * response, and both helpers ignore a null Bundle.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Bundle;

public class EnabledFeatures {

    public static boolean injectServerSelection  = false;
    public static boolean directPlayRollback     = false;
    public static String sessionId               = "";

    public static int amountOfCoins              = 0;

    public static void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("injectServerSelection", injectServerSelection);
            savedInstanceState.putBoolean("directPlayRollback", directPlayRollback);
            savedInstanceState.putString("sessionId", sessionId);
            savedInstanceState.putInt("amountOfCoins", amountOfCoins);
        }
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            injectServerSelection   = savedInstanceState.getBoolean("injectServerSelection", injectServerSelection);
            directPlayRollback      = savedInstanceState.getBoolean("directPlayRollback", directPlayRollback);
            sessionId               = savedInstanceState.getString("sessionId", sessionId);
            // Unlike the other keys, a missing coin count resets the field to 0 instead of keeping
            // its current value.
            amountOfCoins           = savedInstanceState.getInt("amountOfCoins", 0);
        }
    }
}
