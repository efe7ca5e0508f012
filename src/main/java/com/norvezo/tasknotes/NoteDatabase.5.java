package com.norvezo.tasknotes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import j$.util.Objects;

/*
    Database manager class
 */
public class NoteDatabase extends SQLiteOpenHelper {
    private static NoteDatabase instance;
    private static boolean initialized;
    private static String separator = "$";
    private static NoteDatabase secondaryInstance;

    // A row of tblNotes together with the operations on that table.
    public class Note  {
        public java.lang.String noteSpansJsonShort;
        public java.lang.Integer hasShortFormatSpans;
        public java.lang.Integer titleLocked;
        public java.lang.Integer pinned;
        public java.util.Date pinnedDateTime;
        public java.lang.Integer attachmentsOnTop;
        public java.lang.Integer attachmentsShowMax;
        public java.lang.Integer attachmentsLinear;
        public java.lang.Integer collapsed;
        public java.lang.String titleShort;
        public java.lang.String noteShort;
        public java.lang.Integer customSortOrder;
        public java.lang.Integer showThumbnail;
        public java.lang.String thumbnailUriFull;
        public java.lang.Long thumbnailDateModified;
        public java.lang.Integer attachmentCount;
        public java.lang.Integer thumbnailAttachmentId;
        public java.lang.Integer multiplyUnitAndCost;
        public java.lang.String uid;
        public java.util.Date parentFolderUidUpdatedUtc;
        public java.util.Date createdBySyncUtc;
        public java.util.Date updatedUtc;
        public java.lang.Integer synced;
        public java.lang.Integer id;
        public java.lang.String title;
        public java.lang.String note;
        public java.util.Date createdOn;
        public java.util.Date updatedOn;
        public java.lang.Integer noteColor;
        public java.lang.Integer wordCount;
        public java.lang.String font;
        public java.lang.Integer fontSize;
        public java.lang.Integer fontColor;
        public java.lang.Integer noteLength;
        public java.lang.Integer noteIcon;
        public java.lang.Integer lineCount;
        public java.lang.Integer groupId;
        public java.lang.String groupUid;
        public java.lang.Integer checkedList;
        public java.lang.Integer reminderState;
        public java.lang.Integer deleted;
        public java.lang.Integer archived;
        public java.lang.Integer shoppingList;
        public java.lang.Integer locked;
        public java.lang.Integer lockedWithCommonPassword;
        public java.lang.String lockPassword;
        public java.lang.String lockPasswordSalt;
        public java.lang.String noteSpansJson;
        public java.lang.Integer hasFormatSpans;

        /**
         * The id column is left out, so an insert lets the database assign the row id and an
         * update never changes it. Date fields are stored as millisecond values through
         * Utility.dateToMillis.
         */
        private android.content.ContentValues toContentValues() {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("title", title);
            values.put("note", note);
            values.put("createdOn", Utility.dateToMillis(createdOn));
            values.put("updatedOn", Utility.dateToMillis(updatedOn));
            values.put("note_color", noteColor);
            values.put("word_count", wordCount);
            values.put("font", font);
            values.put("font_size", fontSize);
            values.put("font_color", fontColor);
            values.put("note_length", noteLength);
            values.put("note_icon", noteIcon);
            values.put("line_count", lineCount);
            values.put("group_id", groupId);
            values.put("group_uid", groupUid);
            values.put("checked_list", checkedList);
            values.put("reminder_state", reminderState);
            values.put("deleted", deleted);
            values.put("archived", archived);
            values.put("shopping_list", shoppingList);
            values.put("locked", locked);
            values.put("locked_with_common_password", lockedWithCommonPassword);
            values.put("lock_password", lockPassword);
            values.put("lock_password_salt", lockPasswordSalt);
            values.put("note_spans_json", noteSpansJson);
            values.put("title_locked", titleLocked);
            values.put("pinned", pinned);
            values.put("pinned_date_time", Utility.dateToMillis(pinnedDateTime));
            values.put("attachments_on_top", attachmentsOnTop);
            values.put("attachments_show_max", attachmentsShowMax);
            values.put("attachments_linear", attachmentsLinear);
            values.put("collapsed", collapsed);
            values.put("title_short", titleShort);
            values.put("note_short", noteShort);
            values.put("note_spans_json_short", noteSpansJsonShort);
            values.put("has_format_spans", hasFormatSpans);
            values.put("has_short_format_spans", hasShortFormatSpans);
            values.put("custom_sort_order", customSortOrder);
            values.put("show_thumbnail", showThumbnail);
            values.put("thumbnail_uri_full", thumbnailUriFull);
            values.put("thumbnail_date_modified", thumbnailDateModified);
            values.put("attachment_count", attachmentCount);
            values.put("thumbnail_attachment_id", thumbnailAttachmentId);
            values.put("multiply_unit_and_cost", multiplyUnitAndCost);
            values.put("uid", uid);
            values.put("created_by_sync_utc", Utility.dateToMillis(createdBySyncUtc));
            values.put("updated_utc", Utility.dateToMillis(updatedUtc));
            values.put("parent_folder_uid_updated_utc", Utility.dateToMillis(parentFolderUidUpdatedUtc));
            values.put("synced", synced);
            return values;
        }

        /**
        * Builds a Note from the current row of the cursor.
        */
        private Note readFromCursor(final Cursor res) {
            final Note n = new Note();
            n.id = res.getInt(res.getColumnIndex("id"));
            n.title = res.getString(res.getColumnIndex("title"));
            n.note = res.getString(res.getColumnIndex("note"));
            n.createdOn = Utility.toDate(res.getLong(res.getColumnIndex("createdOn")));
            n.updatedOn = Utility.toDate(res.getLong(res.getColumnIndex("updatedOn")));
            n.noteColor = res.getInt(res.getColumnIndex("note_color"));
            n.wordCount = res.getInt(res.getColumnIndex("word_count"));
            n.font = res.getString(res.getColumnIndex("font"));
            n.fontSize = res.getInt(res.getColumnIndex("font_size"));
            n.fontColor = res.getInt(res.getColumnIndex("font_color"));
            n.noteLength = res.getInt(res.getColumnIndex("note_length"));
            n.noteIcon = res.getInt(res.getColumnIndex("note_icon"));
            n.lineCount = res.getInt(res.getColumnIndex("line_count"));
            n.groupId = res.getInt(res.getColumnIndex("group_id"));
            n.groupUid = res.getString(res.getColumnIndex("group_uid"));
            n.checkedList = res.getInt(res.getColumnIndex("checked_list"));
            n.reminderState = res.getInt(res.getColumnIndex("reminder_state"));
            n.deleted = res.getInt(res.getColumnIndex("deleted"));
            n.archived = res.getInt(res.getColumnIndex("archived"));
            n.shoppingList = res.getInt(res.getColumnIndex("shopping_list"));
            n.locked = res.getInt(res.getColumnIndex("locked"));
            n.lockedWithCommonPassword = res.getInt(res.getColumnIndex("locked_with_common_password"));
            n.lockPassword = res.getString(res.getColumnIndex("lock_password"));
            n.lockPasswordSalt = res.getString(res.getColumnIndex("lock_password_salt"));
            n.noteSpansJson = res.getString(res.getColumnIndex("note_spans_json"));
            n.titleLocked = res.getInt(res.getColumnIndex("title_locked"));
            n.pinned = res.getInt(res.getColumnIndex("pinned"));
            n.pinnedDateTime = Utility.toDate(res.getLong(res.getColumnIndex("pinned_date_time")));

            n.attachmentsOnTop = res.getInt(res.getColumnIndex("attachments_on_top"));
            n.attachmentsShowMax = res.getInt(res.getColumnIndex("attachments_show_max"));
            n.attachmentsLinear = res.getInt(res.getColumnIndex("attachments_linear"));
            n.collapsed = res.getInt(res.getColumnIndex("collapsed"));

            n.titleShort = res.getString(res.getColumnIndex("title_short"));
            n.noteShort = res.getString(res.getColumnIndex("note_short"));
            n.noteSpansJsonShort = res.getString(res.getColumnIndex("note_spans_json_short"));
            n.hasFormatSpans = res.getInt(res.getColumnIndex("has_format_spans"));
            n.hasShortFormatSpans = res.getInt(res.getColumnIndex("has_short_format_spans"));
            n.customSortOrder = res.getInt(res.getColumnIndex("custom_sort_order"));
            n.showThumbnail = res.getInt(res.getColumnIndex("show_thumbnail"));
            n.thumbnailUriFull = res.getString(res.getColumnIndex("thumbnail_uri_full"));
            n.thumbnailDateModified = res.getLong(res.getColumnIndex("thumbnail_date_modified"));
            n.attachmentCount = res.getInt(res.getColumnIndex("attachment_count"));
            n.thumbnailAttachmentId = res.getInt(res.getColumnIndex("thumbnail_attachment_id"));
            n.multiplyUnitAndCost = res.getInt(res.getColumnIndex("multiply_unit_and_cost"));
            n.uid = res.getString(res.getColumnIndex("uid"));

            n.createdBySyncUtc = Utility.toDate(res.getLong(res.getColumnIndex("created_by_sync_utc")));
            n.updatedUtc = Utility.toDate(res.getLong(res.getColumnIndex("updated_utc")));
            n.parentFolderUidUpdatedUtc = Utility.toDate(res.getLong(res.getColumnIndex("parent_folder_uid_updated_utc")));
            n.synced = res.getInt(res.getColumnIndex("synced"));
            return n;
        }

        /**
         * The result is -1 both when insert reports a failure and when an exception is thrown.
         * Otherwise it is the new row id.
         */
        private long insertRow() {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                long id = db.insert("tblNotes", null, toContentValues());
                return id;
            } catch(Exception uncaughtException) {
                return -1;
            }
        }

        // Builds the WHERE prefix that limits results to the kinds of notes that are shown
        private java.lang.String buildFilterPrefix(){
            java.lang.String updateStatement = "";
            try {
                if (Utility.showNotes && Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "";
                }
                if (Utility.showNotes && !Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "checked_list=0 AND ";
                }
                if (Utility.showNotes && Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "shopping_list=0 AND ";
                }
                if (Utility.showNotes && !Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "checked_list=0 AND shopping_list=0 AND ";
                }
                if (!Utility.showNotes && Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "checked_list=1 AND ";
                }
                if (!Utility.showNotes && !Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "shopping_list=1 AND ";
                }
                if (!Utility.showNotes && Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "(checked_list=1 OR shopping_list=1) AND ";
                }
                if (!Utility.showNotes && !Utility.showCheckedLists && !Utility.showShoppingLists) {
                    updateStatement = "False AND ";
                }
            } catch(Exception uncaughtException) {

            }
            return updateStatement;
        }
        public java.util.ArrayList loadLockedNotes(java.lang.String sortColumn, boolean descending) {
            java.util.ArrayList locked = new java.util.ArrayList();
            final String LOCKED_SHOWN = "select * from tblNotes WHERE deleted=0 AND locked=1";
            // Pinned notes come first, the most recently pinned leading, and only then does the
            // caller's column decide the order. That column is pasted into the SQL, so it must
            // name a real column.
            final String PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            try {
                java.lang.String query = LOCKED_SHOWN + PINNED_SORT_PREFIX + sortColumn;
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery(descending? query + " DESC" : query, null);
                res.moveToFirst();
                while (!res.isAfterLast()){
                    final Note n = readFromCursor(res);
                    locked.add(n);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch (Exception ex){
                Utility.handleException(ex);
            }
            return locked;
        }
        /**
         * ids holds the id of each note in notes, in the same order. If reading fails partway, the
         * rows read so far are still returned.
         */
        public NoteData loadDeletedNotes(final java.lang.String sortColumn, final boolean descending) {
            final String DELETED_SHOWN = "select * from tblNotes WHERE deleted=1";
            final String DELETED_PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            final NoteData noteData = new NoteData();
            final java.util.ArrayList<java.lang.Integer> ids = new java.util.ArrayList<>();
            final java.util.ArrayList<Note> notes = new java.util.ArrayList<>();
            try {
                java.lang.String query = DELETED_SHOWN + DELETED_PINNED_SORT_PREFIX + sortColumn;
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery(descending ? query + " DESC" : query, null);
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    ids.add(n.id);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception ex){
                Utility.handleException(ex);
            }
            noteData.notes = notes;
            noteData.ids = ids;
            return noteData;
        }

        /**
         * The result is 0 when the query fails, the same as when nothing is archived. The finally
         * block closes the cursor on both paths.
         */
        public int countArchived() {
            final String noteCount = "SELECT COUNT(*) FROM tblNotes WHERE deleted=0 AND archived=1";
            Cursor cursor = null;
            int rowCount = 0;
            try {
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                cursor = db.rawQuery(noteCount, null);
                if (cursor.moveToFirst()) {
                    rowCount += cursor.getInt(0);
                }
            } catch (Exception ex){
                Utility.handleException(ex);
            } finally {
                if (cursor != null) {
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            return rowCount;
        }

        public java.util.ArrayList loadAllNotes() {
            java.util.ArrayList notes = new java.util.ArrayList();
            try {
                // Rows whose deleted value is NULL, or anything other than 0 or 1, are left out.
                java.lang.String query = "select * from tblNotes where deleted=0 OR deleted=1";
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery( query, null);
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception uncaughtException) {
                Utility.handleException(uncaughtException);
            }
            return notes;
        }

        /**
         * A new note gets a fresh uid, synced=0 and the current UTC time before it is written. Any
         * id already set is ignored because the insert does not carry it.
         */
        public long create() {
            uid = Utility.generateUid();
            synced = 0;
            updatedUtc = Utility.getUtcNow();
            return insertRow();
        }

        public long insertPending(final DataChangeType dataChangeType) {
            // The change is recorded before the row is written, so it stays recorded even if the
            // insert fails.
            ChangeTracker.ChangeRecorder.recordChange(dataChangeType, SyncTableType.Note);
            synced = 1;
            return insertRow();
        }

        /**
         * The id is set before updateRow, because updateRow uses it to pick the row.
         */
        public boolean setIdAndSave(final int id, final DataChangeType dataChangeType) {
            ChangeTracker.ChangeRecorder.recordChange(dataChangeType, SyncTableType.Note);
            this.id = id;
            synced = 1;
            return updateRow();
        }
        
        public boolean save(final DataChangeType dataChangeType) {
            ChangeTracker.ChangeRecorder.recordChange(dataChangeType, SyncTableType.Note);
            synced = 1;
            return updateRow();
        }

        public boolean setUidAndSave(java.lang.String uid, java.util.Date updatedUtc, DataChangeType dataChangeType) {
            ChangeTracker.ChangeRecorder.recordChange(dataChangeType, SyncTableType.Note);
            this.uid = uid;
            this.updatedUtc = updatedUtc;
            synced = 1;
            return updateRow();
        }

        /**
         * The pin time is returned so the caller can keep its in-memory copy in step with the row.
         * pinned_date_time is taken from the local clock, while updated_utc comes from
         * Utility.getUtcNow. The result is null on any failure, including a null noteId.
         */
        public java.util.Date pinNote(final java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                final java.util.Date now = new java.util.Date();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("pinned", 1);
                values.put("pinned_date_time", Utility.dateToMillis(now));
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return now;
            } catch(Exception uncaughtException){
                return null;
            }
        }

        /**
         * Setting synced=0 and a new updated_utc goes along with every direct state change made
         * here; pinNote and unarchiveNote do the same. The result is true even when no row
         * matched.
         */
        public boolean restoreNote(final java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("deleted", 0);
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch(Exception ex){
                Utility.handleException(ex);
                return false;
            }
        }

        public NoteData searchNotes(final java.lang.String column, boolean descending, java.lang.String text){
            if(text != null){
                // The text is upper-cased so it can be compared against UPPER(note) and
                // UPPER(title), which makes the match ignore case.
                text = text.toUpperCase();
            }
            final java.lang.String SEARCH_OPTION1 = "SELECT * FROM tblNotes WHERE ";
            final java.lang.String SEARCH_OPTION2 = "(UPPER(note) LIKE ";
            final java.lang.String SEARCH_OPTION3 = " OR UPPER(title) LIKE ";
            final java.lang.String SEARCH_OPTION4 = ") AND deleted=0 AND locked=0 AND archived=0";
            final java.lang.String DELETED_PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            final NoteData noteData = new NoteData();
            final java.util.ArrayList<java.lang.Integer> ids = new java.util.ArrayList<>();
            final java.util.ArrayList<Note> notes = new java.util.ArrayList<>();
            try {
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                // The search text is bound as an argument instead of being written into the SQL
                java.lang.String pattern1 = "?";
                // A null text fails here, and the empty catch below turns that into an empty
                // result rather than an error.
                if (text.contains("_")) {
                    pattern1 = pattern1  + " ESCAPE '_'";
                } else if (text.contains("%")) {
                    pattern1 = pattern1 + " ESCAPE '%'";
                }
                // Wrapping the text in % makes LIKE match it anywhere in the field, so searching
                // "milk" finds "Buy MILK today".
                final java.lang.String likeArgument = "%" + text + "%";
                java.lang.String sql = SEARCH_OPTION1 +
                        buildFilterPrefix() +
                        SEARCH_OPTION2 + pattern1
                        + SEARCH_OPTION3 + pattern1
                        + SEARCH_OPTION4;
                // The cached id list takes precedence; the selected and excluded filters are only
                // applied when no cached list is set.
                if(Utility.cachedItems != null){
                    sql +=" AND id IN " + Utility.toSqlInClause(Utility.cachedItems)
                    ;
                } else if(Utility.selectedFilters !=null || Utility.excludedFilters !=null){
                    sql +=" AND id IN " + Utility.toSqlInClause(
                            Utility.unionDistinct(
                                    Utility.selectedFilters,
                                    Utility.excludedFilters));
                }
                // The column name is pasted into the SQL text and cannot be bound, so it must be a
                // real tblNotes column. DESC applies only to this column, never to the pinned
                // ordering before it.
                java.lang.String query = sql + DELETED_PINNED_SORT_PREFIX + column;
                // The same pattern is bound twice, once for the note body and once for the title,
                // matching the two placeholders built above.
                final Cursor res = db.rawQuery( descending ? query + " DESC" : query,
                        new java.lang.String[]{likeArgument, likeArgument} );
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    ids.add(n.id);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception ex){

            }
            noteData.notes = notes;
            noteData.ids = ids;
            return noteData;
        }

        public boolean unarchiveNote(java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("archived", 0);
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch(Exception uncaughtException){
                Utility.handleException(uncaughtException);
                return false;
            }
        }

        /**
         * Failure returns false without being reported, unlike restoreNote and unarchiveNote.
         */
        public boolean unpinNote(java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("pinned", 0);
                values.put("pinned_date_time", Utility.dateToMillis(null));
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch (Exception uncaughtException) {

            }
            return false;
        }

        /**
         * This only touches the in-memory fields before a full-row update; it records no change,
         * unlike save.
         */
        public boolean updateSyncedTimestamp() {
            updatedUtc = Utility.getUtcNow();
            synced = 0;
            return updateRow();
        }

        /**
         * The row is matched by id. A null id fails to unbox and ends in the catch, so this
         * returns false. The method returns true even when no row has that id, because the update
         * count is ignored.
         */
        public boolean updateRow() {
            try {
                final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                db.update("tblNotes", toContentValues(), "id = ? ",
                        new java.lang.String[]{Integer.toString(id)});
                return true;
            } catch (Exception uncaughtException) {
                Utility.handleException(uncaughtException);
                return false;
            }
        }

        /**
         * Unlike the other save methods, this one leaves synced at whatever value the object
         * already holds.
         */
        public boolean setGroupAndSave(int groupId, java.lang.String uid, java.util.Date parentFolderUidUpdatedUtc,
                                       DataChangeType dataChangeType) {
            ChangeTracker.ChangeRecorder.recordChange(dataChangeType, SyncTableType.Note);
            this.groupId = groupId;
            groupUid = uid;
            this.parentFolderUidUpdatedUtc = parentFolderUidUpdatedUtc;
            return updateRow();
        }

        public java.lang.Integer purgeReminderRows() {
            try {
                // This value must match the literal in countReminderRows, because the count
                // decides whether the delete runs at all.
                final int REMOVED_FROM_ALARM_STATE = -10;
                int current = countReminderRows();
                if(current > 0) {
                    try {
                        final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                        // The result is the number of rows deleted. When nothing matches, or
                        // anything fails, the method returns 0.
                        return db.delete("tblNotes", "reminder_state = ? ",
                                new java.lang.String[]{Integer.toString(REMOVED_FROM_ALARM_STATE)});
                    } catch (Exception uncaughtException) {

                    }
                }
            } catch (Exception uncaughtException) {

            }
            return 0;
        }

        public java.lang.Integer purgeInvalidRows() {
            try {
                int current = countInvalidRows();
                if(current > 0) {
                    try {
                        final SQLiteDatabase db = NoteDatabase.this.getWritableDatabase();
                        // This condition must stay identical to the one in countInvalidRows. A
                        // NULL in any of these three flags makes the row invisible to the listing
                        // queries, which test for exact values.
                        return db.delete("tblNotes", "deleted is NULL OR locked is NULL OR archived is NULL",
                                null);
                    } catch (Exception uncaughtException) {

                    }
                }
            } catch (Exception uncaughtException) {

            }
            return 0;
        }

        public int countAll() {
            final java.lang.String COUNT_ALL_NOTES = "select count(*) from tblNotes";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                // An empty table still yields one row holding 0, so moveToFirst always finds a row
                // here.
                Cursor cursor = db.rawQuery(COUNT_ALL_NOTES, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
                Utility.handleException(uncaughtException);
            }
            return rowCount;
        }

        public int countReminderRows() {
            final java.lang.String COUNT_REMINDER_ROWS = "select count(*) from tblNotes where reminder_state = -10";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(COUNT_REMINDER_ROWS, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
            }
            return rowCount;
        }

        public int countInvalidRows() {
            final java.lang.String COUNT_INVALID_ROWS = "select count(*) from tblNotes where deleted is NULL OR locked is NULL OR archived is NULL";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = NoteDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(COUNT_INVALID_ROWS, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
            }
            return rowCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Note note = (Note) o;
            // All stored fields are compared except synced, so two notes that differ only in sync
            // state are equal.
            return Objects.equals(id, note.id)&&
                    Objects.equals(title, note.title)&&
                    Objects.equals(this.note, note.note)&&
                    Objects.equals(createdOn, note.createdOn)&&
                    Objects.equals(updatedOn, note.updatedOn)&&
                    Objects.equals(noteColor, note.noteColor)&&
                    Objects.equals(wordCount, note.wordCount)&&
                    Objects.equals(font, note.font)&&
                    Objects.equals(fontSize, note.fontSize)&&
                    Objects.equals(fontColor, note.fontColor)&&
                    Objects.equals(noteLength, note.noteLength)&&
                    Objects.equals(noteIcon, note.noteIcon)&&
                    Objects.equals(lineCount, note.lineCount)&&
                    Objects.equals(groupId, note.groupId)&&
                    Objects.equals(groupUid, note.groupUid)&&
                    Objects.equals(checkedList, note.checkedList)&&
                    Objects.equals(reminderState, note.reminderState)&&
                    Objects.equals(deleted, note.deleted)&&
                    Objects.equals(archived, note.archived)&&
                    Objects.equals(shoppingList, note.shoppingList)&&
                    Objects.equals(locked, note.locked)&&
                    Objects.equals(lockedWithCommonPassword, note.lockedWithCommonPassword)&&
                    Objects.equals(lockPassword, note.lockPassword)&&
                    Objects.equals(lockPasswordSalt, note.lockPasswordSalt)&&
                    Objects.equals(noteSpansJson, note.noteSpansJson)&&
                    Objects.equals(titleLocked, note.titleLocked)&&
                    Objects.equals(pinned, note.pinned)&&
                    Objects.equals(pinnedDateTime, note.pinnedDateTime)&&
                    Objects.equals(attachmentsOnTop, note.attachmentsOnTop)&&
                    Objects.equals(attachmentsShowMax, note.attachmentsShowMax)&&
                    Objects.equals(attachmentsLinear, note.attachmentsLinear)&&
                    Objects.equals(collapsed, note.collapsed)&&
                    Objects.equals(titleShort, note.titleShort)&&
                    Objects.equals(noteShort, note.noteShort)&&
                    Objects.equals(noteSpansJsonShort, note.noteSpansJsonShort)&&
                    Objects.equals(hasFormatSpans, note.hasFormatSpans)&&
                    Objects.equals(hasShortFormatSpans, note.hasShortFormatSpans)&&
                    Objects.equals(customSortOrder, note.customSortOrder)&&
                    Objects.equals(showThumbnail, note.showThumbnail)&&
                    Objects.equals(thumbnailUriFull, note.thumbnailUriFull)&&
                    Objects.equals(thumbnailDateModified, note.thumbnailDateModified)&&
                    Objects.equals(attachmentCount, note.attachmentCount)&&
                    Objects.equals(thumbnailAttachmentId, note.thumbnailAttachmentId)&&
                    Objects.equals(multiplyUnitAndCost, note.multiplyUnitAndCost)&&
                    Objects.equals(uid, note.uid)&&
                    Objects.equals(updatedUtc, note.updatedUtc)&&
                    Objects.equals(createdBySyncUtc, note.createdBySyncUtc)&&
                    Objects.equals(parentFolderUidUpdatedUtc, note.parentFolderUidUpdatedUtc);
        }
    }
}
