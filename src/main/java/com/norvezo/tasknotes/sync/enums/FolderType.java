/*
 * Three folder kinds: backup and restore, sync, or the default.
 */
package com.norvezo.tasknotes.sync.enums;

public enum FolderType {

    BackupAndRestore,
    Sync,
    Default
}
