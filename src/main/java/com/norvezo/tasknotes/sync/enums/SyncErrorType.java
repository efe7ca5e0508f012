/*
 * Reasons a sync result can fail; the service maps each to a SyncEnd_Error log type.
 */
package com.norvezo.tasknotes.sync.enums;

public enum SyncErrorType {
        LoginFailed,
        SyncRepoDbVersionHigher,
        SyncAlreadyInProgress,
        AlreadySyncedNoNewData,
        OtherError
    }
