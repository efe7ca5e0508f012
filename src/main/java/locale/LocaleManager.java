package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's language: the code saved under "LANG" in the default preferences ("" = the system's),
 * applied to the contexts the application and every screen are built on.
 */
public class LocaleManager {
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A context whose resources use the saved language; the context itself when none is saved.
    public Context wrapContext(Context context) {
        String lang = prefs.getString("LANG", "");
        if ("".equals(lang)) {
            return context;
        }
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    // Saves the language; screens started from now on use it.
    public void setLanguage(Context context, String lang) {
        prefs.edit().putString("LANG", lang).commit();
        applyLocale(context, lang);
    }

    // Switches the context's resources (and the default locale) to the language.
    public void applyLocale(Context context, String lang) {
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // "pt-BR" is language pt, country BR.
    private static Locale toLocale(String lang) {
        if (lang.contains("-")) {
            String[] parts = lang.split("-");
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(lang);
    }
}
