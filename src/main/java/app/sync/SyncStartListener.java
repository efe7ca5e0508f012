/*
 * Continues the sync after the data-folder lookup. A true result moves on to
 * SyncManager.checkSyncInProgress, a false result calls nothing further, and errors go to
 * onAuthError.
 */
package app.sync;

import app.sync.callback.ResultCallback;

class SyncStartListener implements ResultCallback {
    final LoginCheckListener loginListener;

    SyncStartListener(LoginCheckListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onError(Exception exception) {
        loginListener.callback.onAuthError(exception);
    }

    @Override
    public void onComplete(boolean start) {
        if (start) {
            loginListener.manager.checkSyncInProgress(loginListener.callback);
        }
    }
}
