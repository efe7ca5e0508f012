/*
 * Runs on the UI thread after a biometric error and undoes the biometric switch that the user just
 * checked. It clears the pending-authentication flag and unchecks the switch without reaching its
 * listener. It checks the no-lock switch when no stored lock flag is set, then cancels the shared
 * prompt. The negative button, a user cancel and every other error code all go through these same
 * steps.
 */
package com.norvezo.tasknotes;

import androidx.biometric.BiometricPrompt;

class AuthErrorUiTask implements Runnable {
    private final AuthErrorTask task;

    AuthErrorUiTask(AuthErrorTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // Cleared first so that onResume does not start this authentication again.
            task.callback.fragment.awaitingBiometric = false;
            if (task.errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                //The user has cancelled the biometric. We need to uncheck the switch
                task.callback.fragment.updatingSwitches = true;
                // Guarded, so the biometric listener's off branch does not run and
                // useFingerprintLock stays as stored.
                task.callback.fragment.biometricSwitch.setChecked(false);
                // Reads the stored flags, not the switches. With usePin 1, a cancelled prompt
                // leaves no-lock unchecked; with all four flags 0, no-lock becomes checked.
                if (task.callback.fragment.settings.useFingerprintLock != 1 && task.callback.fragment.settings.usePatternLock != 1 && task.callback.fragment.settings.usePassword != 1 && task.callback.fragment.settings.usePin != 1) {
                    //set no lock
                    task.callback.fragment.updatingSwitches = true;
                    task.callback.fragment.noLockSwitch.setChecked(true);
                    task.callback.fragment.updatingSwitches = false;
                }
                task.callback.fragment.updatingSwitches = false;
                //cancel the pending authentication
                if (task.callback.fragment.biometricPrompt != null) {
                    // Ends any authentication still running. The prompt object is kept, and the
                    // biometric listener reuses it because it is not null.
                    task.callback.fragment.biometricPrompt.cancelAuthentication();
                }

            } else if (task.errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                //The user canceled the authentication
                task.callback.fragment.updatingSwitches = true;
                task.callback.fragment.biometricSwitch.setChecked(false);
                if (task.callback.fragment.settings.useFingerprintLock != 1 && task.callback.fragment.settings.usePatternLock != 1 && task.callback.fragment.settings.usePassword != 1 && task.callback.fragment.settings.usePin != 1) {
                    //set no lock
                    task.callback.fragment.updatingSwitches = true;
                    task.callback.fragment.noLockSwitch.setChecked(true);
                    task.callback.fragment.updatingSwitches = false;
                }
                task.callback.fragment.updatingSwitches = false;
                //cancel the pending authentication
                if (task.callback.fragment.biometricPrompt != null) {
                    task.callback.fragment.biometricPrompt.cancelAuthentication();
                }
            } else {
                task.callback.fragment.updatingSwitches = true;
                task.callback.fragment.biometricSwitch.setChecked(false);
                if (task.callback.fragment.settings.useFingerprintLock != 1 && task.callback.fragment.settings.usePatternLock != 1 && task.callback.fragment.settings.usePassword != 1 && task.callback.fragment.settings.usePin != 1) {
                    //set no lock
                    task.callback.fragment.updatingSwitches = true;
                    task.callback.fragment.noLockSwitch.setChecked(true);
                    task.callback.fragment.updatingSwitches = false;
                }
                task.callback.fragment.updatingSwitches = false;
                //cancel the pending authentication
                if (task.callback.fragment.biometricPrompt != null) {
                    task.callback.fragment.biometricPrompt.cancelAuthentication();
                }
            }
        } catch (Exception exc) {
        }
    }
}
