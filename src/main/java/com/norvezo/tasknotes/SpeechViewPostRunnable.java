package com.norvezo.tasknotes;

class SpeechViewPostRunnable implements Runnable {
    final SpeechViewInitRunnable initRunnable;
    SpeechViewPostRunnable(SpeechViewInitRunnable initRunnable) {
        this.initRunnable = initRunnable;
    }
    @Override
    public void run() {
        try {
            // Runs on the UI thread; any binding failure is reported so it cannot crash.
            this.initRunnable.fragment.bindLanguageViews(this.initRunnable.view);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
