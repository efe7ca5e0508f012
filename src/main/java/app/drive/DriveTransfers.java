/*
 * Starts Google Drive transfers through a DriveTaskClient and turns their task results and
 * progress into listener calls. fetchFile and uploadFile report to their callback from the task
 * listeners directly, while downloadDriveFile and uploadDriveFile post every progress event,
 * completion and failure to the activity's UI thread, either as inline runnables or as
 * DownloadSuccess, DownloadFailure, UploadSuccess and UploadFailure. Progress is passed as a whole
 * percent alongside the raw fraction. A null callback or listener turns every notification into a
 * no-op.
 */
package app.drive;

import app.sync.callback.FileErrorCallback;
import app.sync.callback.StartErrorCallback;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.Utility;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.File;
import java.io.IOException;

public abstract class DriveTransfers {

    /**
     * Success is reported through callback.onStart and failure through onError; the Void result
     * carries nothing.
     */
    public static void fetchFile(DriveTaskClient client, File target, String fileId, final StartErrorCallback callback) {
        client.downloadDecryptedAsync(fileId, target)
                .addOnSuccessListener((Void v) -> callSuccess(callback, v))
                .addOnFailureListener(e -> callFailure(callback, e));
    }

    private static void callSuccess(StartErrorCallback callback, Void v) {
        if (callback != null) callback.onStart();
    }

    private static void callFailure(StartErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    /**
     * The activity serves only as the route to the UI thread: every progress event and the final
     * success or failure is posted through runOnUiThread. A null file throws at getId before any
     * task starts.
     */
    public static void downloadDriveFile(final AppCompatActivity activity, DriveTaskClient client, File target, com.google.api.services.drive.model.File file, final TransferListener listener) {
        MediaHttpDownloaderProgressListener tracker = new MediaHttpDownloaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpDownloader downloader) {
                // Each state posts its own runnable; NOT_STARTED is reported as onCancel, and
                // states not listed are ignored.
                switch (downloader.getDownloadState()) {
                    case MEDIA_IN_PROGRESS:
                        final double value = downloader.getProgress();
                        // The fraction is truncated to a percent, e.g. 0.4567 gives 45 and 0.999
                        // gives 99, and the raw fraction is passed as well.
                        final int progress = (int) (value * 100);
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onProgress(progress, value);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    // A finished download reaches the listener twice: onComplete from here and
                    // onStart from DownloadSuccess once the task succeeds.
                    case MEDIA_COMPLETE:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onComplete();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    case NOT_STARTED:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onCancel();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                }
            }
        };
        // Task results post the named runnables below instead of inline ones; both skip posting
        // when listener is null.
        client.downloadFileAsync(file.getId(), target, tracker)
                .addOnSuccessListener(v -> postDownloadComplete(listener, activity, v))
                .addOnFailureListener(e -> postDownloadError(listener, activity, e));
    }

    private static void postDownloadComplete(TransferListener listener, AppCompatActivity activity, Void v) {
        if (listener != null) activity.runOnUiThread(new DownloadSuccess(listener));
    }

    /**
     * Failure is posted as DownloadFailure, which hands the exception to onError.
     */
    private static void postDownloadError(TransferListener listener, AppCompatActivity activity, Exception e) {
        if (listener != null) activity.runOnUiThread(new DownloadFailure(listener, e));
    }

    /**
     * A null id creates a file through uploadEncryptedFromUri with uri, name and folderId; a
     * non-null id goes to updateEncryptedFromUriAsync with that id. Both send the generic binary
     * type, report the resulting file through onFileReady and failures through onError.
     */
    public static void uploadFile(Context context, DriveTaskClient client, String uri, String name, String id, String folderId, final FileErrorCallback callback) {
        if (id == null) {
            try {
                client.uploadEncryptedFromUri(context, uri, "application/octet-stream", name, folderId)
                        .addOnSuccessListener(f -> notifyUploaded(callback, f))
                        .addOnFailureListener(e -> notifyUploadError(callback, e));
            } catch (Exception e) {
                // Catches a synchronous throw from the client call, so the callback hears about it
                // the same way as a task failure.
                if (callback != null) callback.onError(e);
            }
        } else {
            try {
                client.updateEncryptedFromUriAsync(context, id, "application/octet-stream", name, folderId)
                        .addOnSuccessListener(f -> notifyUploadedToFolder(callback, f))
                        .addOnFailureListener(e -> notifyUploadToFolderError(callback, e));
            } catch (Exception e) {
                if (callback != null) callback.onError(e);
            }
        }
    }

    /**
     * The create and update paths use separate helpers with the same bodies; a null callback drops
     * the result.
     */
    private static void notifyUploaded(FileErrorCallback callback, com.google.api.services.drive.model.File f) {
        if (callback != null) callback.onFileReady(f);
    }

    private static void notifyUploadError(FileErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    private static void notifyUploadedToFolder(FileErrorCallback callback, com.google.api.services.drive.model.File f) {
        if (callback != null) callback.onFileReady(f);
    }

    private static void notifyUploadToFolderError(FileErrorCallback callback, Exception e) {
        if (callback != null) callback.onError(e);
    }

    /**
     * Uploads the local file under its own name into folder with the generic binary type; like
     * downloadDriveFile, every event is posted to the UI thread through the activity. A null
     * folder or file throws before any task exists, and nothing here catches it.
     */
    public static void uploadDriveFile(final AppCompatActivity activity, DriveTaskClient client, com.google.api.services.drive.model.File folder, File file, final UploadListener listener) {
        MediaHttpUploaderProgressListener tracker = new MediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                // The uploader's states map to listener calls: INITIATION_STARTED to
                // onUploadStart, INITIATION_COMPLETE to onResume, MEDIA_IN_PROGRESS to
                // onUploadProgress, MEDIA_COMPLETE to onUploadCancel and NOT_STARTED to onPause.
                switch (uploader.getUploadState()) {
                    case INITIATION_STARTED:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onUploadStart();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    case INITIATION_COMPLETE:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onResume();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    case MEDIA_IN_PROGRESS:
                        final double value = uploader.getProgress();
                        // Same truncation as the download path: 0.999 gives 99, so 100 only
                        // appears when the fraction is exactly 1.0.
                        final int progress = (int) (value * 100);
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onUploadProgress(progress, value);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    // The final file reaches the listener separately, through UploadSuccess's
                    // onSuccess or UploadFailure's onUploadError after the task ends.
                    case MEDIA_COMPLETE:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onUploadCancel();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                    case NOT_STARTED:
                        if (listener != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onPause();
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                        break;
                }
            }
        };
        client.uploadFileWithProgress(folder.getId(), "application/octet-stream", file.getName(), file, tracker)
                .addOnSuccessListener(f -> postUploadSuccess(listener, activity, f))
                .addOnFailureListener(e -> postUploadError(listener, activity, e));
    }

    /**
     * Posts the created file metadata to the UI thread; skipped for a null listener.
     */
    private static void postUploadSuccess(UploadListener listener, AppCompatActivity activity, com.google.api.services.drive.model.File f) {
        if (listener != null) activity.runOnUiThread(new UploadSuccess(listener, f));
    }

    private static void postUploadError(UploadListener listener, AppCompatActivity activity, Exception e) {
        if (listener != null) activity.runOnUiThread(new UploadFailure(listener, e));
    }
}
