/*
 * Sends analytics events through the analytics object held by TaskNotesApplication, each with a
 * Bundle of string parameters. Every method adds Utility.lastSearchText under the app_version key
 * when that field is non-null and non-empty. Each method also wraps its whole body in a catch that
 * discards any exception, so a failure to build or send an event never reaches the caller. The
 * install and update methods build the same parameter set and differ only in event name, EventName
 * value and old version.
 */
package app.analytics;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.norvezo.tasknotes.TaskNotesApplication;
import com.norvezo.tasknotes.Utility;

import java.util.Locale;

/**
 * Abstract with only static members, so it cannot be instantiated directly.
 */
public abstract class AnalyticsLogger {
    /**
     * Sends event s with no parameters unless lastSearchText has text; in that case a Bundle is
     * created only to carry that text.
     */
    public static void logEvent(String s) {
        try {
            Bundle bundle = null;
            try {
                // The Bundle is created only when there is a value to put in it, so the later null
                // check decides whether any parameter is sent at all, and logEvent may receive
                // null.
                if (Utility.lastSearchText != null && !Utility.lastSearchText.equals("")) {
                    bundle = new Bundle();
                }
            } catch (Exception ignored){}
            try
            {
                if (bundle != null) bundle.putString("app_version", Utility.lastSearchText);
            }
            catch (Exception ignored){}

            TaskNotesApplication.analytics.logEvent(s, bundle);
        } catch (Exception ignored) {}
    }

    /**
     * Unlike logEvent, this always creates a Bundle, so ErrorMessage is sent even when no version
     * text exists.
     */
    public static void logErrorEvent(String s, String error) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("ErrorMessage", error);
            try
            {
                if (Utility.lastSearchText != null && !Utility.lastSearchText.equals(""))
                {
                    bundle.putString("app_version", Utility.lastSearchText);
                }
            }
            catch (Exception ignored){}
            TaskNotesApplication.analytics.logEvent(s, bundle);
        } catch (Exception ignored) {}
    }

    /**
     * Uses the fixed event name screen_view, with the caller's screen name and class as its
     * parameters.
     */
    public static void logScreenView(String screen_name, String screen_class) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screen_name);
            bundle.putString("screen_class", screen_class);
            try
            {
                if (Utility.lastSearchText != null && !Utility.lastSearchText.equals(""))
                {
                    bundle.putString("app_version", Utility.lastSearchText);
                }
            }
            catch (Exception ignored){}
            TaskNotesApplication.analytics.logEvent("screen_view", bundle);
        } catch (Exception ignored) {}
    }

    /**
     * AppOldVersion is the empty string because an install has no earlier version. Lang fields
     * describe the system Resources locale and AppLang fields describe the JVM default locale, and
     * the two can differ.
     */
    public static void logInstallEvent(String newversion) {
        try {
            Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
            Locale defaultLocale = Locale.getDefault();
            Bundle params = new Bundle();
            params.putString("EventName", "Install");
            params.putString("AppNewVersion", newversion);
            params.putString("AppOldVersion", "");
            params.putString("Lang", deviceLocale.getLanguage());
            params.putString("LangSupported", Utility.describeLocale(deviceLocale));
            params.putString("AppLang", defaultLocale.getLanguage());
            params.putString("AppLangSupported", Utility.describeLocale(defaultLocale));
            // Each timestamp uses its own Date, so the two can differ by a few milliseconds; false
            // fills LocalTime and true fills GMTTime.
            String localDate = Utility.formatDate(new java.util.Date(), false);
            String utcDate = Utility.formatDate(new java.util.Date(), true);
            params.putString("LocalTime", localDate);
            params.putString("GMTTime", utcDate);
            params.putString("Upgraded", Utility.isProUser() ? "True" : "False");
            // Upgraded1 is the inverse of showAds and reads True when ads are not shown; Upgraded2
            // and Upgraded3 both come from isUltimateUnlocked.
            params.putString("Upgraded1", Utility.showAds() ? "False" : "True");
            params.putString("Upgraded2", Utility.isUltimateUnlocked() ? "True" : "False");
            params.putString("Upgraded3", Utility.isUltimateUnlocked() ? "True" : "False");
            try
            {
                if (Utility.lastSearchText != null && !Utility.lastSearchText.equals(""))
                {
                    params.putString("app_version", Utility.lastSearchText);
                }
            }
            catch (Exception ignored){}
            // The api and release entries each sit in their own try, so if one fails the event is
            // still sent with the other.
            try
            {
                params.putString("api", String.format("%d", Build.VERSION.SDK_INT));
            }
            catch (Exception ignored){}
            try
            {
                params.putString("release", Build.VERSION.RELEASE);
            }
            catch (Exception ignored){}
            TaskNotesApplication.analytics.logEvent("app_installed", params);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the same parameters as logInstallEvent, except that EventName is Update,
     * AppOldVersion carries oldversion and the event is app_updated.
     */
    public static void logUpdateEvent(String oldversion, String newversion) {
        try {
            Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
            Locale defaultLocale = Locale.getDefault();
            Bundle params = new Bundle();
            params.putString("EventName", "Update");
            params.putString("AppNewVersion", newversion);
            params.putString("AppOldVersion", oldversion);
            params.putString("Lang", deviceLocale.getLanguage());
            params.putString("LangSupported", Utility.describeLocale(deviceLocale));
            params.putString("AppLang", defaultLocale.getLanguage());
            params.putString("AppLangSupported", Utility.describeLocale(defaultLocale));
            String localDate = Utility.formatDate(new java.util.Date(), false);
            String utcDate = Utility.formatDate(new java.util.Date(), true);
            params.putString("LocalTime", localDate);
            params.putString("GMTTime", utcDate);
            params.putString("Upgraded", Utility.isProUser() ? "True" : "False");
            params.putString("Upgraded1", Utility.showAds() ? "False" : "True");
            params.putString("Upgraded2", Utility.isUltimateUnlocked() ? "True" : "False");
            params.putString("Upgraded3", Utility.isUltimateUnlocked() ? "True" : "False");
            try
            {
                if (Utility.lastSearchText != null && !Utility.lastSearchText.equals(""))
                {
                    params.putString("app_version", Utility.lastSearchText);
                }
            }
            catch (Exception ignored){}
            try
            {
                params.putString("api", String.format("%d", Build.VERSION.SDK_INT));
            }
            catch (Exception ignored){}
            try
            {
                params.putString("release", Build.VERSION.RELEASE);
            }
            catch (Exception ignored){}
            TaskNotesApplication.analytics.logEvent("app_updated", params);
        } catch (Exception ignored) {}
    }
}
