/*
 * A single-method callback that signals an operation has finished.
 */
package com.norvezo.tasknotes;

public interface SimpleCallback {
    void onCompleted();
}
