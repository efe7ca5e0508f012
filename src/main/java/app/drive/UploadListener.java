/*
 * Callbacks for an upload's start, progress, pause, resume, cancellation and errors, with success
 * delivering the uploaded Drive file.
 */
package app.drive;

import com.google.api.services.drive.model.File;

public interface UploadListener {
    void onUploadStart();

    void onUploadCancel();

    void onUploadError(Exception e);

    void onUploadProgress(int fileCount, double progress);

    void onPause();

    void onResume();

    void onSuccess(File file);
}
