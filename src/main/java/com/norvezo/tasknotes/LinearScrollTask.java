/*
 * Scrolls a horizontal LinearLayoutManager to a stored position when AttachmentLoader's Handler
 * runs it. Any exception is passed to handleException.
 */
package com.norvezo.tasknotes;

import androidx.recyclerview.widget.LinearLayoutManager;

class LinearScrollTask implements Runnable {

    final AttachmentLoader loader;
    final LinearLayoutManager manager;
    final int position;

    LinearScrollTask(AttachmentLoader loader0, LinearLayoutManager manager0, int position0) {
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
