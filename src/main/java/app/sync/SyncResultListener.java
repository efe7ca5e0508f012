/*
 * Closes every sync path by turning each DriveErrorCallback method into one SyncResult emitted
 * through onSuccess. Failures therefore reach subscribers as a result with success false and an
 * error type, not as a Single error. The emitter is the one given to SyncManager.startSync, whose
 * catch block is the only place shown that calls onError.
 */
package app.sync;

import app.sync.callback.DriveErrorCallback;
import app.sync.model.SyncResult;

import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.enums.SyncErrorType;

import io.reactivex.rxjava3.core.SingleEmitter;

/** Translates sync callbacks into a {@link SyncResult} emitted to the subscriber. */
class SyncResultListener implements DriveErrorCallback {
    final SyncManager manager;
    final SingleEmitter callback;

    SyncResultListener(SyncManager manager,  SingleEmitter callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onAuthError(Exception exception) {
        // Only this method and onSaveError log before emitting; for the other error types, any
        // logging is done by SyncManager before it calls.
        manager.logSyncEvent(SyncBroadcastLogType.SyncEnd_Error_OtherError, exception.getMessage());
        callback.onSuccess(new SyncResult(false, exception, SyncErrorType.OtherError));
    }

    @Override
    public void onDone(boolean status) {
        // The status argument is ignored; any onDone call emits success with no exception and no
        // error type.
        callback.onSuccess(new SyncResult(true, null, null));
    }

    @Override
    public void onUploadError(Exception exception) {
        // Reached when checkSyncInProgress finds another sync already running.
        callback.onSuccess(new SyncResult(false, exception, SyncErrorType.SyncAlreadyInProgress));
    }

    @Override
    public void onDownloadError(Exception exception) {
        callback.onSuccess(new SyncResult(false, exception, SyncErrorType.AlreadySyncedNoNewData));
    }

    @Override
    public void onDeleteError(Exception exception) {
        callback.onSuccess(new SyncResult(false, exception, SyncErrorType.SyncRepoDbVersionHigher));
    }

    @Override
    public void onSaveError(Exception exception) {
        manager.logSyncEvent(SyncBroadcastLogType.SyncEnd_Error_LoginFailed, exception.getMessage());
        callback.onSuccess(new SyncResult(false, exception, SyncErrorType.LoginFailed));
    }
}
