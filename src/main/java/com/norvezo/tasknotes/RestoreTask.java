/*
 * Restores a backup zip on an AsyncTask. doInBackground calls restoreInBackground, which calls
 * restoreBackup. That method recreates a work folder under the restore directory and unpacks the
 * zip from the backup directory, either in full or, in quick mode, only up to its first top-level
 * .bak entry. It then looks for the .bak data file and the .csv file, using names taken from the
 * zip name when the archive supplied none. Each extracted file publishes a progress count, which
 * onProgressUpdate turns into a percentage. On completion the views are hidden and the callback
 * gets the result, while cancelling only hides the views.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kotlin.io.FilesKt;

public class RestoreTask extends AsyncTask {
    /**
     * The progress bar and status view are held through weak references, so an update finds null
     * once the views are collected and is skipped.
     */
    private final WeakReference progressBarRef;
    private final WeakReference statusViewRef;
    private final String zipName;
    private final Context context;
    /**
     * Counts the files written by extractAll. It is reset at the start of each call and published
     * as the progress value.
     */
    int processedCount = 0;
    /**
     * Selects extractFirstEntries instead of extractAll in restoreBackup, and a maximum progress
     * of 1.
     */
    private boolean quickRestore = false;
    public RestoreCallback callback;

    public interface RestoreCallback {
        void onRestoreComplete(MethodResultRestore result);
    }

    /**
     * Touches the progress views, so the task has to be constructed on the UI thread. The maximum
     * progress starts at 1 for a quick restore and at 3 otherwise. restoreBackup later sets the
     * real maximum.
     */
    public RestoreTask(ProgressBar progressBar, TextView statusView, Context context, String zipName, boolean quickRestore, RestoreCallback restoreCallback) {
        this.callback = restoreCallback;
        this.progressBarRef = new WeakReference(progressBar);
        this.statusViewRef = new WeakReference(statusView);
        this.context = context;
        this.zipName = zipName;
        this.quickRestore = quickRestore;

        if (quickRestore) {
            setMaxProgress(1);
        } else {
            setMaxProgress(3);
        }

        updateProgress(0);
        setViewsVisible(true);
    }

    /**
     * Compares canonical paths so that an entry can never resolve outside destDir. With base /r/w,
     * the entry "../x" resolves to /r/x and throws. Adding the separator before the prefix check
     * also rejects a sibling such as /r/wx.
     */
    private static void checkEntryInside(File destDir, String entryName) throws IOException {
        String base = destDir.getCanonicalPath();
        String target = new File(destDir, entryName).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
    }

    /**
     * Copies the current zip entry in 8192-byte chunks until read returns -1 at the end of that
     * entry. Any failure is reported and rethrown as a RuntimeException, which the caller's catch
     * then receives.
     */
    private static void writeEntry(ZipInputStream zipIn, String path) {

        int BUFFER = 8192;
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            byte data[] = new byte[BUFFER];
            int count;
            while ((count = zipIn.read(data)) != -1) {
                bos.write(data, 0, count);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }

    }


    /**
     * Moves the bar to the given value and writes an integer percentage. With a maximum of 3, a
     * value of 1 gives (100 * 1) / 3 = 33 by integer division, shown as "Extracting 33%". A
     * maximum of 0 throws, and the exception is only reported.
     */
    private void updateProgress(int currentProgress) {
        try {
            if (progressBarRef != null) {
                ProgressBar progressBar = (ProgressBar) progressBarRef.get();

                if (progressBar != null) {
                    progressBar.setProgress(currentProgress);
                    if (statusViewRef != null) {
                        TextView statusView = (TextView) statusViewRef.get();
                        double value = (100 * currentProgress) / progressBar.getMax();

                        if (statusView != null) {
                            statusView.setText(String.format("Extracting %s%%", (int) value));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Shows or hides whichever of the two views is still alive.
     */
    private void setViewsVisible(boolean visible) {
        if (progressBarRef != null) {
            ProgressBar progressBar = (ProgressBar) progressBarRef.get();
            if (progressBar != null) {
                if (visible) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        if (statusViewRef != null) {
            TextView statusView = (TextView) statusViewRef.get();
            if (statusView != null) {
                if (visible) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Changes the bar's range, which updateProgress then uses as the divisor for the percentage.
     */
    private void setMaxProgress(int maxProgress) {
        try {

            if (progressBarRef != null) {
                ProgressBar progressBar = (ProgressBar) progressBarRef.get();

                if (progressBar != null) {

                    progressBar.setMax(maxProgress);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Quick extraction: entries are written in order until a file at the top level of the archive
     * ends in ".bak". Its name becomes sourcePath and the loop stops.
     */
    public static MethodResultRestore extractFirstEntries(String zipFilePath, String destDirectory) {

        MethodResultRestore result = new MethodResultRestore();
        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();

            // iterates over entries in the zip file
            while (entry != null) {
                // The path check runs before any write, so an entry that escapes the target
                // directory aborts the whole extraction.
                checkEntryInside(destDir, entry.getName());
                String filePath = destDirectory + File.separator + entry.getName();
                if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    File curFile = new File(filePath.substring(0, filePath.lastIndexOf("/")));

                    if (!curFile.isDirectory()) {
                        curFile.mkdirs();
                    }
                    writeEntry(zipIn, filePath);

                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                zipIn.closeEntry();

                // Only entries without a "/" in their names count as top-level candidates.
                if (!entry.getName().contains("/")) {
                    if (entry.getName().toLowerCase().endsWith(".bak")) {

                        result.sourcePath = entry.getName();
                        // Only the header of the next entry is read. If it is a top-level .csv,
                        // its name becomes targetPath, but its bytes are not written to disk here.
                        ZipEntry entry2 = zipIn.getNextEntry();

                        if (entry2 != null && !entry2.getName().contains("/")) {
                            if (entry2.getName().toLowerCase().endsWith(".csv")) {
                                result.targetPath = entry2.getName();

                            }
                        }

                        break;
                    }
                }
                entry = zipIn.getNextEntry();

            }
            }
            result.hasError = true;
            result.message = "";
        } catch (Exception ex) {
            result.hasError = false;
            result.message = ex.getMessage();
        }

        return result;
    }


    /**
     * Returns the archive's entry count for use as the progress maximum, or 0 if the zip cannot be
     * opened.
     */
    public static int countEntries(String zipFilePath) {
        int entries = 0;
        try {

            ZipFile zip = new ZipFile(zipFilePath);
            entries = zip.size();
            zip.close();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return entries;
    }

    /**
     * Unless cancelled first, runs the whole restore on the background thread. A cancellation
     * before starting returns the restore_canceled message instead.
     */
    protected MethodResultRestore restoreInBackground(Integer... params) {
        MethodResultRestore result = new MethodResultRestore();
        if (isCancelled()) {
            result.message = context.getString(R.string.restore_canceled);
            result.hasError = false;
        } else {
            result = restoreBackup(context, zipName);
        }

        return result;
    }

    /**
     * Hides the progress views in both branches, but calls the callback only when the task was not
     * cancelled. An exception from the callback is reported.
     */
    protected void deliverResult(MethodResultRestore result) {
        try {
            if (isCancelled()) {
                setViewsVisible(false);
            } else {
                setViewsVisible(false);
                callback.onRestoreComplete(result);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Shows the first published value, which is the running count of extracted files.
     */
    protected void onProgressValues(Integer... values) {
        updateProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return restoreInBackground();
    }

    /**
     * Extracts every entry and publishes progress after each file. The first top-level .bak and
     * .csv file names become sourcePath and targetPath, and finding a .bak also sets restoreDone.
     */
    public MethodResultRestore extractAll(String zipFilePath, String destDirectory) {
        MethodResultRestore result = new MethodResultRestore();
        processedCount = 0;
        try {
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                checkEntryInside(destDir, entry.getName());
                String filePath = destDirectory + File.separator + entry.getName();
                if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    File curFile = new File(filePath.substring(0, filePath.lastIndexOf("/")));

                    if (!curFile.isDirectory()) {
                        curFile.mkdirs();
                    }
                    writeEntry(zipIn, filePath);
                    processedCount++;
                    publishProgress(new Integer[]{processedCount});
                    // After both names are set, later top-level files no longer replace them.
                    if (result.sourcePath == null || result.targetPath == null) {
                        if (!entry.getName().contains("/")) {
                            if (entry.getName().toLowerCase().endsWith(".bak")) {
                                result.sourcePath = entry.getName();
                                result.restoreDone = true;
                            } else if (entry.getName().toLowerCase().endsWith(".csv")) {
                                result.targetPath = entry.getName();
                            }
                        }
                    }
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            }
            result.hasError = true;
            result.message = "";
        } catch (Exception ex) {
            result.hasError = false;
            result.message = ex.getMessage();
            Utility.handleException(ex);
        }

        return result;
    }

    /**
     * Prepares the work folder, extracts into it, and fills in the data file, the csv file and the
     * folder on the result. If the restore directory cannot be written, the result keeps its
     * default values.
     */
    public MethodResultRestore restoreBackup(Context context, String zipFile) {

        MethodResultRestore restoreResult = new MethodResultRestore();
        try {
            String restoreDirectory = "";

            File file = new File(Utility.getRestoredDirectory(context));
            if (file.canWrite()) {
                restoreDirectory = Utility.getRestoredDirectory(context);
                File restoreDir = new File(restoreDirectory);
                if (!restoreDir.exists()) {
                    if (!restoreDir.mkdirs()) {
                        restoreResult.setStatus(false, context.getString(R.string.restore_unauthorized));
                        restoreResult.resultFlag = MethodResultRestore.ResultFlags.ERROR;
                        return restoreResult;
                    }
                }

                // The work folder is named after the zip with every ".zip" removed, so
                // "notes_1.zip" unpacks into restoreDirectory + "notes_1//".
                String workFolder = restoreDirectory + zipFile.replace(".zip", "") + "//";

                File restoDir = new File(workFolder);
                if (restoDir.exists()) {
                    // Removes an earlier work folder so that files left over from a previous
                    // restore cannot be picked up as this restore's data or csv file.
                    FilesKt.deleteRecursively(restoDir);
                }

                if (!restoDir.exists()) {
                    if (!restoDir.mkdirs()) {
                        restoreResult.setStatus(false, context.getString(R.string.restore_unauthorized));
                        restoreResult.resultFlag = MethodResultRestore.ResultFlags.ERROR;
                        return restoreResult;
                    }
                }

                String backupDirectory = Utility.getBackupDirectory(context);

                File zipF = new File(backupDirectory + zipFile);

                if (quickRestore) {
                    this.setMaxProgress(1);
                    restoreResult = extractFirstEntries(zipF.getAbsolutePath(), restoDir.getAbsolutePath());
                } else {
                    // A full restore uses the zip's entry count as the maximum, which matches the
                    // one-per-file counts published by extractAll.
                    this.setMaxProgress(countEntries(zipF.getAbsolutePath()));
                    restoreResult = extractAll(zipF.getAbsolutePath(), restoDir.getAbsolutePath());
                }

                // When the archive named no .bak file, falls back to the zip name with ".zip"
                // changed to ".bak", for example "notes_1.bak".
                if (restoreResult.sourcePath == null) {
                    restoreResult.sourcePath = zipFile.replace(".zip", ".bak");
                }

                String restoreFilePath = restoreDirectory + zipFile.replace(".zip", "") + "//" + restoreResult.sourcePath;

                File restoreFile = new File(restoreFilePath);
                // dataFile is set only when the file is actually in the work folder. Otherwise
                // sourcePath is cleared to null, which tells the caller there is no data file.
                if (restoreFile.exists()) {
                    restoreResult.dataFile = restoreFile;
                } else {
                    restoreResult.sourcePath = null;
                }

                // The csv file follows the same fallback and existence check: "notes_1.csv"
                // becomes backupFile only if it was extracted.
                if (restoreResult.targetPath == null) {
                    restoreResult.targetPath = zipFile.replace(".zip", ".csv");
                }

                String backupFilePath = restoreDirectory + zipFile.replace(".zip", "") + "//" + restoreResult.targetPath;
                File backupFile = new File(backupFilePath);
                if (backupFile.exists()) {
                    restoreResult.backupFile = backupFile;
                } else {
                    restoreResult.targetPath = null;
                }

                restoreResult.restoreDir = restoDir;
            }

        } catch (Exception ex) {
            restoreResult.message = ex.getMessage();
            restoreResult.hasError = false;
            Utility.handleException(ex);
        }
        return restoreResult;
    }

    /**
     * A cancelled AsyncTask gets this call instead of onPostExecute, so the views are hidden and
     * the callback is never called.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        setViewsVisible(false);

    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((MethodResultRestore) result);
    }

    /**
     * AsyncTask delivers the Integer array that extractAll passed to publishProgress.
     */
    @Override
    protected void onProgressUpdate(Object[] progress) {
        onProgressValues((Integer[]) progress);
    }
}
