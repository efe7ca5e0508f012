/*
 * Scrolls a grid layout manager to a stored position when run later from a Handler. Failures go to
 * handleException.
 */
package com.norvezo.tasknotes;

class GridScrollTask implements Runnable {

    final AttachmentLoader loader;
    final MyGridLayoutManager manager;
    final int position;

    GridScrollTask(AttachmentLoader loader0, MyGridLayoutManager manager0, int position0) {
        loader = loader0;
        manager = manager0;
        position = position0;
    }

    @Override
    public void run() {
        try {
            manager.scrollToPosition(position);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
