package com.norvezo.tasknotes;

interface TaskCallback { /** Callbacks for the start, finish and progress of a background operation. */
    void onStart2();

    void onFinish();

    /**
     * progress is passed through as given. This interface enforces no range.
     */
    void onProgress(int progress);
}
