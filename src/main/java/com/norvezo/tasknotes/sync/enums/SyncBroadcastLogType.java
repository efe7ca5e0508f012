/*
 * Names each step and end state of a sync run. SyncForegroundService sends these in log broadcasts
 * and uses them to choose the notification text. The service sends the SyncEnd_ values itself when
 * a run finishes or the user stops it. The other values reach it through the sync engine's log
 * callback and are passed on unchanged.
 */
package com.norvezo.tasknotes.sync.enums;

public enum SyncBroadcastLogType {

    FolderCreated,
    FolderFound,
    Sync_NotInProgress,
    Sync_WrittenSyncProgressFile,
    Sync_WrittenSyncProgressFileOnTimeout,
    Sync_WrittenSyncProgressFileOnRestorePreviousProgress,
    Sync_ScanningAttachments,
    Sync_ScannedAttachments,
    Sync_StartingNormalSync,
    Sync_RepoDBDownloaded,
    Sync_ResetRepoDbUploadDownloadFlags,
    Sync_ListedAttachmentsFromGDrive,
    Sync_LocalAndRepoDBSyncDone,
    Sync_LocalAndRepoDBSyncSummary,
    Sync_RepoDBUploaded,
    Sync_MarkedPendingSyncedIDsOfLocalDBTables,
    Sync_SetMissingGDriveAttachmentsAsPending,
    Sync_AttachmentUploadInitiate_WithCount,
    Sync_AttachmentUploaded,
    Sync_Error_AttachmentUploadFailed,
    Sync_AllAttachmentUploadsAreProcessed,
    Sync_SetMissingLocalAttachmentsAsPending,
    Sync_AttachmentDownloadInitiate_WithCount,
    Sync_AttachmentDownloaded,
    Sync_Error_AttachmentDownloadFailed,
    Sync_AllAttachmentDownloadsAreProcessed,
    Sync_RefreshedThumbnails,
    Sync_DeletedSyncProgressFile,
    Sync_WrittenSyncProgressFileOnSyncEnd,
    /**
     * Sent once the engine's result reports success, just before the service leaves the foreground
     * state and stops.
     */
    SyncEnd_Success,
    Sync_StartingFirstSync,
    Sync_LocalDBUpgraded,
    Sync_RepoDBUploadedFirstTime,
    SyncStart,
    SyncEnd_Error_StoppedByUser,
    SyncEnd_Error_LoginFailed,
    SyncEnd_Error_SyncRepoDbVersionHigher,
    SyncEnd_Error_SyncAlreadyInProgress,
    SyncEnd_Error_AlreadySyncedNoNewData,
    SyncEnd_Error_OtherError
}
