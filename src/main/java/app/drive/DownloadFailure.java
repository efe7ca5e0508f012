/*
 * Runnable that DriveTransfers posts to the UI thread when a download fails, passing the stored
 * error to listener.onError and routing anything it throws to Utility.handleException.
 */
package app.drive;

import com.norvezo.tasknotes.Utility;

class DownloadFailure implements Runnable {
    final TransferListener listener;
    final Exception error;

    DownloadFailure(TransferListener listener, Exception error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            listener.onError(error);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
