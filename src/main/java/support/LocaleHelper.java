/*
 * Keeps one static chosen locale and does nothing until setLocale gives a non-null one.
 * applyLocale overrides an activity's configuration with that locale. updateLocale, given the
 * application's current configuration, makes the locale the process default and pushes a copy of
 * the configuration carrying it into the base resources.
 */
package support;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Holds the app's chosen locale and applies it to the application and to each activity.
 */
public class LocaleHelper {
    private static Locale locale;

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    /**
     * Called from an activity's constructor, before its base context is attached.
     */
    public static void applyLocale(ContextThemeWrapper wrapper) {
        if (locale == null) return;
        // A blank Configuration carries only the locale, so every other setting still comes from
        // the base context.
        Configuration config = new Configuration();
        config.setLocale(locale);
        wrapper.applyOverrideConfiguration(config);
    }

    public static void updateLocale(Application app, Configuration config) {
        if (locale == null) return;
        // This changes the default for the whole process, so any formatting that uses
        // Locale.getDefault follows it.
        Locale.setDefault(locale);
        // Copying leaves the caller's configuration object unchanged.
        Configuration updated = new Configuration(config);
        updated.setLocale(locale);
        Resources res = app.getBaseContext().getResources();
        res.updateConfiguration(updated, res.getDisplayMetrics());
    }
}
