/*
 * Callbacks reporting a transfer's start, progress, completion, cancellation and errors.
 */
package app.drive;

public interface TransferListener {

    void onStart();

    void onComplete();

    void onCancel();

    void onError(Exception e);

    void onProgress(int fileCount, double progress);
}
