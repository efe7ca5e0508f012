/*
 * Reports completion with an isSign flag, and reports failures separately for auth, delete,
 * download, save and upload.
 */
package app.sync.callback;

public interface DriveErrorCallback {
    void onAuthError(Exception error);

    void onDone(boolean isSign);

    void onDeleteError(Exception metaError);

    void onDownloadError(Exception filesError);

    void onSaveError(Exception error);

    void onUploadError(Exception error);
}
