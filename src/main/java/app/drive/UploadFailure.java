/*
 * Runnable posted to the UI thread when an upload fails, handing the stored error to
 * listener.onUploadError and sending listener exceptions to Utility.handleException.
 */
package app.drive;

import com.norvezo.tasknotes.Utility;

class UploadFailure implements Runnable {
    final UploadListener listener;
    final Exception error;

    UploadFailure(UploadListener listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            listener.onUploadError(error);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
