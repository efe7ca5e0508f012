/*
 * Scrolls a StaggeredGridLayoutManager to a saved position when AttachmentLoader posts it on a
 * Handler. Exceptions go to handleException.
 */
package com.norvezo.tasknotes;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

class StaggeredScrollTask implements Runnable {

    final AttachmentLoader loader;
    final StaggeredGridLayoutManager manager;
    final int position;

    StaggeredScrollTask(AttachmentLoader loader0, StaggeredGridLayoutManager manager0, int position0) {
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
