/*
 * Follows a run over FileRecords: start, success or error for each item, percent progress, and
 * finish.
 */
package app.sync.callback;

import app.sync.model.FileRecord;

public interface SyncProgressListener {

    void onFinished();

    void onItemDone(FileRecord entry);

    void onItemError(FileRecord entry, final Exception error);

    void onProgress(int percent);

    void onStart();
}
