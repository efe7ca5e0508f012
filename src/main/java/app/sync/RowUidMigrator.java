/*
 * Fills in sync identifiers, update timestamps and upload flags for rows that lack them, table by
 * table. The whole-table passes are guarded by one-time flags in the first Settings2 row:
 * groupUidsGenerated, emptyJsonRemoved and uidsAdded. After a pass, its flag is saved and the
 * saved row becomes Utility.currentSettings. migrateAllTables runs the per-table fill methods in a
 * fixed order and joins their changed-row counts into a text report. A group that receives a new
 * uid passes it on to its notes through Note.setGroupUid. linkSharedNoteUids is separate from that
 * run and gives attachments that share a file URI a common attachmentUriUid.
 */
package app.sync;

import upload.media.MediaUploadHelper;

import android.content.Context;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TaskNotesDatabase.AttachmentRecord;
import com.norvezo.tasknotes.TaskNotesDatabase.GroupRow;
import com.norvezo.tasknotes.TaskNotesDatabase.Note;
import com.norvezo.tasknotes.TaskNotesDatabase.NoteCategoryLink;
import com.norvezo.tasknotes.TaskNotesDatabase.Reminder;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.norvezo.tasknotes.TaskNotesDatabase.SpeechTemplateRecord;
import com.norvezo.tasknotes.TaskNotesDatabase.TagRecord;
import com.norvezo.tasknotes.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One-time migration helpers that assign UUIDs, timestamps, and media-upload flags
 * to rows that pre-date the sync system.
 */
public class RowUidMigrator {


    /**
     * Static one-time pass that gives groups with a null or empty uid a fresh uuid and a new
     * parentFolderUpdatedUtc, then copies that uid into their notes. The groupUidsGenerated flag
     * in the first settings row stops it from running twice.
     */
    public static void assignMissingUids(TaskNotesDatabase dbHelper) {
        try{

            TaskNotesDatabase db = dbHelper;
            // Only the first settings row is read. If there are no settings rows, get(0) throws,
            // the catch below logs it, and the flag stays unset.
            Settings2 localSettings = (Settings2) db.new Settings2().loadAll().get(0);

            if (localSettings.groupUidsGenerated == 1) {
                // group UIDs were already fixed locally
                return;

            }else{
                ArrayList<GroupRow> groups = db.new GroupRow().getRootGroups(true);

                for(GroupRow g : groups){
                    if(g.uid == null || g.uid.isEmpty()) {
                        g.uid = Utility.randomUuid();
                        g.parentFolderUpdatedUtc = Utility.getUtcNow();
                        g.updateRow();
                        // The group row is saved before its notes are touched, and setGroupUid
                        // receives both the row id and the new uid, so notes are linked to the
                        // stored uid.
                        Note n = db.new Note();
                        n.setGroupUid(g.id, g.uid);
                    }
                }
                // The flag is set only after every group is handled. Utility.currentSettings is replaced
                // below so the cached copy shows the saved flag.
                localSettings.groupUidsGenerated = 1;
                // Save the changes
                localSettings.save();
                // re-assign local settings again
                Utility.currentSettings = localSettings;

            }
        }catch (Exception ex){
            // Any exception ends the pass before the flag is saved, so the next call runs it
            // again. Groups that already got a uid are then skipped, because their uid is no
            // longer empty.
            Utility.handleException(ex);
        }

    }



    /**
     * Stamps the current UTC time on every note-category link whose updatedUtc is null and returns
     * how many were saved. This table has no uid, so resetSynced does not apply.
     */
    private int setMissingCategoryDates(TaskNotesDatabase db) {
        NoteCategoryLink dao = db.new NoteCategoryLink();

        int count = 0;

        List<NoteCategoryLink> notes = dao.getAll(false);

        for (NoteCategoryLink m : notes) {
            if(m.updatedUtc == null) {
                m.updatedUtc = Utility.getUtcNow();
                m.update3();
                count++;
            }

        }

        return count;

    }

    /**
     * Static one-time pass, guarded by the emptyJsonRemoved flag, that blanks a note's lastEditor
     * and imagePath when they are non-null but Utility.hasSpanData reports false for them. Null
     * values are left as they are.
     */
    public static void clearInvalidGroupFields(TaskNotesDatabase db) {
        try{

            Settings2 localSettings = (Settings2) db.new Settings2().loadAll().get(0);

            if (localSettings.emptyJsonRemoved == 1) {
                // invalid note fields were already cleared locally
                return;

            }else{


            ArrayList<Note> notes = db.new Note().getNotes(true);

            for(Note n : notes){

                // Each field is checked and saved on its own, so a note with both fields blanked
                // is written twice.
                if(n.lastEditor != null && Utility.hasSpanData(n.lastEditor) == false){
                    n.lastEditor = "";
                    n.updateRow();
                }
                if(n.imagePath != null && Utility.hasSpanData(n.imagePath) == false) {
                    n.imagePath = "";
                    n.updateRow();
                }
            }

                localSettings.emptyJsonRemoved = 1;
                // Save the changes
                localSettings.save();
                // re-assign local settings again
                Utility.currentSettings = localSettings;
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }

    }



    /**
     * Stamps the current time on every settings row whose updatedUtc is null, saving each with
     * save(), and returns the count.
     */
    private int setMissingSettingsDates(TaskNotesDatabase db) {
        int count = 0;

        Iterator<Settings2> iter = db.new Settings2().loadAll().iterator();

        while (iter.hasNext()) {
            Settings2 s = iter.next();
            if(s.updatedUtc == null) {
                s.updatedUtc = Utility.getUtcNow();

                s.save();
                count++;
            }

        }

        return count;

    }



    /**
     * Fills in missing sync uids and update timestamps for every syncable table, optionally
     * marking rows as synced, and returns a per-table report of changed rows.
     * Runs only once; the uidsAdded setting records that it has been done.
     */
    public String migrateAllTables(Context context, TaskNotesDatabase db, boolean resetSynced) {
        // This check reads the cached Utility.currentSettings, which the flag's save below also
        // updates.
        if(Utility.currentSettings.uidsAdded == 1){
            // This check reads the cached Utility.currentSettings, not the database, so that cache
            // must already be loaded; if it is null, this line throws before any work is done.
            return "CheckAllTableRowsHaveUIDsAndUpdatedUTC already executed";
        }

        // The counts are computed in the order the lines are appended, so attachments are migrated
        // before groups and notes. The fill calls sit outside any try, so an exception from one of
        // them leaves this method before the uidsAdded flag below is saved, and the whole run
        // repeats on the next call.
        StringBuilder report = new StringBuilder();

        // One line per table with the number of rows changed.
        report.append(String.format("%s => %d rows updated\n", "tblAttachment", fillAttachmentUids(context, db, resetSynced)));
        report.append(String.format("%s => %d rows updated\n", "tblGroups", fillGroupUids(db, resetSynced)));
        report.append(String.format("%s => %d rows updated\n", "tblNoteCategory", setMissingCategoryDates(db)));
        report.append(String.format("%s => %d rows updated\n", "tblNotes", fillNoteUids(db, resetSynced)));
        report.append(String.format("%s => %d rows updated\n", "tblReminders", fillReminderUids(db, resetSynced)));
        report.append(String.format("%s => %d rows updated\n", "tblSettings", setMissingSettingsDates(db)));
        report.append(String.format("%s => %d rows updated\n", "tblSpeechTemplate", fillSpeechTemplateUids(db, resetSynced)));
        report.append(String.format("%s => %d rows updated\n", "tblTag", fillTagUids(db, resetSynced)));

        // The flag is written only once all eight tables have been processed, and it goes through
        // saveUpdated rather than save.
        try {
            Settings2 s = (Settings2) db.new Settings2().loadAll().get(0);
            s.uidsAdded = 1;
            s.saveUpdated();
            Utility.currentSettings = s;

        }catch (Exception ex){
            Utility.handleException(ex);
        }

        return report.toString();
    }

    /**
     * Assigns uids to attachments that don't have one yet. When resetting, also flags each
     * retryable, available attachment within the size limit for upload, once per file URI.
     */
    public int fillAttachmentUids(Context context, TaskNotesDatabase db, boolean resetSynced) {

        // With resetSynced set, every listed row is marked synced and saved, so the returned count
        // equals the list size. Without it, only rows that needed a uid are counted.
        TaskNotesDatabase.AttachmentRecord attachmentRecordDao = db.new AttachmentRecord();

        List<TaskNotesDatabase.AttachmentRecord> syncedAttachments =  attachmentRecordDao.listForSync(false);

        int count = 0;
        // Records which full file URIs already had a row flagged for upload during this call. For
        // example, with two qualifying rows for URI X, only the first gets uploadPending = 1. Only
        // a non-null value counts as a hit, so if the first row's attachmentUriUid is null, a
        // later row for X is flagged as well.
        HashMap<String, String> uriUids = new HashMap<>();

        for(TaskNotesDatabase.AttachmentRecord p : syncedAttachments) {
            boolean saveMedia = false;
            if(resetSynced) {
                p.synced = 1;
                saveMedia = true;
            }
            if(p.uid == null || p.uid.isEmpty()) {
                p.uid = Utility.randomUuid();
                saveMedia = true;
                // The new updatedUtc is attachedOn converted with Utility.toUtcDate when present;
                // otherwise it is the current time.
                if(p.attachedOn != null) {
                    p.updatedUtc =  Utility.toUtcDate(p.attachedOn);
                }
                else{
                    p.updatedUtc = Utility.getUtcNow();
                }

            }

            if(saveMedia) {
                p.persist();
                count++;
            }
            if(resetSynced) {
                // Upload flagging runs only on a reset and after the row has already been saved
                // above, so a flagged row is persisted a second time.
                if(p.attachmentType != 5) {
                    String fullUri = p.attachmentUriFull;
                    if (fullUri != null && fullUri.isEmpty() == false) {
                        MediaUploadHelper.toUploadItem(context, p, true);
                        // A row is flagged only if it is retryable, has attachmentAvailable == 1
                        // and has attachmentSize no larger than Utility.maxFileBytes. Every other
                        // row keeps its current uploadPending.
                        if (MediaUploadHelper.isRetryable(p) && p.attachmentAvailable == 1 && p.attachmentSize <= Utility.maxFileBytes) {
                            if(uriUids.get(p.attachmentUriFull) == null) {
                                uriUids.put(p.attachmentUriFull, p.attachmentUriUid);
                                p.uploadPending = 1;
                                p.persist();
                            }
                        }
                    }
                }
            }

        }

        return count;
    }

    /** Gives attachments that point to the same file URI a shared attachmentUriUid. */
    public void linkSharedNoteUids(TaskNotesDatabase db) {
        // Maps a full URI to the attachmentUriUid chosen for it. The result depends on list order.
        // Rows that already have a uid overwrite the entry, and rows without one reuse it or
        // create one. If a row without a uid comes before a row for the same URI that has one, the
        // first row keeps a freshly generated uid, and later rows take the existing one.
        HashMap<String, String> mappings = new HashMap<>();

        AttachmentRecord adapter = db.new AttachmentRecord();
        List<AttachmentRecord> attachments=  adapter.listForSync(true);

        for(int i=0; i<attachments.size(); i++){
            AttachmentRecord p = attachments.get(i);
            if(p.attachmentType != 5) {
                if(p.attachmentUriFull != null && p.attachmentUriFull.isEmpty() == false) {
                    if(p.attachmentUriUid != null && p.attachmentUriUid.isEmpty() == false) {
                        mappings.put(p.attachmentUriFull, p.attachmentUriUid);
                    }
                    else{
                        String uuid =  mappings.get(p.attachmentUriFull);
                        if(uuid == null) {
                            uuid = Utility.randomUuid();
                            mappings.put(p.attachmentUriFull, uuid);
                        }
                        p.attachmentUriUid = uuid;
                        p.persist();
                    }
                }

            }
        }
    }

    /** Generate sync uids for groups that don't have one yet. */
    public int fillGroupUids(TaskNotesDatabase db, boolean resetSynced) {
        // A group counts once, however many of its fields changed, and only groups that were saved
        // are counted.
        List<GroupRow> groups = db.new GroupRow().getAllGroups(false);
        int count = 0;

        for(GroupRow g : groups) {
            boolean saveGroup = false;
            boolean uidGenerated = false;
            if(resetSynced) {
                g.synced = 1;
                saveGroup = true;
            }
            if(g.uid == null || g.uid.isEmpty()) {
                g.uid = Utility.randomUuid();
                g.parentFolderUpdatedUtc = Utility.getUtcNow();
                saveGroup = true;
                uidGenerated = true;
            }
            // updatedUtc is filled separately from the uid, so a group with a uid but no timestamp
            // is still saved and counted.
            if(g.updatedUtc == null) {
                g.updatedUtc = Utility.getUtcNow();
                saveGroup = true;
            }
            if(saveGroup) {
                g.updateRow();
                // notes in the group pick up its newly generated uid
                if(uidGenerated) {
                    Note n = db.new Note();
                    n.setGroupUid(g.id, g.uid);
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Marks notes synced on a reset and gives a note with a null or empty groupUid a fresh random
     * value. Its syncedUtc is set from modifiedOn when present, otherwise from the current time.
     * Returns the number of notes saved.
     */
    public int fillNoteUids(TaskNotesDatabase db, boolean resetSynced) {
        List<Note> unsyncedNotes = db.new Note().getNotes(false);
        int count = 0;

        for(Note p : unsyncedNotes) {
            boolean saveNote = false;
            if(resetSynced) {
                p.synced = 1;
                saveNote = true;
            }
            if(p.groupUid == null || p.groupUid.isEmpty()) {
                p.groupUid = Utility.randomUuid();

                if(p.modifiedOn != null) {
                    p.syncedUtc =  Utility.toUtcDate(p.modifiedOn);
                }
                else{
                    p.syncedUtc = Utility.getUtcNow();
                }
                saveNote = true;
            }


            if(saveNote) {
                p.updateRow();
                count++;
            }
        }
        return count;
    }

    /** Generate sync uids for reminders that don't have one yet. */
    public int fillReminderUids(TaskNotesDatabase db, boolean resetSynced) {
        // Same pattern as groups: a reset, a missing uid or a missing updatedUtc each cause one
        // save, and each saved row is counted once.
        List<Reminder> reminders = db.new Reminder().getBySyncState(false);
        int count = 0;

        for(Reminder r : reminders) {
            boolean saveReminder = false;
            if(resetSynced) {
                r.synced = 1;
                saveReminder = true;
            }
            if(r.uid == null || r.uid.isEmpty()) {
                r.uid = Utility.randomUuid();
                saveReminder = true;
            }
            if(r.updatedUtc == null) {
                r.updatedUtc = Utility.getUtcNow();
                saveReminder = true;
            }
            if(saveReminder) {
                r.updateRow();
                count++;
            }
        }
        return count;
    }

    /** Generate sync uids for speech templates that don't have one yet. */
    public int fillSpeechTemplateUids(TaskNotesDatabase db, boolean resetSynced) {
        // Speech templates follow the same rules and are saved through update4.
        List<SpeechTemplateRecord> templates = db.new SpeechTemplateRecord().getAllFiltered(false);
        int count = 0;

        for(SpeechTemplateRecord s : templates) {
            boolean saveTemplate = false;
            if(resetSynced) {
                s.synced = 1;
                saveTemplate = true;
            }
            if(s.uid == null || s.uid.isEmpty()) {
                s.uid = Utility.randomUuid();
                saveTemplate = true;
            }
            if(s.updatedUtc == null) {
                s.updatedUtc = Utility.getUtcNow();
                saveTemplate = true;
            }
            if(saveTemplate) {
                s.update4();
                count++;
            }
        }
        return count;
    }

    /** Generate sync uids for tags that don't have one yet. */
    public int fillTagUids(TaskNotesDatabase db, boolean resetSynced) {
        // Tags follow the same rules and are saved through update5.
        List<TagRecord> tags = db.new TagRecord().getAllFiltered(false);
        int count = 0;

        for(TagRecord t : tags) {
            boolean saveTag = false;
            if(resetSynced) {
                t.synced = 1;
                saveTag = true;
            }
            String uid  = t.uid;
            if(uid == null || uid.isEmpty()) {
                t.uid = Utility.randomUuid();;
                saveTag = true;
            }
            if(t.updatedUtc == null) {
                t.updatedUtc = Utility.getUtcNow();
                saveTag = true;
            }
            if(saveTag) {
                t.update5();
                count++;
            }
        }
        return count;
    }
}
