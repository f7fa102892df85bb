package de.welsatra.leitstellenspiel.v2.Loca;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.welsatra.leitstellenspiel.v2.EnabledFeatures;

/**
 * Base of the screens that show the app's stored locale. The EnabledFeatures they read travel
 * with their saved state.
 */
public class LocalizableActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before the fragments are, since they read the session id.
        EnabledFeatures.onRestoreInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EnabledFeatures.onSaveInstanceState(outState);
    }
}
