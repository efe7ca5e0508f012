/*
 * Carries a method's outcome: a success flag and a message set together through setStatus, plus a
 * numeric code, an optional file and a NONE or ERROR flag.
 */
package com.norvezo.tasknotes;

import java.io.File;

public class MethodResult {
    public boolean success = false;
    public int code = 0;
    public File file = null;
    public String message = "";

    public enum ResultFlags {
        NONE,
        ERROR
    }

    public ResultFlags flag = ResultFlags.NONE;

    public void setStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
