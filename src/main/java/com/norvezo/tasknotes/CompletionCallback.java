package com.norvezo.tasknotes;

/**
 * Signals that an operation has finished; it carries no result or error.
 */
interface CompletionCallback {
    void onDone();

}
