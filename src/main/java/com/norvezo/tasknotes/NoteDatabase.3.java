package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import j$.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteDatabase extends SQLiteOpenHelper {

    private static NoteDatabase instance;
    private static boolean initialized = false;
    private static String separator = "$";

    private NoteDatabase(Context cntx) {
        // The database file name and schema version are fixed here. Raising 73 makes
        // SQLiteOpenHelper run its upgrade path on existing installs.
        super(cntx, "TaskNotesDB.db", null, 73);
    }

    private static NoteDatabase cachedInstance;


    /**
     * An inner class, so every database call goes through the enclosing helper instance.
     */
    public class WidgetRecord {

        public Integer id;

        public Integer noteId;

        public String noteUid;

        public Integer widgetId;

        public Integer widgetType;

        public Integer synced;

        public Integer pushpinType;

        public Float transparency;

        public String uid;

        public Date updatedUtc;

        /**
         * The id column is left out, so insert lets SQLite assign it and update never rewrites it.
         * Every key here must match a column name read back in fromCursor.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("note_id", this.noteId);
            values.put("note_uid", this.noteUid);
            values.put("widget_id", this.widgetId);
            values.put("widget_type", this.widgetType);
            values.put("pushpin_type", this.pushpinType);
            values.put("transparency", this.transparency);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;
        }

        /**
         * getInt on a NULL column comes back as 0 rather than null, so a field saved as null reads
         * back as 0. The record is built through the same outer helper instance.
         */
        private WidgetRecord fromCursor(Cursor cursor) {
            WidgetRecord rec = new WidgetRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.noteId = cursor.getInt(cursor.getColumnIndex("note_id"));
            rec.noteUid = cursor.getString(cursor.getColumnIndex("note_uid"));
            rec.widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
            rec.widgetType = cursor.getInt(cursor.getColumnIndex("widget_type"));
            rec.pushpinType = cursor.getInt(cursor.getColumnIndex("pushpin_type"));
            rec.transparency = cursor.getFloat(cursor.getColumnIndex("transparency"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        /**
         * Returns the new row id, or -1 on failure, since SQLiteDatabase.insert also returns -1 on
         * error.
         */
        private long insert5() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblWidget", null, cv);

            }catch (Exception ex) {

                return -1;

            }

        }

        /**
         * Returns true even when no row matched id. A null id fails to unbox, which is caught and
         * returned as false.
         */
        public boolean update6() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblWidget", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;

            }catch (Exception ex) {

                return false;

            }
        }

        /**
         * The argument is matched against the row id column. Returns rows deleted, or -1 after
         * logging the error.
         */
        public Integer delete4(Integer widgetId) {

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblWidget", "id = ? ", new String[]{Integer.toString(widgetId)});
            }catch (Exception ex) {

                Utility.handleException(ex);

                return -1;
            }
        }

        /**
         * On an empty table moveToFirst leaves the cursor after the last row, so the loop is
         * skipped and an empty list is returned. After an exception the rows read so far are
         * returned.
         */
        public ArrayList getAll() {

            ArrayList list = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String query = "select * from tblWidget";

                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return list;

        }

        public ArrayList getByNoteId(int noteId) {

            ArrayList list = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String query = "select * from tblWidget where note_id=" + noteId;

                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return list;

        }

        public WidgetRecord getByWidgetId(int widgetId) {

            WidgetRecord record = null;

            try {
                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblWidget where widget_id=" + widgetId;

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                // If several rows share this widget_id, the last one read wins. With no match the
                // result stays null.
                while (!cursor.isAfterLast()) {
                    record = fromCursor(cursor);
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return record;

        }


        /**
         * Gives the record a fresh uid, marks it unsynced and stamps the current time. The new row
         * id is only returned, not stored in this.id, so the caller must set id before update6 or
         * saveLocalUnsynced can target the row.
         */
        public long createLocal() {

            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insert5();

        }

        /**
         * Refreshes the timestamp and clears synced before writing, so the change is picked up as
         * pending.
         */
        public boolean saveLocalUnsynced() {

            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;

            return update6();

        }

        /**
         * An unsaved record with no id prints as "-1".
         */
        public String toString() {
            if (this.id != null)
                return this.id.toString();
            else
                return "-1";
        }
    }

    public class TagRecord {

        public Integer id;
        public String name;
        public Integer color;
        public Integer backColor;
        public Integer parentId;
        public Integer order;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("tag_name", this.name);
            values.put("tag_order", this.order);
            values.put("tag_color", this.color);
            values.put("tag_back_color", this.backColor);
            values.put("tag_parent_id", this.parentId);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;
        }

        private TagRecord fromCursor(Cursor cursor) {
            TagRecord rec = new TagRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.name = cursor.getString(cursor.getColumnIndex("tag_name"));
            rec.order = cursor.getInt(cursor.getColumnIndex("tag_order"));
            rec.color = cursor.getInt(cursor.getColumnIndex("tag_color"));
            rec.backColor = cursor.getInt(cursor.getColumnIndex("tag_back_color"));
            rec.parentId = cursor.getInt(cursor.getColumnIndex("tag_parent_id"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        /**
         * Copies every field except synced. A null rec throws on the first read, which is caught,
         * so nothing is changed.
         */
        public void copyFrom(TagRecord rec) {
            try {
                this.name = rec.name;
                this.order = rec.order;
                this.parentId = rec.parentId;
                this.color = rec.color;
                this.backColor = rec.backColor;
                this.uid = rec.uid;
                this.updatedUtc = rec.updatedUtc;
                this.id = rec.id;
            } catch (Exception e) {
            }
        }

        private long insert4() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblTag", null, cv);
            } catch (Exception ex) {
                return -1;
            }
        }

        public boolean update5() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblTag", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        /**
         * The uid is read and handed to AttachmentDeleter before the row is removed, because
         * afterwards it could no longer be looked up. A failure while marking is ignored and the
         * row is still deleted.
         */
        public Integer delete3(Integer tagId) {

            try {
                TagRecord existing = this.getById(tagId);
                if (existing != null && existing.uid != null && existing.uid.length() > 0)
                    (new AttachmentDeleter()).markDeleted("tblTag", existing.uid);
            } catch (Exception ignored) {
            }

            // Returns the number of rows removed, or -1 if the delete threw.
            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblTag", "id = ? ", new String[]{Integer.toString(tagId)});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return -1;
            }
        }

        /**
         * Returns 0 on failure, unlike delete3, which returns -1. Callers cannot tell a failure
         * from an empty match.
         */
        public Integer deleteByUids(List<String> uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String str = Utility.toSqlInList(uids);
                return db.delete("tblTag", "uid IN " + str, null);
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        /**
         * With no matching row, fromCursor reads from an empty cursor and throws. That exception
         * is caught, so a missing id gives null rather than a record of zeros.
         */
        public TagRecord getById(int tagId) {

            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblTag where id=" + tagId;
                Cursor cursor = db.rawQuery(query, null);

                cursor.moveToFirst();
                TagRecord record = fromCursor(cursor);

                if (!cursor.isClosed())
                    cursor.close();

                return record;
            } catch (Exception e) {
                Utility.handleException(e);
                return null;
            }

        }

        /**
         * Ordered by tag_name, so callers receive tags alphabetically as SQLite compares the text.
         */
        public ArrayList getAll() {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblTag ORDER BY tag_name";
                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        public ArrayList getByUids(ArrayList<String> uids) {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblTag WHERE uid IN " + Utility.toSqlInList(uids) + "ORDER BY tag_name";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * When includeSynced is false, only rows with synced=0 are returned, that is rows changed
         * locally and not yet marked synced.
         */
        public ArrayList getAllFiltered(boolean includeSynced) {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblTag";

                if (!includeSynced) qry += " where synced=0";

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * Same rule as WidgetRecord.createLocal: a new uid, unsynced, the current time, and the
         * row id returned but not stored in id.
         */
        public long createLocal() {
            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return insert4();
        }

        /**
         * The change is recorded in the sync state before the insert, so it is recorded even if
         * the insert fails. uid and updatedUtc are kept as set by the caller. The row is marked
         * synced, so getAllFiltered(false) will not return it.
         */
        public long insertSynced(DataChangeType changeType) {
            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.synced = 1;
            return insert4();
        }

        /**
         * Sets id first so that update5 rewrites that exact row. Marks the row synced without
         * touching uid or updatedUtc.
         */
        public boolean saveSyncedWithId(int id, DataChangeType changeType) {
            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.id = id;
            this.synced = 1;
            return update5();
        }

        public boolean saveSynced(DataChangeType changeType) {
            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.synced = 1;
            return update5();
        }


        /**
         * A local edit bumps the timestamp and clears synced, which queues the row for
         * getAllFiltered(false).
         */
        public boolean saveLocal() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return update5();
        }


        /**
         * Returns the tag name, which may be null.
         */
        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Only id feeds the hash. Records that are equal always share an id, so this stays
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            return result;
        }


        /**
         * Compares id and every stored field except synced. A tag saved with a null parentId reads
         * back with 0, so it no longer equals the in-memory copy.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            TagRecord other = (TagRecord) obj;
            if (this.id == null) {
                if (other.id != null) return false;
            } else if (!this.id.equals(other.id)) return false;
            if (this.name == null) {
                if (other.name != null) return false;
            } else if (!this.name.equals(other.name)) return false;
            if (this.color == null) {
                if (other.color != null) return false;
            } else if (!this.color.equals(other.color)) return false;
            if (this.backColor == null) {
                if (other.backColor != null) return false;
            } else if (!this.backColor.equals(other.backColor)) return false;
            if (this.parentId == null) {
                if (other.parentId != null) return false;
            } else if (!this.parentId.equals(other.parentId)) return false;
            if (this.order == null) {
                if (other.order != null) return false;
            } else if (!this.order.equals(other.order)) return false;
            if (this.uid == null) {
                if (other.uid != null) return false;
            } else if (!this.uid.equals(other.uid)) return false;
            if (this.updatedUtc == null) {
                if (other.updatedUtc != null) return false;
            } else if (!this.updatedUtc.equals(other.updatedUtc)) return false;
            return true;
        }
    }

    public class SpeechTemplateRecord {

        public Integer id;
        public String detectSpeech;
        public String replaceWith;
        public Integer detectAtEnd;
        public Integer detectAnywhere;
        public Integer enabled;
        public Integer appDefault;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("detectSpeech", this.detectSpeech);
            values.put("replaceWith", this.replaceWith);
            values.put("detectAtEnd", this.detectAtEnd);
            values.put("detectAnywhere", this.detectAnywhere);
            values.put("enabled", this.enabled);
            values.put("appDefault", this.appDefault);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;

        }

        private SpeechTemplateRecord fromCursor(Cursor cursor) {
            SpeechTemplateRecord rec = new SpeechTemplateRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.detectSpeech = cursor.getString(cursor.getColumnIndex("detectSpeech"));
            rec.replaceWith = cursor.getString(cursor.getColumnIndex("replaceWith"));
            rec.detectAtEnd = cursor.getInt(cursor.getColumnIndex("detectAtEnd"));
            rec.detectAnywhere = cursor.getInt(cursor.getColumnIndex("detectAnywhere"));
            rec.enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
            rec.appDefault = cursor.getInt(cursor.getColumnIndex("appDefault"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        public void copyFrom(SpeechTemplateRecord rec) {
            try {
                this.detectSpeech = rec.detectSpeech;
                this.replaceWith = rec.replaceWith;
                this.detectAtEnd = rec.detectAtEnd;
                this.detectAnywhere = rec.detectAnywhere;
                this.enabled = rec.enabled;
                this.appDefault = rec.appDefault;
                this.uid = rec.uid;
                this.updatedUtc = rec.updatedUtc;
                this.id = rec.id;
            } catch (Exception e) {
            }
        }

        private long insert3() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblSpeechTemplate", null, cv);
            } catch (Exception ex) {
                return -1;
            }
        }

        public boolean update4() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblSpeechTemplate", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        /**
         * Same order as delete3: mark by uid first, then delete by row id. Returns 0 on failure.
         */
        public Integer delete2(Integer recId) {
            try {
                SpeechTemplateRecord existing = this.getById(recId);
                if (existing != null && existing.uid != null && existing.uid.length() > 0)
                    (new AttachmentDeleter()).markDeleted("tblSpeechTemplate", existing.uid);
            } catch (Exception ignored) {
            }

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblSpeechTemplate", "id = ? ", new String[]{Integer.toString(recId)});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        public Integer deleteByUids(List<String> uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String str = Utility.toSqlInList(uids);
                return db.delete("tblSpeechTemplate", "uid IN " + str, null);
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        /**
         * A missing id throws inside fromCursor and yields null. Unlike delete3's lookup, the
         * exception is not logged.
         */
        public SpeechTemplateRecord getById(int id) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate where id=" + id;
                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();
                SpeechTemplateRecord record = fromCursor(cursor);
                if (!cursor.isClosed())
                    cursor.close();
                return record;
            } catch (Exception ignored) {
                return null;
            }
        }

        public ArrayList getAll() {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * Only rows with enabled=1. Other values, including a NULL read as 0 elsewhere, are left
         * out.
         */
        public ArrayList getEnabled() {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate where enabled=1";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;

        }

        public ArrayList getAllFiltered(boolean includeSynced) {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblSpeechTemplate";

                if (!includeSynced) qry += " where synced=0";

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }


        /**
         * updatedUtc and synced are excluded, so a template differing only in timestamp or sync
         * state still counts as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SpeechTemplateRecord that = (SpeechTemplateRecord) o;
            return Objects.equals(id, that.id) && Objects.equals(detectSpeech, that.detectSpeech) && Objects.equals(replaceWith, that.replaceWith) && Objects.equals(detectAtEnd, that.detectAtEnd) && Objects.equals(detectAnywhere, that.detectAnywhere) && Objects.equals(enabled, that.enabled) && Objects.equals(appDefault, that.appDefault) && Objects.equals(uid, that.uid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid);
        }

        public long createLocal() {

            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insert3();
        }

        /**
         * Records the change before writing and marks the row synced. A failed insert still leaves
         * the change recorded.
         */
        public long insertSynced(DataChangeType changeType) {

            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);

            this.synced = 1;

            return insert3();

        }


        public boolean saveSyncedWithId(int id, DataChangeType changeType) {

            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);

            this.id = id;

            this.synced = 1;

            return update4();

        }

        public boolean saveSynced(DataChangeType changeType) {
            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);
            this.synced = 1;
            return update4();
        }


        /**
         * Takes uid and timestamp from the caller instead of generating them. id must already be
         * set, or update4 fails and returns false.
         */
        public boolean saveSyncedWithUid(String uid, Date updatedUtc, DataChangeType changeType) {
            SyncHelper.TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);
            this.uid = uid;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return update4();
        }


        /**
         * A local edit stamps the current time and marks the row unsynced.
         */
        public boolean saveLocal() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return update4();
        }


        /**
         * Returns the detectSpeech text, which may be null.
         */
        @Override
        public String toString() {
            return this.detectSpeech;
        }
    }

}
