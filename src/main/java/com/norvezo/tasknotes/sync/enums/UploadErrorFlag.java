/*
 * Outcome flag for an upload: NoError, or one named reason for failure.
 */
package com.norvezo.tasknotes.sync.enums;

public enum UploadErrorFlag {

    NoError,
    OverSized,
    FileNotFound,
    ZeroSized,
    AppHasNoAccessToContent,
    URLIsNull,
    URLIsEmpty
}
