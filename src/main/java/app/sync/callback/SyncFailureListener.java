/*
 * Receives either a failure with its exception and message, or the resulting SyncFlags.
 */
package app.sync.callback;

import app.sync.model.SyncFlags;

public interface SyncFailureListener {

    void onFailure(final Exception exception, final String message);

    void onResult(final SyncFlags syncFlags);
}
