/*
 * After a successful delete, reloads the Drive storage quota through the listener's fragment,
 * passing that fragment's own activity field.
 */
package com.norvezo.tasknotes;

class RefreshQuotaRunnable implements Runnable {
    final DeleteConfirmListener listener;
    RefreshQuotaRunnable(DeleteConfirmListener l) { this.listener = l; }
    public void run() {
        try {
            listener.fragment.refreshStorageQuota(listener.fragment.activity);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
