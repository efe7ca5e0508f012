/*
 * Receives a Drive API File once it is ready.
 */
package app.sync.callback;

import com.google.api.services.drive.model.File;

public interface FileCallback {

    void onFileReady(File file);
}
