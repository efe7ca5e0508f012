/*
 * Decides, from the sync identification file read from Google Drive, whether a sync should run,
 * and reports that choice through the SyncFailureListener as a SyncFlags.
 * DriveSyncManager.checkExistingSyncFile builds it with a one-element messages array that holds
 * the opening log line. Each step appends to messages[0], so the final SyncFlags carries the whole
 * trace. Once the file decodes, it stores the identification in TaskSyncState and brings the local
 * sync_global_id in line with the remote one. It then chooses an outcome from whether the last
 * sync ended, which device ran it, and the stored timestamps.
 */
package app.sync;

import app.sync.callback.ResultMessageCallback;
import app.sync.callback.SyncFailureListener;
import app.sync.model.SyncFlags;
import app.sync.prefs.SyncPreferences;
import codec.IdentificationCodec;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;

import sync.TaskSyncState;

class DriveSyncCheckCallback implements ResultMessageCallback {
    final DriveSyncManager manager;
    final SyncFailureListener listener;
    /**
     * One-element array used as a mutable string shared with the creator; only index 0 is read or
     * written, and every log step replaces it with a longer string.
     */
    final String[] messages;
    final TaskNotesDatabase database;
    final SyncPreferences prefs;

    DriveSyncCheckCallback(
            DriveSyncManager manager,
            SyncFailureListener listener,
            String[] messages,
            TaskNotesDatabase database,
            SyncPreferences prefs) {
        this.manager = manager;
        this.listener = listener;
        this.messages = messages;
        this.database = database;
        this.prefs = prefs;
    }

    /**
     * Appends the read failure to the trace so far and reports with both flags false, the same
     * flags as the invalid-file and start-sync outcomes.
     */
    @Override
    public void onError(Exception e) {
        this.messages[0] = this.messages[0] + "\n" + String.format("Could not read %s file: %s", "Sync.TaskNotes", e.getMessage());
        this.listener.onResult(new SyncFlags(false, false, this.messages[0]));
    }

    @Override
    public void onComplete(boolean nothing, String content) {
        String message;
        SyncIdentification identity = IdentificationCodec.decode(content);
        // A file that does not decode is reported with a message of its own, which drops the trace
        // collected in messages[0].
        if (identity == null)
        {
            message = String.format("Invalid %s file found, overwrite and start sync.", "Sync.TaskNotes");
            listener.onResult(new SyncFlags(false, false, message));
        }
        else {
            // previousIdentification is taken as a copy before anything else touches
            // currentIdentification, so DriveSyncManager.applySyncState can later write the file
            // back as it was read when restoring after a failed sync.
            TaskSyncState.previousIdentification = Utility.copyIdentification(identity);
            TaskSyncState.currentIdentification = identity;
            String diff;

            this.messages[0] = this.messages[0] + "\n" + String.format("GDrive SyncIdentification Details:\n%s", Utility.identificationToString(TaskSyncState.currentIdentification));

            // Only the first settings row is read and updated.
            Settings2 settings = this.database.new Settings2().loadAll().get(0);
            // A non-empty local id that differs from the remote one means the local data was last
            // synced against a different remote set, so every row is marked unsynced before the
            // remote id is adopted and saved.
            if (settings.syncGlobalId != null && !settings.syncGlobalId.isEmpty()) {
                this.messages[0] = this.messages[0] + "\n" + String.format("Local sync_global_id: %s, GDrive sync_global_id: %s", settings.syncGlobalId, TaskSyncState.currentIdentification.SyncGlobalID);
                if (settings.syncGlobalId.equals(TaskSyncState.currentIdentification.SyncGlobalID)) {
                    this.messages[0] = this.messages[0] + "\n" + String.format("sync_global_id matched.");
                } else {
                    this.messages[0] = this.messages[0] + "\n" + String.format("sync_global_id did not match.");
                    SyncFlagStore flags = new SyncFlagStore(this.database);
                    flags.markAllUnsynced();
                    this.messages[0] = this.messages[0] + "\n" + String.format("Have set everything to unsynced.");
                    settings.syncGlobalId = TaskSyncState.currentIdentification.SyncGlobalID;
                    settings.save();
                    // Utility.currentSettings is replaced so later reads see the saved id without
                    // reloading.
                    Utility.currentSettings = settings;
                    this.messages[0] = this.messages[0] + "\n" + String.format("Have set local sync_global_id to %s", TaskSyncState.currentIdentification.SyncGlobalID);
                }
            }

            // Runs after the block above, so it also sees an id just copied from the file. For
            // example, with local "a" and a remote id that is empty, the block above stores the
            // empty id, and this block then stores and logs it again.
            if (settings.syncGlobalId == null || settings.syncGlobalId.isEmpty()) {
                settings.syncGlobalId = TaskSyncState.currentIdentification.SyncGlobalID;
                settings.save();
                Utility.currentSettings = settings;
                this.messages[0] = this.messages[0] + "\n" + String.format("Local sync_global_id was null or empty, have set local sync_global_id to %s", TaskSyncState.currentIdentification.SyncGlobalID);
            }

            String currentDeviceGuid = this.prefs.getDeviceGuid();
            String otherDeviceGuid = TaskSyncState.currentIdentification.LastSyncDeviceID;
            // An ended sync may be skipped; a sync that has not ended is judged by the age of its
            // last update further down.
            if (TaskSyncState.currentIdentification.LastSyncEnded) {
                this.messages[0] = this.messages[0] + "\n" + String.format("Previous Sync was ended.");
                if (currentDeviceGuid.equals(otherDeviceGuid)) {
                    this.messages[0] = this.messages[0] + "\n" + String.format("Previous Sync was done from the current device only.");
                    SyncFlagStore flags = new SyncFlagStore(this.database);
                    // This return and the one below are the only paths that set the second
                    // SyncFlags flag to true: the last sync was ended and nothing local is waiting
                    // to be synced.
                    if (!flags.hasUnsyncedRows(settings)) {
                        this.messages[0] = this.messages[0] + "\n" + String.format("Nothing new to sync in the current device, everything is already synced.");
                        message = this.messages[0];
                        this.listener.onResult(new SyncFlags(false, true, message));
                        return;
                    }
                } else {
                    this.messages[0] = this.messages[0] + "\n" + String.format("Previous Sync was done from another device.");
                    String syncTimestamp = this.prefs.getSyncTimestamp();
                    if (syncTimestamp != null) {
                        // Both timestamps are parsed as long values, so a non-numeric string
                        // throws NumberFormatException out of this callback and no result is
                        // reported.
                        long previousTimestamp = Long.parseLong(syncTimestamp);
                        this.messages[0] = this.messages[0] + "\n" + String.format("Previous local sync date-time: %s", Utility.formatDualTimestamp(previousTimestamp));
                        String fileTimestamp = TaskSyncState.currentIdentification.LastSyncDateTimeUpdated;
                        if (fileTimestamp != null) {
                            long fileLastSync = Long.parseLong(fileTimestamp);
                            this.messages[0] = this.messages[0] + "\n" + String.format("Previous GDrive sync date-time: %s", Utility.formatDualTimestamp(fileLastSync));
                            // For example, local 1000 and file 900 means no other device wrote
                            // after this device's last sync; 1100 would fall through to "Start
                            // sync". Equal values count as nothing new.
                            if (fileLastSync <= previousTimestamp) {
                                this.messages[0] = this.messages[0] + "\n" + String.format("Nothing new has come to GDrive yet from other devices, as per time stamps.");
                                SyncFlagStore flags = new SyncFlagStore(this.database);
                                if (!flags.hasUnsyncedRows(settings)) {
                                    this.messages[0] = this.messages[0] + "\n" + String.format("Nothing new to sync in the current device, everything is already synced.");
                                    message = this.messages[0];
                                    this.listener.onResult(new SyncFlags(false, true, message));
                                    return;
                                }
                            }
                        }
                    }
                }

                // Reached when the ended sync leaves work to do: local unsynced rows, a newer file
                // timestamp, or a missing timestamp on either side.
                this.messages[0] = this.messages[0] + "\n" + String.format("Start sync.");
                message = this.messages[0];
                this.listener.onResult(new SyncFlags(false, false, message));
            } else {
                // A sync that has not ended is judged by how long ago its record was last updated.
                // A null LastSyncDateTimeUpdated makes parseLong throw, so no result is reported.
                long utcLoggedDate = Long.parseLong(TaskSyncState.currentIdentification.LastSyncDateTimeUpdated);
                long utcNow = Utility.getUtcMillis();
                diff = this.messages[0];
                this.messages[0] = diff + "\n" + String.format("%s File Time Difference => milliseconds %d, %s (HH:MM:SS) ago", "Sync.TaskNotes", Long.valueOf(utcNow - utcLoggedDate), Utility.formatDuration(utcNow - utcLoggedDate));
                // When Utility.isWithinFiveMinutes accepts the two times, the outcome depends on
                // the device; the first flag is true only when another device made the recent
                // update.
                if (Utility.isWithinFiveMinutes(utcLoggedDate, utcNow)) {
                    if (currentDeviceGuid.equals(otherDeviceGuid)) {
                        this.messages[0] = this.messages[0] + "\n" + this.manager.context.getString(2131951741) + " : Current Device GUID - " + currentDeviceGuid;
                        message = this.messages[0];
                        this.listener.onResult(new SyncFlags(false, false, message));
                    } else {
                        this.messages[0] = this.messages[0] + "\nOther Device GUID - " + otherDeviceGuid + " : " + this.manager.context.getString(2131951740) + ", Current Device GUID - " + currentDeviceGuid;
                        message = this.messages[0];
                        this.listener.onResult(new SyncFlags(true, false, message));
                    }
                } else {
                    // An older update is taken as a sync that stopped without ending, so a new
                    // sync starts and the file will be overwritten.
                    this.messages[0] = this.messages[0] + "\nOther Device GUID - " + otherDeviceGuid + " : " + String.format("More than 5 minutes older UTC Time logged, Start new sync and overwrite the %s File", "Sync.TaskNotes") + ", Current Device GUID - " + currentDeviceGuid;
                    message = this.messages[0];
                    this.listener.onResult(new SyncFlags(false, false, message));
                }
            }
        }
    }
}
