/*
 * Packs a database file, a settings file and any number of content URIs into one zip archive on a
 * background thread, while a progress bar and percent label track each finished entry. The
 * constructor sizes and shows the progress views. Execution runs doInBackground, which goes
 * through runBackup to createZip, and each publishProgress there reaches handleProgress via
 * onProgressUpdate. When work ends, onPostExecute hands the result to finishBackup, which hides
 * the views and passes it to the caller's ResultCallback; cancellation instead hides the views
 * through onCancelled. The views are held only weakly, so UI steps are skipped once they are gone.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupZipTask extends AsyncTask {

    private final String[] entryNames;
    private final String databasePath;
    private final String zipPath;
    /**
     * Number of zip entries written so far. It is reset at the start of createZip and published
     * after each entry, so it runs from 0 up to the progress maximum.
     */
    int progressCount = 0;
    private Context context;
    private final String fileName;
    private final String settingsPath;
    /**
     * Weak references let the progress views be garbage collected while the task runs; the getters
     * then return null and UI updates become no-ops.
     */
    private final WeakReference progressBarRef;
    private final WeakReference textViewRef;
    /**
     * Content URI strings of the extra files, paired by index with entryNames, which supplies each
     * one's name inside the zip.
     */
    private final String []contentUris;
    public ResultCallback callback;

    public BackupZipTask(Context context,  String doingTo, ProgressBar progressBar,
                         TextView textView, String[]contentUris, String[]entryNames,
                         String databasePath, String zipPath ,String settingsPath,ResultCallback callback) {
        this.context = context;
        this.fileName = doingTo;
        this.callback=callback;

        this.progressBarRef = new WeakReference(progressBar);
        this.textViewRef = new WeakReference(textView);
        this.contentUris=contentUris;
        this.entryNames=entryNames;
        this.databasePath=databasePath;
        this.zipPath=zipPath;
        this.settingsPath=settingsPath;
        if(contentUris!=null)
        {
            // One step per entry: with 3 URIs the max is 5, so the bar is full once the database,
            // the settings and all three URI entries are written.
            setProgressMax(contentUris.length+2);//add 2, 1, for settings file, 1, for database
        }
        else
        {
            setProgressMax(2);
        }
        updateProgress(0);
        setProgressVisible(true);

    }

    /**
     * Sets the bar and writes an integer percent of its max to the label; for example, progress 2
     * of max 5 gives 100*2/5 = 40, shown as "40%". Nothing updates once the bar has been
     * collected, even if the label is still there.
     */
    private void updateProgress(int progress) {
        ProgressBar progressBar = getProgressBarRef();
        if (progressBar != null) {
            progressBar.setProgress(progress);
            TextView textView = getTextViewRef();
            // Multiplying by 100 before dividing keeps integer precision; the constructor sets the
            // max to at least 2, so the divisor is not zero.
            int percent = (100 * progress) / progressBar.getMax();
            if (textView != null) textView.setText(String.format("%s%%", (Object) percent));
        }
    }

    private void setProgressVisible(boolean visible) {
        View view = getProgressBarRef();
        if (view != null) {
            if (visible) view.setVisibility(View.VISIBLE);
            else view.setVisibility(View.GONE);
        }
        view = getTextViewRef();
        if (view != null) {
            if (visible) view.setVisibility(View.VISIBLE);
            else view.setVisibility(View.GONE);
        }
    }

    private void setProgressMax(int max) {
        ProgressBar progressBar = getProgressBarRef();
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    ProgressBar getProgressBarRef() {
        if (progressBarRef != null)
            return (ProgressBar) progressBarRef.get();
        else
            return null;
    }

    TextView getTextViewRef() {
        if (textViewRef != null)
            return (TextView) textViewRef.get();
        else
            return null;
    }



    /**
     * Checks for cancellation once before starting; a task cancelled before this point reports the
     * localized cancel message with success false and writes no zip.
     */
    protected BackupRestoreMethodResult runBackup(Integer... params) {

        BackupRestoreMethodResult mResult = new BackupRestoreMethodResult();
        if(isCancelled())
        {
            mResult.message = context.getString(R.string.canceled_by_user);
            mResult.success = false;
            return mResult;
        }

        return createZip(contentUris,entryNames,databasePath,zipPath,settingsPath);

    }

    /**
     * Hides the progress views in both branches, but calls the callback only when the task was not
     * cancelled. An exception thrown by the callback is caught and passed to
     * Utility.handleException instead of propagating.
     */
    protected void finishBackup(BackupRestoreMethodResult backupRestoreMethodResult) {

        try {
            if(isCancelled())
            {
                setProgressVisible(false);
            }
            else {
                setProgressVisible(false);
                callback.onResult(backupRestoreMethodResult);
            }
        } catch (Exception mException) {
            Utility.handleException(mException);
        }
    }

    /**
     * Receives the entry count passed to publishProgress; only the first value is used.
     */
    protected void handleProgress(Integer... values) {
        updateProgress(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * The task is started without params, and the backup takes none.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return runBackup();
    }

    /**
     * Writes entries in a fixed order: the database file, then the settings file, then each URI in
     * array order, publishing progress after each one. Any exception, including a names array
     * shorter than bitmapPaths, yields success false with the exception's message and leaves file
     * unset.
     */
    public BackupRestoreMethodResult createZip(String[] bitmapPaths, String[] names, String databasePath, String filePath, String settingsPath) {
        progressCount = 0;
        BackupRestoreMethodResult backupRestoreMethodResult=new BackupRestoreMethodResult();
        ZipOutputStream zos = null;
        try {

            File file= new File(filePath);
            zos= new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            String entryName;
            String filename;



            // One 8 KB buffer is reused to copy every entry; count holds the bytes read per chunk.
            byte data[] = new byte[8192];
            int count;
            {
                {
                    {
                        FileInputStream fileInputStream = new FileInputStream(databasePath);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream
                                (fileInputStream, 8192);

                        try {
                            filename = databasePath;
                            // The entry name is the text after the last slash, so "/a/b/notes.db"
                            // gives "notes.db". A path with no slash is used whole, because
                            // lastIndexOf returns -1 and substring then starts at 0.
                            filename = filename.substring(filename.lastIndexOf("/") + 1);
                            entryName = (filename);
                            ZipEntry entry = new ZipEntry(entryName);
                            zos.putNextEntry(entry);
                            while ((count = bufferedInputStream.read(data, 0, 8192)) != -1) {
                                zos.write(data, 0, count);
                            }
                        } finally {
                            bufferedInputStream.close();
                        }
                        publishProgress(new Integer[]{++progressCount});
                    }


                    {
                        FileInputStream fileInputStream = new FileInputStream(settingsPath);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream
                                (fileInputStream, 8192);

                        try {
                            filename = settingsPath;
                            filename = filename.substring(filename.lastIndexOf("/") + 1);
                            entryName = (filename);
                            ZipEntry entry = new ZipEntry(entryName);
                            zos.putNextEntry(entry);
                            while ((count = bufferedInputStream.read(data, 0, 8192)) != -1) {
                                zos.write(data, 0, count);
                            }
                        } finally {
                            bufferedInputStream.close();
                        }
                        publishProgress(new Integer[]{++progressCount});
                    }

                    // The null check in the loop condition lets a null URI array produce a zip
                    // with only the two files. Cancellation is checked only here, so the database
                    // and settings copies are never interrupted by it.
                    for (int counter = 0; bitmapPaths != null && counter < bitmapPaths.length; ++counter) {

                        if(isCancelled())
                        {
                            backupRestoreMethodResult.message = context.getString(R.string.canceled_by_user);
                            backupRestoreMethodResult.success = false;
                            // Returning here still runs the outer finally block, which closes the
                            // zip stream.
                            return backupRestoreMethodResult;
                        }
                        else {
                            Uri uri = Uri.parse(bitmapPaths[counter]);
                            // Reading through the content resolver lets entries come from any
                            // content URI the app can read, not only from file paths.
                            InputStream inputStream = context.getContentResolver().openInputStream(uri);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream
                                    (inputStream, 8192);

                            try {

                                entryName = (names[counter]);

                                ZipEntry entry = new ZipEntry(entryName);
                                zos.putNextEntry(entry);
                                while ((count = bufferedInputStream.read(data, 0, 8192)) != -1) {
                                    zos.write(data, 0, count);
                                }
                            } finally {
                                bufferedInputStream.close();
                                inputStream.close();
                            }
                            publishProgress(new Integer[]{++progressCount});


                        }

                    }
                    // Set only after every entry has been written; a cancelled or failed run
                    // leaves file unset.
                    backupRestoreMethodResult.file = file;

                    backupRestoreMethodResult.success = true;
                }
            }

        } catch (Exception mException) {
            backupRestoreMethodResult.success = false;
            backupRestoreMethodResult.message = mException.getMessage();
        } finally {
            // Closing the zip stream finishes the archive. If closing fails, success is set back
            // to false even though all entries were written.
            try {
                if (zos != null)
                    zos.close();
            } catch (IOException mException) {
                backupRestoreMethodResult.success = false;
                backupRestoreMethodResult.message = mException.getMessage();

            }
        }
        return backupRestoreMethodResult;
    }

    /**
     * Hides the progress views without invoking the callback, so the caller receives no result on
     * cancellation.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        setProgressVisible(false);
    }

    protected void onPostExecute(Object backupRestoreMethodResult) {
        finishBackup((BackupRestoreMethodResult) backupRestoreMethodResult);
    }

    /**
     * The raw AsyncTask delivers progress as Object[]; the cast holds because every
     * publishProgress call in this class passes an Integer array.
     */
    protected void onProgressUpdate(Object[] values) {
        handleProgress((Integer[]) values);
    }
    /**
     * Implemented by the caller to receive the finished result through onPostExecute, which runs
     * on the UI thread.
     */
    public interface ResultCallback {
        void onResult(BackupRestoreMethodResult result);
    }

}
