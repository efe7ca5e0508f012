package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;

import j$.time.Instant;
import j$.time.LocalDate;
import j$.time.ZoneId;
import j$.util.DateRetargetClass;
import j$.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class TaskNotesDatabase extends SQLiteOpenHelper {

    private static TaskNotesDatabase instance;
    private static boolean initialized;
    private static String separator = "$";
    private static TaskNotesDatabase cachedInstance;
	

	/**
	 * Inner class, so each Note belongs to an enclosing TaskNotesDatabase. It serves both as a
	 * tblNotes row and as the accessor for that table, and the query methods do not read this
	 * object's fields. deleted, locked and archived hold the 0/1 values the queries filter on.
	 */
	public class Note {
        public Integer id;
        public String title;
        public String content;
        public Date createdOn;
        public Date modifiedOn;
        public Integer deleted;
        public Integer locked;
        public String font;
        public Integer fontSize;
        public Integer fontColor;
        public Integer archived;
        public Integer noteLength;
        public Integer noteIcon;
        public Integer groupId;
        public Integer groupId2;
        public Integer checkedList;
        public Integer displayMode;
        public Integer deleted2;
        public Integer archived2;
        public Integer rating;
        public Integer folderId;
        public Integer favorite;
        public String lockPassword;
        public String attachmentUid;
        public String lastEditor;
        public Integer attachmentsShowMax;
        public Integer alarmId;
        public Date pinnedDateTime;
        public Integer attachmentsOnTop;
        public Integer attachmentsLinear;
        public Integer collapsed;
        public String tags;
        public String location;
        public String imagePath;
        public Integer hasFormatSpans;
        public Integer color;
        public Integer customSortOrder;
        public Integer revision;
        public String attachmentName;
        public Long reminderTime;
        public Integer attachmentCount;
        public Integer categoryId;
        public Integer pinnedOrder;
        public String groupUid;
        public String groupUid2;
        public Date createdBySyncUtc;
        public Date syncedUtc;
        public Date parentFolderUpdatedUtc;
        public Integer sortIndex;

        /**
         * id is an int, so concatenating it into the SQL can only insert a number. Any exception
         * yields null, and the cursor is closed either way.
         */
        public Note getById(int id) {
            Cursor c = null;
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                c = db.rawQuery("select * from tblNotes where id=" + id, null);
                c.moveToFirst();
                return readFromCursor(c);
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Soft archive. synced=0 together with a fresh updated_utc in milliseconds makes the row
         * show up again in getNotes(false). Returns true even when no row has that id; a null id
         * fails on unboxing and returns false.
         */
        public boolean archive(Integer id) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues objects = new ContentValues();
                objects.put("archived", 1);
                objects.put("synced", 0);
                objects.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", objects, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Same as archive but for the deleted flag, so the row stays in the table. A null noteId
         * returns false.
         */
        public boolean markDeleted(Integer noteId) {
            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues objects = new ContentValues();
                objects.put("deleted", 1);
                objects.put("synced", 0);
                objects.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", objects, "id = ? ", new String[]{Integer.toString(noteId)});
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Hard delete, unlike markDeleted. The note is read first because its groupUid can no
         * longer be fetched once the row is gone. A failure while handling attachments is
         * swallowed so the row delete still runs. Returns the number of rows removed, or 0 on
         * failure.
         */
        public Integer deleteNote(Integer noteId) {
            try {
                Note n = this.getById(noteId);
                if (n != null) {
                    if (n.groupUid != null && n.groupUid.length() > 0) {
                        TaskNotesDatabase.AttachmentDeleter ad = new TaskNotesDatabase.AttachmentDeleter();
                        ad.markDeleted("tblNotes", n.groupUid);
                    }
                }
            } catch (Exception ignored) {

            }

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblNotes", "id = ? ", new String[]{Integer.toString(noteId)});
            } catch (Exception e) {
                Utility.handleException(e);
                return 0;
            }
        }

        /**
         * The IN list is built from uids by Utility.toSqlInList. Returns the number of rows
         * removed, or 0 on failure.
         */
        public Integer deleteByUids(List uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblNotes", "uid IN " + Utility.toSqlInList(uids), null);
            } catch (Exception e) {
                Utility.handleException(e);
                return 0;
            }
        }


        public void copyFrom(Note note) {

            // Copies every field including id, except createdBySyncUtc and sortIndex, which keep
            // this object's values. A null note copies nothing, since the first read throws and is
            // swallowed.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.revision = note.revision;
                this.attachmentName = note.attachmentName;
                this.reminderTime = note.reminderTime;
                this.attachmentCount = note.attachmentCount;
                this.categoryId = note.categoryId;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
                this.id = note.id;

            } catch (Exception ex) {

            }
        }


        public void copyFromWithUpdate(Note note, SyncModels.DateRecord dr) {

            // If dr is null, the fields up to groupUid are already copied when the exception is
            // swallowed. createdBySyncUtc, syncedUtc, parentFolderUpdatedUtc and id then keep
            // their old values.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.revision = note.revision;
                this.attachmentName = note.attachmentName;
                this.reminderTime = note.reminderTime;
                this.attachmentCount = note.attachmentCount;
                this.categoryId = note.categoryId;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.createdBySyncUtc = dr.date;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
                this.id = note.id;

            } catch (Exception ex) {

            }
        }

        // Copy only locally modifiable fields from note, keep the rest as it is.
        public void copyFromPartial(Note note) {

            // Leaves id, revision, attachmentName, reminderTime, attachmentCount, categoryId,
            // createdBySyncUtc and sortIndex as they are. A null note copies nothing.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
            } catch (Exception ex) {

            }
        }


        /**
         * Clears synced just as archive does, so the change appears in getNotes(false). Failures
         * go to Utility.handleException and are not reported to the caller.
         */
        public void setReminderState(Integer id, Integer reminderState) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                // 1. Create ContentValues to add key "column"/value
                ContentValues args = new ContentValues();
                args.put("reminder_state", reminderState);
                args.put("synced", 0);
                args.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", args, "id = ? ", new String[]{Integer.toString(id)});

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        /**
         * Matches rows by group_id and leaves synced and updated_utc untouched. Only
         * parent_folder_uid_updated_utc is refreshed.
         */
        public void setGroupUid(Integer groupId, String uid) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                // 1. Create ContentValues to add key "column"/value
                ContentValues cv = new ContentValues();
                cv.put("group_uid", uid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", cv, "group_id = ?", new String[]{Integer.toString(groupId)});

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Moves notes to another group and records the change when any row was updated.
        public void updateGroup(String parentName, String groupUid, int groupId, DataChangeType changeType) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put("group_id", groupId);
                cv.put("group_uid", groupUid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                // Rows are matched by their current group_uid equal to parentName. group_id and
                // group_uid are rewritten together so the two columns stay in step.
                int c = db.update("tblNotes", cv, "group_uid = ?", new String[]{parentName});
                if (c > 0) {
                    SyncChangeLog.TaskSyncState.recordChangeWithId(changeType, c, SyncTableType.Note);
                }

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        public ArrayList getNotes(boolean includeSynced) {
            ArrayList ret = new ArrayList();

            Cursor cursor = null;

            try {

                SQLiteDatabase db = getReadableDatabase();

                // With includeSynced false, only rows whose synced flag is 0 are returned, which
                // is the state the setters here leave behind.
                cursor = db.rawQuery("select * from tblNotes" + (includeSynced ? "" : " where " + "synced=0"), null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note task = readFromCursor(cursor);
                        ret.add(task);

                    }
                }

            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return ret;
        }

        //pinned at top according to pinned date.
        public ImportedData getActiveNotes(String sortCol, boolean sortOrder) {
            ImportedData retData = new ImportedData();

            ArrayList<Note> activeNotes = new ArrayList<Note>();
            ArrayList<Integer> noteIds = new ArrayList<Integer>();

            try {

                // buildFilterPrefix() is pasted directly in front of "deleted = 0", so it must
                // return either nothing or a condition ending in "AND ".
                String base = "SELECT * FROM tblNotes WHERE " + buildFilterPrefix() + "deleted = 0 AND locked = 0 AND archived = 0";

                String sortQuery = " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                // sortCol goes into ORDER BY as raw SQL text, and DESC applies to it alone, so the
                // pinned ordering always stays descending. With sortCol "title" and sortOrder true
                // the tail reads " ORDER BY pinned DESC, pinned_date_time DESC, title DESC".
                if (sortOrder) {
                    sortQuery = sortQuery + " DESC";
                }

                String sel = base + sortQuery;

                // Utility.cachedItems takes precedence, and the filter lists are consulted only
                // when it is null. When all three are null, the result is not narrowed by id.
                if (Utility.cachedItems != null) {

                    String ids = Utility.toSqlInClause(Utility.cachedItems);

                    sel = base + " " +
                            "AND id IN " + ids + sortQuery;

                } else if (Utility.selectedFilters != null || Utility.excludedFilters != null) {
                    List<Integer> ft = Utility.unionDistinct(Utility.selectedFilters, Utility.excludedFilters);

                    String ids = Utility.toSqlInClause(ft);

                    sel = base + " " +
                            "AND id IN " + ids + sortQuery;
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        activeNotes.add(note);
                        noteIds.add(note.id);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            // taskList and tagList are filled in the same loop, so position i of each refers to
            // the same note. Exceptions are swallowed above, leaving whatever rows were read
            // before the failure.
            retData.taskList = activeNotes;
            retData.tagList = noteIds;

            return retData;
        }

        //pinned at top according to pinned date.
        public ArrayList<Note> getShoppingList(String sortCol, boolean sortOrder) {
            ArrayList<Note> ret = new ArrayList<Note>();

            try {

                // Only rows with shopping_list=1 that are not deleted, locked or archived, ordered
                // as in getActiveNotes. Errors are swallowed, leaving the rows read so far.
                String sel = "select * from tblNotes WHERE shopping_list=" + 1 + " AND " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0 + " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        ret.add(note);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            return ret;

        }

        //pinned at top according to pinned date.
        public ImportedData getArchivedNotes(String sortCol, boolean sortOrder) {

            ImportedData retData = new ImportedData();

            ArrayList activeNotes = new ArrayList();
            ArrayList noteIds = new ArrayList();

            try {

                // Archived rows only, without the filter prefix or id restriction used for active
                // notes.
                String sel = "select * from tblNotes WHERE " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 1 +
                        " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        activeNotes.add(note);
                        noteIds.add(note.id);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {
                Utility.handleException(e);
            }

            retData.taskList = activeNotes;
            retData.tagList = noteIds;

            return retData;
        }

        public ArrayList getActiveIds(String sortCol, boolean sortOrder) {

            ArrayList ret = new ArrayList();

            try {

                // Same filter and ordering as getActiveNotes, but never narrowed by
                // Utility.cachedItems or the filter lists, so the id set can be larger than the
                // notes shown there.
                String sel = "select id from tblNotes WHERE " + buildFilterPrefix() + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0 +
                        " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    ret.add(id);
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            return ret;

        }

        public ArrayList getAllIds() {
            ArrayList noteIds = new ArrayList();

            Cursor cursor = null;

            try {
                SQLiteDatabase db = getReadableDatabase();
                // Locked notes are included here, unlike in the other active-note queries.
                cursor = db.rawQuery("select id from tblNotes where " + "deleted=" + 0 + " AND " + "archived=" + 0, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    noteIds.add(id);
                }

            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return noteIds;
        }

        public List<Integer> getIdsByGroupUid(String groupUid) {

            Cursor cursor = null;

            List noteIds = new ArrayList();

            try {

                // groupUid is bound as a parameter. Only notes that are not deleted, locked or
                // archived are returned.
                String sel = "select id from tblNotes WHERE deleted=" + 0 + " AND " +
                        "locked=" + 0 + " AND archived=" + 0 + " AND group_uid=?";

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                cursor = db.rawQuery(sel, new String[]{groupUid});

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    noteIds.add(id);
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return noteIds;
        }

        public LinkedHashMap groupByCreatedDate() {
            try {

                LinkedHashMap eventsMap = new LinkedHashMap();

                Cursor cursor = null;

                try {
                    SQLiteDatabase db = getReadableDatabase();
                    cursor = db.rawQuery("select id, createdOn from tblNotes WHERE " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0, null);

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                        try {

                            int id = cursor.getInt(cursor.getColumnIndex("id"));

                            long date = cursor.getLong(cursor.getColumnIndex("createdOn"));

                            Date d = Utility.toDate(date);

                            d = Utility.truncateToDay(d);

                            Instant instant = DateRetargetClass.toInstant(d);
                            ZoneId zone = ZoneId.systemDefault();
                            LocalDate ld = instant.atZone(zone).toLocalDate();

                            // Notes are grouped by calendar day in the device's default zone. Map
                            // order is the order in which each day is first met in the cursor, and
                            // that query has no ORDER BY. Example: three notes created on the same
                            // local day give one entry holding three ids, with position raised
                            // three times.
                            NotesCalendar.DayEvents de = (NotesCalendar.DayEvents) eventsMap.get(ld);
                            if (de == null) {

                                de = new NotesCalendar.DayEvents(d, ld);

                            }

                            de.events.add(id);
                            de.position++;

                            eventsMap.put(ld, de);

                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }

                    }

                } catch (Exception e) {
                    Utility.handleException(e);
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                return eventsMap;

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return null;
        }

        public NoteStats.NoteCounts getCounts(String groupUid){

            String gi;
            String[] args;
            // A null groupUid counts across all groups. Otherwise the same one-element args is
            // bound to each of the three queries.
            if (groupUid != null) {
                gi = " AND group_uid=?";
                args = new String[]{groupUid};
            } else {
                gi = "";
                args = null;
            }

            NoteStats.NoteCounts ret = new NoteStats.NoteCounts();

            try {

                SQLiteDatabase db = getReadableDatabase();
                {
                    // The three counts are disjoint. Archived excludes deleted and locked rows,
                    // deleted counts every deleted row, and locked excludes deleted rows but
                    // includes archived ones. If a query fails, the later counts keep NoteCounts'
                    // initial values.
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 1 + gi, args);

                    cursor.moveToFirst();
                    int c = cursor.getInt(0);
                    ret.archivedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                {
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 1 + gi, args);

                    cursor.moveToFirst();
                    int c = cursor.getInt(0);
                    ret.deletedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }


                {
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 0 + " AND " + "locked=" + 1 + gi, args);

                    cursor.moveToFirst();

                    int c = cursor.getInt(0);
                    ret.lockedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return ret;

        }

        @Override
        public int hashCode() {
            // Covers every field except sortIndex. equals is not overridden, so equality stays by
            // identity. The hash changes whenever a field does, so a Note must not be mutated
            // while it sits in a hash-based collection.
            return Objects.hash(id, title, content, createdOn, modifiedOn, deleted, locked, font, archived,
                    fontColor, noteLength, noteIcon, groupId, groupId2, groupUid2, checkedList, displayMode,
                    deleted2, archived2, rating, folderId, favorite, lockPassword, attachmentUid, lastEditor,
                    attachmentsShowMax, alarmId, pinnedDateTime, attachmentsOnTop, attachmentsLinear, collapsed, fontSize,
                    tags, location, imagePath, hasFormatSpans, color, customSortOrder, revision, attachmentName, reminderTime, attachmentCount, categoryId, pinnedOrder, groupUid,
                    createdBySyncUtc, syncedUtc, parentFolderUpdatedUtc);
        }


        public String toString() {
            // Returns null when title is null.
            return this.title;
        }

    }


    /**
     * One row of tblNoteCategory linking a note to a category. As an inner class it reaches the
     * database through the enclosing helper.
     */
    public class NoteCategoryLink {

        public Integer linkId;

        public Integer noteId;

        public Integer categoryId;

        public Date updatedUtc;

        public Integer synced;

        private ContentValues toContentValues() {

            // id is left out, so an update through these values cannot change the key. updatedUtc
            // is stored as milliseconds.
            ContentValues val = new ContentValues();
            val.put("note_id", this.noteId);
            val.put("category_id", this.categoryId);
            val.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            val.put("synced", this.synced);
            return val;
        }

        private NoteCategoryLink fromCursor(Cursor c) {

            // Builds a new link bound to the same enclosing database. The column names must match
            // tblNoteCategory.
            NoteCategoryLink link = new NoteCategoryLink();

            link.linkId = c.getInt(c.getColumnIndex("id"));
            link.noteId = c.getInt(c.getColumnIndex("note_id"));
            link.categoryId = c.getInt(c.getColumnIndex("category_id"));

            link.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));

            link.synced = c.getInt(c.getColumnIndex("synced"));

            return link;

        }

        public ArrayList getAll(boolean includeSynced) {

            ArrayList<NoteCategoryLink> ret = new ArrayList<NoteCategoryLink>();

            Cursor c = null;

            try {

                // With includeSynced false, only links still marked synced=0 are returned.
                String q = "select * from tblNoteCategory" + (includeSynced ? "" : " where " + "synced=0");

                SQLiteDatabase db = getReadableDatabase();

                c = db.rawQuery(q, null);

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    {

                        NoteCategoryLink link = this.fromCursor(c);

                        ret.add(link);
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            } finally {
                if (c != null && !c.isClosed()) c.close();
            }

            return ret;
        }


        public boolean update3() {
            // Writes all four columns, including synced, to the row with linkId exactly as this
            // object holds them. Returns true even when no row matched; a null linkId fails on
            // unboxing and returns false.
            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues contentValues = this.toContentValues();

                db.update("tblNoteCategory", contentValues, "id = ? ", new String[]{Integer.toString(this.linkId)});

                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses linkId only. That stays consistent with equals, which also requires equal
            // linkIds.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((linkId == null) ? 0 : linkId.hashCode());

            return result;
        }

        public String toString() {

            // linkId must be set, since it is dereferenced here.
            return this.linkId.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing getClass means a subclass instance is never equal to a base instance.
            // synced is not compared.
            if (getClass() != obj.getClass())
                return false;
            NoteCategoryLink other = (NoteCategoryLink) obj;
            if (linkId == null) {
                if (other.linkId != null)
                    return false;
            } else if (!linkId.equals(other.linkId))
                return false;

            if (noteId == null) {
                if (other.noteId != null)
                    return false;
            } else if (!noteId.equals(other.noteId))
                return false;

            if (categoryId == null) {
                if (other.categoryId != null)
                    return false;
            } else if (!categoryId.equals(other.categoryId))
                return false;

            if (updatedUtc == null) {
                if (other.updatedUtc != null)
                    return false;
            } else if (!updatedUtc.equals(other.updatedUtc))
                return false;

            return true;
        }

    }

}
