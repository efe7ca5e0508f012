/*
 * Forwards the callbacks from the Drive data-folder search to SyncManager's broadcast log. Each
 * callback becomes one formatted log line under its own log type. It only logs and never moves the
 * sync forward or stops it; SyncStartListener, the other listener handed to the same search, does
 * that.
 */
package app.sync;

import app.sync.callback.SyncLogCallback;

import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;

class FolderEventListener implements SyncLogCallback {
    final LoginCheckListener loginListener;

    FolderEventListener(LoginCheckListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onEntryLogged(boolean created, String folderId, String fileName, String message) {
        loginListener.manager.logSyncEvent(SyncBroadcastLogType.FolderFound,
                String.format("OnFolderFound => Success: %b, folderName: %s, fileId: %s, errMsg: %s",
                        created, folderId, fileName, message));
    }

    @Override
    public void onMessage(String message) {
        // A message reported during the folder lookup is logged under an error type, but nothing
        // is passed to the sync's DriveErrorCallback from here.
        loginListener.manager.logSyncEvent(SyncBroadcastLogType.SyncEnd_Error_OtherError,
                String.format("OnError => errMsg: %s", message));
    }

    @Override
    public void onEntryUpdated(boolean created, String folderId, String fileName, String message) {
        loginListener.manager.logSyncEvent(SyncBroadcastLogType.FolderCreated,
                String.format("OnFolderCreated => Success: %b, folderName: %s, fileId: %s, errMsg: %s",
                        created, folderId, fileName, message));
    }
}
