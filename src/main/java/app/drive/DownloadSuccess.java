/*
 * Runnable posted to the UI thread after a download succeeds; it calls listener.onStart, with
 * listener exceptions sent to Utility.handleException.
 */
package app.drive;

import com.norvezo.tasknotes.Utility;

class DownloadSuccess implements Runnable {
    final TransferListener listener;

    DownloadSuccess(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.onStart();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
