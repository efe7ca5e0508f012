/*
 * Notifies the adapter held by the given DeleteConfirmListener. It is posted from onClick right
 * after the delete starts.
 */
package com.norvezo.tasknotes;

class NotifyFragmentRunnable implements Runnable {
    final DeleteConfirmListener listener;
    NotifyFragmentRunnable(DeleteConfirmListener l) { this.listener = l; }
    public void run() {
        try {
            listener.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
