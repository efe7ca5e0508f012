package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.util.Pair;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import j$.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskNotesDatabase extends SQLiteOpenHelper {

    private static TaskNotesDatabase cachedInstance;
    private static TaskNotesDatabase instance;

    private static String separator = "$";
    private static boolean initialized;

    /**
     * Inner class, so every row is bound to this helper and uses its database; it serves both as a
     * row of tblGroups and as the object that queries and writes that table.
     */
    public class GroupRow {
        public Integer id;

        public String groupName;
        public Integer isExpanded;
        public Integer isVisible;
        public Integer groupOrder;
        public Integer groupId;
        public Integer groupColor;
        public String uid;
        public String parentGroupUid;
        public Integer groupLevel;
        public Date parentFolderUpdatedUtc;
        public Date updatedUtc;
        public Integer synced;

        /**
         * id is left out, so an update never rewrites the key and an insert lets SQLite assign a
         * new one.
         */
        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("group_name", this.groupName);
            c.put("is_expanded", this.isExpanded);
            c.put("is_visible", this.isVisible);
            c.put("group_order", this.groupOrder);
            c.put("group_id", this.groupId);
            c.put("group_color", this.groupColor);
            c.put("uid", this.uid);
            c.put("parent_group_uid", this.parentGroupUid);
            c.put("group_level", this.groupLevel);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("parent_folder_uid_updated_utc", Utility.dateToMillis(this.parentFolderUpdatedUtc));
            c.put("synced", this.synced);

            return c;
        }

        /**
         * Reads the cursor's current row, which must be a valid position. Every column named here
         * has to be in the result, which is why the callers select *.
         */
        private GroupRow fromCursor(Cursor c) {
            GroupRow gr = new GroupRow();
            gr.id = c.getInt(c.getColumnIndex("id"));
            gr.groupName = c.getString(c.getColumnIndex("group_name"));
            gr.isExpanded = c.getInt(c.getColumnIndex("is_expanded"));
            gr.isVisible = c.getInt(c.getColumnIndex("is_visible"));
            gr.groupOrder = c.getInt(c.getColumnIndex("group_order"));
            gr.groupId = c.getInt(c.getColumnIndex("group_id"));
            gr.groupColor = c.getInt(c.getColumnIndex("group_color"));
            gr.uid = c.getString(c.getColumnIndex("uid"));
            gr.parentGroupUid = c.getString(c.getColumnIndex("parent_group_uid"));
            gr.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            gr.parentFolderUpdatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("parent_folder_uid_updated_utc")));
            gr.groupLevel = c.getInt(c.getColumnIndex("group_level"));
            gr.synced = c.getInt(c.getColumnIndex("synced"));
            return gr;
        }

        /**
         * Copies content but not id, groupId or synced, so the target keeps its own row identity
         * and sync state. A null source throws on the first read and leaves the target unchanged.
         */
        public void copyFields(GroupRow source){
            try {
                this.groupName = source.groupName;
                this.isExpanded = source.isExpanded;
                this.isVisible = source.isVisible;
                this.groupOrder = source.groupOrder;
                this.groupColor = source.groupColor;
                this.uid = source.uid;
                this.parentGroupUid = source.parentGroupUid;
                this.groupLevel = source.groupLevel;
                this.updatedUtc = source.updatedUtc;
                this.parentFolderUpdatedUtc = source.parentFolderUpdatedUtc;
            }
            catch (Exception ignore){}
        }

        /**
         * Also copies id and groupId, but still not synced.
         */
        public void copyAllFields(GroupRow source){
            try {
                this.groupName = source.groupName;
                this.isExpanded = source.isExpanded;
                this.isVisible = source.isVisible;
                this.groupOrder = source.groupOrder;
                this.groupId = source.groupId;
                this.groupColor = source.groupColor;
                this.uid = source.uid;
                this.parentGroupUid = source.parentGroupUid;
                this.groupLevel = source.groupLevel;
                this.updatedUtc = source.updatedUtc;
                this.parentFolderUpdatedUtc = source.parentFolderUpdatedUtc;
                this.id = source.id;
            }
            catch (Exception ignore){}
        }

        /**
         * Moves every group under oldParentUid to newParentUid, and all moved rows share one
         * timestamp. updated_utc and synced are left as they are. Nothing is recorded when no row
         * matched. A null oldParentUid cannot be bound as an argument and throws, which ends in
         * handleException.
         */
        public void reparentGroups(String oldParentUid, String newParentUid, DataChangeType changeType){
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("parent_group_uid", newParentUid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));

                String whereClause = "parent_group_uid = ?";
                String[] whereArgs = new String[]{ oldParentUid };

                int count = db.update("tblGroups", cv, whereClause, whereArgs);
                if (count > 0)
                    SyncChanges.ChangeRecorder.recordChangeWithId(changeType, count, SyncTableType.Group);
            }
            catch (Exception e) {
                Utility.handleException(e);
            }
        }

        /**
         * A parent move carries its own timestamp, separate from updatedUtc, and synced is not
         * changed. The change is recorded before the write, even if the write then fails.
         */
        public boolean saveParentFolder(String parentFolderUid, Date utcNow, DataChangeType changeType){
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.Group);

            this.parentGroupUid = parentFolderUid;
            this.parentFolderUpdatedUtc = utcNow;

            return updateRow();
        }

        /**
         * Setting synced=0 puts the row back into the results of the includeSynced=false queries.
         */
        public boolean markLocallyChanged(){
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;

            return updateRow();
        }

        /**
         * Keeps the uid and timestamps the caller set; only synced is forced to 1. The change is
         * recorded before the insert.
         */
        public long insertAsSynced(DataChangeType changeType){
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.Group);
            this.synced = 1;

            return insertRow();
        }

        /**
         * A new local row gets a fresh uid and synced=0, so it appears in the includeSynced=false
         * queries. Returns the new row id or -1.
         */
        public long insertNew() {
            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insertRow();
        }

        /**
         * The tombstone in tblDeletedRows is written first, while the row's uid can still be read.
         * A failure there is swallowed so the delete still runs. Rows with a null or empty uid get
         * no tombstone. Returns the number of rows deleted, 0 when no row has the id, and -1 on
         * error.
         */
        public Integer deleteById(Integer id) {
            try {
                GroupRow gr = getById(id);
                if (gr != null && gr.uid != null && gr.uid.length() > 0) {
                    new AttachmentDeleter().markDeleted("tblGroups", gr.uid);
                }
            }
            catch (Exception ex){

            }
            try {
                SQLiteDatabase db = getWritableDatabase();
                int deletedCount = db.delete("tblGroups", "id = ? ", new String[]{ Integer.toString(id) });
                return deletedCount;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return -1;
        }

        /**
         * Unlike deleteById, this writes no tombstones. It returns 0 both when nothing matched and
         * on error.
         */
        public Integer deleteByUids(List uids) {
            try {
                String uidsInStatement = Utility.toSqlInList(uids);

                SQLiteDatabase db = getWritableDatabase();
                int deletedCount = db.delete("tblGroups", "uid IN " + uidsInStatement, null);
                return deletedCount;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return 0;
        }

        /**
         * Keyed by id, which must be set. A null id throws on unboxing and yields false. Returns
         * true even when no row has that id.
         */
        public boolean updateRow() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                db.update("tblGroups", toContentValues(), "id = ? ",
                        new String[]{Integer.toString(this.id)});

                return true;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return false;
        }

        /**
         * Returns the new row id, or -1 when the insert fails or throws. Failures here are not
         * passed to handleException.
         */
        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblGroups", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }

        /**
         * Returns null when the query or read fails, which includes the case where no row has the
         * id.
         */
        public GroupRow getById(int id){
            try {
                GroupRow row = null;
                String query = "select * from tblGroups where id=" + id;
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                row = fromCursor(c);
                if (!c.isClosed()) {
                    c.close();
                }

                return row;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return null;
        }

        /**
         * Returns an empty list on error, not null.
         */
        public ArrayList getAllSortedByName(){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups ORDER BY group_name COLLATE NOCASE ASC";

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and an empty list is returned. The same holds for every loop of this
                // shape below.
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * With includeSynced false, only rows with synced=0 are returned. No order is set.
         */
        public ArrayList getAllGroups(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups";
                if (includeSynced == false) {
                    query += " where synced=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Root groups are those at group_level 0. No order is set.
         */
        public ArrayList getRootGroups(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups";
                if (includeSynced == false) {
                    query += " where group_level=0 AND synced=0" ;
                }
                else {
                    query += " where group_level=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Buckets rows by groupName and returns every unordered pair inside each bucket. A bucket
         * of n rows yields n(n-1)/2 pairs: 3 rows give (0,1), (0,2) and (1,2), and 4 rows give 6.
         * Buckets keep cursor order, so with the callers' ORDER BY uid the first element of each
         * pair has the lower uid.
         */
        private List queryDuplicates(String query){
            List items = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);

                // groups with same name
                Map groupsByName = new HashMap();
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    GroupRow gr = fromCursor(c);
                    String key = gr.groupName;
                    if (groupsByName.containsKey(key) == false) {
                        groupsByName.put(key, new ArrayList<>());
                    }

                    List list = (List)groupsByName.get(key);
                    list.add(gr);

                    c.moveToNext();
                }
                if (c.isClosed() == false) {
                    c.close();
                }

                Collection collection = groupsByName.values();
                for (Object obj : collection) {
                    List gl = (List)obj;
                    if (gl.size() > 1) {
                        // Compute un-ordered pairs
                        for(int i=0; i<gl.size(); i++){
                            for(int j=i+1; j<gl.size(); j++){
                                Pair pair = new Pair(gl.get(i), gl.get(j));
                                items.add(pair);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * SQLite's built-in LOWER folds only ASCII letters, so names that differ only in the case
         * of non-ASCII letters are not matched.
         */
        public List getDuplicateRootGroups(){
            // Returns pairs of root groups that share the same name
            String query =
                "SELECT * FROM tblGroups WHERE group_level = 0 AND LOWER(group_name) IN " +
                "(SELECT LOWER(group_name) FROM tblGroups WHERE group_level = 0 " +
                "GROUP BY LOWER(group_name) HAVING COUNT(*) > 1) ORDER BY uid;";

            return queryDuplicates(query);
        }

        /**
         * A child whose parent_group_uid is NULL never satisfies the row-value IN, so it is never
         * reported.
         */
        public List getDuplicateChildGroups(){
            // Returns pairs of child groups that share the same name under the same parent
            String query =
                    "SELECT * FROM tblGroups WHERE group_level = 1 AND " +
                    "(LOWER(group_name), parent_group_uid) IN " +
                    "(SELECT LOWER(group_name), parent_group_uid FROM tblGroups WHERE group_level = 1 " +
                    "GROUP BY LOWER(group_name), parent_group_uid HAVING COUNT(*) > 1) ORDER BY uid;";

            return queryDuplicates(query);
        }

        /**
         * Flattens the tree depth first. Each root is followed directly by its level-1 children,
         * and both are sorted by name ignoring case. Deeper levels are never read. With sub-groups
         * on, this runs one query plus one per root, so 3 roots mean 4 queries.
         */
        public ArrayList getHierarchy(){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c;

                // fetch parent items first
                String rootGroupQuery = "SELECT * FROM tblGroups WHERE group_level=0 ORDER BY group_name COLLATE NOCASE ASC";
                c = db.rawQuery(rootGroupQuery, null);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow rootGroup = fromCursor(c);
                    items.add(rootGroup);

                    if (Utility.includeSubGroups()) {
                        String childQuery = "SELECT * FROM tblGroups WHERE group_level=1 AND parent_group_uid = ? ORDER BY group_name COLLATE NOCASE ASC";
                        Cursor c2 = db.rawQuery(childQuery, new String[]{ rootGroup.uid });
                        c2.moveToFirst();
                        while (!c2.isAfterLast()) {
                            items.add(fromCursor(c2));
                            c2.moveToNext();
                        }
                        if (!c2.isClosed()) {
                            c2.close();
                        }
                    }

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Level-1 groups under one parent, in no set order.
         */
        public ArrayList getChildGroups(String parentGroupId, boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query1 = " where group_level=1 AND parent_group_uid = ? AND synced=0";
                String query = "select * from tblGroups";
                if (includeSynced) {
                    query += " where group_level=1 AND parent_group_uid = ?";
                }
                else {
                    query += query1;
                }

                // a null uid is bound as the text "null"
                Cursor c = db.rawQuery(query, new String[]{ String.valueOf(parentGroupId) });
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        // parentGroupUid value of null or empty, gets all groups regardless of parent group, does not filter on parent group
        public ArrayList getGroupsByLevel(int level, String parentGroupUid){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblGroups where group_level = " + level + " ORDER BY group_name COLLATE NOCASE ASC";
                String[] args = null;
                if (parentGroupUid != null && !parentGroupUid.isEmpty()) {
                    query =  "select * from tblGroups where parent_group_uid = ? and group_level = " + level + " ORDER BY group_name COLLATE NOCASE ASC";
                    args = new String[]{ parentGroupUid };
                }
                Cursor c = db.rawQuery(query, args);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Stores a uid and timestamp supplied by the caller and marks the row synced. The change
         * is recorded before the write.
         */
        public boolean saveUid(String uid, Date updatedUTC, DataChangeType changeType) {
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.Group);
            this.uid = uid;
            this.updatedUtc = updatedUTC;
            this.synced = 1;

            return updateRow();
        }

        /**
         * Marks the row synced (1) and leaves updatedUtc untouched.
         */
        public boolean saveAsModified(DataChangeType changeType){
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.Group);
            this.synced = 1;

            return this.updateRow();
        }

        /**
         * The update is keyed by the new id, so this object's fields overwrite whatever row
         * already has dataId, not the row it was read from. The change is recorded before the
         * write and stays recorded if the write fails.
         */
        public boolean setIdAndSave(int dataId, DataChangeType changeType){
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.Group);

            this.id = dataId;
            this.synced = 1;

            return this.updateRow();
        }

        @Override
        public String toString() {
            return this.groupName;
        }

        /**
         * Compares every field except synced, so two rows that differ only in sync state count as
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GroupRow other = (GroupRow) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (groupId == null) {
                if (other.groupId != null)
                    return false;
            } else if (!groupId.equals(other.groupId))
                return false;
            if (groupName == null) {
                if (other.groupName != null)
                    return false;
            } else if (!groupName.equals(other.groupName))
                return false;
            if (groupColor == null) {
                if (other.groupColor != null)
                    return false;
            } else if (!groupColor.equals(other.groupColor))
                return false;
            if (isExpanded == null) {
                if (other.isExpanded != null)
                    return false;
            } else if (!isExpanded.equals(other.isExpanded))
                return false;
            if (isVisible == null) {
                if (other.isVisible != null)
                    return false;
            } else if (!isVisible.equals(other.isVisible))
                return false;
            if (groupOrder == null) {
                if (other.groupOrder != null)
                    return false;
            } else if (!groupOrder.equals(other.groupOrder))
                return false;
            if (uid == null) {
                if (other.uid != null)
                    return false;
            } else if (!uid.equals(other.uid))
                return false;
            if (parentGroupUid == null) {
                if (other.parentGroupUid != null)
                    return false;
            } else if (!parentGroupUid.equals(other.parentGroupUid))
                return false;
            if (groupLevel == null) {
                if (other.groupLevel != null)
                    return false;
            } else if (!groupLevel.equals(other.groupLevel))
                return false;
            if (updatedUtc == null) {
                if (other.updatedUtc != null)
                    return false;
            } else if (!updatedUtc.equals(other.updatedUtc))
                return false;
            if (parentFolderUpdatedUtc == null) {
                if (other.parentFolderUpdatedUtc != null)
                    return false;
            } else if (!parentFolderUpdatedUtc.equals(other.parentFolderUpdatedUtc))
                return false;

            return true;
        }

        /**
         * Only id is hashed. This stays consistent with equals, because rows that are equal there
         * always share an id.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());

            return result;
        }

    }

    /**
     * toContentValues leaves out id, so SQLite assigns it on insert.
     */
    public class AttachmentRecord {
        public Date createdBySyncUtc;
        public Integer fileUriGenerated;
        public Date fileLastUpdatedUtc;
        public Long attachmentSize;
        public Integer uploadPending;
        public Integer downloadPending;
        public Integer uploadErrorFlag;
        public Date updatedUtc;
        public Integer synced;
        public Integer id;
        public Integer noteId;
        public String noteUid;
        public Long fileDeviceId;
        public Date attachedOn;
        public String attachmentUri;
        public String attachmentName;
        public String attachmentLocation;
        public String remarks;
        public Integer attachmentType;
        public Double latitude;
        public Double longitude;
        public Integer hasAltitude;
        public Double altitude;
        public Integer hasAccuracy;
        public Float accuracy;
        public Integer hasSpeed;
        public Float speed;
        public String locationAddress;
        public Long duration;
        public String mimeType;
        public Integer sortOrder;
        public String uid;
        public String attachmentUriUid;
        public String attachmentUriFull;
        public Integer attachmentAvailable;

        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("note_id", this.noteId);
            c.put("note_uid", this.noteUid);
            c.put("file_device_id", this.fileDeviceId);
            c.put("attached_on", Utility.dateToMillis(this.attachedOn));
            c.put("attachment_size", this.attachmentSize);
            c.put("attachment_uri", this.attachmentUri);
            c.put("attachment_uri_full", this.attachmentUriFull);
            c.put("attachment_name", this.attachmentName);

            c.put("attachment_location", this.attachmentLocation);
            c.put("remarks", this.remarks);
            c.put("attachment_type", this.attachmentType);
            c.put("attachment_available", this.attachmentAvailable);

            c.put("latitude", this.latitude);
            c.put("longitude", this.longitude);
            c.put("has_altitude", this.hasAltitude);
            c.put("altitude", this.altitude);
            c.put("has_accuracy", this.hasAccuracy);
            c.put("accuracy", this.accuracy);
            c.put("has_speed", this.hasSpeed);
            c.put("speed", this.speed);
            c.put("location_address", this.locationAddress);

            c.put("duration", this.duration);
            c.put("mimetype", this.mimeType);
            c.put("sort_order", this.sortOrder);
            c.put("upload_pending", this.uploadPending);
            c.put("download_pending", this.downloadPending);
            c.put("file_uri_generated", this.fileUriGenerated);
            c.put("upload_error_flag", this.uploadErrorFlag);

            c.put("uid", this.uid);
            c.put("attachment_uri_uid", this.attachmentUriUid);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("file_last_updated_utc", Utility.dateToMillis(this.fileLastUpdatedUtc));
            c.put("created_by_sync_utc", Utility.dateToMillis(this.createdBySyncUtc));
            c.put("synced", this.synced);

            return c;
        }

        /**
         * insertOrThrow turns a failed insert into an exception, which is caught here and returned
         * as -1, the same result the other inserts give.
         */
        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insertOrThrow("tblAttachment", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }
    }

    /**
     * Rows of tblDeletedRows: each one records a deleted row by its table name and uid.
     */
    public class AttachmentDeleter {

        public Integer id;
        public String tableName;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("tableName", this.tableName);
            c.put("uid", this.uid);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("synced", this.synced);

            return c;
        }

        private AttachmentDeleter fromCursor(Cursor c) {
            AttachmentDeleter dr = new AttachmentDeleter();
            dr.id = c.getInt(c.getColumnIndex("id"));
            dr.tableName = c.getString(c.getColumnIndex("tableName"));
            dr.uid = c.getString(c.getColumnIndex("uid"));
            dr.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            dr.synced = c.getInt(c.getColumnIndex("synced"));
            return dr;
        }

        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblDeletedRows", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }

        /**
         * Writes a local tombstone with synced=0. updatedUtc is not set here and keeps whatever
         * the object already holds.
         */
        public long markDeleted(String tableName, String uid) {
            this.tableName = tableName;
            this.uid = uid;
            this.synced = 0;

            return insertRow();
        }

        /**
         * The change is recorded before the insert and stays recorded if the insert fails.
         */
        public long insertAsSynced(DataChangeType changeType){
            SyncChanges.ChangeRecorder.recordChange(changeType, SyncTableType.DeletedRow);

            this.synced = 1;
            return insertRow();
        }

        /**
         * synced is not copied. A null source leaves the target unchanged.
         */
        public void copyFrom(AttachmentDeleter src){
            try {
                this.tableName = src.tableName;
                this.uid = src.uid;
                this.updatedUtc = src.updatedUtc;
                this.id = src.id;
            }
            catch (Exception ignore){}
        }

        /**
         * Returns each uid once, in cursor order. The contains check is linear, so n rows cost up
         * to about n²/2 comparisons.
         */
        public List getUidsForTable(String syncTableType){
            List items = new ArrayList();

            try {
                String query = "select uid from tblDeletedRows where tableName=?";

                SQLiteDatabase db = getReadableDatabase();
                // a null table name is bound as the text "null"
                Cursor c = db.rawQuery(query, new String[]{ String.valueOf(syncTableType) });

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String uid = c.getString(c.getColumnIndex("uid"));
                    if (!items.contains(uid)) {
                        items.add(uid);
                    }

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * With includeSynced false, only tombstones with synced=0 are returned. Returns an empty
         * list on error.
         */
        public ArrayList getAllRows(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblDeletedRows";
                if (includeSynced == false) {
                    query += " where synced=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    AttachmentDeleter dr = fromCursor(c);
                    items.add(dr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        @Override
        public String toString() {
            return this.tableName;
        }

        /**
         * updatedUtc is compared in equals but not hashed. That still keeps equal objects at equal
         * hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.id, this.tableName, this.uid);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            AttachmentDeleter other = (AttachmentDeleter) obj;
            return Objects.equals(id, other.id)
                    && Objects.equals(tableName, other.tableName)
                    && Objects.equals(updatedUtc, other.updatedUtc)
                    && Objects.equals(uid, other.uid);
        }

    }
}
