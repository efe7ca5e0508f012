/*
 * Single-method callback that signals a task has finished, without passing any result.
 */
package com.norvezo.tasknotes;

public interface CompletionCallback {
    void onDone();

}
