/*
 * Same event set as SyncProgressListener, with onFinish as the end signal: start, per-item
 * FileRecord outcome, and percent progress.
 */
package app.sync.callback;

import app.sync.model.FileRecord;

public interface SyncStateListener {

    void onFinish();

    void onItemDone(FileRecord entry);

    void onItemError(FileRecord entry, final Exception error);

    void onProgress(int percent);

    void onStart();
}
