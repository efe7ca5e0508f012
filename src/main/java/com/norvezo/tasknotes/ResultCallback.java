/*
 * Callback that reports an operation's outcome as two boolean flags plus a title and a message
 * string.
 */
package com.norvezo.tasknotes;

public interface ResultCallback {
    void onResult(boolean success, boolean result, String title, String message);
}
