package de.welsatra.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

/**
 * Gives the support settings kept on the device in their JSON form (SupportSettings.toJson), or
 * empty ones when none are stored or they cannot be read.
 */
public class SupportSystem {

    private static final String PREFERENCES = "support_system";
    private static final String SETTINGS_KEY = "support_settings";

    public static SupportSettings getSupportSettings(Context context) {
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SETTINGS_KEY, null);
        if (json != null) {
            try {
                return SupportSettings.fromJson(json);
            } catch (JSONException e) {
                Log.e("SupportSystem", "Stored support settings are broken", e);
            }
        }
        return new SupportSettings();
    }
}
