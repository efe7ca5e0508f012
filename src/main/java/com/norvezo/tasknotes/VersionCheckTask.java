/*
 * Checks for an app update in the background. doInBackground downloads a text file whose address
 * comes from the update_check_url preference; onPostExecute then runs on the UI thread, compares
 * that version with the installed versionName and reports to the ResultCallback. The first line
 * must read version,flag, and an optional integer on the second line goes to
 * Utility.defaultLimit2. checkSucceeded and forceUpdate are set during the download and read later
 * by handleVersion, so a result is delivered only after a successful fetch and parse.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VersionCheckTask extends AsyncTask { /** Compares the installed app version with a remote update-check endpoint. */

    ResultCallback listener;
    String latestVersion = "";
    String currentVersion = "";
    boolean updateAvailable = false;
    /**
     * Last version read by this instance; it starts empty and is returned whenever the check does
     * not succeed.
     */
    String lastValue = "";

    Context context;
    boolean forceUpdate;

    /**
     * Gates handleVersion: only a fully parsed first line sets it true, and the offline path
     * leaves it unchanged, so a fresh task stays false and reports nothing.
     */
    boolean checkSucceeded;

    VersionCheckTask(Context c, ResultCallback listener) {
        this.listener = listener;
        context = c;
    }

    public void loadCurrentVersion() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = null;


            try {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            // If getPackageInfo failed, pInfo is null and this line throws into the outer catch,
            // leaving currentVersion unchanged.
            currentVersion = pInfo.versionName;
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    protected String checkVersion(String... params) {
        try {
            if (!isOnline(context)) {
                return lastValue;
            }

            // The address of the version file is a setting; the code's address is its default.
            List<String> lines = fetchLines(PreferenceManager.getDefaultSharedPreferences(context).getString("update_check_url", "https://updates.example/version.txt"));

            if (lines != null && lines.size() > 0) {

                try {
                    if (lines.size() > 1) {
                        String line2 = lines.get(1);
                        if (line2 != null && line2.length() > 0) {
                            // The second line is trimmed before parsing; a non-numeric value is
                            // caught here and does not stop the first line from being read.
                            Utility.defaultLimit2 = Integer.parseInt(line2.trim());
                        }
                    }
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                String[] versionAndForceUpdateFlag = lines.get(0).split(",");

                if (versionAndForceUpdateFlag != null && versionAndForceUpdateFlag.length > 1) {

                    String version = versionAndForceUpdateFlag[0];

                    // parseBoolean yields true only for the text true in any letter case, so any
                    // other flag means the update is not forced.
                    forceUpdate = Boolean.parseBoolean(versionAndForceUpdateFlag[1]);

                    lastValue = version;

                    checkSucceeded = true;

                    return version;
                }
                else {
                    checkSucceeded = false;
                }
            }
            else {
                checkSucceeded = false;
            }

        }
        catch (Exception ex) {
            checkSucceeded = false;
        }
        catch (Throwable ex) {
            checkSucceeded = false;
        }

        return lastValue;
    }


    /**
     * Reads the whole response as UTF-8 lines; any exception goes to Utility.handleException and
     * returns null, which checkVersion treats like an empty response.
     */
    public List<String> fetchLines(String fullUrl) {
        List<String> items = new ArrayList<>();

        InputStream in = null;

        try {
            URL url = new URL(fullUrl);
            URLConnection urlConnection = url.openConnection();

            in = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                items.add(line);
            }

            in.close();
        }
        catch (Exception ex) {
            Utility.handleException(ex);
            return null;
        }

        return items;
    }

    public boolean isOnline(Context c) {
        ConnectivityManager cm =
            (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return checkVersion();
    }

    protected void handleVersion(String result) {
        try {
            if (checkSucceeded) {
                latestVersion = result;
                loadCurrentVersion();

                // Dots are removed and the digits compared as one integer: installed 2.0.5 becomes
                // 205 and latest 2.1.0 becomes 210, so an update is flagged; a non-numeric part
                // throws, is caught below, and the listener is not called.
                int versionCodeInstalled = Integer.parseInt(currentVersion.replace(".", ""));

                int versionCodeLatest = Integer.parseInt(latestVersion.replace(".", ""));

                if (versionCodeLatest > versionCodeInstalled) {
                    updateAvailable = true;
                }
                else {
                    updateAvailable = false;
                }

                listener.onResult(updateAvailable, forceUpdate, currentVersion, latestVersion);


            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    @Override
    protected void onPostExecute(Object item) {
        String result = (String) item;

        handleVersion(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


}
