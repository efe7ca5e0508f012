/*
 * Starts the app process: wraps the base context with the saved locale, loads the first settings
 * row into Utility, picks an initial language preference, applies it, starts a background settings
 * sync and sets up analytics. attachBaseContext runs before onCreate, so the static localeManager
 * already exists when onCreate and onConfigurationChanged use it. The static appContext,
 * localeManager and analytics fields are shared with the rest of the app. Each step in onCreate is
 * wrapped separately, so a failure in one still lets the later steps run.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import androidx.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import locale.LocaleManager;
import app.rx.schedulers.Schedulers;
import app.tasknotes.rx.RxWrappers;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Objects;

import java.util.List;
import java.util.Locale;

public class TaskNotesApplication extends MultiDexApplication {
    public static Context appContext;
    TaskNotesDatabase repository;
    TaskNotesDatabase.Settings2 settings;

    public static LocaleManager localeManager;
    public static FirebaseAnalytics analytics;

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Runs RxWrappers.persistNote for the settings on the app's scheduler and observes the result
     * on the main thread. Each call gets its own CompositeDisposable, which is disposed on
     * completion. Errors are dropped silently.
     */
    private void startSync(TaskNotesDatabase.Settings2 settings) {
        try {
            CompositeDisposable disposables = new CompositeDisposable();
            RxWrappers.persistNote(settings)
                    .subscribeOn(Schedulers.getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            try {
                                disposables.add(disposable);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onComplete() {
                            try {
                                disposables.dispose();
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the saved "LANG" code and does nothing when it is empty or already equals the current
     * configuration's language. Otherwise it applies it through localeManager and builds the
     * Locale from the code: "pt-BR" becomes Locale("pt","BR"), and "de" becomes Locale("de"). It
     * then sets that Locale as the JVM default and updates the base resources. Because only the
     * bare language is compared, a regional code such as "pt-BR" never matches "pt" and is
     * reapplied on every call.
     */
    private void applyLanguagePreference() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = "";
            Configuration config = getBaseContext().getResources().getConfiguration();
            lang = prefs.getString("LANG", "");
            if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
                try {
                    localeManager.applyLocale(TaskNotesApplication.this, lang);
                } catch (Exception ex) {
                }
                if (lang.contains("-")) {
                    String[] localeparts = lang.split("-");
                    Utility.locale = new Locale(localeparts[0], localeparts[1]);
                } else {
                    Utility.locale = new Locale(lang);
                }
                Locale.setDefault(Utility.locale);
                config.setLocale(Utility.locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Creates localeManager before any other lifecycle call so the base context carries the saved
     * locale. If wrapping fails, the unwrapped base is attached instead. MultiDex is installed in
     * either case.
     */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            localeManager = new LocaleManager(base);
            Context localizedBase = localeManager.wrapContext(base);
            super.attachBaseContext(localizedBase);
        } catch (Exception ex) {
            try {
                super.attachBaseContext(base);
            } catch (Exception exe) {
            }
        }
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a system configuration change, the saved language preference is reapplied so it
        // overrides the new system locale.
        super.onConfigurationChanged(newConfig);
        localeManager.wrapContext(this);
        applyLanguagePreference();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/norvezo/tasknotes/TaskNotesApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        try {
            appContext = this;
            repository = TaskNotesDatabase.getInstance();
            Objects.requireNonNull(repository);
            // Uses the first Settings2 row, so at least one row must exist.
            // Utility.currentSettings exposes it to the rest of the app.
            settings = repository.new Settings2().loadAll().get(0);
            Utility.currentSettings = settings;
            Utility.applyNightMode(settings.themeMode);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            Objects.requireNonNull(repository);
            // Until multilingualShown equals 1, "LANG" and "LANG_NAME" are overwritten on every
            // start. A first launch always gets English. Later launches use the system language
            // when LanguageEntry knows it, for example "fr" with its display name, and fall back
            // to English otherwise. commit writes synchronously, so applyLanguagePreference below
            // sees the new value.
            TaskNotesDatabase.Settings2 settings = repository.new Settings2().loadAll().get(0);
            if (settings.multilingualShown != 1) {
                if (new PreferencesHelper(appContext).isFirstTimeLaunch()) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG", "en").commit();
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG_NAME", "English").commit();
                } else {
                    List<LanguageEntry> languages = LanguageEntry.getLanguages();
                    String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
                    int index = LanguageEntry.indexOfCode(languages, currentLanguage);
                    if (index >= 0) {
                        String languageName = languages.get(index).getDisplayName();
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG", currentLanguage).commit();
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG_NAME", languageName).commit();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG", "en").commit();
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("LANG_NAME", "English").commit();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            applyLanguagePreference();
        } catch (Exception ignored) {
        }
        try {
            // Utility.ready is false for the three tile and full views and true for any other view
            // setting. If settings failed to load above, the null dereference here also skips
            // startSync.
            if (settings.viewSetting.equals("SmallTilesView") || settings.viewSetting.equals("TilesView") || settings.viewSetting.equals("FullView")) {
                Utility.ready = false;
            } else {
                Utility.ready = true;
            }
            startSync(settings);
        } catch (Exception ignored) {
        }
        try {
            initAnalytics();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
