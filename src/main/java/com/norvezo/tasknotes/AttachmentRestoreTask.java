/*
 * Restores attachment files from a backup on a background thread and repoints the attachment
 * records in the database at the restored copies. doInBackground runs restoreAttachmentFiles,
 * which loads every attachment record, reads the backup index file as lines, and for each record
 * looks up its entry, then exports the file and updates the record and every record sharing that
 * backup file. Progress reaches the bar and label through activity.runOnUiThread rather than
 * publishProgress. restoreAttachments returns null, so onPostExecute hides the views and hands
 * that null to the callback unless the task was cancelled.
 */
package com.norvezo.tasknotes;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AttachmentRestoreTask extends AsyncTask {

    /**
     * The views are held through weak references so that a running task does not keep them alive;
     * get() can return null once they are collected, so every access checks for null, while the
     * activity is held strongly.
     */
    private final WeakReference progressBarRef;
    private final WeakReference textViewRef;
    private final AppCompatActivity activity;
    private final MethodResultRestore restoreParams;
    int pendingCount =0;
    /**
     * Invoked from deliverResult on the UI thread, and only when the task was not cancelled.
     */
    public RestoreCallback callback;
    public interface RestoreCallback {
        void onRestored(MethodResultRestore restoreParams);
    }

    public AttachmentRestoreTask(ProgressBar progressBar, TextView tvCurrentProgress, AppCompatActivity activity, MethodResultRestore restoreParams, RestoreCallback callback)
    {
        this.callback = callback;
        progressBarRef = new WeakReference<>(progressBar);
        textViewRef = new WeakReference<>(tvCurrentProgress);
        this.activity = activity;
        this.restoreParams = restoreParams;
    }


    /**
     * Sets the bar to value and writes the percentage of its max into the label. For example,
     * value 3 with max 12 gives 3*100/12 = 25, shown as "Restoring Attachments 25%". A max of 0
     * throws ArithmeticException, which the catch below swallows. It touches views, so it is only
     * called through runOnUiThread.
     */
    private void updateProgress(int value)
    {
        try
        {
            ProgressBar progressBar;
            TextView tvCurrentProgress;

            if(progressBarRef!=null)
            {
                progressBar = (ProgressBar) progressBarRef.get();
                if(progressBar!=null)
                {
                    progressBar.setProgress(value);

                    if(textViewRef!=null)
                    {
                        tvCurrentProgress = (TextView) textViewRef.get();
                        // Multiplying before dividing keeps the integer result from truncating to
                        // 0; 3/12*100 would give 0.
                        int progress = (int) (value * 100 / progressBar.getMax());
                        String strProgress = String.format("Restoring Attachments %s%%", progress);

                        if (tvCurrentProgress != null)
                            tvCurrentProgress.setText(strProgress);
                    }


                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden views also give up their layout space.
     */
    private void setViewsVisible(boolean b) {
        ProgressBar progressBar;
        TextView tvCurrentProgress;

        if (progressBarRef != null) {
            progressBar = (ProgressBar) progressBarRef.get();
            if (progressBar != null) {
                if (b)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.GONE);
            }
        }

        if (textViewRef != null) {
            tvCurrentProgress = (TextView) textViewRef.get();
            if (tvCurrentProgress != null) {
                if (b)
                    tvCurrentProgress.setVisibility(View.VISIBLE);
                else
                    tvCurrentProgress.setVisibility(View.GONE);
            }
        }
    }


    private void setProgressMax(int count) {

        try {
            ProgressBar progressBar;
            if (progressBarRef != null) {
                progressBar = (ProgressBar) progressBarRef.get();
                if (progressBar != null) {
                    progressBar.setMax(count);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The execute arguments are ignored; the work is driven entirely by restoreParams.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return restoreAttachments(new Integer[0]);
    }

    /**
     * Only used if publishProgress is called; the restore loop in this class updates the views
     * through runOnUiThread instead.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        handleProgressUpdate((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((MethodResultRestore) o);
    }

    protected MethodResultRestore restoreAttachments(Integer[] integers) {
        restoreAttachmentFiles(restoreParams);

        return null;
    }

    /**
     * Both branches hide the views, but only a task that finished uncancelled notifies the
     * callback. Exceptions thrown by the callback are passed to Utility.handleException.
     */
    protected void deliverResult(MethodResultRestore result) {
        try {
            if (isCancelled()) {
                setViewsVisible(false);

            } else {
                setViewsVisible(false);
                callback.onRestored(result);
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    /**
     * Reads only the first value, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected void handleProgressUpdate(Integer[] integers) {
        int progress = integers[0];
        updateProgress(progress);
        super.onProgressUpdate(integers);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        setViewsVisible(false);
    }

    private void restoreAttachmentFiles(MethodResultRestore params) {

        try {

            TaskNotesDatabase database = TaskNotesDatabase.createInstance();
            TaskNotesDatabase.AttachmentRecord newRecord = database.new AttachmentRecord();
            ArrayList<TaskNotesDatabase.AttachmentRecord> attachments = newRecord.listAll();

            // With no records the method returns before the views are shown, so there is nothing
            // to hide except what deliverResult hides anyway.
            if (attachments == null || attachments.size() == 0) return;

            String lineSep = System.getProperty("line.separator");
            String fileLines = Utility.readFileText(params.backupFile);
            // The backup index is split on the platform line separator, and each line is searched
            // by the Utility helpers below.
            String[] linesArray = fileLines.split(lineSep);
            int currentProgress = 0;

            List<String> foundIdsList =new ArrayList<>();
            List<TaskNotesDatabase.AttachmentRecord> foundAttachments;


            // Copied into a local that never changes so the anonymous Runnable can capture it.
            int intTotal = attachments.size();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setProgressMax(intTotal);
                        updateProgress(0);
                        setViewsVisible(true);
                    }
                    catch (Exception e)
                    {
                        Utility.handleException(e);
                    }
                }
            });
            for (TaskNotesDatabase.AttachmentRecord attachment : attachments) {
                currentProgress++;
                // A fresh effectively final copy per iteration, because the Runnable runs later
                // and currentProgress keeps changing.
                int iterations = currentProgress;

                // Progress advances for every record, including those skipped below, so the bar
                // reaches its max after the last record.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateProgress(iterations);
                        }
                        catch (Exception e)
                        {
                            Utility.handleException(e);
                        }
                    }
                });


                // Ids in foundIdsList were already handled as part of a group sharing one backup
                // file, so they are not restored a second time.
                if(foundIdsList.contains(String.valueOf(attachment.attachmentId)))
                    continue;

                try {
                    if (attachment.attachmentType == 5)
                        continue;

                    // Token 1 is the backup file name; the literal "File_Not_Found" in that slot
                    // means the record has no file in the backup.
                    String[] lineTokens = Utility.findFileEntry(linesArray, attachment.attachmentId);

                    if (lineTokens[1].equals("File_Not_Found"))
                        continue;

                    // Collects every id whose line names the same backup file. Adding them to
                    // foundIdsList makes the check above skip those records later, and
                    // foundAttachments holds the matching records so they can all be updated
                    // together.
                    List<String> foundIds = Utility.findIdsByKey(linesArray, lineTokens[1]);
                    foundIdsList.addAll(foundIds);
                    foundAttachments = Utility.filterBySet(attachments, foundIds);
                    String strBackupFilePath = params.restoreDir.getAbsolutePath() + "/" + lineTokens[1];
                    File backupFile = new File(strBackupFilePath);
                    // The record is pointed at the local restored file before exporting, so
                    // exportFile receives it with that path and name.
                    attachment.attachmentUriFull = backupFile.getAbsolutePath();
                    attachment.attachmentName = backupFile.getName();
                    attachment.touch();

                    // A non-null Uri means the export produced a content Uri, which then replaces
                    // the local path on this record and on all records sharing the file. When it
                    // is null, the shared records fall back to the local file path instead.
                    Uri imageContentUri = Utility.exportFile(activity, backupFile, attachment, params.restoreDir.getName(), foundAttachments);
                    if (imageContentUri != null) {
                        // The loop runs only for groups of more than one record; this record
                        // itself is always set just below.
                        if (foundAttachments != null && foundAttachments.size() > 1) {
                            for (int i = 0; i < foundAttachments.size(); i++) {
                                foundAttachments.get(i).attachmentUriFull = imageContentUri.toString();
                                foundAttachments.get(i).touch();
                            }
                        }
                        attachment.attachmentUriFull = imageContentUri.toString();
                        attachment.touch();
                        Utility.scanMediaFile(activity, imageContentUri);
                        Utility.grantUriAccess(activity,imageContentUri);
                    } else if (foundAttachments != null) {
                        for (TaskNotesDatabase.AttachmentRecord shared : foundAttachments) {
                            shared.attachmentUriFull = backupFile.getAbsolutePath();
                            shared.attachmentName = backupFile.getName();
                            shared.touch();
                        }
                    }

                }
                catch (Exception e)
                {
                    // Caught per record, so one failing attachment does not stop the rest of the
                    // loop.
                    Utility.handleException(e);
                }

            }


        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }



}
