/*
 * Receives either a ready Drive API File or the exception that prevented it.
 */
package app.sync.callback;

import com.google.api.services.drive.model.File;

public interface FileErrorCallback {

    void onError(Exception error);

    void onFileReady(File file);
}
