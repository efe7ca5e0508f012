/*
 * Posts install and update reports as JSON to a fixed HTTP endpoint, away from the main thread.
 * reportInstall and reportUpdate wrap the matching send method in an RxJava Completable, run it on
 * the scheduler from Schedulers.getScheduler() and observe the end on the Android main thread.
 * Each send method posts only when Utility.showPreviews is true. It gathers locale, time, purchase
 * and OS fields into a string map, serializes the map with Gson and hands it to postJson.
 * Exceptions are caught at each layer, so callers get no result or failure signal.
 */
package app.analytics;

import android.content.res.Resources;
import android.os.Build;

import com.norvezo.tasknotes.Utility;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.rx.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class UpdateReporter {
    /**
     * Sends json as a UTF-8 POST body. This blocks on network I/O, which is why the public methods
     * only reach it through a background Completable.
     */
    private static void postJson(String json) {
        HttpURLConnection conn = null;
        try {
            String urlStr = "https://updates.example/appupdate/api/values";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Chunk length 0 asks HttpURLConnection for its default chunk size, so no
            // Content-Length has to be known in advance.
            conn.setChunkedStreamingMode(0);
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(json);
            // Both wrappers buffer, so without this flush the JSON could still sit in memory when
            // the response is requested.
            writer.flush();
            // Reading the response code forces the request to complete; the code itself is
            // discarded.
            conn.getResponseCode();
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                // Runs in finally so the connection is released both on success and after any
                // exception.
                conn.disconnect();
            }
        }
    }

    /**
     * Unlike the AnalyticsLogger events, the map carries country codes and an sdk key instead of
     * api, and it has no app_version entry.
     */
    private static void sendInstallReport(String newversion) {
        try {
            if (!Utility.showPreviews) return;
            Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
            Locale defaultLocale = Locale.getDefault();

            Map<String, String> params = new HashMap<>();
            params.put("EventName", "Install");
            params.put("AppNewVersion", newversion);
            params.put("AppOldVersion", "");
            params.put("Lang", deviceLocale.getLanguage());
            params.put("LangSupported", Utility.describeLocale(deviceLocale));
            params.put("AppLang", defaultLocale.getLanguage());
            params.put("AppLangSupported", Utility.describeLocale(defaultLocale));
            // getISO3Country throws MissingResourceException when no three-letter code exists; a
            // throw partway through keeps the keys already added and skips the rest.
            try
            {
                params.put("CS", deviceLocale.getCountry());
                params.put("CCS", deviceLocale.getISO3Country());
                params.put("C2S", defaultLocale.getCountry());
                params.put("CC2S", defaultLocale.getISO3Country());
            }
            catch (Exception ex){}

            String localDate = Utility.formatDate(new java.util.Date(), false);
            String utcDate = Utility.formatDate(new java.util.Date(), true);
            params.put("LocalTime", localDate);
            params.put("GMTTime", utcDate);
            params.put("Upgraded", Utility.isProUser() ? "True" : "False");
            params.put("Upgraded1", Utility.showAds() ? "False" : "True");
            params.put("Upgraded2", Utility.isUltimateUnlocked() ? "True" : "False");
            params.put("Upgraded3", Utility.isUltimateUnlocked() ? "True" : "False");

            try
            {
                params.put("sdk", String.format("%d", Build.VERSION.SDK_INT));
            }
            catch (Exception ignored){}
            try
            {
                params.put("release", Build.VERSION.RELEASE);
            }
            catch (Exception ignored){}

            // Gson writes the HashMap as a flat JSON object whose key order follows the map's
            // iteration order, not the order of the put calls.
            Gson gson = new Gson();
            String json = gson.toJson(params);
            postJson(json);
        } catch (Exception e) {
        }
    }

    /**
     * The report is sent at subscription time on the subscribing thread; sendInstallReport catches
     * its own exceptions, so this normally completes.
     */
    private static Completable createInstallObservable(String newversion) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    UpdateReporter.sendInstallReport(newversion);
                    emitter.onComplete();
                } catch (final Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Fire-and-forget: the CompositeDisposable holds the subscription only until the Completable
     * ends, and no reference escapes, so the report cannot be cancelled from outside.
     */
    public static void reportInstall(String newversion) {
        try {
            CompositeDisposable bag = new CompositeDisposable();
            // subscribeOn decides where the network work runs; observeOn only moves the terminal
            // callbacks onto the main thread.
            createInstallObservable(newversion).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    try {
                        bag.add(d);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        bag.dispose();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onError(Throwable e) {
                    try {
                        bag.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored){}
    }

    /**
     * Same as sendInstallReport but with EventName Update and the given old version.
     */
    private static void sendUpdateReport(String oldversion, String newversion) {
        try {
            if (!Utility.showPreviews) return;
            Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
            Locale defaultLocale = Locale.getDefault();

            Map<String, String> params = new HashMap<>();
            params.put("EventName", "Update");
            params.put("AppNewVersion", newversion);
            params.put("AppOldVersion", oldversion);
            params.put("Lang", deviceLocale.getLanguage());
            params.put("LangSupported", Utility.describeLocale(deviceLocale));
            params.put("AppLang", defaultLocale.getLanguage());
            params.put("AppLangSupported", Utility.describeLocale(defaultLocale));
            try
            {
                params.put("CS", deviceLocale.getCountry());
                params.put("CCS", deviceLocale.getISO3Country());
                params.put("C2S", defaultLocale.getCountry());
                params.put("CC2S", defaultLocale.getISO3Country());
            }
            catch (Exception ignored)
            {}
            String localDate = Utility.formatDate(new java.util.Date(), false);
            String utcDate = Utility.formatDate(new java.util.Date(), true);
            params.put("LocalTime", localDate);
            params.put("GMTTime", utcDate);
            params.put("Upgraded", Utility.isProUser() ? "True" : "False");
            params.put("Upgraded1", Utility.showAds() ? "False" : "True");
            params.put("Upgraded2", Utility.isUltimateUnlocked() ? "True" : "False");
            params.put("Upgraded3", Utility.isUltimateUnlocked() ? "True" : "False");

            try
            {
                params.put("sdk", String.format("%d", Build.VERSION.SDK_INT));
            }
            catch (Exception ignored){}
            try
            {
                params.put("release", Build.VERSION.RELEASE);
            }
            catch (Exception ignored){}

            Gson gson = new Gson();
            String json = gson.toJson(params);
            postJson(json);
        } catch (Exception e) {
        }
    }

    private static Completable createUpdateObservable(String oldversion, String newversion) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    UpdateReporter.sendUpdateReport(oldversion, newversion);
                    emitter.onComplete();
                } catch (final Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Same pattern as reportInstall, driving sendUpdateReport instead.
     */
    public static void reportUpdate(String oldversion, String newversion) {
        try {
            CompositeDisposable bag = new CompositeDisposable();
            createUpdateObservable(oldversion, newversion).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                    try {
                        bag.add(d);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        bag.dispose();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onError(Throwable e) {
                    try {
                        bag.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored){}
    }
}
