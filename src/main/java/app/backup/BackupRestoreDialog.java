/*
 * Runs the backup and restore screens. A dialog writes a backup in one of two forms: a plain .bak
 * through BackupManager.backupAs, or a zip built from the database backup, the chosen attachment
 * files and a CSV index through performBackup. While the zip form is chosen, each change to the
 * category boxes, the limit switch or the limit field re-queries counts through
 * RxWrappers.buildNoteFilter off the main thread, and the chosen records are stored in
 * selectedItems for performBackup to read. The view fields and resultListener are set by
 * showBackupDialog, so refreshCounts and the zip callback depend on it having run first. Restoring
 * a .zip runs RestoreTask, optionally AttachmentRestoreTask and a note refresh, deletes temporary
 * files, and ends in onRestoreFinished.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AdBannerHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.rx.schedulers.Schedulers;
import app.tasknotes.rx.TaskRunner;
import kotlin.io.FilesKt;
import app.tasknotes.rx.RxWrappers;

import com.norvezo.tasknotes.AttachmentRestoreTask;
import com.norvezo.tasknotes.BackupManager;
import com.norvezo.tasknotes.BackupZipTask;
import com.norvezo.tasknotes.MethodResultRestore;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.RestoreTask;
import com.norvezo.tasknotes.ScheduleEntry;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dialog.TaskDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

/**
 * One instance serves both the backup dialog and the restore sheet for its activity; the view
 * fields always point at the most recently built backup dialog.
 */
public class BackupRestoreDialog {

    /**
     * Host activity used for strings, toasts, UI-thread posts and the backup directory. In
     * performBackup a Context parameter with the same name shadows it, so the field is reached
     * there as this.activity.
     */
    AppCompatActivity activity;

    /**
     * Category filters and the limit switch, assigned in showBackupDialog; refreshCounts reads all
     * five, so it needs that dialog to have been built.
     */
    CheckBox checkBoxA, checkBoxB, checkBoxC, checkBoxD, limitCheck;
    /**
     * Labels rewritten by each successful count query; storageLabel is set once when the dialog
     * opens.
     */
    TextView noteCountLabel, fileCountLabel, imageCountLabel, audioCountLabel, selectedSizeLabel, storageLabel;
    ProgressBar progressBar;
    EditText limitInput;
    /**
     * Set by showBackupDialog and called, on the UI thread, from the zip task's success callback;
     * null means no one is notified of a zip result.
     */
    BackupResultListener resultListener = null;

    /**
     * Raw list replaced by every successful count query with that summary's selected records;
     * performBackup casts its elements to AttachmentRecord. It stays null until the first query
     * succeeds.
     */
    ArrayList selectedItems = null;

    public BackupRestoreDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Executes the backup process for the selected attachments.
     *
     * This method collects and prepares attachment metadata and performs file zipping for backup.
     * It also generates a corresponding CSV log of the attached files.
     *
     * @param backupFile The name of the backup file to be created.
     * @param activity The context from which the backup is initiated.
     * @param selectedItems A list of selected attachment items to be backed up.
     * @param encrypt Whether or not the backup is encrypted.
     */
    final BackupRestoreMethodResult performBackup(Dialog dlgAttachmentBackup, ProgressBar backupProgress, TextView progressMessage, String backupFile,
                                      Context activity, ArrayList selectedItems, final boolean encrypt) {
        // Returned as soon as the zip task has been started, so success here covers only the
        // database step; the zip's own outcome arrives later through the callback.
        BackupRestoreMethodResult result = new BackupRestoreMethodResult();
        try
        {
            // Uses the activity field rather than the Context parameter; if the folder is not
            // writable, a notice is shown and the zip step never starts.
            File localFolder = new File(Utility.getBackupDirectory(this.activity));
            if (!localFolder.canWrite()) {
                Toast.makeText(activity, this.activity.getString(R.string.restore_permission_notice), Toast.LENGTH_LONG).show();
                return result;
            }

            // The database backup comes first; when it fails, its result is returned as it is and
            // no attachment is read or packed.
            result = BackupManager.createBackup(backupFile, activity, encrypt);


            if (result.success) {
                // Collects one CSV row per processed record: id, path inside the archive (or
                // File_Not_Found), display name and full URI, joined by Utility.csvSeparator and
                // ended by the system line separator.
                String csvOutput = "";
                // Prepare attachments
                ArrayList<String> listFiles = new ArrayList<>();
                // listFiles and listRenamedFiles are parallel: they are only appended together, so
                // a URI at index i in listFiles has its archive path at index i in
                // listRenamedFiles, and nIndex from one list indexes the other.
                ArrayList<String> listRenamedFiles = new ArrayList<>();

                for (TaskNotesDatabase.AttachmentRecord n :
                         ((ArrayList<TaskNotesDatabase.AttachmentRecord>) selectedItems)) {

                    // Type 5 records are skipped here, just as collectSummary leaves them out of
                    // every count.
                    if (n.attachmentType != 5)
                    {
                        Uri uri = Uri.parse(n.attachmentUriFull);

                        // Access to the URI is requested before its metadata is read, because
                        // readMediaMetadata opens it.
                        Utility.grantUriAccess(activity, uri);

                        UploadItem uploadItem = MediaUploadHelper.readMediaMetadata(this.activity, uri, n.attachmentId, n.attachmentType, n.attachmentUriFull);

                        // Prefers the name reported by the media metadata; a null or blank name
                        // falls back to the name stored in the record.
                        String attachmentName = uploadItem.displayName;
                        if (attachmentName == null || attachmentName.trim().length() == 0) {
                            attachmentName = n.attachmentName;
                        }

                        // Returns -1 for a new URI; the value is only used in the else branch,
                        // where the URI is already listed and the index is therefore valid.
                        int nIndex = listFiles.indexOf(n.attachmentUriFull);

                        if (!listFiles.contains(n.attachmentUriFull))
                        {
                            // A missing file still gets a CSV row marked File_Not_Found but is not
                            // added to either list, so a later record with the same missing URI
                            // lands here again and gets its own row.
                            if (uploadItem.exists)
                            {
                                listFiles.add(n.attachmentUriFull);

                                // Two different URIs with the same display name in the same type
                                // folder would collide. Example: records 7 and 9, both named
                                // photo.jpg, in folder F: the first is stored as F/photo.jpg and
                                // the second as F/9_photo.jpg.
                                String fullPath = Utility.folderForType(n.attachmentType) + "/" + attachmentName;
                                String extPath = Utility.folderForType(n.attachmentType) + "/" + n.attachmentId.toString() + "_" + attachmentName;

                                // Only the plain path is checked against earlier entries; the
                                // first file to claim a name keeps it, and later ones take the
                                // id-prefixed form.
                                if (listRenamedFiles.contains(fullPath)) {
                                    listRenamedFiles.add(extPath);
                                    csvOutput = String.format("%s%s%s%s%s%s%s%s%s", csvOutput, n.attachmentId.toString(), Utility.csvSeparator, extPath, Utility.csvSeparator, attachmentName, Utility.csvSeparator, n.attachmentUriFull, System.getProperty("line.separator"));
                                } else {
                                    listRenamedFiles.add(fullPath);
                                    csvOutput = String.format("%s%s%s%s%s%s%s%s%s", csvOutput, n.attachmentId.toString(), Utility.csvSeparator, fullPath, Utility.csvSeparator, attachmentName, Utility.csvSeparator, n.attachmentUriFull, System.getProperty("line.separator"));
                                }
                            }
                            else
                            {
                                csvOutput = String.format("%s%s%s%s%s%s%s%s%s", csvOutput, n.attachmentId.toString(), Utility.csvSeparator, "File_Not_Found", Utility.csvSeparator, attachmentName, Utility.csvSeparator, n.attachmentUriFull, System.getProperty("line.separator"));
                            }
                        }
                        else
                        {
                            // A record that shares a URI with an earlier one points at the path
                            // already assigned, so the file is packed once but listed once per
                            // record in the CSV.
                            String renamedAttachment = listRenamedFiles.get(nIndex);
                            csvOutput = String.format("%s%s%s%s%s%s%s%s%s", csvOutput, n.attachmentId.toString(), Utility.csvSeparator, renamedAttachment, Utility.csvSeparator, attachmentName, Utility.csvSeparator, n.attachmentUriFull, System.getProperty("line.separator"));
                        }
                    }
                }

                // The archive receives sources and target names as arrays in matching order,
                // keeping the pairing built above.
                String[] filePaths = listFiles.toArray(new String[listFiles.size()]);
                String[] renamedFilePaths = listRenamedFiles.toArray(new String[listRenamedFiles.size()]);

                final String backupDir = Utility.getBackupDirectory(activity);
                // All three files share the base path. Example: backupFile "notes" gives
                // backupDir+"notes.bak", backupDir+"notes.zip" and backupDir+"notes.csv"; the
                // directory and name are joined by plain concatenation.
                final String bakFile = backupDir  + backupFile;

                final File bakFileObj = new File(String.format("%s.bak", bakFile));


                final String zipFile = String.format("%s.zip", backupDir  + backupFile);

                // write CSV output for new attachment data
                final String csvFile = String.format("%s.csv", bakFile);
                final File csvFileObj = new File(csvFile);

                // The CSV must be on disk before the zip task starts, since the task receives its
                // path. getBytes uses the platform default charset, and the finally block closes
                // the stream even when the write throws.
                FileOutputStream fos = new FileOutputStream(csvFileObj);
                try
                {
                    fos.write(csvOutput.getBytes());
                } finally {
                    fos.close();
                }

                // The task gets the progress views so it can report progress while it runs; the
                // lambda below is its completion callback.
                BackupZipTask task = new BackupZipTask(this.activity,
                    backupDir,
                    backupProgress,
                    progressMessage,
                    filePaths,
                    renamedFilePaths,
                    bakFileObj.getAbsolutePath(),
                    zipFile,
                    csvFileObj.getAbsolutePath(),
                    zipResult -> {
                        // On success the loose .bak and .csv files handed to the task are deleted,
                        // the listener is told, and the backup dialog is closed.
                        if (zipResult.success) {
                            if (bakFileObj.exists()) {
                                bakFileObj.delete();
                            }

                            if (csvFileObj.exists()) {
                                csvFileObj.delete();
                            }

                            // The listener is posted to the UI thread, and anything it throws is
                            // logged so it cannot break the rest of this callback.
                            if (resultListener != null && this.activity != null) {
                                this.activity.runOnUiThread(() -> {
                                    try {
                                        resultListener.onResult(zipResult);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                });
                            }

                            Toast.makeText(activity, BackupRestoreDialog.this.activity.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                            dlgAttachmentBackup.dismiss();
                        }
                        else
                        {
                            // On failure only a toast appears: the dialog stays open and the .bak
                            // and .csv files are left in place.
                            Toast.makeText(activity, Utility.truncateText(zipResult.message), Toast.LENGTH_LONG).show();
                        }
                    });
                task.execute();
            }
        }
        catch (Exception e)
        {
            // Any exception from the steps above, such as an IOException from writing the CSV or a
            // failed cast, turns into a failed result carrying its message.
            Utility.handleException(e);
            result.setStatus(false, e.getMessage());
        }

        return result;
    }

    /**
     * Re-queries category counts and the selected records for the current filter state; it runs on
     * every box toggle and every edit of the limit field while the options are open.
     */
    private void refreshCounts() {
        progressBar.setVisibility(View.VISIBLE);

        // Text that does not parse is logged and leaves 0. Example: "abc" gives 0, and "-3" parses
        // to -3; both then switch the limit off below.
        int recentCount = 0;

        if (limitInput.getText().toString().trim().length() > 0) {
            try {
                recentCount = Integer.parseInt(limitInput.getText().toString().trim());
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        boolean limitEnabled = limitCheck.isChecked();
        // A limit of zero or less is never applied, even when limitCheck is ticked.
        if (recentCount <= 0) {
            limitEnabled = false;
        }

        // Each call gets its own bag, so overlapping queries are independent and each one updates
        // the labels when it finishes, the last to finish winning.
        CompositeDisposable bag = new CompositeDisposable();

        try {
            // The query runs on the app's scheduler and is observed on the main thread, because
            // showSummary touches views.
            RxWrappers.buildNoteFilter(checkBoxA.isChecked(),
                            checkBoxB.isChecked(),
                            checkBoxC.isChecked(),
                            checkBoxD.isChecked(),
                            limitEnabled,
                            recentCount).subscribeOn(Schedulers.getScheduler())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleObserver() {
                                // Replaces selectedItems and fills each label as "(count text,
                                // size label)" from the summary, then hides the spinner.
                                public void showSummary(ScheduleEntry summary) {
                                    selectedItems = summary.selectedNotes;
                                    noteCountLabel.setText(String.format("(%d %s, %s)", summary.notesCount, activity.getString(R.string.storage_title), summary.notesLabel));
                                    fileCountLabel.setText(String.format("(%d %s, %s)", summary.filesCount, activity.getString(R.string.storageExternal_String), summary.filesLabel));
                                    imageCountLabel.setText(String.format("(%d %s, %s)", summary.imagesCount, activity.getString(R.string.music), summary.imagesLabel));
                                    audioCountLabel.setText(String.format("(%d %s, %s)", summary.audioCount, activity.getString(R.string.storage_cloud), summary.audioLabel));
                                    selectedSizeLabel.setText(String.format("(%d %s, %s)", summary.selectedCount, activity.getString(R.string.storage_cloud), summary.selectedLabel));

                                    progressBar.setVisibility(View.INVISIBLE);

                                    // Disposing after success releases this call's subscription;
                                    // each call creates a new bag, so later calls are unaffected.
                                    bag.dispose();
                                }

                                @Override
                                public void onSubscribe(Disposable disposable) {
                                    bag.add(disposable);
                                }

                                @Override
                                public void onSuccess(Object summary) {
                                    showSummary((ScheduleEntry) summary);
                                }

                                @Override
                                public void onError(Throwable t) {
                                }
                            });
        } catch (Exception exTaskWrapper) {
        }
    }

    /**
     * Recomputes the shared attachment quota in Utility against a fixed cap of 20. Example: 14
     * attachments give belowAttachmentLimit true and 6 remaining slots, while 20 or more give
     * false and 0.
     */
    public static void refreshStorageQuota() {
        try {
            Utility.attachmentCount = TaskNotesDatabase.getInstance().new AttachmentRecord().countAttachments(true);

            if (Utility.attachmentCount < 20) {
                Utility.belowAttachmentLimit = true;

                Utility.remainingAttachmentSlots = 20 - Utility.attachmentCount;

                if (Utility.remainingAttachmentSlots < 0) {
                    Utility.remainingAttachmentSlots = 0;
                }
            } else {
                Utility.belowAttachmentLimit = false;
                Utility.remainingAttachmentSlots = 0;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Shows a non-cancelable sheet that restores the given zip. The database is restored first,
     * attachments are restored only when the box is ticked, and temporary files are cleaned up
     * before onRestoreFinished decides what happens next.
     */
    private void showRestoreSheet(AppCompatActivity activity, File restoreFile, final boolean showAfterRestore, final BackupResultListener listener) {
        try {
            BottomSheetDialog restoreSheet = new BottomSheetDialog(activity);
            // Back and outside touches are ignored; the sheet closes only through the close icon
            // or when a restore finishes.
            restoreSheet.setCanceledOnTouchOutside(false);
            restoreSheet.setCancelable(false);


            try {
                restoreSheet.setContentView(R.layout.restore_sheet);
            } catch (Exception e) {
            }

            try {

                if (restoreSheet.getWindow() != null) {
                    restoreSheet.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }


            // Loads the ad slot into the sheet before it is shown.
            AdBannerHelper.initDialogAd(restoreSheet, activity);

            CheckBox checkShowAttachments = restoreSheet.findViewById(R.id.checkShowAttachments);

            ProgressBar progressBar2 = restoreSheet.findViewById(R.id.backupProgress);
            TextView txtProgressMessage = restoreSheet.findViewById(R.id.txtProgressMessage);
            MaterialButton btnRestorePartial = restoreSheet.findViewById(R.id.btnRestorePartialBackup);
            ImageView btnCloseSheet = restoreSheet.findViewById(R.id.btnCloseSheet);

            final MethodResultRestore[] finalResult = {null};

            btnRestorePartial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both controls are disabled at once so a second tap cannot start another
                    // restore while one is running.
                    checkShowAttachments.setEnabled(false);
                    btnRestorePartial.setEnabled(false);

                    File localFolder = new File(Utility.getBackupDirectory(activity));
                    // The restore only starts when the backup folder is writable. excludeFiles is
                    // the inverse of the box, so an unticked box restores the database alone.
                    if (localFolder.canWrite()) {
                        final boolean excludeFiles = !checkShowAttachments.isChecked();

                        new RestoreTask(
                                progressBar2,
                                txtProgressMessage,
                                activity,
                                restoreFile.getName(),
                                excludeFiles,
                                result -> {
                                    finalResult[0] = result;

                                    // A result that is neither an error nor done only shows its
                                    // message; the sheet stays open and nothing is cleaned up.
                                    if (!result.hasError && !result.restoreDone) {
                                        Toast.makeText(activity, Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                                    } else {
                                        // Error results also land in this branch.
                                        // Utility.deleteAllFiles is called only when
                                        // restoreDatabase reports success.
                                        if (BackupManager.restoreDatabase(result.dataFile, activity).success) {
                                            Utility.deleteAllFiles(activity);
                                        }

                                        if (!excludeFiles)
                                        {
                                            // Attachment files are restored next; its callback
                                            // refreshes every note before any temporary file is
                                            // deleted.
                                            new AttachmentRestoreTask(
                                                    progressBar2,
                                                    txtProgressMessage,
                                                    activity,
                                                    result,
                                                    restored -> {
                                                        try {
                                                            CompositeDisposable bag = new CompositeDisposable();
                                                            // Refreshes all notes off the main thread; cleanup,
                                                            // dismissal and the final step happen only in
                                                            // onComplete, so a refresh error leaves the sheet
                                                            // open.
                                                            RxWrappers.refreshAllNotes(false).subscribeOn(Schedulers.getScheduler())
                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                    .subscribe(new CompletableObserver() {

                                                                        @Override
                                                                        public void onSubscribe(Disposable disposable) {
                                                                            bag.add(disposable);
                                                                        }

                                                                        @Override
                                                                        public void onComplete() {
                                                                            bag.dispose();
                                                                            try {
                                                                                // Removes the extracted data file, the backup copy
                                                                                // and the whole restore directory; a failure in the
                                                                                // recursive delete is logged and the rest still
                                                                                // runs.
                                                                                if (result.dataFile.exists()) {
                                                                                    result.dataFile.delete();
                                                                                }
                                                                                if (result.backupFile.exists()) {
                                                                                    result.backupFile.delete();
                                                                                }
                                                                                if (result.restoreDir.exists()) {
                                                                                    try {
                                                                                        // cleanup any temp file
                                                                                        FilesKt.deleteRecursively(result.restoreDir);
                                                                                    } catch (Exception e) {
                                                                                        Utility.handleException(e);
                                                                                    }
                                                                                }
                                                                                restoreSheet.dismiss();

                                                                                // The listener receives null rather than a result,
                                                                                // which marks a restore, as opposed to a backup, to
                                                                                // the caller.
                                                                                if (listener != null) {
                                                                                    try {
                                                                                        activity.runOnUiThread(() -> {
                                                                                            try {
                                                                                                listener.onResult(null);
                                                                                            } catch (Exception e) {
                                                                                                Utility.handleException(e);
                                                                                            }
                                                                                        });
                                                                                    } catch (Exception e) {
                                                                                    }
                                                                                }

                                                                                // Runs after the sheet is closed, because it may
                                                                                // show a prompt or restart the app.
                                                                                onRestoreFinished(result, restoreFile, showAfterRestore, activity, listener);
                                                                            } catch (Exception exTask) {
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onError(Throwable t) {

                                                                        }
                                                                    });
                                                        } catch (Exception exTask) {
                                                        }

                                                    }
                                            ).execute();
                                        } else {
                                            // This branch checks each file for null before
                                            // deleting it, then performs the same cleanup,
                                            // dismissal, notification and final step as the
                                            // attachment branch.
                                            if (result.dataFile != null && result.dataFile.exists()) {
                                                try {
                                                    result.dataFile.delete();
                                                } catch (Exception e) {
                                                    Utility.handleException(e);
                                                }
                                            }
                                            if (result.backupFile != null && result.backupFile.exists()) {
                                                try {
                                                    result.backupFile.delete();
                                                } catch (Exception e) {
                                                    Utility.handleException(e);
                                                }
                                            }
                                            if (result.restoreDir != null && result.restoreDir.exists()) {
                                                try {
                                                    // cleanup any temp file
                                                    FilesKt.deleteRecursively(result.restoreDir);
                                                } catch (Exception e) {
                                                    Utility.handleException(e);
                                                }
                                            }
                                            restoreSheet.dismiss();

                                            if (listener != null) {
                                                try {
                                                    activity.runOnUiThread(() -> {
                                                        try {
                                                            listener.onResult(null);
                                                        } catch (Exception e) {
                                                            Utility.handleException(e);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                }
                                            }

                                            onRestoreFinished(result, restoreFile, showAfterRestore, activity, listener);
                                        }
                                    }
                                }
                        ).execute();
                    }
                }
            });

            // Closing does not stop a restore that is already running; it only dismisses the
            // sheet.
            btnCloseSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreSheet.dismiss();
                }
            });

            restoreSheet.show();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Loads app state again after a restore and then calls Utility.restartApp.
     */
    private void refreshAfterRestore() {
        try {
            ((TaskNotesDatabase.Settings2) TaskNotesDatabase.createInstance().new Settings2().loadAll().get(0)).useFingerprintLock.intValue();
        } catch (Exception e) {
            Utility.handleException(e);
        }
        try {
            // A widget update failure is swallowed so that the restart below still happens.
            TaskRunner.updateWidgetsAsync(activity);
        } catch (Exception e) {
        }

        Utility.restartApp(activity);
    }

    /**
     * Decides what follows a restore. A result that is neither an error nor done shows a toast
     * only when its flag is ERROR. Otherwise, showAfterRestore calls refreshAfterRestore directly,
     * and without it the user is asked about the restore file first.
     */
    final void onRestoreFinished(MethodResultRestore result, File restoreFile, final boolean showAfterRestore, AppCompatActivity activity, final BackupResultListener listener) {
        if (!result.hasError && !result.restoreDone) {
            if (result.resultFlag == MethodResultRestore.ResultFlags.ERROR) {
                Toast.makeText(activity, activity.getString(R.string.restore_failed) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
            }
        } else if (showAfterRestore) {
            refreshAfterRestore();
        } else {
            try {
                // When the restore file is already gone, no prompt appears and refreshAfterRestore
                // is not called.
                if (restoreFile.exists()) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(activity.getString(R.string.restore_full_backup_prompt))
                            .setPositiveButton(activity.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Yes passes the file to BackupFileUtils.publishFile before
                                    // deleting it; No and cancel delete it without publishing. All
                                    // three then call refreshAfterRestore.
                                    BackupFileUtils.publishFile(activity, restoreFile);

                                    restoreFile.delete();

                                    refreshAfterRestore();
                                }
                            }).setNegativeButton(activity.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    restoreFile.delete();

                                    refreshAfterRestore();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restoreFile.delete();

                            refreshAfterRestore();
                        }
                    });
                    // The prompt cannot be dismissed without choosing, so one of the two buttons
                    // always decides the file's fate.
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                    alert.setTitle(activity.getString(R.string.file_delete));
                    alert.show();
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Routes a picked backup file by extension, ignoring case: .bak opens the delete dialog, .zip
     * opens the restore sheet with loadEditView passed on as showAfterRestore, and any other name
     * is ignored.
     */
    public void onFileSelected(File file, boolean loadEditView, BackupResultListener listener) {
        try {
            if (file.getName().toLowerCase().endsWith(".bak")) {
                Utility.showDeleteFileDialog(activity, file, listener);
            } else if (file.getName().toLowerCase().endsWith(".zip")) {
                showRestoreSheet(activity, file, loadEditView, listener);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Builds the backup dialog, binds the filter views to the shared fields and wires the save
     * button. The listener is called with the backup result, immediately for .bak and from the zip
     * callback for .zip.
     */
    public void showBackupDialog(BackupResultListener listener) {

        try {
            // Stored in the field because performBackup's zip callback reads resultListener rather
            // than a parameter.
            resultListener = listener;

            // A one-element array lets the click handler's inner classes write the flag.
            final boolean[] foundIt = {false};

            TaskDialog dlgAttachmentBackup = new TaskDialog(activity);
            dlgAttachmentBackup.setCanceledOnTouchOutside(false);
            dlgAttachmentBackup.setCancelable(false);
            // With requestFocus at the end, this shows the keyboard for the file name field when
            // the dialog opens.
            dlgAttachmentBackup.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            try {
                dlgAttachmentBackup.setContentView(R.layout.backup_task);
            } catch (Exception e) {
            }
            try {
                dlgAttachmentBackup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
            }

            AdBannerHelper.initDialogAd(dlgAttachmentBackup, activity);

            CheckBox checkUseEncryption = dlgAttachmentBackup.findViewById(R.id.checkUseEncryption);
            ProgressBar backupProgress = dlgAttachmentBackup.findViewById(R.id.backupProgress);
            // progressBar is the spinner for count queries; backupProgress, kept local, is the bar
            // the zip task updates.
            progressBar = dlgAttachmentBackup.findViewById(R.id.progressBar);
            TextView progressMessage = dlgAttachmentBackup.findViewById(R.id.txtProgressMessage);

            LinearLayout backupOptions = dlgAttachmentBackup.findViewById(R.id.backupOptions);

            checkBoxA = dlgAttachmentBackup.findViewById(R.id.checkBoxA);
            checkBoxB = dlgAttachmentBackup.findViewById(R.id.checkBoxB);
            checkBoxC = dlgAttachmentBackup.findViewById(R.id.checkBoxC);
            checkBoxD = dlgAttachmentBackup.findViewById(R.id.checkBoxD);

            limitCheck = dlgAttachmentBackup.findViewById(R.id.checkLimit);
            limitInput = dlgAttachmentBackup.findViewById(R.id.txtRecentCount);

            storageLabel = dlgAttachmentBackup.findViewById(R.id.storage_meta);
            storageLabel.setText(Utility.getMegabyteLabel(activity.getApplicationContext()));

            noteCountLabel = dlgAttachmentBackup.findViewById(R.id.txt_items_meta);
            fileCountLabel = dlgAttachmentBackup.findViewById(R.id.file_meta);
            imageCountLabel = dlgAttachmentBackup.findViewById(R.id.img_meta);
            audioCountLabel = dlgAttachmentBackup.findViewById(R.id.audio_meta);

            selectedSizeLabel = dlgAttachmentBackup.findViewById(R.id.backup_meta);

            // This box chooses the backup kind. Checked means a zip with attachments through
            // performBackup, and unchecked means a plain .bak through backupAs. In both cases
            // encryption comes only from Utility.currentSettings.encryptBackupFiles == 1.
            checkUseEncryption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Yes reveals the filter options and runs the first count query, which fills
                    // selectedItems for performBackup.
                    if (isChecked) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setMessage(String.format("%s? %s", activity.getString(R.string.student_number), activity.getString(R.string.backup_attachments_notice)))
                                .setPositiveButton(activity.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        backupOptions.setVisibility(View.VISIBLE);
                                        selectedSizeLabel.setVisibility(View.VISIBLE);

                                        refreshCounts();
                                    }
                                }).setNegativeButton(activity.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unticking re-fires this listener with false, which hides
                                        // the options again; cancelling does the same.
                                        checkUseEncryption.setChecked(false);
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                checkUseEncryption.setChecked(false);
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        alertDialog.setTitle(activity.getString(R.string.file_delete));

                        alertDialog.show();
                    } else {
                        // Hiding the options does not clear selectedItems, so a later tick starts
                        // from the old selection until the new query returns.
                        backupOptions.setVisibility(View.GONE);
                        selectedSizeLabel.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Every category box, and the limit switch below, re-runs the count query on each
            // change.
            checkBoxA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshCounts();
                }
            });

            checkBoxB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshCounts();
                }
            });

            checkBoxC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshCounts();
                }
            });

            checkBoxD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshCounts();
                }
            });

            limitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshCounts();
                }
            });

            limitInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit, even a single character, starts a new query; a text that does not
                    // parse simply disables the limit.
                    refreshCounts();
                }
            });

            TextView txtFile = dlgAttachmentBackup.findViewById(R.id.backupFilename);

            txtFile.setText(activity.getString(R.string.backup_progress_prefix));

            EditText text = dlgAttachmentBackup.findViewById(R.id.backupFilenameText);
            text.setText(String.format("%s %s", activity.getString(R.string.enter_file_name), activity.getString(R.string.backup_progress_prefix)));

            // The hint is shown only while the field has focus and is cleared when focus leaves.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        text.setHint(String.format("%s %s", activity.getString(R.string.enter_file_name), activity.getString(R.string.backup_progress_prefix)));
                    } else {
                        text.setHint("");
                    }
                }
            });

            MaterialButton btnSave = dlgAttachmentBackup.findViewById(R.id.btnCreateAttachmentsBackup);
            btnSave.setText(activity.getString(R.string.backup_progress_prefix));

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the emptiness check trims the name; the name itself is used untrimmed
                    // in every path built below.
                    String wantedFile = text.getText().toString();

                    if (wantedFile.trim().length() == 0) {
                        Toast.makeText(activity, activity.getString(R.string.file_name_required), Toast.LENGTH_LONG).show();
                        return;
                    }

                    File localFolder = new File(Utility.getBackupDirectory(activity));
                    // If the backup folder cannot be read, the click does nothing and shows no
                    // message.
                    if (!localFolder.canRead()) {
                        return;
                    }

                    // each click decides again whether the overwrite prompt takes over
                    foundIt[0] = false;

                    // Example for "notes" in zip mode: the target is dir+"notes.zip" and the
                    // blocking file is dir+"notes.bak"; in .bak mode the two swap.
                    final String fileName = Utility.getBackupDirectory(activity) + wantedFile;
                    String fullBackupFile = "";

                    String existingPath = "";

                    if (checkUseEncryption.isChecked()) {
                        fullBackupFile = String.format("%s.zip", fileName);
                        existingPath = String.format("%s.bak", fileName);
                    } else {
                        fullBackupFile = String.format("%s.bak", fileName);
                        existingPath = String.format("%s.zip", fileName);
                    }

                    File bakFile = new File(fullBackupFile);
                    File existingFile = new File(existingPath);

                    // A base name already used by the other backup kind is refused outright, so a
                    // .bak and a .zip never share a name.
                    if (existingFile.exists()) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                        builder.setTitle(activity.getString(R.string.account_exists))
                                .setMessage(activity.getString(R.string.backup_name_taken) + "\n" + existingFile.getName())
                                .setPositiveButton(activity.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }

                    // An existing file of the same kind opens an overwrite prompt; the flag stops
                    // the direct backup below, and the backup then runs only from Yes.
                    if (bakFile.exists()) {
                        foundIt[0] = true;

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                        builder.setTitle(activity.getString(R.string.file_delete))
                                .setMessage(activity.getString(R.string.backup_overwrite_notice) + "\n" + wantedFile + (!checkUseEncryption.isChecked() ? ".bak" : ".zip"))
                                .setPositiveButton(activity.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (checkUseEncryption.isChecked()) {
                                            BackupManager.dbFileName = wantedFile;

                                            // Same zip path as below: the dialog stays open until
                                            // the zip callback closes it.
                                            BackupRestoreMethodResult result = performBackup(dlgAttachmentBackup, backupProgress, progressMessage, wantedFile, activity, selectedItems, (Utility.currentSettings.encryptBackupFiles == 1));
                                            if (result.success) {
                                                Toast.makeText(activity, activity.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(activity, Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            BackupManager.dbFileName = wantedFile;

                                            // The .bak path writes synchronously, notifies the
                                            // listener on the UI thread and closes the dialog
                                            // whether it succeeded or failed.
                                            BackupRestoreMethodResult result = BackupManager.backupAs(wantedFile, activity, (Utility.currentSettings.encryptBackupFiles == 1));
                                            if (result.success) {
                                                Toast.makeText(activity, activity.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(activity, Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                                            }

                                            if (listener != null && activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            listener.onResult(result);
                                                        } catch (Exception e) {
                                                            Utility.handleException(e);
                                                        }
                                                    }
                                                });
                                            }

                                            dlgAttachmentBackup.dismiss();
                                        }
                                    }
                                }).setNegativeButton(activity.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                    // Set only when the overwrite prompt was shown, so a new name falls through to
                    // the immediate backup.
                    if (foundIt[0]) {
                        return;
                    }

                    if (checkUseEncryption.isChecked()) {
                        // dbFileName is set to the chosen name before either backup call.
                        BackupManager.dbFileName = wantedFile;

                        // The encryption choice comes from settings, not from the checkbox, and is
                        // passed straight to performBackup.
                        BackupRestoreMethodResult backupResult = performBackup(dlgAttachmentBackup, backupProgress, progressMessage, wantedFile, activity, selectedItems, (Utility.currentSettings.encryptBackupFiles == 1));

                        if (backupResult.success) {
                            Toast.makeText(activity, activity.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, Utility.truncateText(backupResult.message), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        BackupManager.dbFileName = wantedFile;

                        // Runs synchronously; its result is toasted, passed to the listener, and
                        // the dialog then closes.
                        BackupRestoreMethodResult backupResult = BackupManager.backupAs(wantedFile, activity, (Utility.currentSettings.encryptBackupFiles == 1));
                        if (backupResult.success) {
                            Toast.makeText(activity, activity.getString(R.string.file_saved), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, Utility.truncateText(backupResult.message), Toast.LENGTH_LONG).show();
                        }

                        if (listener != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onResult(backupResult);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        }

                        dlgAttachmentBackup.dismiss();
                    }
                }
            });
            ImageView btnReject = dlgAttachmentBackup.findViewById(R.id.btnCloseSheet);
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAttachmentBackup.dismiss();
                }
            });

            // Focus goes to the name field before showing, so the focus listener puts the hint in
            // place.
            text.requestFocus();
            dlgAttachmentBackup.show();
        } catch (Exception ex) {
            // The nested handler keeps a failure inside the error handler from escaping
            // showBackupDialog.
            try {
                Utility.handleException(ex);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Walks every attachment record once, adding each size to totals and to its type group, and
     * collects into the selection the records whose group is requested and whose size passes the
     * limit. Totals ignore both filters.
     */
    public static ScheduleEntry collectSummary(boolean includeNotes, boolean includeFiles, boolean includeImages, boolean includeAudio, boolean limitSize, int sizeLimitMb) {
        // Megabytes become bytes as a long product. Example: 5 gives 5,242,880, and a file of
        // exactly that size is excluded because the test below is strict.
        long sizeLimit = 1048576L * sizeLimitMb;

        ArrayList toUpload = new ArrayList();

        long notesSize = 0;
        int notesCount = 0;

        long filesSize = 0;
        long imagesSize = 0;
        long audioSize = 0;
        long totalSize = 0;
        long selectedSize = 0;

        int filesCount = 0;
        int imagesCount = 0;
        int audioCount = 0;
        int totalCount = 0;
        int selectedCount = 0;

        TaskNotesDatabase.AttachmentRecord tempAttachment = TaskNotesDatabase.getInstance().new AttachmentRecord();

        ArrayList<TaskNotesDatabase.AttachmentRecord> localMedia = tempAttachment.listAll();
        for (TaskNotesDatabase.AttachmentRecord n : localMedia) {

            // Type 5 and records with a null URI are left out of every count and the selection.
            if (n.attachmentType != 5)
            {
                if (n.attachmentUriFull != null) {
                    long size = Utility.getFileSize(Uri.parse(n.attachmentUriFull), n.attachmentType);

                    totalSize += size;

                    totalCount++;

                    // Types 1, 2 and 8 are grouped as notes, 3 as audio, 4 as images, and 6 and 7
                    // as files; any other type adds to the totals only.
                    if (n.attachmentType == 1 || n.attachmentType == 2 || n.attachmentType == 8) {
                        notesSize += size;
                        notesCount++;
                    } else if (n.attachmentType == 3) {
                        audioSize += size;
                        audioCount++;
                    } else if (n.attachmentType == 4) {
                        imagesSize += size;
                        imagesCount++;
                    } else if (n.attachmentType == 6 || n.attachmentType == 7)
                    {
                        filesSize += size;
                        filesCount++;
                    }

                    // With limitSize false every size passes. Note that the group flags are
                    // checked separately, so includeImages selects type 4 and includeAudio type 3.
                    if (!limitSize || size < sizeLimit) {

                        if (n.attachmentType == 1 || n.attachmentType == 2 || n.attachmentType == 8)
                        {
                            if (includeNotes) {
                                selectedSize += size;
                                selectedCount++;

                                toUpload.add(n);
                            }
                        } else if (n.attachmentType == 3) {
                            if (includeAudio) {
                                selectedSize += size;
                                selectedCount++;

                                toUpload.add(n);
                            }
                        } else if (n.attachmentType == 4) {
                            if (includeImages) {
                                selectedSize += size;
                                selectedCount++;

                                toUpload.add(n);
                            }
                        } else if (n.attachmentType == 6 || n.attachmentType == 7)
                        {
                            if (includeFiles) {
                                selectedSize += size;
                                selectedCount++;

                                toUpload.add(n);
                            }
                        }
                    }
                }
            }
        }

        // Arguments are passed in the constructor's fixed order of size and count pairs, followed
        // by the selected list that refreshCounts stores in selectedItems.
        ScheduleEntry result = new ScheduleEntry(notesSize, notesCount, filesSize, filesCount, imagesSize, imagesCount, audioSize, audioCount, totalSize, totalCount, selectedSize, selectedCount, toUpload);

        return result;
    }
}
