/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package com.norvezo.tasknotes.sync.exception;

public class AlreadySyncedNoNewDataException extends Exception {
    public AlreadySyncedNoNewDataException(String message) {
        super(message);
    }
}
