/*
 * Runs one Google Drive sync as a chain of asynchronous steps: each step starts a SyncOperations
 * call whose listener starts the next step or reports to a DriveErrorCallback. After the login,
 * data-folder and in-progress checks, a first sync uploads the local DB as the repo DB, while a
 * normal sync downloads the repo DB, merges it with the local DB and uploads it back. Optional
 * attachment transfers and a thumbnail refresh follow, and every successful path ends in
 * finishSync. The Disposables from the steps collect in one CompositeDisposable that dispose()
 * clears.
 */
package app.sync;

import static com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType.*;

import android.content.Context;

import app.sync.callback.DriveErrorCallback;
import app.sync.callback.FileErrorCallback;
import app.sync.callback.ResultCallback;
import app.sync.callback.ResultMessageCallback;
import app.sync.callback.StartErrorCallback;
import app.sync.callback.SyncBroadcastLogCallback;
import app.sync.callback.SyncFailureListener;
import app.sync.callback.SyncProgressListener;
import app.sync.callback.SyncStateListener;
import app.sync.model.FileRecord;
import app.sync.model.SyncFlags;
import app.sync.model.SyncResult;
import app.sync.prefs.SyncPreferences;
import app.sync.tracking.SyncTracker;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.enums.SyncErrorType;
import com.norvezo.tasknotes.sync.enums.SyncProgressType;
import com.norvezo.tasknotes.sync.exception.AlreadySyncedNoNewDataException;
import com.norvezo.tasknotes.sync.exception.SyncDBVersionMismatchException;
import com.norvezo.tasknotes.sync.exception.SyncIsInProgressException;
import com.google.api.services.drive.model.File;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import sync.TaskSyncState;

public class SyncManager {

    /**
     * Used for database paths and formatted file sizes, and handed to the helpers that the init
     * methods build.
     */
    Context context;
    /**
     * May be null; each of the three log helpers below checks it before calling.
     */
    SyncBroadcastLogCallback syncLogger;

    /**
     * Settings row loaded once in the constructor. The steps compare its syncAttachments with 1 to
     * decide whether attachments are handled, and the merge step passes the whole row to
     * hasPendingAttachments.
     */
    TaskNotesDatabase.Settings2 syncConfig;

    /**
     * Collects each step's Disposable so dispose() can cancel the whole chain; CompositeDisposable
     * disposes anything added after dispose() at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SyncManager(Context context, SyncBroadcastLogCallback syncLogger) {
        this.context = context;
        // Takes the first element that loadAll returns as the only settings row this manager uses.
        syncConfig = TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);
        this.syncLogger = syncLogger;

        // Order matters: initStorage creates driveHelper and initStatus creates syncStatus, and
        // initSyncCore reads both, so moving initSyncCore earlier would hand SyncMerger null
        // values.
        initStorage();
        initCache();
        initStatus();
        initSyncCore();
        initRepoDbManager();
        initLocalDb();
    }

    // ── Sync flow: mark pending IDs, missing attachments ─────────

    private void markPendingSyncedIds(DriveErrorCallback callback) {
        // Runs after the merged repo DB is uploaded. When it completes and syncAttachments is 1,
        // the missing-attachment pass follows; otherwise the sync ends.
        Disposable d = SyncOperations.runSetupWithCallback(driveHelper, new ResultCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result) {
                logSyncEvent(Sync_MarkedPendingSyncedIDsOfLocalDBTables, "Mark Pending Synced IDs Of LocalDB Tables => Done.");
                if (syncConfig.syncAttachments == 1)
                    setMissingAttachmentsPending(callback);
                else
                    finishSync(callback);
            }
        });
        // The call may return null, and CompositeDisposable.add rejects null, so only a non-null
        // Disposable is kept; the other steps use the same guard.
        if (d != null) disposables.add(d);
    }

    private void setMissingAttachmentsPending(DriveErrorCallback callback) {
        Disposable d = SyncOperations.queryDatabaseWithCallback(driveHelper, new ResultMessageCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result, String summary) {
                logSyncEvent(Sync_SetMissingGDriveAttachmentsAsPending, "Set Missing GDrive Attachments As Pending => Done." + summary);
                TaskNotesDatabase db = TaskNotesDatabase.createInstance();
                // Starts the first transfer that has work: pending uploads first
                // (uploadAttachments goes on to downloads itself), then pending downloads, then
                // the thumbnail refresh. For example, 0 uploads and 3 downloads pending goes
                // straight to downloadAttachments.
                if (db.new AttachmentRecord().countUploadPending() > 0)
                    uploadAttachments(callback, false);
                else if (db.new AttachmentRecord().countDownloadPending() > 0)
                    downloadAttachments(repoDbManager, callback);
                else
                    refreshThumbnails(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    // ── Attachment transfer ───────────────────────────────────────────────────

    private void uploadAttachments(DriveErrorCallback callback, boolean finishAfter) {
        // pendingCount is shared static state. It is zeroed for each transfer batch and raised
        // once per processed item, whether the item succeeded or failed.
        TaskSyncState.pendingCount = 0;
        // One-element arrays let the anonymous listener update these counters, because captured
        // locals must be effectively final. totalFiles is set by onProgress, and fileCount counts
        // processed items.
        int[] totalFiles = new int[]{0};
        int[] fileCount = new int[]{0};
        Disposable d = SyncOperations.processDownloadList(localDbHelper, driveHelper, new SyncStateListener() {
            @Override
            public void onProgress(int itemCount) {
                totalFiles[0] = itemCount;
                logAttachmentCount(Sync_AttachmentUploadInitiate_WithCount, itemCount,
                        String.format("Initiating upload of %d files.", itemCount));
            }

            @Override
            public void onItemError(FileRecord record, Exception exception) {
                // Failures count toward progress just like successes. If each of 5 items reports
                // once, the last log carries totalFiles 5 and fileCount 5, however many failed.
                TaskSyncState.pendingCount++;
                fileCount[0]++;
                String msg = String.format("Attachment Upload failed => %s, ErrMsg: %s", describeAttachment(record), exception.getMessage());
                logAttachmentProgress(Sync_Error_AttachmentUploadFailed, totalFiles[0], fileCount[0], msg);
            }

            @Override
            public void onFinish() {
                logSyncEvent(Sync_AllAttachmentUploadsAreProcessed, "All Attachment uploads are processed!");
                // finishAfter is true only when called from uploadAttachmentsFirstSync, and then
                // the sync ends right after the uploads. On a normal sync the pending-download
                // count chooses between downloadAttachments and the thumbnail refresh.
                if (finishAfter)
                    finishSync(callback);
                else {
                    TaskNotesDatabase db = TaskNotesDatabase.createInstance();
                    if (db.new AttachmentRecord().countDownloadPending() > 0)
                        downloadAttachments(repoDbManager, callback);
                    else
                        refreshThumbnails(callback);
                }
            }

            @Override
            public void onStart() {
                // When the batch starts, a ContinueSync progress write is started beside the
                // transfers; the transfers do not wait for it.
                writeProgressOnTimeout(callback);
            }

            @Override
            public void onItemDone(FileRecord item) {
                TaskSyncState.pendingCount++;
                fileCount[0]++;
                // The leading %d/%d pairs the shared pendingCount with item.attempts, not with the
                // batch size; the batch size travels separately as totalFiles.
                String msg = String.format("%d/%d Attachment Uploaded => success: %b, File Id: %s, File Name: %s, attachment_name: %s, attachment.uid: %s, attachment_uri_uid: %s",
                        TaskSyncState.pendingCount, item.attempts, item.isNew, item.file.getId(), item.file.getName(),
                        item.entity.attachmentName, item.entity.uid, item.entity.attachmentUriUid);
                logAttachmentProgress(Sync_AttachmentUploaded, totalFiles[0], fileCount[0], msg);
            }
        });
        disposables.add(d);
    }

    private void downloadAttachments(SyncTracker syncTracker, DriveErrorCallback callback) {
        TaskSyncState.pendingCount = 0;
        int[] totalFiles = new int[]{0};
        int[] fileCount = new int[]{0};
        // The download batch. It passes the tracker and the shared cache, keeps the same counters
        // as the upload batch and always moves on to the thumbnail refresh once everything is
        // processed.
        Disposable d = SyncOperations.processUploadList(localDbHelper,
                driveHelper, syncTracker, cache, new SyncProgressListener() {
                    @Override
                    public void onProgress(int itemCount) {
                        totalFiles[0] = itemCount;
                        logAttachmentCount(Sync_AttachmentDownloadInitiate_WithCount, itemCount,
                                String.format("Initiating download of %d files.", itemCount));
                    }

                    @Override
                    public void onFinished() {
                        logSyncEvent(Sync_AllAttachmentDownloadsAreProcessed, "All Attachment downloads are processed!");
                        refreshThumbnails(callback);
                    }

                    @Override
                    public void onItemDone(FileRecord item) {
                        TaskSyncState.pendingCount++;
                        fileCount[0]++;
                        String msg = String.format("%d/%d Attachment Downloaded => success: %b, attachment_name: %s, attachment.uid: %s, attachment_uri_uid: %s",
                                TaskSyncState.pendingCount, item.attempts, item.isNew,
                                item.entity.attachmentName, item.entity.uid, item.entity.attachmentUriUid);
                        logAttachmentProgress(Sync_AttachmentDownloaded, totalFiles[0], fileCount[0], msg);
                    }

                    @Override
                    public void onStart() {
                        writeProgressOnTimeout(callback);
                    }

                    @Override
                    public void onItemError(FileRecord item, Exception exception) {
                        TaskSyncState.pendingCount++;
                        fileCount[0]++;
                        String msg = String.format("Attachment Download failed => %s,  ErrMsg: %s",
                                describeAttachment(item), exception.getMessage());
                        logAttachmentProgress(Sync_Error_AttachmentDownloadFailed, totalFiles[0], fileCount[0], msg);
                    }
                });
        disposables.add(d);
    }

    // ── Finalise sync ─────────────────────────────────────────────────────────

    private void refreshThumbnails(DriveErrorCallback callback) {
        // The boolean result is not checked, so any completion leads to finishSync.
        Disposable d = SyncOperations.runSyncWithCallback(syncCore, new ResultCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result) {
                logSyncEvent(Sync_RefreshedThumbnails, "Refresh Thumbnails For Sync => Done");
                finishSync(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    private void writeProgressOnTimeout(DriveErrorCallback callback) {
        // Writes a ContinueSync progress record and only logs its token. A failure still reports
        // onAuthError to the sync callback while the transfers keep going.
        Disposable d = SyncOperations.syncProgressWithCallback(
                SyncProgressType.ContinueSync, localDbHelper, driveHelper, new SyncFailureListener() {
                    @Override
                    public void onFailure(Exception exception, String message) { callback.onAuthError(exception); }

                    @Override
                    public void onResult(SyncFlags result) {
                        logSyncEvent(Sync_WrittenSyncProgressFileOnTimeout, result.token);
                    }
                });
        if (d != null) disposables.add(d);
    }

    private void finishSync(DriveErrorCallback callback) {
        // Writes the EndSync progress record. The callback gets onDone(true) only after this write
        // succeeds; a failed write reports onAuthError instead.
        Disposable d = SyncOperations.syncProgressWithCallback(
                SyncProgressType.EndSync, localDbHelper, driveHelper, new SyncFailureListener() {
                    @Override
                    public void onFailure(Exception exception, String message) { callback.onAuthError(exception); }

                    @Override
                    public void onResult(SyncFlags result) {
                        logSyncEvent(Sync_WrittenSyncProgressFileOnSyncEnd, result.token);
                        if (callback != null) callback.onDone(true);
                    }
                });
        if (d != null) disposables.add(d);
    }

    /**
     * Writes the SyncErrorRestorePreviousProgress record first, then reports the error type to the
     * callback once that write succeeds.
     */
    private void handleSyncError(SyncErrorType errorType, Exception error, String msg, DriveErrorCallback callback) {
        Disposable d = SyncOperations.syncProgressWithCallback(
                SyncProgressType.SyncErrorRestorePreviousProgress, localDbHelper, driveHelper, new SyncFailureListener() {
                    @Override
                    public void onFailure(Exception exception, String message) { callback.onAuthError(exception); }

                    @Override
                    public void onResult(SyncFlags result) {
                        logSyncEvent(Sync_WrittenSyncProgressFileOnRestorePreviousProgress, result.token);
                        // Only two types are reported: SyncRepoDbVersionHigher passes the original
                        // exception to onDeleteError, and AlreadySyncedNoNewData wraps msg in a
                        // new AlreadySyncedNoNewDataException for onDownloadError. Any other type
                        // reports nothing.
                        if (errorType == SyncErrorType.SyncRepoDbVersionHigher)
                            callback.onDeleteError(error);
                        else if (errorType == SyncErrorType.AlreadySyncedNoNewData)
                            callback.onDownloadError(new AlreadySyncedNoNewDataException(msg));
                    }
                });
        if (d != null) disposables.add(d);
    }

    // ── Logging helpers ───────────────────────────────────────────────────────

    private String describeAttachment(FileRecord item) {
        // Builds a log fragment from whichever parts are present. A null item gives an empty
        // string, and a record with a file but no entity gives only the File Id and File Name
        // part, trailing comma included.
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            if (item.file != null)
                builder.append(String.format(" File Id: %s, File Name: %s,", item.file.getId(), item.file.getName()));
            if (item.entity != null)
                builder.append(String.format(" attachment_name: %s, attachment.uid: %s, attachment_uri_uid: %s",
                        item.entity.attachmentName, item.entity.uid, item.entity.attachmentUriUid));
        }
        return builder.toString();
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private void initCache() { cache = new SyncCache(context); }

    private void initRepoDbManager() {
        // The tracker is built on the shared database instance and is passed only to
        // downloadAttachments.
        repoDbManager = new SyncTracker(TaskNotesDatabase.getInstance());
    }

    private void initStatus() { syncStatus = new RowUidMigrator(); }

    private void initStorage() {
        driveHelper = new DriveSyncManager(context);
    }

    /**
     * Reads driveHelper and syncStatus, so it must run after initStorage and initStatus.
     */
    private void initSyncCore() { syncCore = new SyncMerger(driveHelper.driveService, syncStatus); }

    private void initLocalDb() {
        localDbHelper = new SyncPreferences(context);
        // Called once at construction, before any sync step uses localDbHelper.
        localDbHelper.ensureDeviceGuid();
    }

    // ── Sync run ──────────────────────────────────────────────────────────────

    private void startSync(SingleEmitter callback) {
        // Failures in later steps come back through the listener as SyncResult values, not through
        // onError.
        try {
            runSync(new SyncResultListener(this, callback));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    private void logAttachmentProgress(SyncBroadcastLogType type, int totalFiles, int fileCount, String msg) {
        if (syncLogger != null)
            syncLogger.onLogCounted(type, totalFiles, fileCount, msg);
    }

    /**
     * Used only for the batch-start logs, which carry the total but no running count.
     */
    private void logAttachmentCount(SyncBroadcastLogType type, int totalFiles, String msg) {
        if (syncLogger != null)
            syncLogger.onLog(type, totalFiles, msg);
    }

    /**
     * Package-private so the listener classes in this package can log through this manager.
     */
    final void logSyncEvent(SyncBroadcastLogType type, String message) {
        if (syncLogger != null) syncLogger.onLogMessage(type, message);
    }

    private void runSync(DriveErrorCallback callback) {
        TaskSyncState.reset();
        ensureLoggedIn(callback);
    }

    private void ensureLoggedIn(DriveErrorCallback callback) {
        // LoginCheckListener receives the result. It then starts the data-folder lookup, and
        // SyncStartListener re-enters this class through checkSyncInProgress.
        Disposable d = SyncOperations.checkSyncEnabledWithCallback(driveHelper, new LoginCheckListener(this, callback));
        if (d != null) disposables.add(d);
    }

    /**
     * Entry point reached from SyncStartListener after the data folder is found.
     */
    final void checkSyncInProgress(DriveErrorCallback callback) {
        Disposable d = SyncOperations.syncBatchWithCallback(localDbHelper, driveHelper, new SyncFailureListener() {
            @Override
            public void onFailure(Exception exception, String message) { callback.onAuthError(exception); }

            @Override
            public void onResult(SyncFlags result) {
                // When isEnabled is false, no other sync is running: a forced flag ends the run as
                // AlreadySyncedNoNewData with the token as its message, and otherwise the start
                // progress record is written. When isEnabled is true, onUploadError receives a
                // SyncIsInProgressException, which SyncResultListener turns into
                // SyncAlreadyInProgress.
                if (!result.isEnabled) {
                    logSyncEvent(Sync_NotInProgress, result.token);
                    if (result.isForced)
                        handleSyncError(SyncErrorType.AlreadySyncedNoNewData, null, result.token, callback);
                    else
                        startSyncProgress(callback);
                } else {
                    callback.onUploadError(new SyncIsInProgressException(result.token));
                }
            }
        });
        if (d != null) disposables.add(d);
    }

    private void startSyncProgress(DriveErrorCallback callback) {
        // Writes the StartSync progress record. The attachment scan runs first when
        // syncAttachments is 1, and both paths then reach checkRepoDbExists.
        Disposable d = SyncOperations.syncProgressWithCallback(
                SyncProgressType.StartSync, localDbHelper, driveHelper, new SyncFailureListener() {
                    @Override
                    public void onFailure(Exception exception, String message) { callback.onAuthError(exception); }

                    @Override
                    public void onResult(SyncFlags progressFileResult) {
                        logSyncEvent(Sync_WrittenSyncProgressFile, progressFileResult.token);
                        if (syncConfig.syncAttachments == 1) {
                            logSyncEvent(Sync_ScanningAttachments, "Checking Attachments");
                            scanAttachments(callback);
                        } else
                            checkRepoDbExists(callback);
                    }
                });
        if (d != null) disposables.add(d);
    }

    private void scanAttachments(DriveErrorCallback callback) {
        Disposable d = SyncOperations.runSyncStatusWithCallback(driveHelper, new ResultCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result) {
                // A false result starts no further step and calls no callback method.
                if (result) {
                    logSyncEvent(Sync_ScannedAttachments, String.format("Checked Attachments", TaskNotesDatabase.getSyncDatabaseName()));
                    checkRepoDbExists(callback);
                }
            }
        });
        if (d != null) disposables.add(d);
    }

    private void checkRepoDbExists(DriveErrorCallback callback) {
        Disposable d = SyncOperations.checkSyncStateWithCallback(driveHelper, new ResultCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result) {
                // True leads to the first-sync path (upgrade the local DB, then upload it); false
                // leads to downloading the existing repo DB.
                if (result) {
                    logSyncEvent(Sync_StartingFirstSync, String.format("No %s File found, start first sync.", TaskNotesDatabase.getSyncDatabaseName()));
                    upgradeLocalDb(callback);
                } else {
                    logSyncEvent(Sync_StartingNormalSync, String.format("%s File found, start normal sync.", TaskNotesDatabase.getSyncDatabaseName()));
                    downloadRepoDb(callback);
                }
            }
        });
        if (d != null) disposables.add(d);
    }

    private void upgradeLocalDb(DriveErrorCallback callback) {
        // The result is only logged, so the local DB is uploaded whether or not the upgrade
        // reported success.
        Disposable d = SyncOperations.runDriveSyncWithCallback(context, syncStatus, true, new ResultMessageCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result, String summary) {
                logSyncEvent(Sync_LocalDBUpgraded,
                        String.format("OnLocalDBUpgrade => Success: %b\nSummary:\n%s", result, summary));
                uploadLocalDbAsRepo(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    private void uploadLocalDbAsRepo(DriveErrorCallback callback) {
        // Uploads the local database file itself as the repo DB.
        Disposable d = SyncOperations.uploadFileWithCallback(driveHelper,
                context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName()), new FileErrorCallback() {
                    @Override
                    public void onError(Exception exception) { callback.onAuthError(exception); }

                    @Override
                    public void onFileReady(File file) {
                        // The detailed log reads the name, id and size of the Drive File. If
                        // building it throws, the exception is handled and a shorter message is
                        // logged, so the sync still goes on.
                        try {
                            String msg = String.format("Local DB Uploaded as RepoDB => firstSync: %b, RepoDBFile: %s, %s, %s",
                                    true, file.getName(), file.getId(), Utility.formatFileSize(context, file.getSize()));
                            logSyncEvent(Sync_RepoDBUploadedFirstTime, msg);
                        } catch (Exception e) {
                            Utility.handleException(e);
                            String msg = String.format("Local DB Uploaded as RepoDB => firstSync: %b", true);
                            logSyncEvent(Sync_RepoDBUploadedFirstTime, msg);
                        }
                        // On a first sync, pending uploads go through uploadAttachments with
                        // finishAfter true; with nothing pending, or with attachments off, the
                        // sync ends at once.
                        if (syncConfig.syncAttachments == 1) {
                            TaskNotesDatabase db = TaskNotesDatabase.createInstance();
                            if (db.new AttachmentRecord().countUploadPending() > 0)
                                uploadAttachmentsFirstSync(callback);
                            else
                                finishSync(callback);
                        } else
                            finishSync(callback);
                    }
                });
        if (d != null) disposables.add(d);
    }

    private void uploadAttachmentsFirstSync(DriveErrorCallback callback) {
        uploadAttachments(callback, true);
    }

    private void downloadRepoDb(DriveErrorCallback callback) {
        // The repo DB is saved in the local database's folder under the sync database name, the
        // same file that uploadRepoDb later gets from context.getDatabasePath.
        String localDbFolderPath = context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName()).getParent();
        String path = localDbFolderPath + "/" + TaskNotesDatabase.getSyncDatabaseName();
        java.io.File file = new java.io.File(path);
        Disposable d = SyncOperations.downloadFileWithCallback(driveHelper, file, new StartErrorCallback() {
            @Override
            public void onStart() {
                // The chain continues to resetRepoDbFlags from onStart.
                logSyncEvent(Sync_RepoDBDownloaded, "RepoDB Downloaded");
                resetRepoDbFlags(callback);
            }

            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }
        });
        if (d != null) disposables.add(d);
    }

    private void resetRepoDbFlags(DriveErrorCallback callback) {
        Disposable d = SyncOperations.checkDatabaseWithCallback(new ResultCallback() {
            @Override
            public void onError(Exception exception) {
                // This step tolerates a null callback. A SyncDBVersionMismatchException goes
                // straight to onDeleteError without restoring the previous progress. Other errors
                // are wrapped in a new Exception, so the reported message is the cause's toString,
                // its class name plus message.
                if (callback != null) {
                    if (exception instanceof SyncDBVersionMismatchException)
                        callback.onDeleteError(exception);
                    else
                        callback.onAuthError(new Exception(exception));
                }
            }

            @Override
            public void onComplete(boolean result) {
                logSyncEvent(Sync_ResetRepoDbUploadDownloadFlags, "Reset All Pending Upload/Download Flags Of RepoDB => Done.");
                listAttachmentsFromDrive(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    private void listAttachmentsFromDrive(DriveErrorCallback callback) {
        Disposable d = SyncOperations.closeSyncWithCallback(driveHelper, new ResultCallback() {
            @Override
            public void onError(Exception exception) { callback.onAuthError(exception); }

            @Override
            public void onComplete(boolean result) {
                logSyncEvent(Sync_ListedAttachmentsFromGDrive, "List Attachment Files From GDrive done.");
                syncLocalAndRepoDbs(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    private void syncLocalAndRepoDbs(DriveErrorCallback callback) {
        Disposable d = SyncOperations.runPrepareWithCallback(context, syncCore, new ResultCallback() {
            @Override
            public void onError(Exception exception) {
                // Here a version mismatch first restores the previous progress through
                // handleSyncError, which then calls onDeleteError.
                if (exception instanceof SyncDBVersionMismatchException)
                    handleSyncError(SyncErrorType.SyncRepoDbVersionHigher, exception, null, callback);
                else
                    callback.onAuthError(exception);
            }

            @Override
            public void onComplete(boolean result) {
                logSyncEvent(Sync_LocalAndRepoDBSyncDone, "Sync of local and Repo DBs done.");
                logSyncEvent(Sync_LocalAndRepoDBSyncSummary, TaskSyncState.changeRecorder.summarize(true));
                TaskNotesDatabase db = TaskNotesDatabase.createInstance();
                SyncFlagStore syncFlags = new SyncFlagStore(db);
                // The run ends as AlreadySyncedNoNewData only when the merge recorded zero changes
                // and no attachments are pending. For example, 0 changes with pending attachments
                // still uploads the repo DB.
                if (TaskSyncState.changeRecorder.getTotal() == 0 && !syncFlags.hasPendingAttachments(syncConfig))
                    handleSyncError(SyncErrorType.AlreadySyncedNoNewData, null,
                            "Nothing new to sync in the current device, everything is already synced.", callback);
                else
                    uploadRepoDb(callback);
            }
        });
        if (d != null) disposables.add(d);
    }

    private void uploadRepoDb(DriveErrorCallback callback) {
        // Sends back the merged sync database. On success the pending IDs are marked, which leads
        // into the attachment steps.
        Disposable d = SyncOperations.uploadFileWithCallback(driveHelper,
                context.getDatabasePath(TaskNotesDatabase.getSyncDatabaseName()), new FileErrorCallback() {
                    @Override
                    public void onError(Exception exception) { callback.onAuthError(exception); }

                    @Override
                    public void onFileReady(File file) {
                        String msg = String.format("RepoDB Uploaded => GDriveRepoDBFile: %s, %s, %s",
                                file.getName(), file.getId(), Utility.formatFileSize(context, file.getSize()));
                        logSyncEvent(Sync_RepoDBUploaded, msg);
                        markPendingSyncedIds(callback);
                    }
                });
        if (d != null) disposables.add(d);
    }

    /** Disposes all pending sync operations. */
    public void dispose() {
        disposables.dispose();
    }

    /**
     * Runs the sync; its outcome is emitted as a SyncResult. An exception thrown
     * while starting the sync is passed to the emitter's onError.
     */
    public Single<SyncResult> toSingle() {
        // Single.create runs the lambda once per subscription, so each subscriber starts a fresh
        // chain that shares this manager's fields and disposables.
        return Single.create(callback -> startSync(callback));
    }

    /**
     * Assigned by the init methods during construction, not here at declaration.
     */
    public DriveSyncManager driveHelper;
    public SyncCache cache;
    public SyncMerger syncCore;
    public SyncPreferences localDbHelper;

    private RowUidMigrator syncStatus;
    SyncTracker repoDbManager;
}
