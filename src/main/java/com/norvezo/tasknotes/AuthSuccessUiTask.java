/*
 * On the UI thread, clears the pending flag so onResume won't relaunch the prompt, then saves
 * fingerprint as the active lock through setNoLock.
 */
package com.norvezo.tasknotes;

class AuthSuccessUiTask implements Runnable {
    private final AuthSuccessTask task;

    AuthSuccessUiTask(AuthSuccessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.callback.fragment.awaitingBiometric = false;
            task.callback.fragment.setNoLock();
        } catch (Exception exc) {
        }
    }
}
