/*
 * Runnable posted to the UI thread after an upload finishes, passing the resulting Drive file
 * metadata to listener.onSuccess; exceptions from the listener go to Utility.handleException.
 */
package app.drive;

import com.norvezo.tasknotes.Utility;

class UploadSuccess implements Runnable {
    final UploadListener listener;
    final com.google.api.services.drive.model.File file;

    UploadSuccess(UploadListener listener, com.google.api.services.drive.model.File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            listener.onSuccess(file);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
