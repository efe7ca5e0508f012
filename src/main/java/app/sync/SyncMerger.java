package app.sync;

import app.drive.DriveTaskClient;
import app.sync.model.DateRecord;
import app.sync.model.NoteRecord;
import app.sync2.SyncFileStore;
import app.tasknotes.rx.RxWrappers;
import app.tasknotes.rx.TaskRunner;
import app.util.JsonComparator;

import android.content.Context;

import androidx.core.util.Pair;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TaskNotesDatabase.GroupRow;
import com.norvezo.tasknotes.TaskNotesDatabase.Note;
import com.norvezo.tasknotes.TaskNotesDatabase.NoteTag;
import com.norvezo.tasknotes.TaskNotesDatabase.Reminder;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.norvezo.tasknotes.TaskNotesDatabase.SpeechTemplateRecord;
import com.norvezo.tasknotes.TaskNotesDatabase.TagRecord;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import com.norvezo.tasknotes.sync.enums.UploadErrorFlag;
import com.norvezo.tasknotes.sync.exception.SyncDBVersionMismatchException;

import sync.TaskSyncState;

import upload.media.MediaUploadHelper;
import upload.media.UploadCache;
import upload.media.UploadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SyncMerger — merges the sync repository DB and the local DB in both directions,
 * table by table, keeping maps between repo and local row ids.
 */
public class SyncMerger {

    DriveTaskClient source;
    /**
     * Supplies the fill…Uids and linkSharedNoteUids steps. Each table merge calls them on the
     * local DB after its matching loop and before copying local-only rows to the repo.
     */
    RowUidMigrator finalizer;

    // repo note id -> local note id
    private Map localNoteIds = null;
    // local note id -> repo note id
    private Map repoNoteIds = null;
    // repo group id -> local group id
    private Map localGroupIds = null;
    // local group id -> repo group id
    private Map repoGroupIds = null;

    /**
     * Stores both collaborators only. The id maps stay null until sync() creates them, and every
     * merge helper is private and reached through sync(), so the maps exist whenever a helper
     * reads them.
     */
    public SyncMerger(DriveTaskClient source, RowUidMigrator finalizer) {
        this.source = source;
        this.finalizer = finalizer;
    }

    /**
     * Deletes the rows listed in the deleted-rows table of the given DB and records the change counts.
     */
    private void notifyChanges(Context context, TaskNotesDatabase db, DataChangeType dataChangeType) {
        // deleted notes
        try {
            // Each table sits in its own try block, so a failure on one kind of row is logged
            // through Utility.handleException and the remaining tables are still processed. The
            // uids come from the deleted-rows table of the same db being cleaned. Running this on
            // the local DB and then on the repo DB therefore applies each side's own list.
            List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblNotes");
            int rowsAffected = db.new Note().deleteByUids(rowUids);
            if (rowsAffected > 0) {
                // A change count is recorded only when at least one row was actually removed.
                // dataChangeType tells TaskSyncState whether the deletion hit the local side or
                // the repo side.
                TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.Note);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // deleted attachments
        try {
            // Attachment rows listed for deletion are left alone when attachment sync is off.
            if (Utility.currentSettings.syncAttachments == 1) {
                List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblAttachment");
                if (dataChangeType == DataChangeType.RowDeleted_Local) {
                    // For local deletions, the owning note ids are looked up before deleteByUids
                    // runs, because the lookup needs the attachment rows to still exist. Those
                    // notes are then recorded as changed through TaskSyncState.addChangedIds.
                    TaskSyncState.addChangedIds(db.new AttachmentRecord().findNoteIdsByUids(rowUids));
                }
                int rowsAffected = db.new AttachmentRecord().deleteByUids(rowUids);
                if (rowsAffected > 0) {
                    TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.Attachment);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // deleted reminders
        try {
            List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblReminders");
            // Unlike the other tables, reminders are deleted only when the uid list is non-null
            // and non-empty. A null or empty list skips both the delete and any widget refresh.
            if (rowUids != null && !rowUids.isEmpty()) {
                int rowsAffected = db.new Reminder().deleteByUids(rowUids);
                if (rowsAffected > 0) {
                    TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.Reminder);
                    // Widgets are refreshed only for local deletions, and only when a context was
                    // given. mirrorDeletedRows passes null for the repo pass, so deleting repo
                    // reminders never triggers a refresh.
                    if (dataChangeType == DataChangeType.RowDeleted_Local && context != null) {
                        TaskRunner.updateWidgetsAsync(context);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // deleted groups
        try {
            List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblGroups");
            int rowsAffected = db.new GroupRow().deleteByUids(rowUids);
            if (rowsAffected > 0) {
                TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.Group);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // deleted tags
        try {
            List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblTag");
            int rowsAffected = db.new TagRecord().deleteByUids(rowUids);
            if (rowsAffected > 0) {
                TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.Tag);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // deleted speech templates
        try {
            List<String> rowUids = db.new AttachmentDeleter().getUidsForTable("tblSpeechTemplate");
            int rowsAffected = db.new SpeechTemplateRecord().deleteByUids(rowUids);
            if (rowsAffected > 0) {
                TaskSyncState.recordChangeWithId(dataChangeType, rowsAffected, SyncTableType.SpeechTemplate);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    // ===== Private merge helpers =====

    /**
     * Copies to the repo DB those group rows added to the local DB, recording the id mapping.
     */
    private void insertGroups(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Fetches local groups with the flag false (the merge step uses true) and copies each one
        // to the repo. A group is skipped if its id is already in the tblGroups pending set, which
        // happens when mergeGroups has pushed a newer local row into the repo.
        List<GroupRow> localRows = localDb.new GroupRow().getAllGroups(false);
        for (GroupRow localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblGroups").contains(localRow.id)) {
                continue;
            }
            GroupRow repoRow = repoDb.new GroupRow();
            repoRow.copyAllFields(localRow);
            // insertAsSynced returns the new repo row id, and both maps are updated so
            // insertNotes, which runs later, can translate a note's groupId2. Example: local group
            // 7 inserted as repo row 42 yields repoGroupIds 7→42 and localGroupIds 42→7.
            long id = repoRow.insertAsSynced(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblGroups", localRow.id);
            repoGroupIds.put(localRow.id, (int) id);
            localGroupIds.put((int) id, localRow.id);
        }
    }

    /**
     * Copies to the repo DB those note tags added to the local DB.
     */
    private void insertNoteTags(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Note-tag links carry no id translation and are copied field by field. Only the
        // tblNoteTag pending set keeps a link that mergeNoteTags already pushed from being
        // inserted a second time.
        List<NoteTag> localRows = localDb.new NoteTag().getBySyncState(false);
        for (NoteTag localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblNoteTag").contains(localRow.id)) {
                continue;
            }
            NoteTag repoRow = repoDb.new NoteTag();
            repoRow.copyFrom(localRow);
            repoRow.insertForSync(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblNoteTag", localRow.id);
        }
    }

    /**
     * Copies to the repo DB those notes added to the local DB, recording the id mapping.
     */
    private void insertNotes(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Runs after mergeNotes and fillNoteUids, so notes already matched and pushed to the repo
        // are in the tblNotes pending set and skipped here.
        List<Note> localRows = localDb.new Note().getNotes(false);
        for (Note localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblNotes").contains(localRow.id)) {
                continue;
            }
            Note repoRow = repoDb.new Note();
            repoRow.copyFrom(localRow);
            // The local group id is swapped for the repo id recorded by mergeGroups or
            // insertGroups. When the group has no mapping, the copied groupId2 stays as it was.
            Integer mappedGid = (Integer) repoGroupIds.get(localRow.groupId2);
            if (mappedGid != null) repoRow.groupId2 = mappedGid;
            // The returned repo id goes into repoNoteIds, so insertReminders and
            // insertNewAttachments, which run later in sync(), can point their noteId at this new
            // repo note.
            long id = repoRow.insertPending(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblNotes", localRow.id);
            repoNoteIds.put(localRow.id, (int) id);
        }
    }

    /**
     * Copies to the repo DB those reminder rows added to the local DB.
     */
    private void insertReminders(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<Reminder> localRows = localDb.new Reminder().getBySyncState(false);
        for (Reminder localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblReminders").contains(localRow.id)) {
                continue;
            }
            Reminder repoRow = repoDb.new Reminder();
            repoRow.copyFrom(localRow);
            // If the reminder's note was neither merged nor inserted during this sync, repoNoteIds
            // has no entry and noteId keeps the local value.
            Integer mappedNid = (Integer) repoNoteIds.get(localRow.noteId);
            if (mappedNid != null) repoRow.noteId = mappedNid;
            repoRow.insertForSync(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblReminders", localRow.id);
        }
    }

    /**
     * Copies to the repo DB those speech templates added to the local DB.
     */
    private void insertSpeechTemplates(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Same pattern as the other insert passes: rows from the false list are copied unless
        // mergeSpeechTemplates already pushed them and marked their id pending.
        List<SpeechTemplateRecord> localRows = localDb.new SpeechTemplateRecord().getAllFiltered(false);
        for (SpeechTemplateRecord localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblSpeechTemplate").contains(localRow.id)) {
                continue;
            }
            SpeechTemplateRecord repoRow = repoDb.new SpeechTemplateRecord();
            repoRow.copyFrom(localRow);
            repoRow.insertSynced(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblSpeechTemplate", localRow.id);
        }
    }

    /**
     * Copies to the repo DB those tag rows added to the local DB.
     */
    private void insertTags(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Tags follow the same rule, with the tblTag pending set filled by mergeTags when the
        // local row was newer.
        List<TagRecord> localRows = localDb.new TagRecord().getAllFiltered(false);
        for (TagRecord localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblTag").contains(localRow.id)) {
                continue;
            }
            TagRecord repoRow = repoDb.new TagRecord();
            repoRow.copyFrom(localRow);
            repoRow.insertSynced(DataChangeType.RowInserted_Repo);
            TaskSyncState.addPendingId("tblTag", localRow.id);
        }
    }

    /**
     * Marks attachment to be downloaded from the repo.
     */
    private void markForDownload(TaskNotesDatabase.AttachmentRecord item) {
        // All conditions must hold for the flag to be set: not already pending, type other than 5,
        // a non-empty attachmentUriFull, MediaUploadHelper.isRetryable true, and size within
        // Utility.maxFileBytes. The row is persisted only when the flag is set. Example: if
        // maxFileBytes were 2000, a 3000-byte attachment would be left untouched.
        if (item.downloadPending != 1) {
            if (item.attachmentType != 5 && item.attachmentUriFull != null && !item.attachmentUriFull.isEmpty()) {
                if (MediaUploadHelper.isRetryable(item)) {
                    if (item.attachmentSize <= Utility.maxFileBytes) {
                        item.downloadPending = 1;
                        item.persist();
                    }
                }
            }
        }
    }

    /**
     * Marks attachment file for upload to the repo.
     */
    private void markPendingAttachment(TaskNotesDatabase.AttachmentRecord item) {
        // Uses the same gates as markForDownload plus attachmentAvailable == 1 and a check on
        // TaskSyncState.pendingChanges. That map is keyed by attachmentUriFull and reset at the
        // start of sync(). The first row that claims a URI stores its attachmentUriUid there and
        // is flagged. A second row with the same URI in the same sync finds the key and stays
        // unflagged, so one file is queued once.
        if (item.uploadPending != 1) {
            if (item.attachmentType != 5 && item.attachmentUriFull != null && !item.attachmentUriFull.isEmpty()) {
                if (MediaUploadHelper.isRetryable(item)) {
                    if (item.attachmentAvailable == 1) {
                        if (item.attachmentSize <= Utility.maxFileBytes) {
                            if (TaskSyncState.pendingChanges.get(item.attachmentUriFull) == null) {
                                TaskSyncState.pendingChanges.put(item.attachmentUriFull, item.attachmentUriUid);
                                item.uploadPending = 1;
                                item.persist();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronizes attachments between local and repo DBs.
     */
    private void mergeAttachments(Context context, TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Both lists come from listForSync(true). Each repo row is compared against local rows
        // until a uid match, so the work grows with repo rows times local rows.
        List<TaskNotesDatabase.AttachmentRecord> repoRows = repoDb.new AttachmentRecord().listForSync(true);
        List<TaskNotesDatabase.AttachmentRecord> localRows = localDb.new AttachmentRecord().listForSync(true);

        for (int r = 0; r < repoRows.size(); r++) {
            TaskNotesDatabase.AttachmentRecord repoRow = repoRows.get(r);
            TaskNotesDatabase.AttachmentRecord duplicateRow = null;
            TaskNotesDatabase.AttachmentRecord localRow = null;
            boolean recordExists = false;
            boolean duplicateExists = false;

            for (int l = 0; l < localRows.size(); l++) {
                localRow = localRows.get(l);
                // A local row whose uid is null never equals a repo uid, so it falls into the
                // look-alike branch below.
                if (repoRow.uid.equals(localRow.uid)) {
                    recordExists = true;
                    // The newer updatedUtc wins. When the repo is newer, copyFromSyncResult builds
                    // the row from the repo data and a NoteRecord of the local row, keeps the
                    // local attachmentId, and translates noteId through localNoteIds. When the
                    // note is unmapped, the copied noteId stays.
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        TaskNotesDatabase.AttachmentRecord ar = localDb.new AttachmentRecord();
                        ar.copyFromSyncResult(repoRow, NoteRecord.fromEntity(localRow));
                        Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                        if (mappedNid != null) ar.noteId = mappedNid;
                        ar.saveWithId(localRow.attachmentId, DataChangeType.RowUpdated_Local);
                        // The file is queued for download only if the repo's fileLastUpdatedUtc is
                        // later in milliseconds, the repo has an attachmentUriUid, and UploadCache
                        // holds an existing, accessible entry for the local URI. Example: repo
                        // 5000 ms against local 3000 ms with such an entry queues a download. With
                        // no cache entry, only the row data changes.
                        if (Utility.dateToMillis(repoRow.fileLastUpdatedUtc) > Utility.dateToMillis(localRow.fileLastUpdatedUtc)) {
                            if ((repoRow.attachmentUriUid != null && !repoRow.attachmentUriUid.isEmpty()) &&
                                    (localRow.attachmentUriFull != null && !localRow.attachmentUriFull.isEmpty())) {
                                UploadItem upload = (UploadItem) UploadCache.uploadsByUrl.get(localRow.attachmentUriFull);
                                if (upload != null && upload.exists && upload.accessible) {
                                    markForDownload(ar);
                                    ar.fileLastUpdatedUtc = repoRow.fileLastUpdatedUtc;
                                    // A second persist is needed because markForDownload saves
                                    // only when it sets the flag, while the new fileLastUpdatedUtc
                                    // has to be stored either way.
                                    ar.persist();
                                }
                            }
                        }
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        TaskNotesDatabase.AttachmentRecord ar = repoDb.new AttachmentRecord();
                        ar.copyFromSyncResult(localRow, NoteRecord.fromEntity(repoRow));
                        Integer mappedNid = (Integer) repoNoteIds.get(localRow.noteId);
                        if (mappedNid != null) ar.noteId = mappedNid;
                        // When the local row is newer, the repo row is overwritten by its id. The
                        // local attachmentId joins the tblAttachment pending set so
                        // insertNewAttachments does not copy the same row again as a new repo row.
                        ar.saveWithId(repoRow.attachmentId, DataChangeType.RowUpdated_Repo);
                        TaskSyncState.addPendingId("tblAttachment", localRow.attachmentId);
                        // An upload is considered only when the local file timestamp is later and
                        // UploadCache has an existing entry for the URI. markPendingAttachment
                        // then applies its own gates to the local row before flagging it.
                        if (Utility.dateToMillis(repoRow.fileLastUpdatedUtc) < Utility.dateToMillis(localRow.fileLastUpdatedUtc)) {
                            if (localRow.attachmentUriFull != null && !localRow.attachmentUriFull.isEmpty()) {
                                UploadItem upload = (UploadItem) UploadCache.uploadsByUrl.get(localRow.attachmentUriFull);
                                if (upload != null && upload.exists) {
                                    markPendingAttachment(localRow);
                                    ar.fileLastUpdatedUtc = localRow.fileLastUpdatedUtc;
                                    ar.persist();
                                }
                            }
                        }
                    } else {
                        // Equal timestamps copy nothing. A local row not yet flagged as synced
                        // (null or 0) is only re-saved with RowJustFlaggedSynced_Local.
                        if (localRow.synced == null || localRow.synced == 0) {
                            localRow.markChanged(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    // Stops at the first uid match. A look-alike noted earlier in the list is then
                    // ignored, because the final step acts on look-alikes only when recordExists
                    // is false.
                    break;
                } else {
                    // a local row without uid and with the same content counts as the same attachment
                    Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                    // The first look-alike test requires the same attachmentId plus the same note
                    // (via localNoteIds), name, type, URI, remarks and coordinates. It does not
                    // check duplicateExists, so an id-and-content match replaces a content-only
                    // match found earlier. Example: local rows A (content equal, other id) then B
                    // (content and id equal) end with duplicateRow = B.
                    if (!recordExists && localRow.uid == null) {
                        if (repoRow.attachmentId.equals(localRow.attachmentId) &&
                                Utility.integersEqual(mappedNid, localRow.noteId) &&
                                Utility.stringsEqual(repoRow.attachmentName, localRow.attachmentName) &&
                                Utility.integersEqual(repoRow.attachmentType, localRow.attachmentType) &&
                                Utility.stringsEqual(repoRow.attachmentUriFull, localRow.attachmentUriFull) &&
                                Utility.stringsEqual(repoRow.remarks, localRow.remarks) &&
                                Utility.doublesEqual(repoRow.latitude, localRow.latitude) &&
                                Utility.doublesEqual(repoRow.longitude, localRow.longitude)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                    // The second test drops the attachmentId requirement and only runs while no
                    // look-alike is known. The first content-only match in list order is therefore
                    // kept unless the id-based test later overrides it.
                    if (!recordExists && !duplicateExists && localRow.uid == null) {
                        if (Utility.integersEqual(mappedNid, localRow.noteId) &&
                                Utility.stringsEqual(repoRow.attachmentName, localRow.attachmentName) &&
                                Utility.integersEqual(repoRow.attachmentType, localRow.attachmentType) &&
                                Utility.stringsEqual(repoRow.attachmentUriFull, localRow.attachmentUriFull) &&
                                Utility.stringsEqual(repoRow.remarks, localRow.remarks) &&
                                Utility.doublesEqual(repoRow.latitude, localRow.latitude) &&
                                Utility.doublesEqual(repoRow.longitude, localRow.longitude)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                }
            }

            // When no uid matched, a look-alike local row is adopted by giving it the repo uid,
            // attachmentUriUid and updatedUtc, instead of inserting a second copy. Only when there
            // is no look-alike is the repo row inserted locally.
            if (!recordExists) {
                if (duplicateExists) {
                    if (duplicateRow.uid == null) {
                        duplicateRow.updateUid(repoRow.uid, repoRow.attachmentUriUid, repoRow.updatedUtc, DataChangeType.RowUpdated_Local);
                    }
                } else {
                    TaskNotesDatabase.AttachmentRecord ar = localDb.new AttachmentRecord();
                    ar.copyFrom(repoRow);
                    Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                    if (mappedNid != null) ar.noteId = mappedNid;
                    // Type 5 rows and rows without an attachmentUriUid are inserted without any
                    // download flag.
                    if (ar.attachmentType != 5) {
                        if (ar.attachmentUriUid != null && !ar.attachmentUriUid.isEmpty()) {
                            // A new row from the repo is queued for download only when its upload
                            // error flag is null or not one of those listed.
                            if (ar.uploadErrorFlag == null || (ar.uploadErrorFlag != UploadErrorFlag.ZeroSized.ordinal() &&
                                    ar.uploadErrorFlag != UploadErrorFlag.URLIsEmpty.ordinal() &&
                                    ar.uploadErrorFlag != UploadErrorFlag.URLIsNull.ordinal() &&
                                    ar.uploadErrorFlag != UploadErrorFlag.OverSized.ordinal() &&
                                    ar.uploadErrorFlag != UploadErrorFlag.AppHasNoAccessToContent.ordinal() &&
                                    ar.uploadErrorFlag != UploadErrorFlag.FileNotFound.ordinal())) {
                                // Rows larger than Utility.maxFileBytes are still inserted, just
                                // without downloadPending set.
                                if (ar.attachmentSize <= Utility.maxFileBytes) {
                                    ar.downloadPending = 1;
                                }
                            }
                        }
                    }
                    // The insert happens whether or not the download flag was set. noteId has
                    // already been translated to the local note when a mapping existed.
                    ar.saveChange(DataChangeType.RowInserted_Local);
                }
            }
        }

        // These finalizer steps run on the local DB after all repo rows have been matched, adopted
        // or inserted, and before insertNewAttachments reads local rows. The insert therefore
        // works from the rows as those steps leave them.
        finalizer.fillAttachmentUids(context, localDb, false);
        finalizer.linkSharedNoteUids(localDb);
        insertNewAttachments(context, repoDb, localDb);
    }

    /**
     * Copies to the repo DB those attachment rows added to the local DB, marking their files for upload.
     */
    private void insertNewAttachments(Context context, TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // listForSync(false) is the counterpart of the true list used for merging. Entries already
        // in the tblAttachment pending set were written to the repo by mergeAttachments and are
        // skipped.
        List<TaskNotesDatabase.AttachmentRecord> localRows = localDb.new AttachmentRecord().listForSync(false);

        for (TaskNotesDatabase.AttachmentRecord localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblAttachment").contains(localRow.attachmentId)) {
                continue;
            }
            MediaUploadHelper.toUploadItem(context, localRow, true);
            TaskNotesDatabase.AttachmentRecord repoRow = repoDb.new AttachmentRecord();
            repoRow.copyFrom(localRow);
            // The note id is translated with repoNoteIds, which holds both notes matched in
            // mergeNotes and notes added by insertNotes. An unmapped note keeps the local id.
            Integer mappedNid = (Integer) repoNoteIds.get(localRow.noteId);
            if (mappedNid != null) repoRow.noteId = mappedNid;
            // The pending id is recorded before the upload marking. The try covers only that
            // marking, so even if it throws, the row is still persisted and inserted into the repo
            // below.
            TaskSyncState.addPendingId("tblAttachment", localRow.attachmentId);
            try {
                if (repoRow.attachmentType != 5) {
                    if (repoRow.attachmentUriFull != null && !repoRow.attachmentUriFull.isEmpty() &&
                            repoRow.attachmentAvailable == 1 &&
                            repoRow.attachmentSize <= Utility.maxFileBytes) {
                        // Applies the same per-URI de-duplication through pendingChanges as
                        // markPendingAttachment, but sets uploadPending directly without the
                        // isRetryable check. localRow.persist below saves the flag.
                        if (TaskSyncState.pendingChanges.get(localRow.attachmentUriFull) == null) {
                            TaskSyncState.pendingChanges.put(localRow.attachmentUriFull, localRow.attachmentUriUid);
                            localRow.uploadPending = 1;
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            // Persisted for every row, whether or not uploadPending changed.
            localRow.persist();
            repoRow.saveChange(DataChangeType.RowInserted_Repo);
        }
    }

    /**
     * Copies to the local DB the repo's deleted-row entries it lacks, deletes the listed rows locally,
     * then mirrors the local entries to the repo DB.
     */
    private void mergeDeletedRows(Context context, TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Entries are matched by uid only. Repo entries missing locally are inserted with
        // RowInsertedForDelete_Local, so after this loop the local table holds every uid from both
        // sides.
        List<TaskNotesDatabase.AttachmentDeleter> repoRows = repoDb.new AttachmentDeleter().getAllRows(true);
        List<TaskNotesDatabase.AttachmentDeleter> localRows = localDb.new AttachmentDeleter().getAllRows(true);
        for (TaskNotesDatabase.AttachmentDeleter repoRow : repoRows) {
            boolean exists = false;
            for (TaskNotesDatabase.AttachmentDeleter localRow : localRows) {
                if (repoRow.uid.equals(localRow.uid)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                TaskNotesDatabase.AttachmentDeleter lr = localDb.new AttachmentDeleter();
                lr.copyFrom(repoRow);
                lr.insertAsSynced(DataChangeType.RowInsertedForDelete_Local);
            }
        }
        // Local deletion runs first and receives the caller's context, so reminder deletions can
        // refresh widgets.
        notifyChanges(context, localDb, DataChangeType.RowDeleted_Local);
        // Mirroring then copies local entries to the repo and deletes there too. Rows deleted on
        // either side are thus gone from both before the table merges in sync() look at them.
        mirrorDeletedRows(repoDb, localDb);
    }

    /**
     * Mirrors local deleted-row entries to the repo DB and deletes the listed rows there.
     */
    private void mirrorDeletedRows(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Uses getAllRows(false), the opposite flag of the merge step, and skips ids already in
        // the tblDeletedRows pending set so an entry is copied once per sync.
        List<TaskNotesDatabase.AttachmentDeleter> localRows = localDb.new AttachmentDeleter().getAllRows(false);
        for (TaskNotesDatabase.AttachmentDeleter localRow : localRows) {
            if (TaskSyncState.getPendingIds("tblDeletedRows").contains(localRow.id)) {
                continue;
            }
            TaskNotesDatabase.AttachmentDeleter rr = repoDb.new AttachmentDeleter();
            rr.copyFrom(localRow);
            rr.insertAsSynced(DataChangeType.RowInsertedForDelete_Repo);
            TaskSyncState.addPendingId("tblDeletedRows", localRow.id);
        }
        // Runs after the copy loop, so the entries just added to the repo are among those applied
        // to the repo DB.
        notifyChanges(null, repoDb, DataChangeType.RowDeleted_Repo);
    }

    /**
     * Merges group rows between repo and local DB in both directions.
     */
    private void mergeGroups(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<GroupRow> repoRows = repoDb.new GroupRow().getAllGroups(true);
        List<GroupRow> rows = localDb.new GroupRow().getAllGroups(true);
        for (GroupRow repoRow : repoRows) {
            GroupRow duplicateRow = null, localRow = null;
            boolean recordExists = false, duplicateExists = false;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                if (repoRow.uid.equals(localRow.uid)) {
                    recordExists = true;
                    // Id maps are filled on every uid match, even when no data is copied, because
                    // mergeNotes later translates each note's groupId2 through them.
                    localGroupIds.put(repoRow.id, localRow.id);
                    repoGroupIds.put(localRow.id, repoRow.id);

                    // Parent-folder placement has its own timestamp and is merged before the row
                    // data. If only one side has parentFolderUpdatedUtc, that side's parent uid
                    // and timestamp go to the other. If both have one, the later wins. Equal
                    // timestamps or both null change nothing.
                    if (repoRow.parentFolderUpdatedUtc != null || localRow.parentFolderUpdatedUtc != null) {
                        if (repoRow.parentFolderUpdatedUtc == null && localRow.parentFolderUpdatedUtc != null) {
                            repoRow.saveParentFolder(localRow.parentGroupUid, localRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Repo);
                        } else if (repoRow.parentFolderUpdatedUtc != null && localRow.parentFolderUpdatedUtc == null) {
                            localRow.saveParentFolder(repoRow.parentGroupUid, repoRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Local);
                        } else if (repoRow.parentFolderUpdatedUtc != null && localRow.parentFolderUpdatedUtc != null) {
                            if (repoRow.parentFolderUpdatedUtc.compareTo(localRow.parentFolderUpdatedUtc) > 0) {
                                localRow.saveParentFolder(repoRow.parentGroupUid, repoRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Local);
                            } else if (repoRow.parentFolderUpdatedUtc.compareTo(localRow.parentFolderUpdatedUtc) < 0) {
                                repoRow.saveParentFolder(localRow.parentGroupUid, localRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Repo);
                            }
                        }
                    }

                    // Row data then follows updatedUtc. When the repo is newer, copyAllFields
                    // overwrites the local row by id. When the local row is newer, it overwrites
                    // the repo row and marks the local id pending so insertGroups skips it.
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        GroupRow replacement = localDb.new GroupRow();
                        replacement.copyAllFields(repoRow);
                        replacement.setIdAndSave(localRow.id, DataChangeType.RowUpdated_Local);
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        GroupRow replacement = repoDb.new GroupRow();
                        replacement.copyAllFields(localRow);
                        replacement.setIdAndSave(repoRow.id, DataChangeType.RowUpdated_Repo);
                        TaskSyncState.addPendingId("tblGroups", localRow.id);
                    } else {
                        if (localRow.synced == null || localRow.synced == 0) {
                            localRow.saveAsModified(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    break;
                } else {
                    // The first look-alike test needs a uid-less local group with the same id and
                    // the same name after lower-casing and trimming; for example, repo "Work " and
                    // local "work" match. It ignores duplicateExists, so it can replace a
                    // name-only match. copyFields fills the in-memory local row from the repo row
                    // before its uid is saved below.
                    if (!recordExists && localRow.uid == null && repoRow.id.equals(localRow.id) && Utility.stringsEqual(repoRow.groupName.toLowerCase().trim(), localRow.groupName.toLowerCase().trim())) {
                        duplicateExists = true;
                        duplicateRow = localRow;
                        duplicateRow.copyFields(repoRow);
                    }
                    // The second test matches on the normalised name alone. It keeps the first
                    // such row in list order unless the id-based test later replaces it.
                    if (!recordExists && !duplicateExists && localRow.uid == null && Utility.stringsEqual(repoRow.groupName.toLowerCase().trim(), localRow.groupName.toLowerCase().trim())) {
                        duplicateExists = true;
                        duplicateRow = localRow;
                        duplicateRow.copyFields(repoRow);
                    }
                }
            }
            if (!recordExists) {
                if (duplicateExists) {
                    if (duplicateRow.uid == null) {
                        // Adopting a look-alike stores the repo uid and updatedUtc on it and maps
                        // the ids both ways. Notes that point at the repo group then resolve to
                        // this existing local group, not to a new copy.
                        duplicateRow.saveUid(repoRow.uid, repoRow.updatedUtc, DataChangeType.RowUpdated_Local);
                        localGroupIds.put(repoRow.id, duplicateRow.id);
                        repoGroupIds.put(duplicateRow.id, repoRow.id);
                    }
                } else {
                    GroupRow lr = localDb.new GroupRow();
                    lr.copyAllFields(repoRow);
                    // A repo group with no match at all is inserted locally and mapped through its
                    // newly returned id.
                    long id = lr.insertAsSynced(DataChangeType.RowInserted_Local);
                    localGroupIds.put(repoRow.id, (int) id);
                    repoGroupIds.put((int) id, repoRow.id);
                }
            }
        }
        // Local uids are filled before insertGroups copies local-only groups, so the repo copies
        // are made from the rows as fillGroupUids leaves them.
        finalizer.fillGroupUids(localDb, false);
        insertGroups(repoDb, localDb);
    }

    /**
     * Merges note-tag links between repo and local DB in both directions.
     */
    private void mergeNoteTags(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<NoteTag> repoRows = repoDb.new NoteTag().getBySyncState(true);
        List<NoteTag> rows = localDb.new NoteTag().getBySyncState(true);
        for (NoteTag repoRow : repoRows) {
            boolean exists = false;
            NoteTag localRow;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                // A link is identified by the pair noteUid plus tagUid. There is no look-alike
                // step, so any repo pair not found locally is inserted.
                if (repoRow.noteUid.equals(localRow.noteUid) && repoRow.tagUid.equals(localRow.tagUid)) {
                    exists = true;
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        NoteTag nr = localDb.new NoteTag();
                        nr.copyFrom(repoRow);
                        // When the repo is newer, the local row is overwritten in place by its id.
                        // The reverse branch overwrites the repo row and marks the local id
                        // pending for insertNoteTags.
                        nr.updateIdForSync(localRow.id, DataChangeType.RowUpdated_Local);
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        NoteTag nr = repoDb.new NoteTag();
                        nr.copyFrom(localRow);
                        nr.updateIdForSync(repoRow.id, DataChangeType.RowUpdated_Repo);
                        TaskSyncState.addPendingId("tblNoteTag", localRow.id);
                    } else {
                        // Equal timestamps only flag an unsynced local link as synced.
                        if (localRow.synced == null || localRow.synced == 0)
                            localRow.updateForSync(DataChangeType.RowJustFlaggedSynced_Local);
                    }
                    break;
                }
            }
            if (!exists) {
                NoteTag nr = localDb.new NoteTag();
                nr.copyFrom(repoRow);
                nr.insertForSync(DataChangeType.RowInserted_Local);
            }
        }
        insertNoteTags(repoDb, localDb);
    }

    /**
     * Merges notes between repo and local DB in both directions.
     */
    private void mergeNotes(TaskNotesDatabase repoDb, TaskNotesDatabase localDb, Context context) {
        List<Note> repoRows = repoDb.new Note().getNotes(true);
        List<Note> rows = localDb.new Note().getNotes(true);
        for (Note repoRow : repoRows) {
            Note duplicateRow = null, localRow = null;
            boolean recordExists = false, duplicateExists = false;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                // Notes are matched on groupUid. A local note with a null groupUid never matches
                // here and can only be adopted as a look-alike.
                if (repoRow.groupUid.equals(localRow.groupUid)) {
                    recordExists = true;
                    // Both mappings are recorded before any comparison, so attachments and
                    // reminders can translate noteId even when the note itself is unchanged.
                    localNoteIds.put(repoRow.id, localRow.id);
                    repoNoteIds.put(localRow.id, repoRow.id);
                    // Group moves are merged like group parent folders. The side with the later
                    // parentFolderUpdatedUtc (or the only side that has one) passes its group to
                    // the other. groupId2 is translated through the group maps, falling back to
                    // the untranslated id when unmapped.
                    if (repoRow.parentFolderUpdatedUtc != null || localRow.parentFolderUpdatedUtc != null) {
                        if (repoRow.parentFolderUpdatedUtc == null && localRow.parentFolderUpdatedUtc != null) {
                            Integer mappedGid = (Integer) repoGroupIds.get(localRow.groupId2);
                            if (mappedGid == null) mappedGid = localRow.groupId2;
                            repoRow.setGroupAndSave(mappedGid, localRow.groupUid2, localRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Repo);
                        } else if (repoRow.parentFolderUpdatedUtc != null && localRow.parentFolderUpdatedUtc == null) {
                            Integer mappedGid = (Integer) localGroupIds.get(repoRow.groupId2);
                            if (mappedGid == null) mappedGid = repoRow.groupId2;
                            localRow.setGroupAndSave(mappedGid, repoRow.groupUid2, repoRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Local);
                        } else if (repoRow.parentFolderUpdatedUtc != null && localRow.parentFolderUpdatedUtc != null) {
                            if (repoRow.parentFolderUpdatedUtc.compareTo(localRow.parentFolderUpdatedUtc) > 0) {
                                Integer mappedGid = (Integer) localGroupIds.get(repoRow.groupId2);
                                if (mappedGid == null) mappedGid = repoRow.groupId2;
                                localRow.setGroupAndSave(mappedGid, repoRow.groupUid2, repoRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Local);
                            } else if (repoRow.parentFolderUpdatedUtc.compareTo(localRow.parentFolderUpdatedUtc) < 0) {
                                Integer mappedGid = (Integer) repoGroupIds.get(localRow.groupId2);
                                if (mappedGid == null) mappedGid = localRow.groupId2;
                                repoRow.setGroupAndSave(mappedGid, localRow.groupUid2, localRow.parentFolderUpdatedUtc, DataChangeType.RowUpdated_Repo);
                            }
                        }
                    }
                    // Note content is decided by syncedUtc, not by updatedUtc as in the other
                    // tables.
                    if (repoRow.syncedUtc.compareTo(localRow.syncedUtc) > 0) {
                        // The local note is handed to SyncFileStore.saveNote before the overwrite
                        // below, while it still holds its pre-merge values.
                        new SyncFileStore(context).saveNote(localRow);

                        Note nr = localDb.new Note();
                        // copyFromWithUpdate combines the repo row with a DateRecord built from
                        // the local row, so the values DateRecord.fromSettings reads come from the
                        // note being replaced.
                        nr.copyFromWithUpdate(repoRow, DateRecord.fromSettings(localRow));
                        Integer mappedGid = (Integer) localGroupIds.get(repoRow.groupId2);
                        if (mappedGid != null) nr.groupId2 = mappedGid;
                        // The overwritten note is stamped with the current time in
                        // createdBySyncUtc and recorded through TaskSyncState.addChangedId as
                        // changed by this sync.
                        nr.createdBySyncUtc = Utility.toDate(Utility.getCurrentTimeValue());
                        nr.setIdAndSave(localRow.id, DataChangeType.RowUpdated_Local);
                        TaskSyncState.addChangedId(localRow.id);
                    } else if (repoRow.syncedUtc.compareTo(localRow.syncedUtc) < 0) {
                        Note nr = repoDb.new Note();
                        nr.copyFromWithUpdate(localRow, DateRecord.fromSettings(repoRow));
                        Integer mappedGid = (Integer) repoGroupIds.get(localRow.groupId2);
                        if (mappedGid != null) nr.groupId2 = mappedGid;
                        nr.setIdAndSave(repoRow.id, DataChangeType.RowUpdated_Repo);
                        // The local id is marked pending so insertNotes does not add this note to
                        // the repo a second time.
                        TaskSyncState.addPendingId("tblNotes", localRow.id);
                    } else {
                        if (localRow.synced == null || localRow.synced == 0) {
                            // Equal syncedUtc copies nothing; only a local note not yet flagged as
                            // synced is re-saved.
                            localRow.save(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    break;
                } else {
                    // Look-alike tests apply to uid-less local notes. Test one needs the same id,
                    // group (via localGroupIds), title, content, and lastEditor equal under
                    // JsonComparator.jsonEquals. Test two drops id and group. As in the other
                    // tables, test one can override an earlier test-two match.
                    Integer mappedGid = (Integer) localGroupIds.get(repoRow.groupId2);
                    if (!recordExists && localRow.groupUid == null && repoRow.id.equals(localRow.id) &&
                            Utility.integersEqual(mappedGid, localRow.groupId2) &&
                            Utility.stringsEqual(repoRow.title, localRow.title) &&
                            Utility.stringsEqual(repoRow.content, localRow.content) &&
                            JsonComparator.jsonEquals(repoRow.lastEditor, localRow.lastEditor)) {
                        duplicateExists = true;
                        duplicateRow = localRow;
                        // copyFromPartial updates the in-memory local note from the repo row
                        // before setUidAndSave stores it below.
                        duplicateRow.copyFromPartial(repoRow);
                    }
                    if (!recordExists && !duplicateExists && localRow.groupUid == null &&
                            Utility.stringsEqual(repoRow.title, localRow.title) &&
                            Utility.stringsEqual(repoRow.content, localRow.content) &&
                            JsonComparator.jsonEquals(repoRow.lastEditor, localRow.lastEditor)) {
                        duplicateExists = true;
                        duplicateRow = localRow;
                        duplicateRow.copyFromPartial(repoRow);
                    }
                }
            }
            if (!recordExists) {
                if (duplicateExists) {
                    if (duplicateRow.groupUid == null) {
                        duplicateRow.createdBySyncUtc = Utility.toDate(Utility.getCurrentTimeValue());
                        // Adoption stores the repo groupUid and syncedUtc on the local note,
                        // stamps createdBySyncUtc, and maps the ids both ways.
                        duplicateRow.setUidAndSave(repoRow.groupUid, repoRow.syncedUtc, DataChangeType.RowUpdated_Local);
                        localNoteIds.put(repoRow.id, duplicateRow.id);
                        repoNoteIds.put(duplicateRow.id, repoRow.id);
                    }
                } else {
                    Note nr = localDb.new Note();
                    nr.copyFrom(repoRow);
                    Integer mappedGid = (Integer) localGroupIds.get(repoRow.groupId2);
                    if (mappedGid != null) nr.groupId2 = mappedGid;
                    nr.createdBySyncUtc = Utility.toDate(Utility.getCurrentTimeValue());
                    // New repo notes are inserted with insertPending, mapped by their new local
                    // id, and recorded as changed like overwritten notes.
                    long id = nr.insertPending(DataChangeType.RowInserted_Local);
                    localNoteIds.put(repoRow.id, (int) id);
                    repoNoteIds.put((int) id, repoRow.id);
                    TaskSyncState.addChangedId((int) id);
                }
            }
        }
        // Local uids are filled before insertNotes copies local-only notes to the repo.
        finalizer.fillNoteUids(localDb, false);
        insertNotes(repoDb, localDb);
    }

    /**
     * Merges reminders between local DB and repo DB in both directions.
     */
    private void mergeReminders(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<Reminder> repoRows = repoDb.new Reminder().getBySyncState(true);
        List<Reminder> rows = localDb.new Reminder().getBySyncState(true);
        for (Reminder repoRow : repoRows) {
            Reminder duplicateRow = null, localRow = null;
            boolean recordExists = false, duplicateExists = false;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                // Reminders match by uid. The newer updatedUtc wins, and noteId is translated
                // through the note map of the target side.
                if (repoRow.uid.equals(localRow.uid)) {
                    recordExists = true;
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        Reminder nr = localDb.new Reminder();
                        nr.copyFrom(repoRow);
                        Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                        if (mappedNid != null) nr.noteId = mappedNid;
                        // With disableSyncedAlarms on, playAlarm never crosses sides on update:
                        // the target row keeps its own value, in both directions.
                        if (Utility.currentSettings.disableSyncedAlarms == 1)
                            nr.playAlarm = localRow.playAlarm;
                        nr.updateIdForSync(localRow.id, DataChangeType.RowUpdated_Local);
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        Reminder nr = repoDb.new Reminder();
                        nr.copyFrom(localRow);
                        Integer mappedNid = (Integer) repoNoteIds.get(localRow.noteId);
                        if (mappedNid != null) nr.noteId = mappedNid;
                        if (Utility.currentSettings.disableSyncedAlarms == 1)
                            nr.playAlarm = repoRow.playAlarm;
                        nr.updateIdForSync(repoRow.id, DataChangeType.RowUpdated_Repo);
                        // The local id is marked pending so insertReminders skips it.
                        TaskSyncState.addPendingId("tblReminders", localRow.id);
                    } else {
                        if (localRow.synced == null || localRow.synced == 0) {
                            localRow.updateForSync(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    break;
                } else {
                    Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                    // Look-alike test one compares id, note (via localNoteIds) and the full
                    // schedule: dates, repeat fields, interval and unit, weekdays, type fields,
                    // end-date settings and notification flags. Test two is identical minus the
                    // id. Any field that differs makes the local row a separate reminder.
                    if (!recordExists && localRow.uid == null) {
                        if (repoRow.id.equals(localRow.id) &&
                                Utility.integersEqual(mappedNid, localRow.noteId) &&
                                Utility.datesEqual(repoRow.dateTime, localRow.dateTime) &&
                                Utility.stringsEqual(repoRow.repeatOn, localRow.repeatOn) &&
                                Utility.numbersEqual(repoRow.everyInterval, localRow.everyInterval) &&
                                Utility.stringsEqual(repoRow.everyUnit, localRow.everyUnit) &&
                                Utility.stringsEqual(repoRow.weekdays, localRow.weekdays) &&
                                Utility.stringsEqual(repoRow.reminderType, localRow.reminderType) &&
                                Utility.stringsEqual(repoRow.reminderOther, localRow.reminderOther) &&
                                Utility.integersEqual(repoRow.disable, localRow.disable) &&
                                Utility.integersEqual(repoRow.useEndDateTime, localRow.useEndDateTime) &&
                                Utility.datesEqual(repoRow.dateTimeEnd, localRow.dateTimeEnd) &&
                                Utility.integersEqual(repoRow.playAlarm, localRow.playAlarm) &&
                                Utility.integersEqual(repoRow.showNotification, localRow.showNotification) &&
                                Utility.integersEqual(repoRow.reminderTtsEnabled, localRow.reminderTtsEnabled) &&
                                Utility.integersEqual(repoRow.directReminder, localRow.directReminder) &&
                                Utility.integersEqual(repoRow.reminderRepeatType, localRow.reminderRepeatType) &&
                                Utility.integersEqual(repoRow.everyUnitType, localRow.everyUnitType) &&
                                Utility.integersEqual(repoRow.reminderTypeIndex, localRow.reminderTypeIndex)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                    if (!recordExists && !duplicateExists && localRow.uid == null) {
                        if (Utility.integersEqual(mappedNid, localRow.noteId) &&
                                Utility.datesEqual(repoRow.dateTime, localRow.dateTime) &&
                                Utility.stringsEqual(repoRow.repeatOn, localRow.repeatOn) &&
                                Utility.numbersEqual(repoRow.everyInterval, localRow.everyInterval) &&
                                Utility.stringsEqual(repoRow.everyUnit, localRow.everyUnit) &&
                                Utility.stringsEqual(repoRow.weekdays, localRow.weekdays) &&
                                Utility.stringsEqual(repoRow.reminderType, localRow.reminderType) &&
                                Utility.stringsEqual(repoRow.reminderOther, localRow.reminderOther) &&
                                Utility.integersEqual(repoRow.disable, localRow.disable) &&
                                Utility.integersEqual(repoRow.useEndDateTime, localRow.useEndDateTime) &&
                                Utility.datesEqual(repoRow.dateTimeEnd, localRow.dateTimeEnd) &&
                                Utility.integersEqual(repoRow.playAlarm, localRow.playAlarm) &&
                                Utility.integersEqual(repoRow.showNotification, localRow.showNotification) &&
                                Utility.integersEqual(repoRow.reminderTtsEnabled, localRow.reminderTtsEnabled) &&
                                Utility.integersEqual(repoRow.directReminder, localRow.directReminder) &&
                                Utility.integersEqual(repoRow.reminderRepeatType, localRow.reminderRepeatType) &&
                                Utility.integersEqual(repoRow.everyUnitType, localRow.everyUnitType) &&
                                Utility.integersEqual(repoRow.reminderTypeIndex, localRow.reminderTypeIndex)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                }
            }
            if (!recordExists) {
                if (duplicateExists) {
                    if (duplicateRow.uid == null) {
                        // An adopted reminder receives the repo uid and updatedUtc instead of a
                        // second local copy.
                        duplicateRow.updateUidForSync(repoRow.uid, repoRow.updatedUtc, DataChangeType.RowUpdated_Local);
                    }
                } else {
                    Reminder nr = localDb.new Reminder();
                    nr.copyFrom(repoRow);
                    Integer mappedNid = (Integer) localNoteIds.get(repoRow.noteId);
                    if (mappedNid != null) nr.noteId = mappedNid;
                    // When synced alarms are disabled, a new repo reminder with playAlarm 1 is
                    // stored with 0. Other values pass through unchanged.
                    if (Utility.currentSettings.disableSyncedAlarms == 1 && nr.playAlarm == 1)
                        nr.playAlarm = 0;
                    nr.insertForSync(DataChangeType.RowInserted_Local);
                }
            }
        }
        // Local uids are filled before insertReminders copies local-only reminders to the repo.
        finalizer.fillReminderUids(localDb, false);
        insertReminders(repoDb, localDb);
    }

    /**
     * Merges settings between repo and local DB; the later update wins.
     */
    private void mergeSettings(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        // Expects each DB to hold at least one settings row and uses only the first. get(0) throws
        // on an empty list.
        Settings2 repoRow = repoDb.new Settings2().loadAll().get(0);
        Settings2 localRow = localDb.new Settings2().loadAll().get(0);

        // A local row with no updatedUtc always loses to the repo row.
        if (localRow.updatedUtc == null || repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
            // Before local settings are replaced, the theme id and mode currently in effect are
            // kept in Utility.lastSelectedId and Utility.lastPosition.
            Utility.lastSelectedId = Utility.currentSettings.themeId;
            Utility.lastPosition = Utility.currentSettings.themeMode;
            Settings2 nr = localDb.new Settings2();
            // Fields copied by copyDisplayFields come from the winning repo row, and those copied
            // by copyOtherFields stay as the local row had them. The repo-wins branch passes false
            // as the second argument and the local-wins branch passes true.
            nr.copyDisplayFields(repoRow, false);
            nr.copyOtherFields(localRow, false);
            nr.saveWithId(localRow.rowId, DataChangeType.RowUpdated_Local);
        } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
            Settings2 nr = repoDb.new Settings2();
            nr.copyDisplayFields(localRow, true);
            nr.copyOtherFields(repoRow, true);
            nr.saveWithId(repoRow.rowId, DataChangeType.RowUpdated_Repo);
            // The local rowId is marked pending in tblSettings after the repo row is overwritten.
            TaskSyncState.addPendingId("tblSettings", localRow.rowId);
        } else {
            if (localRow.synced == null || localRow.synced == 0) {
                localRow.saveChange(DataChangeType.RowJustFlaggedSynced_Local);
            }
        }
    }

    /**
     * Merges speech templates between repo and local DB.
     */
    private void mergeSpeechTemplates(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<SpeechTemplateRecord> repoRows = repoDb.new SpeechTemplateRecord().getAllFiltered(true);
        List<SpeechTemplateRecord> rows = localDb.new SpeechTemplateRecord().getAllFiltered(true);
        for (SpeechTemplateRecord repoRow : repoRows) {
            SpeechTemplateRecord duplicateRow = null, localRow = null;
            boolean recordExists = false, duplicateExists = false;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                // Speech templates match by uid, and the newer updatedUtc overwrites the older row
                // by id.
                if (repoRow.uid.equals(localRow.uid)) {
                    recordExists = true;
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        SpeechTemplateRecord nr = localDb.new SpeechTemplateRecord();
                        nr.copyFrom(repoRow);
                        nr.saveSyncedWithId(localRow.id, DataChangeType.RowUpdated_Local);
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        SpeechTemplateRecord nr = repoDb.new SpeechTemplateRecord();
                        nr.copyFrom(localRow);
                        nr.saveSyncedWithId(repoRow.id, DataChangeType.RowUpdated_Repo);
                        TaskSyncState.addPendingId("tblSpeechTemplate", localRow.id);
                    } else {
                        if (localRow.synced == null || localRow.synced == 0) {
                            localRow.saveSynced(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    break;
                } else {
                    if (!recordExists && localRow.uid == null) {
                        // Test one requires the same id plus equal detectSpeech, replaceWith,
                        // detectAtEnd, detectAnywhere, enabled and appDefault. Test two drops the
                        // id. Test one can replace an earlier test-two match.
                        if (repoRow.id.equals(localRow.id) &&
                                Utility.stringsEqual(repoRow.detectSpeech, localRow.detectSpeech) &&
                                Utility.stringsEqual(repoRow.replaceWith, localRow.replaceWith) &&
                                Utility.integersEqual(repoRow.detectAtEnd, localRow.detectAtEnd) &&
                                Utility.integersEqual(repoRow.detectAnywhere, localRow.detectAnywhere) &&
                                Utility.integersEqual(repoRow.enabled, localRow.enabled) &&
                                Utility.integersEqual(repoRow.appDefault, localRow.appDefault)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                    if (!recordExists && !duplicateExists && localRow.uid == null) {
                        if (Utility.stringsEqual(repoRow.detectSpeech, localRow.detectSpeech) &&
                                Utility.stringsEqual(repoRow.replaceWith, localRow.replaceWith) &&
                                Utility.integersEqual(repoRow.detectAtEnd, localRow.detectAtEnd) &&
                                Utility.integersEqual(repoRow.detectAnywhere, localRow.detectAnywhere) &&
                                Utility.integersEqual(repoRow.enabled, localRow.enabled) &&
                                Utility.integersEqual(repoRow.appDefault, localRow.appDefault)) {
                            duplicateExists = true;
                            duplicateRow = localRow;
                        }
                    }
                }
            }
            if (!recordExists) {
                if (duplicateExists) {
                    if (duplicateRow.uid == null) {
                        // An adopted template takes the repo uid and updatedUtc.
                        duplicateRow.saveSyncedWithUid(repoRow.uid, repoRow.updatedUtc, DataChangeType.RowUpdated_Local);
                    }
                } else {
                    SpeechTemplateRecord nr = localDb.new SpeechTemplateRecord();
                    nr.copyFrom(repoRow);
                    nr.insertSynced(DataChangeType.RowInserted_Local);
                }
            }
        }
        // Local uids are filled before insertSpeechTemplates copies local-only templates.
        finalizer.fillSpeechTemplateUids(localDb, false);
        insertSpeechTemplates(repoDb, localDb);
    }

    /**
     * Merges tags between repo and local DB; the later update wins.
     */
    private void mergeTags(TaskNotesDatabase repoDb, TaskNotesDatabase localDb) {
        List<TagRecord> repoRows = repoDb.new TagRecord().getAllFiltered(true);
        List<TagRecord> rows = localDb.new TagRecord().getAllFiltered(true);
        for (TagRecord repoRow : repoRows) {
            boolean notExists = true;
            TagRecord localRow;
            for (int l = 0; l < rows.size(); l++) {
                localRow = rows.get(l);
                // Tags match by uid only, with no look-alike step. An unmatched repo tag is always
                // inserted locally.
                if (repoRow.uid.equals(localRow.uid)) {
                    notExists = false;
                    if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) > 0) {
                        TagRecord nr = localDb.new TagRecord();
                        nr.copyFrom(repoRow);
                        nr.saveSyncedWithId(localRow.id, DataChangeType.RowUpdated_Local);
                    } else if (repoRow.updatedUtc.compareTo(localRow.updatedUtc) < 0) {
                        TagRecord nr = repoDb.new TagRecord();
                        nr.copyFrom(localRow);
                        nr.saveSyncedWithId(repoRow.id, DataChangeType.RowUpdated_Repo);
                        // The local id is marked pending so insertTags skips it.
                        TaskSyncState.addPendingId("tblTag", localRow.id);
                    } else {
                        if (localRow.synced == null || localRow.synced == 0) {
                            localRow.saveSynced(DataChangeType.RowJustFlaggedSynced_Local);
                        }
                    }
                    break;
                }
            }
            if (notExists) {
                TagRecord nr = localDb.new TagRecord();
                nr.copyFrom(repoRow);
                nr.insertSynced(DataChangeType.RowInserted_Local);
            }
        }
        // Local uids are filled before insertTags copies local-only tags to the repo.
        finalizer.fillTagUids(localDb, false);
        insertTags(repoDb, localDb);
    }

    /**
     * Removes duplicate group rows assigning notes to the latest (last-modified) group.
     */
    private void applyGroupDeletions(TaskNotesDatabase db, DataChangeType dataChangeType) {
        // For each duplicate root-group pair, the member with the later updatedUtc survives, and a
        // tie keeps rowItem1. The loser's notes are moved to the survivor by uid and id, and its
        // child groups are reparented, before the loser is deleted. Example: with equal
        // timestamps, rowItem2's notes and children move to rowItem1 and rowItem2 is removed.
        for (Pair pair : (List<Pair>) db.new GroupRow().getDuplicateRootGroups()) {
            GroupRow rowItem1 = (GroupRow) pair.first;
            GroupRow rowItem2 = (GroupRow) pair.second;
            if (rowItem1.updatedUtc.compareTo(rowItem2.updatedUtc) >= 0) {
                db.new Note().updateGroup(rowItem2.uid, rowItem1.uid, rowItem1.id, dataChangeType);
                db.new GroupRow().reparentGroups(rowItem2.uid, rowItem1.uid, dataChangeType);
                rowItem2.deleteById(rowItem2.id);
            } else if (rowItem1.updatedUtc.compareTo(rowItem2.updatedUtc) < 0) {
                db.new Note().updateGroup(rowItem1.uid, rowItem2.uid, rowItem2.id, dataChangeType);
                db.new GroupRow().reparentGroups(rowItem1.uid, rowItem2.uid, dataChangeType);
                rowItem1.deleteById(rowItem1.id);
            }
        }
        // Child-group pairs follow the same winner rule but only move notes. No groups are
        // reparented in this pass.
        for (Pair pair : (List<Pair>) db.new GroupRow().getDuplicateChildGroups()) {
            GroupRow rowItem1 = (GroupRow) pair.first;
            GroupRow rowItem2 = (GroupRow) pair.second;
            if (rowItem1.updatedUtc.compareTo(rowItem2.updatedUtc) >= 0) {
                db.new Note().updateGroup(rowItem2.uid, rowItem1.uid, rowItem1.id, dataChangeType);
                rowItem2.deleteById(rowItem2.id);
            } else if (rowItem1.updatedUtc.compareTo(rowItem2.updatedUtc) < 0) {
                db.new Note().updateGroup(rowItem1.uid, rowItem2.uid, rowItem2.id, dataChangeType);
                rowItem1.deleteById(rowItem1.id);
            }
        }
    }

    /**
     * Merges the repo DB with the local DB table by table.
     */
    public void sync(Context context) throws SyncDBVersionMismatchException {
        // Maps and pendingChanges are recreated on every call, so ids and queued URIs from an
        // earlier sync never carry over.
        localNoteIds = new HashMap<>();
        repoNoteIds = new HashMap<>();
        localGroupIds = new HashMap<>();
        repoGroupIds = new HashMap<>();
        TaskSyncState.pendingChanges = new HashMap<>();

        TaskNotesDatabase repoDb = TaskNotesDatabase.createSyncInstance();
        try {
            // Opening the repo DB is attempted first and a failure is only logged. The
            // isDowngraded check that follows aborts with SyncDBVersionMismatchException before
            // the local DB is opened or any row changes.
            repoDb.getReadableDatabase();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        if (TaskNotesDatabase.isDowngraded())
            throw new SyncDBVersionMismatchException("SyncDBVersionMismatched");

        TaskNotesDatabase localDb = TaskNotesDatabase.createInstance();

        // Deleted rows go first, so the table merges no longer see rows either side deleted.
        // Groups fill the group maps that notes read. clearInvalidGroupFields runs on local data
        // between those two steps, and notes fill the note maps used by attachments and reminders.
        mergeDeletedRows(context, repoDb, localDb);
        mergeGroups(repoDb, localDb);
        RowUidMigrator.clearInvalidGroupFields(localDb);
        mergeNotes(repoDb, localDb, context);
        // Duplicate groups are collapsed on both sides after notes are merged, so the notes just
        // merged are moved onto each surviving group.
        applyGroupDeletions(localDb, DataChangeType.RowUpdated_Local);
        applyGroupDeletions(repoDb, DataChangeType.RowUpdated_Repo);
        if (Utility.currentSettings.syncAttachments == 1) {
            mergeAttachments(context, repoDb, localDb);
        }
        mergeReminders(repoDb, localDb);
        // Widgets are refreshed right after the reminder merge, before the remaining tables.
        TaskRunner.updateWidgetsAsync(context);
        mergeSpeechTemplates(repoDb, localDb);
        mergeTags(repoDb, localDb);
        mergeNoteTags(repoDb, localDb);
        // Settings are merged last and only when settings sync is enabled.
        if (Utility.currentSettings.syncSettings == 1) {
            mergeSettings(repoDb, localDb);
        }
    }

    /**
     * Passes each changed note recorded during the merge, with its attachments, to RxWrappers.applyNoteData.
     */
    public void processPendingNotes() {
        // A single try covers the whole loop, so the first failure is logged and stops the
        // remaining notes.
        try {
            TaskNotesDatabase localDb = TaskNotesDatabase.createInstance();
            for (int noteId : (List<Integer>) TaskSyncState.changedRecordIds) {
                // Ids whose note no longer exists return null and are skipped.
                Note note = localDb.new Note().getById(noteId);
                if (note != null) {
                    List<TaskNotesDatabase.AttachmentRecord> attachments = localDb.new AttachmentRecord().listByNote(note.id);
                    // Each note is passed with its current local attachment list and false.
                    RxWrappers.applyNoteData((ArrayList) attachments, note, false);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
