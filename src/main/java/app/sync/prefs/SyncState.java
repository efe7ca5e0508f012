/*
 * Immutable result of SyncPreferences.prepareSync: whether to sync now, the time string taken for
 * that call, and the device GUID.
 */
package app.sync.prefs;

public class SyncState {
    private String deviceGuid;
    private String syncTimestamp;
    private boolean needsSync;

    public SyncState(boolean needsSync, String syncTimestamp, String deviceGuid) {
        this.needsSync = needsSync;
        this.syncTimestamp = syncTimestamp;
        this.deviceGuid = deviceGuid;
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public String getSyncTimestamp() {
        return syncTimestamp;
    }

    public boolean isSyncNeeded() {
        return needsSync;
    }
}
