/*
 * Holds the outcome of a restore: error and completion flags, a count, a message, related files
 * and paths, and a result flag. The constructor starts with no error, count 0, an empty message,
 * null files and paths, and flag NONE.
 */
package com.norvezo.tasknotes;

import java.io.File;

public class MethodResultRestore {

    public boolean hasError;
    public boolean restoreDone;

    public int count;

    public String message;

    public File dataFile;
    public File backupFile;
    public File restoreDir;

    public String sourcePath;
    public String targetPath;
    public ResultFlags resultFlag;


    public enum ResultFlags {
        NONE,
        ERROR
    }

    public MethodResultRestore() {

        hasError = false;
        restoreDone = false;

        count = 0;

        message = "";

        dataFile = null;
        backupFile = null;
        restoreDir = null;

        sourcePath = null;
        targetPath = null;
        resultFlag = ResultFlags.NONE;
    }

    /**
     * Sets only the error flag and message. The other fields, including resultFlag, are left as
     * they were.
     */
    public void setStatus(boolean hasError, String message) {
        this.hasError = hasError;
        this.message = message;
    }
}
