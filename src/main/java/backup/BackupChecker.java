package backup;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

import app.rx.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.io.File;

abstract public class BackupChecker {

    // Check if backup folder exists in Downloads folder
    private static boolean hasBackupFolder() {
        // On versions before Android 10 only the folder's existence counts, so an empty backup
        // folder still reports true.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File backupFolder = new File(downloadsDir, "TaskNotes Backup");
        return backupFolder.exists() && backupFolder.isDirectory();
    }

    // Check if any backup files other than the read-me and the placeholder exist in the Downloads/TaskNotes Backup folder
    private static boolean hasBackupFilesInDocuments(Context context) {
        DocumentFile downloads = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // A missing Downloads directory or backup folder yields false. So does a folder holding
        // only the two excluded files.
        if (downloads != null && downloads.isDirectory()) {
            // Find the TaskNotes Backup folder
            DocumentFile searchFolder = downloads.findFile("TaskNotes Backup");

            if (searchFolder != null && searchFolder.isDirectory()) {
                // Count the files in the folder that are not placeholders
                DocumentFile[] files = searchFolder.listFiles();
                int nonPlaceholderCount = 0;

                for (DocumentFile file : files) {
                    // Only files named exactly as the read-me or as the contact-name .bak are
                    // skipped. Any other name counts, so one stray file makes the result true.
                    if (!file.getName().equals("Backup Files Moved - Read Me.txt") &&
                            !file.getName().equals(context.getString(R.string.contact_file_name)+".bak")) {
                        nonPlaceholderCount++;
                    }
                }

                return nonPlaceholderCount > 0;
            }
        }
        return false;
    }

    // Combined method to check backup files
    private static boolean hasBackupFiles(Context context) {
        // Any exception is reported through Utility.handleException and treated as no backup
        // found.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10+, check the folder contents through DocumentFile
                return hasBackupFilesInDocuments(context);
            } else {
                // On older versions, check for backup folder
                return hasBackupFolder();
            }
        } catch (Exception e) {
            Utility.handleException(e);
            return false;
        }
    }

    // Deferred check, subscribed and observed on the given schedulers
    private static Single<Boolean> backupCheckSingle(Context context) {
        return Single.fromCallable(() -> checkBackupExists(context))
                .subscribeOn(Schedulers.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Boolean checkBackupExists(Context context) {
        return hasBackupFiles(context);
    }

    // Call this when we need to check for a backup
    public static void checkForBackup(Context context) {
        // The result can only turn preview mode on. Errors from the check are dropped without
        // logging.
        backupCheckSingle(context).subscribe(
                backupExists -> setBackupFound((Boolean) backupExists),
                err -> ignoreError((Throwable) err)
        );
    }

    private static void ignoreError(Throwable err) {

    }

    private static void setBackupFound(Boolean backupExists) {
        // A false result leaves Utility.isPreviewMode unchanged, so it is never switched off here.
        if (backupExists){
            Utility.isPreviewMode = true;
        }
    }
}
