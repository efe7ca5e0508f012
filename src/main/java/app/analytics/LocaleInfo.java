/*
 * Builds a query string of the form ?ln=...&cn=... from the JVM default language and the system
 * configuration country.
 */
package app.analytics;

import android.content.res.Resources;

import java.util.Locale;

public class LocaleInfo {
    public String language = "";
    public String country = "";

    /**
     * Empty parts fall back to en and us; for example, language fr with no country gives
     * ?ln=fr&cn=us. Any exception yields the empty string.
     */
    public static String getLocaleQuery() {
        try {
            LocaleInfo info = captureLocale();
            if (info.language == null || info.language.isEmpty()) {
                info.language = "en";
            }
            if (info.country == null || info.country.isEmpty()) {
                info.country = "us";
            }

            return String.format("?ln=%s&cn=%s", info.language, info.country);
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * On any exception the fields keep their empty defaults, so callers always get a non-null
     * object.
     */
    public static LocaleInfo captureLocale() {
        LocaleInfo info = new LocaleInfo();
        try {
            Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
            Locale defaultLocale = Locale.getDefault();

            info.language = defaultLocale.getLanguage();
            info.country = deviceLocale.getCountry();
        }
        catch (Exception ignored)
        {}
        return info;
    }
}
