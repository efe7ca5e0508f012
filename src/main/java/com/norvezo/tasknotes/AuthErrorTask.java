/*
 * Passes a biometric error code from the prompt's callback to a new thread, which posts an
 * AuthErrorUiTask onto the activity's UI thread and discards any exception.
 */
package com.norvezo.tasknotes;

class AuthErrorTask implements Runnable {
    final BiometricAuthCallback callback;
    final int errorCode;

    AuthErrorTask(BiometricAuthCallback callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        try {
            callback.fragment.activity.runOnUiThread(new AuthErrorUiTask(this));
        } catch (Exception exc) {
        }
    }
}
