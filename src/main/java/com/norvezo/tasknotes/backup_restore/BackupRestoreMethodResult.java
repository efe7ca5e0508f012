/*
 * Carries the outcome of a backup or restore operation: a success flag, a message, an item count,
 * local and Drive file references, and a result flag.
 */
package com.norvezo.tasknotes.backup_restore;

import java.io.File;

public class BackupRestoreMethodResult {
    public boolean success = false;
    public int count = 0;
    public String message = "";
    public File file = null;
    public com.google.api.services.drive.model.File driveFile = null;
    public ResultFlags flags = ResultFlags.NONE;

    /**
     * Sets only success and message; count, files and flags keep their values.
     */
    public void setStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public enum ResultFlags {
        NONE,
        ERROR
    }
}
