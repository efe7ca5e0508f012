/*
 * Phases of a sync run, including restoring earlier progress after an error.
 */
package com.norvezo.tasknotes.sync.enums;

public enum SyncProgressType {

    StartSync,

    ContinueSync,
    EndSync,

    SyncErrorRestorePreviousProgress;
}
