/*
 * Sets up a root folder under Downloads with Sync, Backup and Restored subfolders, and moves
 * backup files out of an older backup folder into the new Backup subfolder. On Android 10 and
 * later it works through Storage Access Framework tree URIs. It checks the stored URI first. When
 * that URI is missing or unusable, it shows a dialog whose positive button launches the folder
 * picker. The picker handlers save the chosen URI and call the start methods again with isRetry
 * true, so the dialog does not reappear in that round. Below Android 10 it creates plain
 * directories with File.mkdirs. The file move runs as an RxJava Completable on a background
 * scheduler while a progress dialog is updated on the UI thread. The fields callback and
 * folderType carry state from the start methods into the picker and permission callbacks.
 */
package backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.norvezo.tasknotes.PermissionHelper;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.FolderType;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.norvezo.tasknotes.CompletionCallback;
import app.sync.callback.SyncStepCallback;
import dialog.TaskDialog;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import app.rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TaskNotesFolderMigrator {
    /**
     * The "*Path" values are Downloads-relative paths, used in user messages and as the MediaStore
     * RELATIVE_PATH. The "*RelativePath" values are suffixes appended to the public Downloads
     * directory on the pre-Android-10 path. The "*Name" values are compared with
     * DocumentFile.getName to confirm the picked folder.
     */
    private final String taskNotesPath = "Download/Task Notes";
    private final String taskNotesRelativePath = "/Task Notes/";
    private final String taskNotesName = "Task Notes";
    private final String syncPath = "Download/Task Notes/Sync";
    private final String syncRelativePath = "/Task Notes/Sync/";
    private final String syncName = "Sync";
    private final String backupPath = "Download/Task Notes/Backup";
    private final String backupRelativePath = "/Task Notes/Backup/";
    private final String backupName = "Backup";
    private final String restoredPath = "Download/Task Notes/Restored";
    private final String restoredRelativePath = "/Task Notes/Restored/";
    private final String restoredName = "Restored";
    /**
     * These fixed tree URIs are handed to DocumentFile.fromTreeUri, either as the picker's initial
     * location or to look up a folder after creating it. Being constants, they resolve to a usable
     * folder only when the folder sits at exactly that location.
     */
    private final String taskNotesTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTask%20Notes";
    private final String syncTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTask%20Notes%2FSync";
    private final String backupTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTask%20Notes%2FBackup";
    private final String restoredTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTask%20Notes%2FRestored";
    /**
     * The old backup folder is the source of the move in migrateBackupFiles; its tree URI only
     * seeds the picker in showOldBackupDialog.
     */
    private final String oldBackupTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FTaskNotes%20Backup";
    private final String oldBackupPath = "Download/TaskNotes Backup";
    private final String oldBackupRelativePath = "/TaskNotes Backup/";
    private final String oldBackupName = "TaskNotes Backup";

    /**
     * Both launchers are registered in the constructor, because the Activity Result API requires
     * registration before the activity is started. This object must therefore be built while the
     * activity is being created.
     */
    ActivityResultLauncher taskNotesLauncher;
    ActivityResultLauncher backupLauncher;
    /**
     * This field is set only by the first start call that finds it null, so a later call with a
     * different callback does not replace it. The picker and permission handlers always pass this
     * stored callback back into the start methods.
     */
    CompletionCallback callback;
    AppCompatActivity activity;
    /**
     * Remembered so that the picker result and the permission result can rerun
     * startTaskNotesMigration with the same type; it also picks the message in
     * showFolderPermissionDialog.
     */
    FolderType folderType = FolderType.Default;
    /**
     * These three are created by showProgressDialog on the UI thread and read by updateProgress
     * and dismissProgress. They stay null until the first move starts, and both readers check for
     * that.
     */
    TaskDialog progressDialog = null;
    ProgressBar progressBar = null;
    TextView progressText = null;

    /**
     * Picker registration has to happen here and not lazily; see the launcher fields.
     */
    public TaskNotesFolderMigrator(AppCompatActivity activity) {
        this.activity = activity;
        registerTaskNotesPicker();
        registerBackupPicker();
    }

    /**
     * Returns as soon as the Completable is subscribed. The move itself runs on the background
     * scheduler, and progress is reported through the SyncStepCallback.
     */
    public void startMigration(SyncStepCallback callback) {
       subscribeMigration(callback);
    }

    /**
     * Start Backup Migration
     */
    public void startBackupMigration(boolean isRetry, CompletionCallback callback) {
        // Permission is checked with request code 94. If the check returns false, nothing more
        // happens here; onRequestPermissionsResult routes a result with code 94 back into this
        // method with isRetry false.
        try {
            if (this.callback == null) {
                this.callback = callback;
            }
            if(PermissionHelper.checkStoragePermission(activity,94)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later, done is reported only when the stored old-backup
                    // URI checks out. Otherwise checkOldBackupFolder may show the picker dialog,
                    // and the picker handler calls back in with isRetry true.
                    if (checkOldBackupFolder(isRetry)) {
                        // This notifies the callback passed in. It can differ from the stored
                        // field when the field was already set by an earlier call.
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                } else {
                    // Without scoped storage no picker is needed: the directory is created
                    // directly and done is reported right after.
                    createLegacyBackupFolder();
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Start Tasknotes Migration
     */
    public void startTaskNotesMigration(FolderType folderType, boolean isRetry, CompletionCallback callback) {
        // Same flow as startBackupMigration, but it uses request code 92 and ensures the root
        // folder and its three subfolders instead of the old backup folder.
        try {
            if (this.callback == null) {
                this.callback = callback;
            }
            // Unlike callback, folderType is overwritten on every call, so the latest caller's
            // type drives the dialog message and the retries.
            this.folderType = folderType;
            if(PermissionHelper.checkStoragePermission(activity,92)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // ensureTaskNotesFolder returns true only for a writable directory named
                    // taskNotesName. It has already created any missing subfolders by the time
                    // done is reported.
                    if (ensureTaskNotesFolder(folderType, isRetry)) {
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                } else {
                    // On older versions the four directories are made with mkdirs and done is
                    // reported unconditionally.
                    createLegacyFolders();
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * register Tasknotes Folder
     */
    private void registerTaskNotesPicker() {
        // The handler saves the URI only for a writable directory named taskNotesName, and it
        // creates the subfolders right away. Whatever was picked, it then reruns
        // startTaskNotesMigration with isRetry true. That rerun reports done if the stored URI now
        // checks out, or ends quietly without showing the dialog again.
        taskNotesLauncher = this.activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            final Intent data = result.getData();
                            // A cancelled picker returns before the retry, so the stored callback
                            // is never notified in that case.
                            if (result.getResultCode() != Activity.RESULT_OK) {
                                return;
                            }
                            if (data != null) {
                                Uri treeUri = data.getData();
                                Utility.grantUriAccess(activity, treeUri);
                                DocumentFile doc2 = DocumentFile.fromTreeUri(activity, treeUri);
                                if (doc2 != null && doc2.exists() && doc2.isDirectory()) {
                                    if (doc2.canWrite()) {
                                        String displayName = doc2.getName();
                                        // For example, picking a folder named "Sync" shows the
                                        // toast and saves nothing. The retry then finds no valid
                                        // stored URI and ends without calling onDone.
                                        if (displayName.equals(taskNotesName)) {
                                            PermissionHelper.saveTaskNotesFolderUri(activity, treeUri.toString());
                                            createSubfolders(doc2);
                                        } else {
                                            Toast.makeText(activity, String.format("%s - %s %s ", activity.getString(R.string.common_uri), activity.getString(R.string.error_invalid_folder), taskNotesPath), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            startTaskNotesMigration(folderType, true, callback);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                }
        );
    }

    /**
     * register Backup Folder
     */
    private void registerBackupPicker() {
        // Mirrors registerTaskNotesPicker for the old backup folder, except that it saves the URI
        // under the old-backup key and creates no subfolders.
        backupLauncher = this.activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            final Intent data = result.getData();
                            if (result.getResultCode() != Activity.RESULT_OK) {
                                return;
                            }
                            if (data != null) {
                                Uri treeUri = data.getData();
                                Utility.grantUriAccess(activity, treeUri);
                                DocumentFile doc2 = DocumentFile.fromTreeUri(activity, treeUri);

                                if (doc2 != null && doc2.exists() && doc2.isDirectory()) {
                                    if (doc2.canWrite()) {
                                        String displayName = doc2.getName();
                                        // Only a folder whose display name equals oldBackupName is
                                        // accepted. Any other choice leaves the stored URI as it
                                        // was and shows a toast naming oldBackupPath.
                                        if (displayName.equals(oldBackupName)) {
                                            PermissionHelper.saveOldBackupFolderUri(activity, treeUri.toString());
                                        } else {
                                            Toast.makeText(activity, String.format("%s - %s %s ", activity.getString(R.string.common_uri), activity.getString(R.string.error_invalid_folder), oldBackupPath), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            // Rerunning with isRetry true means a still-invalid folder ends the
                            // round instead of reopening the dialog.
                            startBackupMigration(true, callback);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }

                    }
                }
        );
    }

    /**
     * Write a text file for Android10+
     * @param folder folder to write the file into
     */
    public void writeReadMe(DocumentFile folder,String FileName, String text) {
        // Nothing is written when the folder is null or not a directory, or when a file with that
        // name already exists. An existing note is therefore never overwritten, and repeated
        // migrations add no duplicates.
        try {
            if (folder == null || !folder.isDirectory()) {
                return;
            }
            if (folder.findFile(FileName) != null) {
                return;
            }
            // The file is created through the document provider with a text/plain MIME type; a
            // null result skips the write.
            DocumentFile readmeFile = folder.createFile("text/plain", FileName);
            if (readmeFile != null) {
                final ContentResolver resolver = activity.getContentResolver();
                // Open an output stream to the file
                try (OutputStream outputStream = resolver.openOutputStream(readmeFile.getUri())) {
                    if (outputStream != null) {
                        // getBytes() encodes with the platform default charset.
                        outputStream.write((text).getBytes());
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * write a text file for Android9-
     * @param folder folder to write the file into
     */
    public void writeLegacyReadMe(File folder,String FileName,String text) {
        // Same rules as writeReadMe but through java.io.File, for storage reached by path on
        // Android 9 and older.
        try {
            if (folder == null || !folder.isDirectory()) {
                return;
            }
            File readmeFile = new File(folder, FileName);
            if (readmeFile.exists()) {
                return;
            }
            // Open an output stream to the file
            try {
                FileOutputStream outputStream = new FileOutputStream(readmeFile);
                outputStream.write((text).getBytes());
                outputStream.close();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * creates the Sync, Backup and Restored subfolders if they are missing
     *
     * @param folder the Task Notes folder
     */
    public void createSubfolders(DocumentFile folder) {
        // Each subfolder is created only when findFile finds no child with that name, so calling
        // this repeatedly creates nothing twice. A null folder does nothing.
        try {
            if (folder != null && folder.findFile("Sync") == null) {
                createFolderAndSaveUri(folder, "Sync", syncPath, syncRelativePath, syncTreeUri);
            }
            if (folder != null && folder.findFile("Backup") == null) {
                createFolderAndSaveUri(folder, "Backup", backupPath, backupRelativePath, backupTreeUri);
            }
            if (folder != null && folder.findFile("Restored") == null) {
                createFolderAndSaveUri(folder, "Restored", restoredPath, restoredRelativePath, restoredTreeUri);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Ensure Task Notes Folder Exists
     * @param isRetry if true, the user is not asked to pick the folder again
     * @return true if the folder is accessible
     */
    private boolean ensureTaskNotesFolder(FolderType folderType, Boolean isRetry) {
        // Returns true only when the stored tree URI resolves to an existing, writable directory
        // named taskNotesName. A stored URI that resolves to a directory with any other name is
        // cleared, so it is not trusted again.
        boolean retval = false;
        try {
            if(PermissionHelper.hasTaskNotesFolderUri(activity)) {
                String uriString = PermissionHelper.getTaskNotesFolderUri(activity);
                Uri treeUri = Uri.parse(uriString);
                Utility.grantUriAccess(activity, treeUri);
                DocumentFile doc = DocumentFile.fromTreeUri(activity, treeUri);
                if (doc != null && doc.exists() && doc.isDirectory()) {
                    if (doc.canWrite()) {
                        String displayName = doc.getName();
                        if (displayName.equals(taskNotesName)) {
                            retval = true;
                            // Subfolder creation runs on every successful check, which repairs a
                            // Sync, Backup or Restored folder that was deleted since the last run.
                            Utility.grantUriAccess(activity, treeUri);
                            createSubfolders(doc);
                        } else {
                            retval = false;
                            PermissionHelper.clearTaskNotesFolderUri(activity);

                        }
                    }
                }
            }
            // With isRetry true, a failed check returns false right away; this is what ends the
            // picker-and-retry loop after one prompt.
            if (!retval) {
                // If no save location, prompt the user to select a location using the file picker
                if (isRetry) {
                    return retval;
                }
                // Inserting and then deleting a MediaStore Downloads entry under this relative
                // path makes the folder exist on disk, so the picker has that location to open.
                // Passing null for the parent and the folder name skips the SAF subfolder step in
                // createDownloadFile.
                this.createPlaceholderFile("Download/Task Notes",null, null);
                this.showFolderPermissionDialog(folderType);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return retval;
    }

    /**
     * Ensure Old Backup Folder Exists
     */
    private boolean checkOldBackupFolder(Boolean isRetry) {
        // Same check as ensureTaskNotesFolder, applied to the old backup folder. Here a stored URI
        // with the wrong name is not cleared, and no placeholder file is created before the
        // dialog.
        boolean retval = false;
        try {
            boolean settingsExist= PermissionHelper.hasOldBackupFolderUri(activity);
            if (settingsExist) {
                String uriString = PermissionHelper.getOldBackupFolderUri(activity);
                Uri treeUri = Uri.parse(uriString);
                Utility.grantUriAccess(activity,treeUri);
                DocumentFile doc = DocumentFile.fromTreeUri(activity, treeUri);
                // All five conditions must hold. A missing, read-only or renamed folder leaves
                // retval false and leads to the dialog on a first attempt.
                if (doc != null && doc.exists() && doc.isDirectory() && doc.canWrite() && doc.getName().equals(oldBackupName)) {
                        retval = true;
                        Utility.grantUriAccess(activity, treeUri);
                }
            }
            if (!retval) {
                // If no save location, prompt the user to select a location using the file picker
                if (isRetry) {
                    return retval;
                } else {
                    this.showOldBackupDialog();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return retval;
    }

    /**
     * Create an empty temp file
     * @param relativePath destination path relative to the storage root
     */
    private void createPlaceholderFile(String relativePath,DocumentFile parentFolder,String folderName) {
        // Writes a one-byte local file in the app's backup directory and copies it into Downloads
        // at relativePath through createDownloadFile. It then deletes both the local file and the
        // MediaStore copy. The lasting effect is the folder at relativePath, plus the SAF
        // subfolder when a parent and a name are given.
        try {
            String tempFileName = "temp.tmp";
            String tempDir = Utility.getBackupDirectory(activity);
            File tempFile = new File(tempDir, tempFileName);
            // Open an output stream to write to the temporary file
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            try {
                outputStream.write("0".getBytes()); // Write some dummy content to the file
            } finally {
                outputStream.close(); // Close the output stream
            }
            // Ensure the file exists before attempting to copy it
            if (tempFile.exists()) {
                // Copy the temporary file to the Downloads folder using MediaStore
                Uri tempUri = createDownloadFile(parentFolder, activity, tempFile, tempFile.getName(), relativePath,folderName);
                // The local copy is no longer needed once createDownloadFile has copied it into
                // the MediaStore entry.
                tempFile.delete();

                Utility.deleteUri(activity,tempUri);

            }
        }catch (Exception e){
            Utility.handleException(e);
        }
    }

    /**
     * create a file at a relative path
     * @param context The context
     * @param sourceFile The file to save
     * @param fileName The filename to save as
     * @param relativePath The destination path relative to downloads
     */
    private Uri createDownloadFile(DocumentFile folder,Context context, File sourceFile, String fileName, String relativePath,String folderName) {
        // Returns null below Android 10 or on any exception caught by the outer handler. Otherwise
        // it returns the URI of the new Downloads entry. The optional SAF step comes first and has
        // its own catch, so a failure there does not stop the MediaStore insert.
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return uri;
            }
            try {
                // The subfolder is reused when present and created when absent. Its document URI
                // is saved under a key only for the names "Sync", "Backup" and "Restored"; any
                // other name is created but not saved.
                if(folder != null && folderName != null) {
                    DocumentFile savedDocumentFile = folder.findFile(folderName);
                    if (savedDocumentFile == null) {
                        savedDocumentFile = folder.createDirectory(folderName);
                    }
                    Utility.scanMediaFile(context, savedDocumentFile.getUri());
                    Utility.grantUriAccess(context, savedDocumentFile.getUri());
                    // A URI is saved only when the child is a writable directory whose name is
                    // exactly folderName.
                    if (savedDocumentFile.exists() && savedDocumentFile.isDirectory() && savedDocumentFile.canWrite() && savedDocumentFile.getName().equals(folderName)) {
                        if(folderName.equals("Sync")) {
                            PermissionHelper.saveSyncFolderUri(activity, savedDocumentFile.getUri().toString());
                        } else if(folderName.equals("Backup")) {
                            PermissionHelper.saveBackupFolderUri(activity, savedDocumentFile.getUri().toString());
                        } else if(folderName.equals("Restored")) {
                            PermissionHelper.saveRestoredFolderUri(activity, savedDocumentFile.getUri().toString());
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            final ContentResolver resolver = context.getContentResolver();

            ContentValues contentValues = new ContentValues();
            // RELATIVE_PATH decides the directory of the new entry, and MediaStore creates missing
            // directories along that path.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Downloads.TITLE, fileName);
        contentValues.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);

            uri =resolver.insert((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)?null:MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);


            // If the record cannot be created, throw an IOException.
            try {
                // A null insert result throws into the catch below. Since uri is null there,
                // nothing is deleted, the exception is rethrown, and the outer catch returns null.
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                // Now that we have an empty file, copy the contents of the source file to the new file.
                try {
                    // Copy or scan failures are logged but not rethrown, so the entry's URI is
                    // still returned. createPlaceholderFile deletes that entry either way.
                    Utility.copyFileToUri(context, sourceFile, uri);
                    Utility.scanMediaFile(context, uri);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } catch (IOException ex) {
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                throw ex;
            }
            Utility.scanMediaFile(context, uri);
            Utility.grantUriAccess(context, uri);
        } catch (Exception ex) {
            Utility.handleException(ex);
            return null;
        }
        return uri;
    }

    /**
     * copy a file
     * @param src existing file
     * @param dst new file
     * @throws IOException
     */
    private  static void copyFile(File src, File dst) throws IOException {
        // A missing source or an error during the copy surfaces as IOException, so the caller
        // keeps the original file.
        if (!src.exists()) {
            // For example, copying a file that was removed after listFiles throws here, before dst
            // is opened, so no empty destination file is created.
            throw new IOException("Source file does not exist: " + src.getPath());
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            // Copies in 8 KB chunks. FileInputStream.read returns -1 at end of stream, which ends
            // the loop.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception ex) {
            // Any failure during open, read or write is wrapped in IOException. moveLegacyFiles
            // catches it before its delete call, so the source is kept.
            throw new IOException(ex);
        }
        finally {
            // Ensure streams are closed
            if (inputStream != null) {
                // Each stream is closed in its own try, so a failure closing the input does not
                // skip closing the output.
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }
    }

    /**
     * move all files from old backup to new backup using SAF apis
     *
     * @param legacyFiles files in the old backup folder
     * @param destDocumentFile the new backup folder
     */
    private void moveDocumentFiles(DocumentFile[] legacyFiles, DocumentFile destDocumentFile) {
        // Each file is moved in its own try, so one failed move does not stop the rest. The
        // counter i counts files handled: with three files the bar goes 1, 2, 3 out of a max of 3.
        try {
            showProgressDialog(legacyFiles.length);
            int i = 0;
            for (DocumentFile file : legacyFiles) {
                i++;
                String filen = file.getName();
                try {
                    // Move the file from source to dest folder
                    moveDocument(activity, file, destDocumentFile);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                updateProgress(i, filen);
            }
            // The migrated flag is set after the loop even when some individual moves failed; the
            // check only avoids writing it twice.
            if (!PermissionHelper.isBackupMigrated(activity)) {
                PermissionHelper.setBackupMigrated(activity);
            }
            dismissProgress();
        } catch (Exception ex) {
            Utility.handleException(ex);
            // The dialog is also dismissed on an unexpected failure, so it never stays on screen
            // with its cancel option disabled.
            dismissProgress();
        }
    }

    /**
     * mover all files from old backup to new backup using legacy approch
     *
     * @param legacyFiles files in the old backup folder
     * @param destFolder the new backup folder
     * @param callback notified when moving starts
     */
    private void moveLegacyFiles(File[] legacyFiles, File destFolder, SyncStepCallback callback) {
        // migrateBackupFiles passes null here because it calls onStart itself, which avoids a
        // second onStart.
        try {
            if (callback != null) {
                callback.onStart();
            }
            showProgressDialog(legacyFiles.length);
            int i = 0;
            for (File file : legacyFiles) {
                i++;
                String filen = file.getName();
                File destFile = new File(destFolder, file.getName());
                // Move the file from source to dest folder
                if (!file.renameTo(destFile)) {
                    try {
                        // If renameTo fails, try copying the file manually
                        copyFile(file, destFile);
                        // Then delete the original file
                        file.delete();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
                // Progress advances even for files whose move failed, so the bar always reaches
                // the file count.
                updateProgress(i, filen);
            }
            if (!PermissionHelper.isBackupMigrated(activity)) {
                PermissionHelper.setBackupMigrated(activity);
            }
            dismissProgress();
        } catch (Exception ex) {
            Utility.handleException(ex);
            dismissProgress();
        }
    }

    /**
     * Moves a document into another folder (Android 10+ only)
     *
     * @param sourceDocumentFile the document to move
     * @param destDocFile the destination folder
     */
    private void moveDocument(Context context, DocumentFile sourceDocumentFile, DocumentFile destDocFile) {
        // DocumentsContract.moveDocument needs the source's parent document URI as well as the
        // target folder. The parent is taken from getParentFile of a tree-based DocumentFile.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri sourceDocumentUri = sourceDocumentFile.getUri(); // Get the Uri of the source DocumentFile
                Uri destDocumentUri = destDocFile.getUri();
                Uri sourceParentUri = sourceDocumentFile.getParentFile().getUri();

                Uri destinationUri = DocumentsContract.moveDocument(context.getContentResolver(),
                        sourceDocumentUri, sourceParentUri, destDocumentUri);

                // The move result is logged only when a URI comes back; exceptions from the
                // provider go to handleException.
                if (destinationUri != null) {
                    Log.e("FileMove", "File moved successfully: " + destinationUri.toString());
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgress() {
        // The dialog is touched through runOnUiThread because callers run on the background
        // scheduler. The bar is filled to its max and the text set to the migrated message just
        // before dismissing. Nothing happens if the dialog isn't showing.
        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            if(progressBar != null && progressText != null) {
                                progressBar.setProgress(progressBar.getMax());
                                progressText.setText(activity.getString(R.string.common_migrated));
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * update progress dialog
     * @param i number of files processed so far
     * @param filen name of the current file
     */
    private void updateProgress(final int i, final String filen) {
        // i and filen are final so the anonymous Runnable can capture them. Calls from the
        // background thread are queued behind the Runnable posted by showProgressDialog, so
        // updates reach the views after they exist.
        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            if(progressBar != null && progressText != null) {
                                progressBar.setProgress(i);
                                progressText.setText(filen);
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Show progress dialog while moving files
     * @param length number of files to move
     */
    private void showProgressDialog(final int length) {
        // A new dialog is built on every call and replaces the fields. Cancel on touch and on back
        // are both disabled, so only dismissProgress closes it.
        try {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog = new TaskDialog(activity);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);

                        try {
                            // If the layout fails to load, the following findViewById calls give
                            // null and the next call throws. The catch below then logs it, and no
                            // dialog is shown.
                            progressDialog.setContentView(R.layout.file_scan_dialog);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }

                        TextView msgView = progressDialog.findViewById(R.id.MsgView);
                        // The message names oldBackupPath as the source and backupPath as the
                        // target, built from localized strings.
                        msgView.setText(String.format("%s %s '%s' %s '%s'. %s", activity.getString(R.string.sync_preparing), activity.getString(R.string.common_moving).toLowerCase(), oldBackupPath,activity.getString(R.string.setup_to).toLowerCase(), backupPath,activity.getString(R.string.common_togo)));
                        progressBar = progressDialog.findViewById(R.id.progressBar);
                        progressText = progressDialog.findViewById(R.id.progressText);
                        // Setting max to the file count makes updateProgress(i, ...) show i of
                        // length.
                        progressBar.setMax(length);
                        progressDialog.show();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * asks the user for access to the old 'Download/TaskNotes Backup' folder
     */
    private void showOldBackupDialog() {

        // Show the folder selection dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // The negative button does nothing, so no callback fires and no retry happens in that
        // case.
        builder.setTitle(activity.getString(R.string.common_permission));
        builder.setMessage("'" + oldBackupPath + "' " + activity.getString(R.string.backup_pickfolder2));
        builder.setNegativeButton(activity.getString(R.string.common_vetoer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(activity.getString(R.string.common_acceptacion), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open the file picker to allow the user to choose the folder
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The picker is opened with ACTION_OPEN_DOCUMENT_TREE. Its result goes to the
                // backupLauncher handler registered in registerBackupPicker.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);


                try {
                    // On Android 10 and later the picker starts at the fixed old-backup tree URI.
                    // A failure building that extra is logged, and the picker still opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri uri = Uri.parse(oldBackupTreeUri);
                        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(activity, uri);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, fromTreeUri.getUri());
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                // EXTRA_TITLE to specify a custom title
                intent.putExtra(Intent.EXTRA_TITLE, String.format("%s %s", activity.getString(R.string.common_chooser), oldBackupPath));
                backupLauncher.launch(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * send the user to task notes folder to pick a alternative folder
     * @param folderType selects the dialog message
     */
    private void showFolderPermissionDialog(FolderType folderType) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(R.string.common_permission));

        String message = null;
        // Sync gets backup_pickfolder3; BackupAndRestore, Default and any other value get
        // backup_pickfolder1.
        switch (folderType) {
            case Sync:
                message = "'" + taskNotesPath + "' " + activity.getString(R.string.backup_pickfolder3);
                 break;
            case BackupAndRestore:
                message = "'" + taskNotesPath + "' " +  activity.getString(R.string.backup_pickfolder1);
                break;
            case Default:
            default:
                message = "'" + taskNotesPath + "' " +  activity.getString(R.string.backup_pickfolder1);
                break;
        }

        builder.setMessage(message);
        builder.setNegativeButton(activity.getString(R.string.common_vetoer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The positive button opens the tree picker at the fixed root-folder URI. The chosen
        // folder is handled by taskNotesLauncher, which validates it and retries.
        builder.setPositiveButton(activity.getString(R.string.common_acceptacion), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open the file picker to allow the user to choose the folder
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);


                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri uri = Uri.parse(taskNotesTreeUri);
                        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(activity, uri);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, fromTreeUri.getUri());
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                // EXTRA_TITLE to specify a custom title
                intent.putExtra(Intent.EXTRA_TITLE, String.format("%s %s", activity.getString(R.string.common_chooser), taskNotesPath));
                taskNotesLauncher.launch(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * create the Task Notes folder and its Sync, Backup and Restored subfolders in the Downloads directory
     */
    private void createLegacyFolders() {
        // mkdirs creates missing parents, so each step works even if an earlier one was skipped,
        // and existing folders are left untouched. The four paths match taskNotesRelativePath,
        // syncRelativePath, backupRelativePath and restoredRelativePath.
        try {
            String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Task Notes/";
            File taskNotesFolder = new File(filepath);
            if (!taskNotesFolder.exists()) {
                taskNotesFolder.mkdirs();
            }

            filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Task Notes/Sync/";
            taskNotesFolder = new File(filepath);
            if (!taskNotesFolder.exists()) {
                taskNotesFolder.mkdirs();
            }
            filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Task Notes/Backup/";
            taskNotesFolder = new File(filepath);
            if (!taskNotesFolder.exists()) {
                taskNotesFolder.mkdirs();
            }
            filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Task Notes/Restored/";
            taskNotesFolder = new File(filepath);
            if (!taskNotesFolder.exists()) {
                taskNotesFolder.mkdirs();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * create a backup folder called TaskNotes Backup at Downloads Directory
     */
    private void createLegacyBackupFolder() {
        // The old backup location is created on older versions so that migrateBackupFiles finds
        // the source directory it requires.
        try {
            String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/TaskNotes Backup/";
            File taskNotesFolder = new File(filepath);
            if (!taskNotesFolder.exists()) {
                taskNotesFolder.mkdirs();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * @param documentFile the Task Notes folder
     * @param folder       Name of Folder
     */
    private void createFolderAndSaveUri(DocumentFile documentFile, String folder, String absRelativePath, String relRelativePath, String treeUriString) {
        // The placeholder step creates the subfolder through SAF and saves its document URI. Then,
        // if the fixed tree URI resolves to a writable directory with the same name, that tree URI
        // overwrites the saved value, so the fixed URI wins whenever it is usable.
        try {
                createPlaceholderFile(absRelativePath,documentFile,folder);
                // Save the URI of the created folder
                Uri newFolderUri = Uri.parse(treeUriString);
                Utility.grantUriAccess(activity, newFolderUri);
                DocumentFile folderFile = DocumentFile.fromTreeUri(activity, newFolderUri);
                if (folderFile != null && folderFile.exists() && folderFile.isDirectory() && folderFile.canWrite() && folderFile.getName().equals(folder)) {
                    // Only these three names map to a stored key; any other name is checked but
                    // not saved.
                    if(folder.equals("Sync")) {
                        PermissionHelper.saveSyncFolderUri(activity,newFolderUri.toString());
                    } else if(folder.equals("Backup")) {
                        PermissionHelper.saveBackupFolderUri(activity,newFolderUri.toString());
                    } else if(folder.equals("Restored")) {
                        PermissionHelper.saveRestoredFolderUri(activity,newFolderUri.toString());
                    }
                }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Handle permission request result
     *
     * @param requestCode the request code
     * @param permissions the requested permissions
     * @param grantResults the grant results
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The activity must forward its own permission result here for the retry to happen. Code
        // 94 restarts the backup flow and code 92 restarts the root-folder flow with the stored
        // folderType, both with isRetry false. Other codes are ignored.
        switch (requestCode) {
            case 94: {//backup
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults != null && grantResults.length > 0 && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                        // grantResults is empty when the request was cancelled; that case is
                        // treated as a denial and shows the error toast.
                        startBackupMigration(false,callback);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.error_permission), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
            break;
            case 92: {//TaskNotes
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults != null && grantResults.length > 0 && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                        startTaskNotesMigration(folderType,false,callback);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.error_permission), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
            break;
            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

    /**
     * Work is subscribed on the app's background scheduler and results are observed on the main
     * thread. The observer disposes itself on completion or error. Returns null only if building
     * the chain throws.
     */
    private Disposable subscribeMigration(SyncStepCallback callback) {
        try {
            return (Disposable) createMigrationObservable(callback)
                    .subscribeOn(Schedulers.getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            dispose();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dispose();
                        }
                    });
        }catch (Exception ex){
            Utility.handleException(ex);
            return null;
        }
    }

    /**
     * Completable.create defers migrateBackupFiles until subscription. With two subscribeOn calls,
     * RxJava uses the one nearest the source.
     */
    private Completable createMigrationObservable(final SyncStepCallback callback) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    migrateBackupFiles(callback);
                    // migrateBackupFiles catches its own exceptions and reports them through
                    // callback.onCancel, so this onComplete is reached after failed moves as well.
                    emitter.onComplete();
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.getScheduler());
    }

    /**
     * Reports its outcome through the callback: onStart then onFinish when files were moved, and
     * onCancel when there was nothing to move or a folder was unusable. Below Android 10 it works
     * with plain paths under Downloads. From Android 10 it needs both stored tree URIs, which are
     * saved by the two picker flows.
     */
    private void migrateBackupFiles(SyncStepCallback callback) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String oldDownloadFilesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + oldBackupRelativePath;
                String downloadFilesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + backupRelativePath;

                File oldfolder = new File(oldDownloadFilesPath);
                File folder = new File(downloadFilesPath);
                // A missing source throws into the outer catch, which reports onCancel.
                if (!oldfolder.exists() || !oldfolder.isDirectory()) {
                    throw new IllegalArgumentException("Source folder does not exist or is not a directory");
                }
                if (!folder.exists()) {
                    if (!folder.mkdirs()) {
                        throw new Exception("Failed to create destination folder");
                    }
                }
                // The list copy allows the readme note from an earlier run to be dropped without
                // changing the original array.
                File[] fil=oldfolder.listFiles();
                // Create a list from the array of files
                List<File> fileList = new ArrayList<>(Arrays.asList(fil));
                // Remove specific file from the list
                Iterator<File> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    String fileName = file.getName();
                    // The note is skipped so it stays in the old folder. The loop stops at the
                    // first match, since a directory holds one entry per name.
                    if (fileName != null && fileName.equals("Backup Files Moved - Read Me.txt")) {
                      iterator.remove(); // Remove the matched file
                      break;
                    }
                }
                 // Convert the list back to an array
                File[] filea = fileList.toArray(new File[0]);

                if (filea != null && filea.length > 0) {
                    // For example, an old folder holding the note plus a single file named
                    // common_newbackup with ".bak" leaves one entry after filtering. The method
                    // then returns without calling any callback method and moves nothing.
                    if(filea.length == 1 && filea[0].getName().equals(activity.getString(R.string.common_newbackup) + ".bak")) {
                        return ;
                    }

                    // The note goes into the old folder before the move; writeLegacyReadMe skips
                    // it if it is already there.
                    writeLegacyReadMe(oldfolder,"Backup Files Moved - Read Me.txt","For better and more organized backup file management, backup files are moved from the folder 'Download\\TaskNotes Backup' to the folder 'Download\\Task Notes\\Backup'.");

                    if (callback != null) {
                        callback.onStart();
                    }

                    moveLegacyFiles(filea, folder, null);
                    if (callback != null) {
                        callback.onFinish();
                    }
                } else {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            } else {
                // If either flow has not saved its URI, the migration is cancelled before touching
                // any folder.
                if (!PermissionHelper.hasTaskNotesFolderUri(activity) || !PermissionHelper.hasOldBackupFolderUri(activity)) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                } else {
                    String bkpString = PermissionHelper.getOldBackupFolderUri(activity);
                    DocumentFile destDocumentFile = null;

                    DocumentFile oldBkpFolderDocFile = DocumentFile.fromTreeUri(activity,Uri.parse(bkpString));
                    Utility.grantUriAccess(activity,oldBkpFolderDocFile.getUri());
                    DocumentFile[] legacyFiles = null;
                    boolean oldBkpExists = false;
                    // The old folder is used only if it passes the same checks as in
                    // checkOldBackupFolder and still holds at least one file besides the note.
                    if (oldBkpFolderDocFile.exists() && oldBkpFolderDocFile.isDirectory() && oldBkpFolderDocFile.canWrite() && oldBkpFolderDocFile.getName().equals(oldBackupName)) {
                        legacyFiles = oldBkpFolderDocFile.listFiles();

                        // Create a list from the array of files
                        List<DocumentFile> fileList = new ArrayList<>(Arrays.asList(legacyFiles));
                        // Remove specific file from the list
                        Iterator<DocumentFile> iterator = fileList.iterator();
                        while (iterator.hasNext()) {
                            DocumentFile file = iterator.next();
                            String fileName = file.getName();
                            if (fileName != null && fileName.equals("Backup Files Moved - Read Me.txt")) {
                                iterator.remove(); // Remove the matched file
                                break;
                            }
                        }
                        // Convert the list back to an array
                        legacyFiles = fileList.toArray(new DocumentFile[0]);

                        if (legacyFiles != null && legacyFiles.length > 0) {
                           oldBkpExists = true;
                        }
                    }

                    // The root URI reuses the bkpString variable. Backup is found by name under
                    // it; if that child is missing, the null makes the next call throw, and the
                    // outer catch reports onCancel.
                    bkpString = PermissionHelper.getTaskNotesFolderUri(activity);
                    DocumentFile docFile = DocumentFile.fromTreeUri(activity,Uri.parse(bkpString));
                    docFile = docFile.findFile(backupName);
                    Utility.grantUriAccess(activity,docFile.getUri());
                    boolean newBkpExists = false;
                    if (docFile.exists() && docFile.isDirectory() && docFile.canWrite() && docFile.getName().equals(backupName)) {
                        destDocumentFile = docFile;
                        newBkpExists = true;
                    }

                    // Both folders must be usable; otherwise nothing is written or moved.
                    if (!oldBkpExists || !newBkpExists) {//old or new not availabe
                        if (callback != null) {
                            callback.onCancel();
                        }
                    } else {
                        // As in the older-version branch, the note is placed in the old folder
                        // before the files leave it.
                        writeReadMe(oldBkpFolderDocFile,"Backup Files Moved - Read Me.txt", "For better and more organized backup file management, backup files are moved from the folder 'Download\\TaskNotes Backup' to the folder 'Download\\Task Notes\\Backup'.");

                        if (callback != null) {
                            callback.onStart();
                        }
                        moveDocumentFiles(legacyFiles, destDocumentFile);
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception in either branch, including the deliberate throws above, ends as a
            // logged error and onCancel.
            Utility.handleException(ex);
            //show error
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

}
