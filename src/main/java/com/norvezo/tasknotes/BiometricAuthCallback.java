/*
 * Receives BiometricPrompt results on the fragment's single-thread executor and hands each result
 * to a new thread, which posts a UI task; an error passes its code along.
 */
package com.norvezo.tasknotes;

import androidx.biometric.BiometricPrompt;

class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

    final SettingsSecurityFragment fragment;

    BiometricAuthCallback(SettingsSecurityFragment fragment) {
        this.fragment=fragment;
    }

    /**
     * A failed match leaves the prompt open for another try, so nothing is reset here.
     */
    @Override
    public void onAuthenticationFailed() {
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // run work on a background thread, then post UI updates into the activity
        new Thread(new AuthErrorTask(this, errorCode)).start();
    }


    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        new Thread(new AuthSuccessTask(this)).start();
    }
}
