/*
 * Posted by DeleteConfirmListener.onDeleteSuccess to notify the list adapter on the UI thread
 * after a row has been removed.
 */
package com.norvezo.tasknotes;

class NotifyAdapterRunnable implements Runnable {
    final DeleteConfirmListener listener;
    final AttachmentListAdapter adapter;
    NotifyAdapterRunnable(DeleteConfirmListener l, AttachmentListAdapter a) { this.listener = l; this.adapter = a; }
    public void run() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
