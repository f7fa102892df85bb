package de.welsatra.leitstellenspiel.v2.Loca;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Keeps the app's locale (the preferred server's) and applies it to contexts.
 */
public class LocaleHelper {

    private static final String PREFERENCES = "locale_helper";
    private static final String LOCALE_KEY = "locale";

    /**
     * Language tag as HTTP headers use it, e.g. "en-US", or "en" without a country.
     */
    public static String toRFC2616(Locale locale) {
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static Locale getSystemLocale() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    /**
     * Stores the locale and applies it to the process and to the context's resources. A null
     * locale changes nothing.
     */
    public static void setLocale(Context context, Locale locale) {
        if (locale == null)
            return;

        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LOCALE_KEY, locale.toLanguageTag()).apply();

        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        updateResources(context.getApplicationContext().getResources(), locale);
    }

    /**
     * The context with the stored locale, or the context itself when none is stored.
     */
    public static Context wrap(Context context) {
        String tag = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LOCALE_KEY, null);
        if (tag == null)
            return context;

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
