/*
 * Receives the result of the sync-enabled check that SyncManager.ensureLoggedIn starts. It either
 * goes on to the Drive data-folder lookup or reports a login failure.
 */
package app.sync;

import app.sync.callback.DriveErrorCallback;
import app.sync.callback.ResultCallback;

class LoginCheckListener implements ResultCallback {
    final SyncManager manager;
    final DriveErrorCallback callback;

    LoginCheckListener(SyncManager manager, DriveErrorCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onError(Exception exception) {
        callback.onSaveError(exception);
    }

    @Override
    public void onComplete(boolean loggedIn) {
        if (loggedIn) {
            manager.driveHelper.findDataFolder(
                    new SyncStartListener(this), new FolderEventListener(this));
        } else {
            // Goes through onSaveError, which SyncResultListener turns into a LoginFailed result.
            callback.onSaveError(new Exception("Please login to Google Drive through Sync module!"));
        }
    }
}
