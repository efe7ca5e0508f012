/*
 * Posted by CheckToggleListener, it refreshes the adapter row at the listener's captured position
 * and reports any exception.
 */
package com.norvezo.tasknotes;

class NotifyRunnable implements Runnable {

    final CheckToggleListener listener;

    NotifyRunnable(CheckToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.adapter.notifyItemChanged(listener.position);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
