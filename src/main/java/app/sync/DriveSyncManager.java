/*
 * Handles the Google Drive side of sync. It builds a Drive client from the last signed-in account,
 * finds or creates a chain of folders (a top-level folder, a "Sync" folder and a "Data" folder),
 * reads and writes the sync identification text file, and moves attachment files and the encrypted
 * sync database file. Shared state lives in static fields of TaskSyncState. findDataFolder sets
 * rootFolderId and backupFile and chains to findSyncFolder, which sets lastFileId and remoteFile
 * and chains to ensureDataFolder, which sets currentFolderId and backupFolder. Later calls read
 * those ids, so that chain must finish before the identification file, listing or transfer methods
 * run.
 */
package app.sync;

import app.drive.DriveTaskClient;
import app.drive.DriveTransfers;
import app.sync.callback.FileCallback;
import app.sync.callback.FileErrorCallback;
import app.sync.callback.ListCallback;
import app.sync.callback.ResultCallback;
import app.sync.callback.ResultMessageCallback;
import app.sync.callback.StartErrorCallback;
import app.sync.callback.SyncFailureListener;
import app.sync.callback.SyncLogCallback;
import app.sync.model.SyncFlags;
import app.sync.model.SyncRecord;
import app.sync.prefs.SyncPreferences;
import app.sync.prefs.SyncState;
import app.sync2.SyncFileStore;
import app.backup.BackupFileUtils;
import upload.media.MediaUploadHelper;
import upload.media.UploadItem;
import codec.IdentificationCodec;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TaskNotesDatabase.AttachmentRecord;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.SyncProgressType;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import sync.TaskSyncState;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DriveSyncManager{

    /**
     * Used to build the Drive credential and by DriveSyncCheckCallback to read string resources,
     * as well as for file paths and media access.
     */
    Context context;
    /**
     * Stays null until signInSilently finds an account. Only findDataFolder and findSyncFolder
     * sign in on demand; every other method dereferences it directly.
     */
    public DriveTaskClient driveService;

    public DriveSyncManager(Context context) {
        this.context = context;
    }

    /**
     * Never looks for an existing folder: it always asks Drive to create a folder named filename
     * under TaskSyncState.remoteFile, and always returns null. The new folder reaches onSuccess.
     * On failure only onLog hears of it, so a ResultCallback held by the caller gets neither
     * onComplete nor onError. A null remoteFile throws inside the try and is only logged.
     */
    private File getOrCreateFile(String filename, FileCallback onSuccess, SyncLogCallback onLog)
    {
        try
        {
            driveService.createFolderAsync(TaskSyncState.remoteFile.getId(), filename)
                    .addOnSuccessListener(file -> onFileFetched(onSuccess, onLog, file))
                    .addOnFailureListener(e -> onFetchFailed(onLog, filename, e));
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
            if (onLog != null) onLog.onMessage(errorMessage(ex));
        }

        return null;
    }

    /**
     * Looks in the Sync folder (lastFileId) for the database sync file. A match stores its id in
     * TaskSyncState.currentFileName and calls onComplete(false); no match or a null list calls
     * onComplete(true) and leaves currentFileName as it was. uploadSyncFile and
     * downloadIdentifierFile rely on that id.
     */
    public void loadSyncIdentifier(ResultCallback callback)
    {
        try
        {
            driveService.findFilesByNameAsync(
                            TaskSyncState.lastFileId,
                            TaskNotesDatabase.getSyncDatabaseName())
                    .addOnSuccessListener(files -> onIdentifierListed(callback, files))
                    .addOnFailureListener(e -> onIdentifierListError(callback, e));
        }
        catch (Exception ex)
        {
            callback.onError(ex);
        }
    }

    /**
     * Stores the full listing of the Data folder as dataFolderFiles, which findFileId and the
     * attachment transfers search by name. The callback gets onComplete(true) once the list is
     * stored.
     */
    public void listDataFolder(ResultCallback callback)
    {
        try
        {
            // Lists the folder in currentFolderId, which ensureDataFolder sets, so the folder
            // chain has to finish first.
            driveService.listFilesAsync(TaskSyncState.currentFolderId)
                    .addOnSuccessListener(files -> storeAttachmentList(callback, files))
                    .addOnFailureListener(e -> onListError(callback, e));
        }
        catch (Exception ex)
        {
            callback.onError(ex);
        }
    }

    /**
     * Fire and forget: the success and failure handlers do nothing and callers go on at once, so
     * later steps may run while the item is still in the trash.
     */
    public void untrashFile(String fileId)
    {
        driveService.untrashFileAsync(fileId)
                .addOnSuccessListener(f -> ignoreTrashedFile(f))
                .addOnFailureListener(e -> ignoreTrashFailure(e));
    }

    /**
     * Start of the folder chain. The name is looked up at the Drive root; the listing continues in
     * onDataFileListed, and the method itself always returns null. If silent sign-in finds no
     * account, driveService stays null, the call below throws, and the exception is only logged
     * while callback is never called.
     */
    public File findDataFolder(ResultCallback callback, SyncLogCallback onLog)
    {
        String dataFolder = "Task Notes";
        try
        {
            // The sign-in result is not checked; the try/catch below absorbs the null dereference
            // that follows a failed sign-in.
            if(driveService == null)
            {
                signInSilently();
            }

            // Cleared first so that a failed lookup leaves no stale folder from an earlier run.
            TaskSyncState.backupFile = null;
            driveService.findRootFolderAsync(dataFolder)
                    .addOnSuccessListener(folders -> onDataFileListed(onLog, callback, folders))
                    .addOnFailureListener(e -> onDataFileLookupError(onLog, callback, e));
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
            if (onLog != null) onLog.onMessage(errorMessage(ex));
        }

        return null;
    }

    /**
     * The dataFolder argument is used as the parent folder id; the chain passes
     * TaskSyncState.rootFolderId. Always returns null, and the result arrives in
     * onSyncFolderListed.
     */
    public File findSyncFolder(String dataFolder, ResultCallback callback, SyncLogCallback onLog)
    {
        String syncFolder = "Sync";
        try
        {
            if (driveService == null)
            {
                signInSilently();
            }

            // Cleared first, like backupFile in findDataFolder, so a failed lookup leaves it null.
            TaskSyncState.remoteFile = null;
            driveService.findFolderAsync(dataFolder, syncFolder)
                    .addOnSuccessListener(folders -> onSyncFolderListed(onLog, dataFolder, callback, folders))
                    .addOnFailureListener(e -> onSyncFolderLookupError(onLog, callback, e));
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
            if (onLog != null) onLog.onMessage(errorMessage(ex));
        }

        return null;
    }

    /**
     * Finds the first folder named "Data" directly under the sync folder, or creates it, and
     * stores it as backupFolder and currentFolderId. The callback gets onComplete(true) on both
     * paths. A failed listing goes to its onError, and a null listing reaches neither path.
     */
    private void ensureDataFolder(File syncFolder, ResultCallback callback, SyncLogCallback onLog)
    {
        String dataFolder = "Data";
        try
        {
            TaskSyncState.backupFolder = null;
            listFiles(syncFolder.getId(), new ListCallback()
            {
                @Override
                public void onListReady(List files)
                {
                    if (files != null)
                    {
                        for (File file : (List<File>) files)
                        {
                            // Only the first folder with this exact name is used; any duplicates
                            // are ignored.
                            if (file.getName().equals(dataFolder))
                            {
                                TaskSyncState.backupFolder = file;
                                TaskSyncState.currentFolderId = file.getId();
                                // The folder is used at once, even while its untrash request is
                                // still in flight.
                                if (file.getTrashed()) untrashFile(file.getId());
                                if (callback != null) callback.onComplete(true);
                                return;
                            }
                        }
                    }

                    // Because a match returns above, reaching this point means no "Data" folder
                    // was listed, and one is created.
                    if (TaskSyncState.backupFolder == null)
                    {
                        // getOrCreateFile creates under TaskSyncState.remoteFile, not syncFolder.
                        // Both callers set remoteFile to this same folder just before calling, so
                        // the two agree.
                        getOrCreateFile(dataFolder, new FileCallback() {
                            @Override
                            public void onFileReady(File file) {
                                TaskSyncState.backupFolder = file;
                                TaskSyncState.currentFolderId = file.getId();
                                if (callback != null) callback.onComplete(true);
                            }
                        }, onLog);
                    }
                }
            }, callback);

        }
        catch (Exception e)
        {
            Utility.handleException(e);
            if (onLog != null) onLog.onMessage(errorMessage(e));
        }
    }

    /**
     * Despite its name, this fetches a Drive file into the device. The file named attachment.title
     * in the Data folder is downloaded to a local file, and then either published to Downloads or
     * copied over the attachment's existing device URI. callback.onStart signals completion and
     * callback.onError signals any failure.
     */
    public void uploadAttachment(SyncRecord attachment, SyncCache cache, StartErrorCallback callback) {
        String fileName = attachment.title;
        // destId is looked up in TaskSyncState.dataFolderFiles, which listDataFolder fills. Run
        // listDataFolder first, or every lookup returns null and the error below is reported.
        String destId = this.findFileId(fileName, TaskSyncState.dataFolderFiles);
        // Local copy path; for example title "a.jpg" and remoteId "42" give the sync directory
        // followed by "a.jpg_42".
        String path = Utility.getSyncDirectory(this.context) + attachment.title + "_" + attachment.remoteId;
        java.io.File file = new java.io.File(path);

        if (destId == null) {
            if (callback != null) {
                callback.onError(new Exception("Attachment was not uploaded in GDrive"));
            }

        } else {
            DriveTransfers.fetchFile(this.driveService, file, destId, new StartErrorCallback() {
                public void onStart() {
                    try {
                        // children must be non-empty, because get(0) throws otherwise. That
                        // exception is caught below, and the caller then gets onError.
                        AttachmentRecord att = (AttachmentRecord) attachment.children.get(0);
                        // When fileUriGenerated is 0 there is no device URI yet. The file is
                        // copied to Downloads, and every child record is pointed at the new URI,
                        // marked as no longer pending download, given fileUriGenerated 2, stamped
                        // and saved.
                        if (att.fileUriGenerated == 0) {
                            Uri uri = BackupFileUtils.copyToDownloads(DriveSyncManager.this.context, file, attachment.checksum);
                            Utility.scanMediaFile(DriveSyncManager.this.context, uri);
                            Utility.grantUriAccess(DriveSyncManager.this.context, uri);

                            // All children share the one downloaded file, so each gets the same
                            // URI string and has its ids recorded in TaskSyncState.
                            for (AttachmentRecord child : (List<AttachmentRecord>) attachment.children)
                            {
                                child.attachmentUriFull = uri.toString();
                                child.downloadPending = 0;
                                child.fileUriGenerated = 2;
                                child.createdBySyncUtc = Utility.toDate(Utility.getCurrentTimeValue());
                                child.persist();
                                TaskSyncState.addChangedId(child.noteId);
                                TaskSyncState.addDeletedId(child.attachmentId);
                            }
                        } else {
                            // With an existing URI, the file is written back only when the
                            // metadata says it still exists and access to the URI is still held.
                            // Otherwise nothing is copied and the children are left unchanged.
                            UploadItem item = MediaUploadHelper.readMetadataFor(DriveSyncManager.this.context, att);
                            boolean copied = false;
                            if (item.exists) {
                                Uri uri = Uri.parse(item.url);
                                item.accessible = Utility.hasUriAccess(DriveSyncManager.this.context, uri);

                                if (item.accessible) {
                                    SyncFileStore fs = new SyncFileStore(DriveSyncManager.this.context);
                                    fs.saveAttachment(att);

                                    copied = Utility.copyFileToUri(DriveSyncManager.this.context, file, uri);

                                    if (copied) {
                                        Utility.scanMediaFile(DriveSyncManager.this.context, uri);
                                        Utility.grantUriAccess(DriveSyncManager.this.context, uri);

                                        for (AttachmentRecord child : (List<AttachmentRecord>) attachment.children) {
                                            child.downloadPending = 0;
                                            child.createdBySyncUtc = Utility.toDate(Utility.getCurrentTimeValue());
                                            child.persist();
                                            TaskSyncState.addChangedId(child.noteId);
                                            TaskSyncState.addDeletedId(child.attachmentId);

                                        }
                                    }
                                }
                            }

                            // This loop runs only when the copy above succeeded, so
                            // downloadPending stays set otherwise. The same children are then
                            // persisted and added to the changed and deleted ids a second time.
                            if (copied) {
                            for (AttachmentRecord child : (List<AttachmentRecord>) attachment.children) {
                                child.downloadPending = 0;
                                child.persist();
                                TaskSyncState.addChangedId(child.noteId);
                                TaskSyncState.addDeletedId(child.attachmentId);

                            }
                            }
                        }

                        // Reached whether or not the copy happened, so onStart alone does not show
                        // that the device file was written.
                        if (callback != null) {
                            callback.onStart();
                        }

                    } catch (Exception ex) {
                        Utility.handleException(ex);
                        if (callback != null) {
                            callback.onError(ex);
                        }
                    }
                }

                // Download failures from DriveTransfers are passed on unchanged; an exception
                // thrown by the caller's own onError is caught and logged.
                public void onError(Exception ex) {
                    try {
                        if (callback != null) {
                            callback.onError(ex);
                        }

                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
        }
    }

    /**
     * Sends the file at attachmentUriFull to the Data folder under the name attachmentUriUid.
     * destId is the id of a same-named file in dataFolderFiles, or null when there is none.
     * uploadPending is cleared only on success.
     */
    public void downloadAttachment(AttachmentRecord attachment, FileErrorCallback callback)
    {
        // Without a source URI nothing is sent and the record is not changed.
        if (attachment.attachmentUriFull == null)
        {
            if (callback != null)
            {
                callback.onError(new Exception("attachment_uri_full is null"));
            }
            return;
        }

        String destId = this.findFileId(attachment.attachmentUriUid, TaskSyncState.dataFolderFiles);

        // The target folder is TaskSyncState.currentFolderId, and the Drive file name is
        // attachmentUriUid, which is also the key findFileId matched on.
        DriveTransfers.uploadFile(this.context, this.driveService, TaskSyncState.currentFolderId,
                attachment.attachmentUriUid, destId,
                attachment.attachmentUriFull,
                new FileErrorCallback() {
                    @Override
                    public void onFileReady(File file) {
                        attachment.uploadPending = 0;
                        attachment.persist();
                        if (callback != null)
                        {
                            callback.onFileReady(file);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        if (callback != null)
                        {
                            callback.onError(ex);
                        }

                    }
                });
    }

    /**
     * Returns the truncated message of e, or else of its cause, or "" when e is null or neither
     * has a message. For example, an exception with no message whose cause says "timeout" yields
     * the truncated "timeout".
     */
    private static String errorMessage(Exception e)
    {
        String msg = "";
        try
        {
            if (e != null && e.getMessage() != null)
            {
                msg = Utility.truncateText(e.getMessage());
            }

            else if (e != null && e.getCause() != null && e.getCause().getMessage() != null)
            {
                msg = Utility.truncateText(e.getCause().getMessage());
            }
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }

        return msg;
    }

    /**
     * A null account leaves driveService unchanged. The drive.file scope limits the client to
     * files this app created or the user opened with it. The root URL comes from the
     * "drive_root_url" default shared preference and falls back to Drive.DEFAULT_ROOT_URL. A
     * failure while building is only logged, so driveService keeps its old value.
     */
    private void initDriveService(GoogleSignInAccount account)
    {
        if (account != null)
        {
            try
            {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        this.context,
                        Arrays.asList("https://www.googleapis.com/auth/drive.file"));

                credential.setSelectedAccount(account.getAccount());

                Drive googleDrive = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Task Notes")
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this.context).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();

                driveService = new DriveTaskClient(googleDrive);
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Returns the id of the first file, in list order, whose name equals fileName, or null for a
     * null list, no match or a null fileName. For duplicate names the earlier entry wins.
     */
    public static String findFileId(String fileName, List<File> files)
    {
        if (files == null)
        {
            return null;
        }

        List<File> fl = files.stream()
                .filter(i -> nameEquals(fileName, i))
                .collect(Collectors.toList());

        if (fl != null && !fl.isEmpty())
        {
            return fl.get(0).getId();
        }

        return null;
    }

    /**
     * A failed listing goes to onError. A null list is not forwarded, so the callback may never
     * run.
     */
    private void listFiles(String parentId, ListCallback callback, ResultCallback onError)
    {
        try
        {
            driveService.listFoldersAsync(parentId)
                    .addOnSuccessListener(files -> notifyListResult(callback, files))
                    .addOnFailureListener(e -> onListError(onError, e));
        }
        catch (Exception e) {
            // A synchronous exception, such as one from a null driveService, is only logged;
            // neither callback runs.
            Utility.handleException(e);
        }
    }

    /**
     * A null content string is dropped by notifyStringResult, so the callback then gets neither
     * onComplete nor onError.
     */
    private void readSyncFileContent(String fileId, ResultMessageCallback callback)
    {
        try
        {
            driveService.readTextFileAsync(fileId)
                    .addOnSuccessListener(content -> notifyStringResult(callback, content))
                    .addOnFailureListener(e -> notifyStringFailure(callback, e));
        }
        catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Only the first matching file is read; duplicates are ignored. With no file, a sync is
     * started at once with both flags false.
     */
    private void checkExistingSyncFile(
            SyncFailureListener listener,
            TaskNotesDatabase database,
            SyncPreferences prefs,
            List<File> files)
    {
        if (files != null && !files.isEmpty())
        {
            // Seeds the shared trace that DriveSyncCheckCallback keeps appending to.
            String[] messages = new String[] {
                    String.format("%s File found, check UTC timestamp.", "Sync.TaskNotes")
            };
            readSyncFileContent(
                    files.get(0).getId(),
                    new DriveSyncCheckCallback(this, listener, messages, database, prefs));
        }
        else
        {
            String message = String.format("No %s file found, start sync.", "Sync.TaskNotes");
            listener.onResult(new SyncFlags(false, false, message));
        }
    }

    /**
     * Entry point of the pre-sync check. It looks in the Sync folder (lastFileId) for a text/plain
     * file with the identification name and passes the listing to checkExistingSyncFile. Lookup
     * failures go to listener.onFailure.
     */
    public void checkSyncFile(
            TaskNotesDatabase database,
            SyncPreferences prefs,
            SyncFailureListener listener)
    {
        try
        {
            driveService.findFilesOfTypeAsync(
                            TaskSyncState.lastFileId,
                            "Sync.TaskNotes",
                            "text/plain")
                    .addOnSuccessListener(files -> checkExistingSyncFile(listener, database, prefs, files))
                    .addOnFailureListener(e -> reportSyncCheckError(listener, e));
        }
        catch (Exception e)
        {
            listener.onFailure(e, errorMessage(e));
        }
    }

    private static void reportSyncCheckError(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    /**
     * Writes the identification file for a sync phase. An existing file is updated in place;
     * otherwise a new one is created in the Sync folder. Restore mode writes
     * previousIdentification back. Every other case stamps currentIdentification by phase:
     * StartSync sets start and updated times and clears LastSyncEnded, ContinueSync sets the
     * updated time, and EndSync sets the end time and LastSyncEnded. Restore with no
     * previousIdentification falls to the stamping branch, matches no phase, and so only changes
     * LastSyncDeviceID before the write.
     */
    private void applySyncState(
            SyncProgressType progress,
            SyncFailureListener listener,
            SyncPreferences prefs,
            TaskNotesDatabase database,
            List<File> files)
    {
        String content;
        if (files != null && !files.isEmpty())
        {
            try
            {
                if (files.get(0).getTrashed()) untrashFile(files.get(0).getId());
                // pendingTag is set to the existing file's id before the write; the create branch
                // sets it in its success handlers instead.
                TaskSyncState.pendingTag = files.get(0).getId();

                if (progress == SyncProgressType.SyncErrorRestorePreviousProgress && TaskSyncState.previousIdentification != null)
                {
                    content = IdentificationCodec.encode(TaskSyncState.previousIdentification);
                    driveService.updateTextFileAsync(
                                    files.get(0).getId(),
                                    "Sync.TaskNotes",
                                    content)
                            .addOnSuccessListener(f -> onSyncFileUpdated(files, listener, f))
                            .addOnFailureListener(e -> reportPutError(listener, e));
                }
                else
                {
                    final SyncState state = prefs.prepareSync(true);
                    if (TaskSyncState.currentIdentification == null)
                    {
                        // A fresh identification is used when no file was checked or decoded
                        // before, for example on the first sync.
                        TaskSyncState.currentIdentification = new SyncIdentification();
                    }

                    TaskSyncState.currentIdentification.LastSyncDeviceID = state.getDeviceGuid();

                    if (progress == SyncProgressType.StartSync)
                    {
                        if (TaskSyncState.currentIdentification.SyncGlobalID == null || TaskSyncState.currentIdentification.SyncGlobalID.isEmpty())
                        {
                            // A new random UUID names the synced data set when none is known yet.
                            // It is copied to the local settings only when the local id is empty;
                            // an existing local id is left as it is.
                            TaskSyncState.currentIdentification.SyncGlobalID = UUID.randomUUID().toString();
                            try
                            {
                                Settings2 settings = database.new Settings2().loadAll().get(0);
                                if (settings.syncGlobalId == null || settings.syncGlobalId.isEmpty())
                                {
                                    settings.syncGlobalId = TaskSyncState.currentIdentification.SyncGlobalID;
                                    settings.save();
                                    Utility.currentSettings = settings;
                                }
                            }
                            catch (Exception e)
                            {
                                // A settings failure is only logged, and the file is still written
                                // with the new id.
                                Utility.handleException(e);
                            }

                        }
                        TaskSyncState.currentIdentification.LastSyncDateTimeStart = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncDateTimeUpdated = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = false;
                    }
                    else if (progress == SyncProgressType.ContinueSync)
                    {
                        TaskSyncState.currentIdentification.LastSyncDateTimeUpdated = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = false;
                    }
                    else if (progress == SyncProgressType.EndSync)
                    {
                        TaskSyncState.currentIdentification.LastSyncDateTimeEnd = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = true;
                    }

                    content = IdentificationCodec.encode(TaskSyncState.currentIdentification);
                    driveService.updateTextFileAsync(
                                    files.get(0).getId(),
                                    "Sync.TaskNotes",
                                    content)
                            .addOnSuccessListener(f -> onFileUpdated(files, listener, f))
                            .addOnFailureListener(e -> reportUploadError(listener, e));
                }
            }
            catch (Exception e)
            {
                listener.onFailure(e, errorMessage(e));
            }
        }
        else
        {
            try
            {
                // Same choices as the branch above, except that with no file on Drive the record
                // is created in the Sync folder and its new id arrives in the success handler.
                if (progress == SyncProgressType.SyncErrorRestorePreviousProgress && TaskSyncState.previousIdentification != null)
                {
                    content = IdentificationCodec.encode(TaskSyncState.previousIdentification);
                    driveService.createTextFileAsync(
                                    TaskSyncState.lastFileId, "Sync.TaskNotes",
                                    content)
                            .addOnSuccessListener(id -> onSyncFileCreated(listener, id))
                            .addOnFailureListener(e -> reportCreateFailure(listener, e));
                }
                else
                {
                    final SyncState state = prefs.prepareSync(true);
                    if (TaskSyncState.currentIdentification == null)
                    {
                        TaskSyncState.currentIdentification = new SyncIdentification();
                    }

                    TaskSyncState.currentIdentification.LastSyncDeviceID = state.getDeviceGuid();

                    if (progress == SyncProgressType.StartSync)
                    {
                        if (TaskSyncState.currentIdentification.SyncGlobalID == null || TaskSyncState.currentIdentification.SyncGlobalID.isEmpty())
                        {
                            TaskSyncState.currentIdentification.SyncGlobalID = UUID.randomUUID().toString();
                            try
                            {
                                Settings2 settings = database.new Settings2().loadAll().get(0);
                                if (settings.syncGlobalId == null || settings.syncGlobalId.isEmpty())
                                {
                                    settings.syncGlobalId = TaskSyncState.currentIdentification.SyncGlobalID;
                                    settings.save();
                                    Utility.currentSettings = settings;
                                }
                            }
                            catch (Exception e)
                            {
                                Utility.handleException(e);
                            }

                        }
                        TaskSyncState.currentIdentification.LastSyncDateTimeStart = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncDateTimeUpdated = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = false;
                    }
                    else if (progress == SyncProgressType.ContinueSync)
                    {
                        TaskSyncState.currentIdentification.LastSyncDateTimeUpdated = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = false;
                    }
                    else if (progress == SyncProgressType.EndSync)
                    {
                        TaskSyncState.currentIdentification.LastSyncDateTimeEnd = state.getSyncTimestamp();
                        TaskSyncState.currentIdentification.LastSyncEnded = true;
                    }

                    content = IdentificationCodec.encode(TaskSyncState.currentIdentification);
                    driveService.createTextFileAsync(
                                    TaskSyncState.lastFileId, "Sync.TaskNotes",
                                    content)
                            .addOnSuccessListener(id -> onSyncFileCreatedWithId(listener, id))
                            .addOnFailureListener(e -> reportUpdateError(listener, e));
                }
            }
            catch (Exception e)
            {
                listener.onFailure(e, errorMessage(e));
            }
        }
    }

    /**
     * Failure handlers here and below all report through listener.onFailure with the short message
     * from errorMessage; only the call sites they serve differ.
     */
    private static void reportPutError(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    /**
     * Success after restoring an existing file. The message shows previousIdentification and the
     * first flag is set.
     */
    private static void onSyncFileUpdated(List<File> files, SyncFailureListener listener, Void unused)
    {
        String message = String.format(
                "%s file updated/restored:\n%s,\nfileId: %s",
                "Sync.TaskNotes",
                Utility.identificationToString(TaskSyncState.previousIdentification),
                files.get(0).getId());
        listener.onResult(new SyncFlags(true, false, message));
    }

    private static void reportCreateError(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    /**
     * Success after restoring into a newly created file; its id becomes pendingTag.
     */
    private static void onSyncFileCreated(SyncFailureListener listener, String fileId)
    {
        TaskSyncState.pendingTag = fileId;
        String message = String.format(
                "%s file created/restored:\n%s,\nfileId: %s",
                "Sync.TaskNotes",
                Utility.identificationToString(TaskSyncState.previousIdentification),
                fileId);
        listener.onResult(new SyncFlags(true, false, message));
    }

    private static void reportCreateFailure(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    private static void reportUpdateError(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    /**
     * Success after creating the file from currentIdentification; its id becomes pendingTag.
     */
    private static void onSyncFileCreatedWithId(SyncFailureListener listener, String fileId)
    {
        TaskSyncState.pendingTag = fileId;
        String message = String.format(
                "%s file Created:\n%s,\nfileId: %s",
                "Sync.TaskNotes",
                Utility.identificationToString(TaskSyncState.currentIdentification),
                fileId);
        listener.onResult(new SyncFlags(true, false, message));
    }

    /**
     * Success after updating the existing file from currentIdentification.
     */
    private static void onFileUpdated(List<File> files, SyncFailureListener listener, Void unused)
    {
        String message = String.format(
                "%s file updated:\n%s,\nfileId: %s",
                "Sync.TaskNotes",
                Utility.identificationToString(TaskSyncState.currentIdentification),
                files.get(0).getId());
        listener.onResult(new SyncFlags(true, false, message));
    }

    private static void reportUploadError(SyncFailureListener listener, Exception exception)
    {
        listener.onFailure(exception, errorMessage(exception));
    }

    /**
     * Returns true whenever an account is cached, even if initDriveService then failed and left
     * driveService unset. With no account it returns false and does not prompt the user.
     */
    public boolean signInSilently()
    {
        try
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account != null)
            {
                initDriveService(account);
                return true;
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }

        return false;
    }

    /**
     * For each table name in TaskSyncState.pendingIdMap, sets synced = 1 on the listed ids. For
     * example, {"notes": [3, 7]} runs "UPDATE notes SET synced = 1 WHERE id IN (3,7)". Null or
     * empty lists are skipped, since they would give an empty IN list. Each table has its own try,
     * so one failing table does not stop the rest.
     */
    public void markAttachmentsSynced(TaskNotesDatabase db) {
        try
        {
            if (TaskSyncState.pendingIdMap != null)
            {
                for (Map.Entry<String, List<Object>> entry : ((Map<String, List<Object>>) TaskSyncState.pendingIdMap).entrySet())
                {
                    try
                    {
                        String table = entry.getKey();
                        List<Object> ids = entry.getValue();
                        if (ids != null && !ids.isEmpty())
                        {
                            String joinedIds = ids.stream()
                                    .map(String::valueOf)
                                    .collect(Collectors.joining(","));

                            String sql = "UPDATE " + table +
                                    " SET synced = 1 WHERE id IN (" + joinedIds + ")";
                            db.getWritableDatabase().execSQL(sql);
                        }
                    }
                    catch (Exception ex)
                    {
                        Utility.handleException(ex);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    /**
     * An exception thrown by callback.onComplete itself is also caught here and turned into an
     * onError call.
     */
    public void cleanLocalState(ResultCallback callback)
    {
        try
        {
            MediaUploadHelper.refreshMetadata(context);
            callback.onComplete(true);
        }
        catch (Exception e)
        {
            try
            {
                callback.onError(e);
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }
    }

    /**
     * Counts attachments whose attachmentUriUid is not in TaskSyncState.updatedIds. Those that can
     * still be uploaded are queued in pendingChanges, keyed by URI, and marked uploadPending. The
     * missing count also includes attachments skipped below; for example, 3 missing with 1
     * uploadable gives " Missing attachment on GDrive count: 3, Available on Local: 1", with a
     * leading space. The result is "" when none are missing. An exception stops the loop and the
     * counts so far are still reported.
     */
    public String countMissingAttachments(TaskNotesDatabase db)
    {
        StringBuilder info = new StringBuilder();

        int availableCount = 0;
        int missingCount = 0;

        try
        {
            List<AttachmentRecord> attachments = db.new AttachmentRecord().listAll();
            for (AttachmentRecord attachment : attachments)
            {
                if (!TaskSyncState.updatedIds.contains(attachment.attachmentUriUid))
                {
                    missingCount++;
                    // Already pending attachments and those with attachmentType 5 are counted as
                    // missing but never queued.
                    if (attachment.uploadPending == 1 || attachment.attachmentType == 5)
                    {
                        continue;
                    }

                    if (attachment.attachmentUriFull == null || attachment.attachmentUriFull.isEmpty())
                    {
                        continue;
                    }

                    MediaUploadHelper.toUploadItem(context, attachment, true);
                    if (MediaUploadHelper.isRetryable(attachment) && attachment.attachmentAvailable == 1 && attachment.attachmentSize <= Utility.maxFileBytes)
                    {
                        availableCount++;
                        // A URI that is already queued is not queued or persisted again, so two
                        // records with the same URI queue only the first.
                        if (TaskSyncState.pendingChanges.get(attachment.attachmentUriFull) == null)
                        {
                            TaskSyncState.pendingChanges.put(attachment.attachmentUriFull, attachment.attachmentUriUid);
                            attachment.uploadPending = 1;
                            attachment.persist();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }

        if (missingCount > 0)
        {
            info.append(String.format(" Missing attachment on GDrive count: %d, Available on Local: %d", missingCount, availableCount));
        }

        return info.toString();
    }

    /**
     * Looks up the identification file in the Sync folder and hands the listing to applySyncState
     * for the given phase. Lookup failures go to listener.onFailure.
     */
    public void updateSyncProgress(
            TaskNotesDatabase database,
            SyncProgressType progress,
            SyncPreferences prefs,
            SyncFailureListener listener)
    {
        try
        {
            driveService.findFilesOfTypeAsync(TaskSyncState.lastFileId, "Sync.TaskNotes", "text/plain")
                    .addOnSuccessListener(files -> applySyncState(progress, listener, prefs, database, files))
                    .addOnFailureListener(e -> reportCreateError(listener, e));
        }
        catch (Exception e)
        {
            listener.onFailure(e, errorMessage(e));
        }
    }

    /**
     * With no known id in TaskSyncState.currentFileName, a new encrypted database file is created
     * in the Sync folder; otherwise that file is updated. This method does not store the created
     * file's id, so currentFileName only changes when loadSyncIdentifier runs again.
     */
    public void uploadSyncFile(java.io.File identifier, FileErrorCallback callback) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String fileId = TaskSyncState.currentFileName;
        if (fileId == null) {
            driveService.createEncryptedFileAsync(TaskSyncState.lastFileId, "application/octet-stream",
                    TaskNotesDatabase.getSyncDatabaseName(), identifier)
                    .addOnSuccessListener(f -> notifyFileSuccess(callback, f))
                    .addOnFailureListener(e -> notifyFileFailure(callback, e));
        } else {
            driveService.updateEncryptedFileAsync(fileId, "application/octet-stream",
                            TaskNotesDatabase.getSyncDatabaseName(), identifier)
                    .addOnSuccessListener(f -> notifyFileRestored(callback, f))
                    .addOnFailureListener(e -> notifyFileRestoreFailure(callback, e));
        }
    }

    /**
     * Downloads and decrypts the file whose id loadSyncIdentifier stored in currentFileName into
     * destination. onStart signals success.
     */
    public void downloadIdentifierFile(java.io.File destination, StartErrorCallback callback)
    {
        driveService.downloadAndDecryptAsync(TaskSyncState.currentFileName, destination)
                .addOnSuccessListener(unused -> onOperationDone(callback, unused))
                .addOnFailureListener(e -> onOperationFailed(callback, e));
    }

    // ===== Private helpers (no lambdas) =====

    private static boolean nameEquals(String name, File f) {
        return f.getName().equals(name);
    }

    /**
     * Replaces the whole cached listing; a null list makes every later findFileId return null.
     */
    private static void storeAttachmentList(ResultCallback callback, List<File> files) {
        TaskSyncState.dataFolderFiles = files;
        callback.onComplete(true);
    }

    private static void onListError(ResultCallback callback, Exception e) {
        callback.onError(e);
    }

    /**
     * A null list or null callback drops the result without any notice.
     */
    private static void notifyListResult(ListCallback callback, List<File> files) {
        if (files != null && callback != null) callback.onListReady(files);
    }

    private static void notifyStringResult(ResultMessageCallback callback, String content) {
        if (content != null) callback.onComplete(true, content);
    }

    private static void notifyStringFailure(ResultMessageCallback callback, Exception e) {
        callback.onError(e);
    }

    private static void ignoreTrashedFile(File f) {
        // no-op
    }

    private static void ignoreTrashFailure(Exception e) {
        // no-op
    }

    private static void notifyFileSuccess(FileErrorCallback callback, File f) {
        if (callback != null) callback.onFileReady(f);
    }

    private static void notifyFileFailure(FileErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    private static void notifyFileRestored(FileErrorCallback callback, File f) {
        if (callback != null) callback.onFileReady(f);
    }

    private static void notifyFileRestoreFailure(FileErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    /**
     * Log entries for created items go to onEntryUpdated, while found items are logged with
     * onEntryLogged.
     */
    private static void onFileFetched(FileCallback onSuccess, SyncLogCallback onLog, File file) {
        if (onSuccess != null) onSuccess.onFileReady(file);
        if (onLog != null)
        {
            onLog.onEntryUpdated(true, file.getName(), file.getId(), "");
        }
    }

    private static void onFetchFailed(SyncLogCallback onLog, String filename, Exception e) {
        if (onLog != null)
        {
            onLog.onEntryUpdated(false, filename, "", Utility.truncateText(e.getMessage()));
        }
    }

    private static void onOperationDone(StartErrorCallback callback, Void unused) {
        if (callback != null) callback.onStart();
    }

    private static void onOperationFailed(StartErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    /**
     * The new top-level folder becomes the parent for the Sync folder lookup, which continues the
     * chain.
     */
    private void onDataFileCreated(SyncLogCallback onLog, ResultCallback callback, File folder) {
        TaskSyncState.backupFile = folder;
        TaskSyncState.rootFolderId = folder.getId();
        if (onLog != null)
        {
            onLog.onEntryUpdated(true, TaskSyncState.backupFile.getName(), TaskSyncState.backupFile.getId(), "");
        }

        findSyncFolder(TaskSyncState.rootFolderId, callback, onLog);
    }

    /**
     * Only the log hears of this failure; the chain stops and the caller's ResultCallback is not
     * called.
     */
    private static void onDataFileCreateError(SyncLogCallback onLog, Exception e) {
        TaskSyncState.backupFile = null;
        if (onLog != null)
        {
            onLog.onEntryUpdated(false, "Task Notes", "", Utility.truncateText(e.getMessage()));
        }
    }

    /**
     * Uses the first folder with the top-level name. If none is found, one is created at the Drive
     * root, and the chain then goes on from onDataFileCreated.
     */
    private void onDataFileListed(SyncLogCallback onLog, ResultCallback callback, List<File> folders) {
        if (folders != null && folders.size() != 0) {
            TaskSyncState.backupFile = folders.get(0);
            TaskSyncState.rootFolderId = folders.get(0).getId();
            if (TaskSyncState.backupFile.getTrashed()) untrashFile(TaskSyncState.backupFile.getId());
            if (onLog != null)
            {
                onLog.onEntryLogged(true, TaskSyncState.backupFile.getName(), TaskSyncState.backupFile.getId(), "");
            }
            findSyncFolder(TaskSyncState.rootFolderId, callback, onLog);
        } else {
            if (onLog != null)
            {
                onLog.onEntryLogged(false, "Task Notes", "", "");
            }

            {
                // We are at main parent folder, hence pass on a null parentFolderId
                DriveSyncManager self = this;
                driveService.createFolderAsync(null, "Task Notes")
                        .addOnSuccessListener(f -> self.onDataFileCreated(onLog, callback, f))
                        .addOnFailureListener(e -> onDataFileCreateError(onLog, e));
            }
        }
    }

    /**
     * Lookup failure ends the chain and is passed to both the log and the callback.
     */
    private static void onDataFileLookupError(SyncLogCallback onLog, ResultCallback callback, Exception e) {
        TaskSyncState.backupFile = null;
        if (onLog != null)
        {
            onLog.onMessage(errorMessage(e));
        }
        if (callback != null) callback.onError(e);
    }

    /**
     * The new Sync folder becomes remoteFile and lastFileId before ensureDataFolder runs, which
     * getOrCreateFile depends on.
     */
    private void onSyncFolderCreated(SyncLogCallback onLog, ResultCallback callback, File folder) {
        TaskSyncState.remoteFile = folder;
        TaskSyncState.lastFileId = folder.getId();
        if (onLog != null)
        {
            onLog.onEntryUpdated(true, TaskSyncState.remoteFile.getName(), TaskSyncState.remoteFile.getId(), "");
        }

        ensureDataFolder(TaskSyncState.remoteFile, callback, onLog);
    }

    /**
     * Only the log hears of this failure; the caller's ResultCallback is not called.
     */
    private static void onSyncFolderCreateError(SyncLogCallback onLog, Exception e) {
        TaskSyncState.remoteFile = null;
        if (onLog != null)
        {
            onLog.onEntryUpdated(false, "Sync", "", Utility.truncateText(e.getMessage()));
        }
    }

    /**
     * Uses the first Sync folder under parentFolderId, or creates one there, and then continues
     * with ensureDataFolder.
     */
    private void onSyncFolderListed(SyncLogCallback onLog, String parentFolderId, ResultCallback callback, List<File> folders) {
        if (folders != null && folders.size() != 0) {
            TaskSyncState.remoteFile = folders.get(0);
            TaskSyncState.lastFileId = folders.get(0).getId();
            if (TaskSyncState.remoteFile.getTrashed()) untrashFile(TaskSyncState.remoteFile.getId());
            if (onLog != null)
            {
                onLog.onEntryLogged(true, TaskSyncState.remoteFile.getName(), TaskSyncState.remoteFile.getId(), "");
            }

            ensureDataFolder(TaskSyncState.remoteFile, callback, onLog);
        } else {
            if (onLog != null)
            {
                onLog.onEntryLogged(false, "Sync", "", "");
            }

            {
                DriveSyncManager self = this;
                driveService.createFolderAsync(parentFolderId, "Sync")
                        .addOnSuccessListener(f -> self.onSyncFolderCreated(onLog, callback, f))
                        .addOnFailureListener(e -> onSyncFolderCreateError(onLog, e));
            }
        }
    }

    /**
     * Lookup failure ends the chain and is passed to both the log and the callback.
     */
    private static void onSyncFolderLookupError(SyncLogCallback onLog, ResultCallback callback, Exception e) {
        TaskSyncState.remoteFile = null;
        if (onLog != null)
        {
            onLog.onMessage(errorMessage(e));
        }
        if (callback != null) callback.onError(e);
    }

    /**
     * onComplete(false) means the file was found and its id stored; onComplete(true) means no file
     * exists yet.
     */
    private static void onIdentifierListed(ResultCallback callback, List<File> files) {
        if (files != null && !files.isEmpty()) {
            TaskSyncState.currentFileName = files.get(0).getId();
            callback.onComplete(false);
        } else {
            callback.onComplete(true);
        }
    }

    private static void onIdentifierListError(ResultCallback callback, Exception e) {
        callback.onError(e);
    }
}
