/*
 * Posts an AuthSuccessUiTask onto the activity's UI thread from a new thread; any exception, such
 * as a null activity, is discarded.
 */
package com.norvezo.tasknotes;

class AuthSuccessTask implements Runnable {
    final BiometricAuthCallback callback;

    AuthSuccessTask(BiometricAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.fragment.activity.runOnUiThread(new AuthSuccessUiTask(this));
        } catch (Exception exc) {
        }
    }
}
