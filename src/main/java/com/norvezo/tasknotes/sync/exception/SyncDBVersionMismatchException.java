/*
 * Checked exception built from either a message or a wrapped cause, not both.
 */
package com.norvezo.tasknotes.sync.exception;

public class SyncDBVersionMismatchException extends Exception{
    
    public SyncDBVersionMismatchException(String message) {
        super(message);
    }

    public SyncDBVersionMismatchException(Throwable cause) {
        super(cause);
    }
}
