package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * SQLiteOpenHelper whose inner row classes, Reminder and NoteTag, each read and write one table
 * through the enclosing helper's database. Because they are inner, non-static classes, each
 * instance is tied to a NoteDatabase.
 */
public class NoteDatabase extends SQLiteOpenHelper {

    private static NoteDatabase instance;
    private static boolean initialized;
    private static String separator = "$";
    private static NoteDatabase cachedInstance;

    /**
     * One row of tblReminders. All fields are boxed so they can be unset before a row is loaded.
     * The id is the local row key, while uid identifies the reminder across sync.
     */
    public class Reminder {
        public Integer id;
        public Integer noteId;
        public String noteUid;
        public Date dateTime;
        public String repeatOn;
        public Long everyInterval;
        public String everyUnit;
        public String reminderType;
        public String reminderOther;
        public String weekdays;
        public Integer disable;
        public Integer useEndDateTime;
        public Date dateTimeEnd;
        public Integer playAlarm;
        public Integer showNotification;
        public Integer reminderTtsEnabled;
        public Integer directReminder;
        public Integer reminderUniqueId;
        public String reminderUuid;
        public Integer reminderRepeatType;
        public Integer everyUnitType;
        public Integer reminderTypeIndex;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        /**
         * The id is never written, so insert lets SQLite assign it and updateRow locates the row
         * by id in its WHERE clause instead. Dates go through Utility.dateToLong, so the columns
         * hold long values.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("note_id", noteId);
            values.put("note_uid", noteUid);
            values.put("date_time", Utility.dateToLong(dateTime));
            values.put("repeat_on", repeatOn);
            values.put("every_interval", everyInterval);
            values.put("every_unit", everyUnit);
            values.put("reminder_type", reminderType);
            values.put("reminder_other", reminderOther);
            values.put("weekdays", weekdays);
            values.put("disable", disable);
            values.put("use_end_date_time", useEndDateTime);
            values.put("date_time_end", Utility.dateToLong(dateTimeEnd));
            values.put("play_alarm", playAlarm);
            values.put("show_notification", showNotification);
            values.put("reminder_tts_enabled", reminderTtsEnabled);
            values.put("direct_reminder", directReminder);
            values.put("reminder_unique_id", reminderUniqueId);
            values.put("reminder_uuid", reminderUuid);
            values.put("reminder_repeat_type", reminderRepeatType);
            values.put("every_unit_type", everyUnitType);
            values.put("reminder_type_index", reminderTypeIndex);
            values.put("uid", uid);
            values.put("updated_utc", Utility.dateToLong(updatedUtc));
            values.put("synced", synced);
            return values;
        }

        /**
         * Builds a new Reminder instead of filling this one. The cursor must already sit on a row.
         * Columns are looked up by name, so the column order of "select *" does not matter.
         */
        private Reminder fromCursor(Cursor c) {
            Reminder r = new Reminder();
            r.id = c.getInt(c.getColumnIndex("id"));
            r.noteId = c.getInt(c.getColumnIndex("note_id"));
            r.noteUid = c.getString(c.getColumnIndex("note_uid"));
            r.dateTime = Utility.longToDate(c.getLong(c.getColumnIndex("date_time")));
            r.repeatOn = c.getString(c.getColumnIndex("repeat_on"));
            r.everyInterval = c.getLong(c.getColumnIndex("every_interval"));
            r.everyUnit = c.getString(c.getColumnIndex("every_unit"));
            r.reminderType = c.getString(c.getColumnIndex("reminder_type"));
            r.reminderOther = c.getString(c.getColumnIndex("reminder_other"));
            r.weekdays = c.getString(c.getColumnIndex("weekdays"));
            r.disable = c.getInt(c.getColumnIndex("disable"));
            r.useEndDateTime = c.getInt(c.getColumnIndex("use_end_date_time"));
            r.dateTimeEnd = Utility.longToDate(c.getLong(c.getColumnIndex("date_time_end")));
            r.playAlarm = c.getInt(c.getColumnIndex("play_alarm"));
            r.showNotification = c.getInt(c.getColumnIndex("show_notification"));
            r.reminderTtsEnabled = c.getInt(c.getColumnIndex("reminder_tts_enabled"));
            r.directReminder = c.getInt(c.getColumnIndex("direct_reminder"));
            r.reminderUniqueId = c.getInt(c.getColumnIndex("reminder_unique_id"));
            r.reminderUuid = c.getString(c.getColumnIndex("reminder_uuid"));
            r.reminderRepeatType = c.getInt(c.getColumnIndex("reminder_repeat_type"));
            r.everyUnitType = c.getInt(c.getColumnIndex("every_unit_type"));
            r.reminderTypeIndex = c.getInt(c.getColumnIndex("reminder_type_index"));
            r.uid = c.getString(c.getColumnIndex("uid"));
            r.updatedUtc = Utility.longToDate(c.getLong(c.getColumnIndex("updated_utc")));
            r.synced = c.getInt(c.getColumnIndex("synced"));
            return r;
        }

        /**
         * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. Exceptions
         * are mapped to -1 as well, so callers only need to check for one failure value.
         */
        private long insertRow() {
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                return db.insert("tblReminders", null, this.toContentValues());
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Copies every field except synced, which keeps this object's value. The id is assigned
         * last. Any exception is swallowed, so a null argument leaves this object unchanged.
         */
        public void copyFrom(Reminder other) {
            try {
                this.noteId = other.noteId;
                this.noteUid = other.noteUid;
                this.dateTime = other.dateTime;
                this.repeatOn = other.repeatOn;
                this.everyInterval = other.everyInterval;
                this.everyUnit = other.everyUnit;
                this.reminderType = other.reminderType;
                this.reminderOther = other.reminderOther;
                this.weekdays = other.weekdays;
                this.disable = other.disable;
                this.useEndDateTime = other.useEndDateTime;
                this.dateTimeEnd = other.dateTimeEnd;
                this.playAlarm = other.playAlarm;
                this.showNotification = other.showNotification;
                this.reminderTtsEnabled = other.reminderTtsEnabled;
                this.directReminder = other.directReminder;
                this.reminderUniqueId = other.reminderUniqueId;
                this.reminderUuid = other.reminderUuid;
                this.reminderRepeatType = other.reminderRepeatType;
                this.everyUnitType = other.everyUnitType;
                this.reminderTypeIndex = other.reminderTypeIndex;
                this.uid = other.uid;
                this.updatedUtc = other.updatedUtc;
                this.id = other.id;
            } catch (Exception ex) {
            }
        }

        /**
         * Attachments are marked deleted before the row is removed, because the uid needed to find
         * them can only be read while the row still exists. A failure in that step is swallowed
         * and does not stop the delete. Returns the number of rows deleted: 0 when no row has that
         * id, -1 on error.
         */
        public Integer deleteById(Integer id) {
            try {
                Reminder reminderToDelete = getById(id);
                if(reminderToDelete != null && reminderToDelete.uid != null && reminderToDelete.uid.length() > 0) {
                    AttachmentDeleter attachDeleter = new AttachmentDeleter();
                    attachDeleter.markDeleted("tblReminders", reminderToDelete.uid);
                }
            }
            catch(Exception ex) {}

            try {
                return NoteDatabase.this
                        .getWritableDatabase()
                        .delete(
                                "tblReminders",
                                "id = ? ",
                                new String[] { Integer.toString(id) }
                        );
            } catch (Exception ex) {
                Utility.logException(ex);
                return -1;
            }
        }

        /**
         * Hard delete with no attachment marking. On error this returns 0 rather than deleteById's
         * -1, so a failure looks the same as no match.
         */
        public Integer deleteByUids(List<String> uids) {
            try {
                String temp = Utility.toSqlInClause(uids);
                return NoteDatabase.this
                        .getWritableDatabase()
                        .delete(
                                "tblReminders",
                                "uid IN " + temp,
                                null
                        );
            } catch(Exception ex) {
                Utility.logException(ex);
                return 0;
            }
        }

        /**
         * When no row matches, reading the unpositioned cursor throws, the exception is logged,
         * and the method returns null. Callers must handle null.
         */
        public Reminder getById(int id) {
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where id=" + id, null);
                c.moveToFirst();
                Reminder r = fromCursor(c);
                if (!c.isClosed()) {
                    c.close();
                }
                return r;
            } catch (Exception ex) {
                Utility.logException(ex);
                return null;
            }
        }

        /**
         * Returns an empty list both when the table is empty and when the query fails.
         */
        public ArrayList<Reminder> getAll() {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                Utility.logException(e);
            }
            return arr;
        }

        /**
         * Rows come back in id order, which is insertion order for SQLite-assigned ids.
         */
        public ArrayList<Reminder> getByNoteId(int noteId) {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where note_id=" + noteId + " ORDER BY id", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                Utility.logException(e);
            }
            return arr;
        }

        /**
         * Only reminders with disable=0 count as active. Any other value excludes the row.
         */
        public ArrayList<Reminder> getActive() {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where disable=0", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception ex) {
                Utility.logException(ex);
            }
            return arr;
        }

        /**
         * With true this returns every row, synced or not. With false it returns only rows still
         * pending upload (synced=0).
         */
        public ArrayList<Reminder> getBySyncState(boolean getSynced) {
            ArrayList<Reminder> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblReminders" + (getSynced ? "" : " where synced=0"), null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Reminder data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                Utility.logException(ex);
            }
            return collection;
        }

        /**
         * New local reminder: it gets a fresh uid, a current timestamp, and synced=0 so the next
         * sync uploads it.
         */
        public long insertNew() {
            this.uid = Utility.generateUid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return this.insertRow();
        }

        /**
         * Used when storing a row received through sync. The uid and updatedUtc already set on the
         * object are kept, and synced=1 keeps the row from being uploaded again. The change is
         * recorded before the write, even if the insert then fails.
         */
        public long insertForSync(DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.synced = 1;
            return this.insertRow();
        }

        /**
         * Field-by-field comparison that ignores synced. Most fields are compared by calling
         * equals on this object's value, so a null there throws and the catch returns false. Only
         * dateTimeEnd, reminderUuid, uid and updatedUtc treat two nulls as equal.
         */
        public boolean isSameAs(Reminder compareTo) {
            if(compareTo == null) {
                return false;
            }

            try {
                if(!this.id.equals(compareTo.id)) {
                    return false;
                }

                if(!this.noteId.equals(compareTo.noteId)) {
                    return false;
                }

                if(!this.noteUid.equals(compareTo.noteUid)) {
                    return false;
                }

                if(!this.dateTime.equals(compareTo.dateTime)) {
                    return false;
                }

                if(!this.repeatOn.equals(compareTo.repeatOn)) {
                    return false;
                }

                if(!this.everyInterval.equals(compareTo.everyInterval)) {
                    return false;
                }

                if(!this.everyUnit.equals(compareTo.everyUnit)) {
                    return false;
                }

                if(!this.reminderType.equals(compareTo.reminderType)) {
                    return false;
                }

                if(!this.reminderOther.equals(compareTo.reminderOther)) {
                    return false;
                }

                if(!this.weekdays.equals(compareTo.weekdays)) {
                    return false;
                }

                if(!this.disable.equals(compareTo.disable)) {
                    return false;
                }

                if(!this.useEndDateTime.equals(compareTo.useEndDateTime)) {
                    return false;
                }

                // Both null counts as a match, exactly one null as a difference. For example, null
                // vs null passes, while null vs a date returns false.
                if(this.dateTimeEnd != null || compareTo.dateTimeEnd != null) {
                    if (this.dateTimeEnd != null && compareTo.dateTimeEnd != null) {
                        if(!this.dateTimeEnd.equals(compareTo.dateTimeEnd)) {
                            return false;
                        }
                    }
                    else if(this.dateTimeEnd == null || compareTo.dateTimeEnd == null) {
                        return false;
                    }
                }

                if(!this.playAlarm.equals(compareTo.playAlarm)) {
                    return false;
                }

                if(!this.showNotification.equals(compareTo.showNotification)) {
                    return false;
                }

                if(!this.reminderTtsEnabled.equals(compareTo.reminderTtsEnabled)) {
                    return false;
                }

                if(!this.directReminder.equals(compareTo.directReminder)) {
                    return false;
                }

                if(!this.reminderUniqueId.equals(compareTo.reminderUniqueId)) {
                    return false;
                }

                if(this.reminderUuid != null || compareTo.reminderUuid != null) {
                    if(this.reminderUuid != null && compareTo.reminderUuid != null) {
                        if (!this.reminderUuid.equals(compareTo.reminderUuid)) {
                            return false;
                        }
                    }
                    else if(this.reminderUuid == null || compareTo.reminderUuid == null) {
                        return false;
                    }
                }

                if(!this.reminderRepeatType.equals(compareTo.reminderRepeatType)) {
                    return false;
                }

                if(!this.everyUnitType.equals(compareTo.everyUnitType)) {
                    return false;
                }

                if(!this.reminderTypeIndex.equals(compareTo.reminderTypeIndex)) {
                    return false;
                }

                if(this.uid != null || compareTo.uid != null) {
                    if(this.uid != null && compareTo.uid != null) {
                        if (!this.uid.equals(compareTo.uid)) {
                            return false;
                        }
                    }
                    else if(this.uid == null || compareTo.uid == null) {
                        return false;
                    }
                }

                // The same rule as for dateTimeEnd, written as an early return: if either side is
                // null, the other side cannot be null here.
                if(this.updatedUtc != null || compareTo.updatedUtc != null) {
                    if(this.updatedUtc == null || compareTo.updatedUtc == null) {
                        return false;
                    }
                    if(!this.updatedUtc.equals(compareTo.updatedUtc)) {
                        return false;
                    }
                }
                return true;
            }
            catch(Exception ex) {
                Utility.logException(ex);
                return false;
            }
        }

        /**
         * Records the change, then writes with synced=1. The id is replaced before updateRow, so
         * the WHERE clause uses newId.
         */
        public boolean updateIdForSync(int newId, DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.id = newId;
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Writes the current field values as already synced, so this change is not uploaded again.
         */
        public boolean updateForSync(DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Adopts the uid and timestamp supplied by sync instead of generating new ones, so both
         * sides keep the same identity and time.
         */
        public boolean updateUidForSync(String newUid, Date updatedUtc, DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.uid = newUid;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Flags the row for upload and bumps updatedUtc to now, so the local edit carries the
         * newest timestamp.
         */
        public boolean markUnsynced() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return this.updateRow();
        }

        /**
         * Returns true whenever update does not throw, even when no row has this id, because the
         * affected-row count is ignored. A null id fails at Integer.toString, and the method
         * returns false.
         */
        public boolean updateRow() {
            boolean success;
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                db.update("tblReminders", this.toContentValues(), "id = ? ", new String[] { Integer.toString(id) });
                success = true;
            }
            catch(Exception ex) {
                success = false;
            }
            return success;
        }

        /**
         * Returns "-1" for an object that has no row id yet.
         */
        @Override
        public String toString() {
            String res = "-1";
            if(this.id != null) {
                res = this.id.toString();
            }
            return res;
        }

    }

    /**
     * Link row in tblNoteTag joining a note and a tag by their uids. Links are soft-deleted
     * through the deleted flag, so removals can still be synced.
     */
    public class NoteTag {
        public Integer id;
        public String noteUid;
        public String tagUid;
        public Integer deleted;
        public Date updatedUtc;
        public Integer synced;

        /**
         * The id is omitted for the same reason as in Reminder: SQLite assigns it, and updates
         * match on it.
         */
        private ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("note_uid", this.noteUid);
            cv.put("tag_uid", this.tagUid);
            cv.put("deleted", this.deleted);
            cv.put("updated_utc", Utility.dateToLong(updatedUtc));
            cv.put("synced", this.synced);
            return cv;
        }

        private NoteTag fromCursor(Cursor cursor) {
            NoteTag val = new NoteTag();
            val.id = cursor.getInt(cursor.getColumnIndex("id"));
            val.noteUid = cursor.getString(cursor.getColumnIndex("note_uid"));
            val.tagUid = cursor.getString(cursor.getColumnIndex("tag_uid"));
            val.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            val.updatedUtc = Utility.longToDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            val.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return val;
        }

        private long insertRow() {
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                return db.insert("tblNoteTag", null, this.toContentValues());
            }
            catch (Exception e) {
                return -1;
            }
        }

        /**
         * Like Reminder.copyFrom, this leaves synced unchanged and swallows every exception.
         */
        public void copyFrom(NoteTag other) {
            try {
                this.noteUid = other.noteUid;
                this.tagUid = other.tagUid;
                this.deleted = other.deleted;
                this.updatedUtc = other.updatedUtc;
                this.id = other.id;
            }
            catch (Exception ex) {
            }
        }

        /**
         * Soft-deletes every tag link of a note. Setting synced=0 and a fresh timestamp makes the
         * deletion go out on the next sync. Returns the number of rows changed, or -1 on error.
         */
        public Integer markDeletedByNoteUid(String noteUid) {
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("deleted", 1);
                contentValues.put("synced", 0);
                contentValues.put("updated_utc", Utility.dateToLong(Utility.getUtcNow()));
                return db.update("tblNoteTag", contentValues,"note_uid = ? ", new String[]{noteUid});
            } catch (Exception ex) {
                Utility.logException(ex);
                return -1;
            }
        }

        /**
         * Same soft delete, limited to one note and tag pair. Returns 0 when no link exists.
         */
        public Integer markDeletedByNoteAndTag(String noteUid, String tagUid) {
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("deleted", 1);
                contentValues.put("synced", 0);
                contentValues.put("updated_utc", Utility.dateToLong(Utility.getUtcNow()));
                return db.update("tblNoteTag", contentValues,"note_uid = ? AND tag_uid = ? ", new String[]{noteUid, tagUid});
            } catch (Exception ex) {
                Utility.logException(ex);
                return -1;
            }
        }

        /**
         * Deleted links are included, and more than one row per pair can come back.
         */
        public ArrayList<NoteTag> getByNoteAndTag(String noteUid, String tagUid) {
            ArrayList<NoteTag> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where note_uid=? AND tag_uid=?", new String[]{noteUid, tagUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.logException(ex);
            }
            return collection;
        }

        /**
         * Counts link rows per tag, excluding deleted links. A note linked to a tag twice is
         * counted twice. Tags with no live links are absent from the map, not mapped to 0, and
         * rows with a null tag_uid are skipped. The raw HashMap holds String keys and Integer
         * values.
         */
        public HashMap countNotesPerTag() {
            HashMap<String, Integer> hashMap = new HashMap<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select tag_uid, count(note_uid) as notes_count from tblNoteTag where deleted = 0 group by tag_uid", null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String tagUid = cursor.getString(cursor.getColumnIndex("tag_uid"));
                    if (tagUid != null) {
                        int notesCount = cursor.getInt(cursor.getColumnIndex("notes_count"));
                        hashMap.put(tagUid, notesCount);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.logException(ex);
            }
            return hashMap;
        }

        /**
         * Compares id, noteUid, tagUid, deleted and updatedUtc, with null-safe checks on each. The
         * synced flag is ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null) {
                return false;
            }
            if(getClass() != obj.getClass()) {
                return false;
            }
            NoteTag noteTag = (NoteTag) obj;
            if(this.id == null) {
                if(noteTag.id != null) {
                    return false;
                }
            }
            else {
                if(!this.id.equals(noteTag.id)) {
                    return false;
                }
            }
            if(this.noteUid == null) {
                if(noteTag.noteUid != null) {
                    return false;
                }
            }
            else {
                if(!this.noteUid.equals(noteTag.noteUid)) {
                    return false;
                }
            }
            if(this.tagUid == null) {
                if(noteTag.tagUid != null) {
                    return false;
                }
            }
            else {
                if(!this.tagUid.equals(noteTag.tagUid)) {
                    return false;
                }
            }
            if(this.deleted == null) {
                if(noteTag.deleted != null) {
                    return false;
                }
            }
            else {
                if(!this.deleted.equals(noteTag.deleted)) {
                    return false;
                }
            }
            if(this.updatedUtc == null) {
                if(noteTag.updatedUtc != null) {
                    return false;
                }
            }
            else {
                if(!this.updatedUtc.equals(noteTag.updatedUtc)) {
                    return false;
                }
            }
            return true;
        }

        public ArrayList<NoteTag> getBySyncState(boolean getSynced) {
            ArrayList<NoteTag> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag" + (getSynced ? "" : " where synced=0"), null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.logException(ex);
            }
            return collection;
        }

        /**
         * Only id feeds the hash. This matches equals, because equal objects always share an id.
         * For example, id 5 gives 31*1+5 = 36, and a null id gives 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            return result;
        }

        /**
         * A note qualifies only if its live links cover every requested tag. For example, with
         * tags [a, b] a note linked to a and b has a distinct count of 2 and matches, while a note
         * linked only to a does not. Duplicate uids in the list raise size() above any possible
         * distinct count, so nothing matches. Deleted, locked and archived notes are excluded.
         */
        public ArrayList<Integer> getNoteIdsWithAllTags(ArrayList<String> tagUids) {
            ArrayList<Integer> notesList = new ArrayList<>();
            try {
                String sql = "SELECT tblNotes.id FROM tblNotes JOIN tblNoteTag ON tblNotes.uid = tblNoteTag.note_uid WHERE tblNoteTag.tag_uid IN "
                        + Utility.toSqlInClause(tagUids)
                        + " AND tblNoteTag.deleted = 0 AND tblNotes.deleted = 0 AND tblNotes.locked = 0 AND tblNotes.archived = 0 GROUP BY tblNotes.id HAVING COUNT(DISTINCT tblNoteTag.tag_uid) = "
                        + tagUids.size();
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int noteIdIndex = cursor.getColumnIndex("id");
                    int noteId =cursor.getInt(noteIdIndex);
                    if (!notesList.contains(noteId)) {
                        notesList.add(noteId);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.logException(ex);
            }
            return notesList;
        }

        /**
         * Each note appears in the join once per matching tag. The contains check collapses those
         * repeats and keeps the order in which notes were first seen.
         */
        public ArrayList<Integer> getNoteIdsWithAnyTag(ArrayList<String> tagUids) {
            ArrayList<Integer> notesList = new ArrayList<>();
            try {
                // Build SQL query to get note IDs with any of the selected tags
                String sql = "SELECT tblNotes.id FROM tblNotes JOIN tblNoteTag ON tblNotes.uid = tblNoteTag.note_uid WHERE tblNoteTag.tag_uid IN "
                        + Utility.toSqlInClause(tagUids)
                        + " AND tblNoteTag.deleted = 0 AND tblNotes.deleted = 0 AND tblNotes.locked = 0 AND tblNotes.archived = 0";

                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, null);

                // Iterate over the result set
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Get the note id from the current row
                    int noteIdIndex = cursor.getColumnIndex("id");
                    int noteId = cursor.getInt(noteIdIndex);

                    // Check if the note id is already in the list
                    if (!notesList.contains(noteId)) {
                        notesList.add(noteId);
                    }

                    cursor.moveToNext();
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.logException(ex);
            }

            return notesList;
        }

        /**
         * Only live links are returned. A note linked more than once is listed once, in first-seen
         * order.
         */
        public ArrayList<String> getNoteUidsByTag(String tagUid) {
            ArrayList<String> uids = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where tag_uid=? AND deleted = 0", new String[]{tagUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag val = fromCursor(cursor);
                    if(!uids.contains(val.noteUid)) {
                        uids.add(val.noteUid);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.logException(ex);
            }
            return uids;
        }

        /**
         * Only live links are returned. A tag linked more than once is listed once, in first-seen
         * order.
         */
        public ArrayList<String> getTagUidsByNote(String noteUid) {
            ArrayList<String> uids = new ArrayList<>();
            try {
                SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where note_uid=? AND deleted = 0", new String[]{noteUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag val = fromCursor(cursor);
                    if(!uids.contains(val.tagUid)) {
                        uids.add(val.tagUid);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.logException(ex);
            }
            return uids;
        }

        /**
         * Unlike Reminder.insertNew, no uid is generated here. The link is identified by its
         * note_uid and tag_uid, which must already be set.
         */
        public long insertNew() {
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return this.insertRow();
        }

        /**
         * Stores a link received through sync as already synced, after recording the change.
         */
        public long insertForSync(DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.synced = 1;
            return this.insertRow();
        }

        public boolean updateIdForSync(int newId, DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.id = newId;
            this.synced = 1;
            return this.updateRow();
        }

        public boolean updateForSync(DataChangeType dataChangeType) {
            SyncHelper.TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Flags the link for upload with the current time as its updatedUtc.
         */
        public boolean markUnsynced() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return this.updateRow();
        }

        /**
         * Like Reminder.updateRow, this returns true even when zero rows match the id. Unlike it,
         * exceptions are logged before returning false.
         */
        public boolean updateRow() {
            boolean success;
            try {
                SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                db.update("tblNoteTag", this.toContentValues(), "id = ? ", new String[] { Integer.toString(id) });
                success = true;
            }
            catch(Exception ex) {
                Utility.logException(ex);
                success = false;
            }
            return success;
        }

        @Override
        public String toString() {
           return this.id.toString() + ": " + noteUid.toString() + "-" + tagUid.toString();
        }
    }
}
