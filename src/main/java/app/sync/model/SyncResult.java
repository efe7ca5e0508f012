/*
 * Immutable outcome of a sync: a success flag, the exception if there was one, and an error type.
 * The constructor accepts any combination, so callers should read the flag rather than test
 * whether error is null.
 */
package app.sync.model;

import com.norvezo.tasknotes.sync.enums.SyncErrorType;

public class SyncResult {
    private boolean success;
    private Exception error;
    private SyncErrorType errorType;

    public SyncResult(boolean success, Exception error, SyncErrorType errorType) {
        this.success = success;
        this.error = error;
        this.errorType = errorType;
    }

    public SyncErrorType getErrorType() {
        return errorType;
    }

    public Exception getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }
}
