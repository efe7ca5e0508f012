/*
 * Hops from a background thread back onto the fragment's activity UI thread, where
 * SpeechViewPostRunnable binds the language views of the given layout.
 */
package com.norvezo.tasknotes;

import android.view.View;

class SpeechViewInitRunnable implements Runnable {
    final View view;
    final SettingsSpeechFragment fragment;
    SpeechViewInitRunnable(SettingsSpeechFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public void run() {
        try {
            this.fragment.activity.runOnUiThread(new SpeechViewPostRunnable(this));
        } catch (Exception e) {
        }
    }
}
