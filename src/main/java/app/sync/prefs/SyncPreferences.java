/*
 * Keeps sync bookkeeping in the app's private SharedPreferences: the time of the last granted sync
 * and a per-install device GUID. prepareSync is the main entry point. It makes sure a GUID exists,
 * decides whether a sync is due, moves the stored timestamp forward when one is, and returns the
 * decision in a SyncState. The getters return null when a key has never been written.
 */
package app.sync.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvezo.tasknotes.Utility;

import java.util.UUID;

public class SyncPreferences {

    private SharedPreferences prefs;

    public SyncPreferences(Context context) {
        this.prefs = context.getSharedPreferences("tasknotes_preferences", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Both strings are parsed as millisecond counts, so a non-numeric value throws
     * NumberFormatException. For example, saved 1000 and current 242000 differ by 241000, which is
     * above 240000, so the result is true; a difference of exactly 240000 gives false.
     */
    private boolean isTimedOut(String savedUTC, String utc) {
        long savedTimestampMillis = Long.parseLong(savedUTC);
        long currentTimestampMillis = Long.parseLong(utc);
        long differenceMillis = currentTimestampMillis - savedTimestampMillis;
        // more than 4 minutes since the last sync
        return differenceMillis > 240000L;
    }

    public SyncState prepareSync(boolean fromWidget) {
        boolean needsSync;

        String utc = Utility.getUtcMillisString();
        String savedUTC = getSyncTimestamp();
        String deviceId = getDeviceGuid();
        // A missing GUID is created and stored here, so the returned SyncState always carries a
        // device id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            saveDeviceGuid(deviceId);
        }
        // Requests from the widget always sync and restart the timer.
        if (fromWidget) {
            saveSyncTimestamp(utc);

            needsSync = true;

        } else {
            // The very first call only records the timestamp, so no sync runs until more than four
            // minutes have passed.
            if (savedUTC == null) {
                saveSyncTimestamp(utc);

                needsSync = false;
            } else {
                needsSync = isTimedOut(savedUTC, utc);

                // The timestamp moves only when a sync is granted, so calls within the window keep
                // measuring from the last granted sync and do not push it later.
                if (needsSync) {
                    saveSyncTimestamp(utc);

                }
            }
        }
        return new SyncState(
                needsSync,
                utc,
                deviceId
        );
    }

    public String getSyncTimestamp() {
        return prefs.getString("sync_utc_timestamp", null);
    }

    public String getDeviceGuid() {
        return prefs.getString("tasknotes_device_guid", null);
    }

    public boolean hasDeviceGuid() {
        return prefs.contains("tasknotes_device_guid");
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void saveSyncTimestamp(String timestamp) {
        prefs.edit().putString("sync_utc_timestamp", timestamp).apply();
    }

    public void saveDeviceGuid(String guid) {
        prefs.edit().putString("tasknotes_device_guid", guid).apply();
    }

    public void ensureDeviceGuid() {
        if (!hasDeviceGuid()) {
            String guid = UUID.randomUUID().toString();
            prefs.edit().putString("tasknotes_device_guid", guid).apply();
        }
    }
}
