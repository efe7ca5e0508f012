/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package com.norvezo.tasknotes.sync.exception;

public class SyncIsInProgressException extends Exception {
    public SyncIsInProgressException(String message) {
        super(message);
    }
}
