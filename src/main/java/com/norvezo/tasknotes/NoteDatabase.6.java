package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NoteDatabase extends SQLiteOpenHelper {

    private static NoteDatabase instance;
    private static boolean initialized;
    private static String separator = "$";
    private static NoteDatabase cachedInstance;


    /**
     * Inner, non-static class: every query goes through the enclosing NoteDatabase helper, so a
     * record can only be created from a NoteDatabase instance.
     */
    public class AttachmentRecord {
        public Integer attachmentId;
        public Integer noteId;
        public String noteUid;
        public Long fileDeviceId;
        public Date attachedOn;
        public String attachmentUri;
        public String attachmentName;
        public String attachmentLocation;
        public String remarks;
        public Integer attachmentType;
        public Long attachmentSize;
        public Integer attachmentAvailable;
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
        public String mimetype;
        public Integer sortOrder;
        public Integer uploadPending;
        public Integer downloadPending;
        public Integer fileUriGenerated;
        public Integer uploadErrorFlag;
        public String uid;
        public String attachmentUriUid;
        public String attachmentUriFull;
        public Date updatedUtc;
        public Date fileLastUpdatedUtc;
        public Date createdBySyncUtc;
        public Integer synced;

        /**
         * Builds a new record from the cursor's current row and leaves this record unchanged. The
         * cursor must be positioned on a row and every column read here must exist in the query,
         * or getColumnIndex gives -1 and the read throws.
         */
        private AttachmentRecord readFromCursor(Cursor c) {
            AttachmentRecord item = new NoteDatabase.AttachmentRecord();
            item.attachmentId=c.getInt(c.getColumnIndex("id"));
            item.noteId=c.getInt(c.getColumnIndex("note_id"));
            item.noteUid=c.getString(c.getColumnIndex("note_uid"));
            item.fileDeviceId=c.getLong(c.getColumnIndex("file_device_id"));
            item.attachedOn=Utility.toDate(c.getLong(c.getColumnIndex("attached_on")));
            item.attachmentSize=c.getLong(c.getColumnIndex("attachment_size"));
            item.attachmentUri=c.getString(c.getColumnIndex("attachment_uri"));
            item.attachmentUriFull=c.getString(c.getColumnIndex("attachment_uri_full"));
            item.attachmentName=c.getString(c.getColumnIndex("attachment_name"));
            item.attachmentLocation=c.getString(c.getColumnIndex("attachment_location"));
            item.remarks=c.getString(c.getColumnIndex("remarks"));
            item.attachmentType=c.getInt(c.getColumnIndex("attachment_type"));
            item.attachmentAvailable=c.getInt(c.getColumnIndex("attachment_available"));
            item.latitude=c.getDouble(c.getColumnIndex("latitude"));
            item.longitude=c.getDouble(c.getColumnIndex("longitude"));
            item.hasAltitude=c.getInt(c.getColumnIndex("has_altitude"));
            item.altitude=c.getDouble(c.getColumnIndex("altitude"));
            item.hasAccuracy=c.getInt(c.getColumnIndex("has_accuracy"));
            item.accuracy=c.getFloat(c.getColumnIndex("accuracy"));
            item.hasSpeed=c.getInt(c.getColumnIndex("has_speed"));
            item.speed=c.getFloat(c.getColumnIndex("speed"));
            item.locationAddress=c.getString(c.getColumnIndex("location_address"));
            item.duration=c.getLong(c.getColumnIndex("duration"));
            item.mimetype=c.getString(c.getColumnIndex("mimetype"));
            item.sortOrder=c.getInt(c.getColumnIndex("sort_order"));
            item.uploadPending=c.getInt(c.getColumnIndex("upload_pending"));
            item.downloadPending=c.getInt(c.getColumnIndex("download_pending"));
            item.fileUriGenerated=c.getInt(c.getColumnIndex("file_uri_generated"));
            item.uploadErrorFlag=c.getInt(c.getColumnIndex("upload_error_flag"));
            item.uid=c.getString(c.getColumnIndex("uid"));
            item.attachmentUriUid=c.getString(c.getColumnIndex("attachment_uri_uid"));
            item.updatedUtc= Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            item.fileLastUpdatedUtc=Utility.toDate(c.getLong(c.getColumnIndex("file_last_updated_utc")));
            item.createdBySyncUtc=Utility.toDate(c.getLong(c.getColumnIndex("created_by_sync_utc")));
            item.synced=c.getInt(c.getColumnIndex("synced"));
            return item;
        }

        public ArrayList listByNoteLimit(int note_id, int limit)
        {
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only attachment types 1, 2, 6, 7 and 8 that have a full uri are returned, oldest
                // attached_on first, at most limit rows.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id="+ note_id +" and attachment_type in (1, 2, 6, 7, 8) and attachment_uri_full IS NOT NULL  order by attached_on LIMIT " + limit, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        public AttachmentRecord findById(int id)
        {
            NoteDatabase.AttachmentRecord item = null;
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where id=" + id, null);
                rs.moveToFirst();
                // When no row has this id, reading from the empty cursor throws and the catch
                // returns null.
                item = readFromCursor(rs);
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
                return null;
            }
            return item;
        }
        public ArrayList listAll()
        {
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public ArrayList listByNote(int note_id)
        {
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        public List findNoteIdsByUids (List uids){
            ArrayList<Integer> list = new ArrayList<Integer>();
            try {
                String uidsAsSql = Utility.toSqlInList(uids);
                // One id is returned per matching attachment, so a note with several matching
                // attachments appears more than once.
                Cursor rs = getReadableDatabase().rawQuery("select note_id from tblAttachment WHERE uid IN " + uidsAsSql, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(rs.getInt(rs.getColumnIndex("note_id")));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        /**
         * Returns 0 when the query fails or yields no row. The cursor is closed in finally, so it
         * is also closed when reading throws.
         */
        public int countDownloadPending() {
            int count = 0;
            Cursor c = null;
            try {
                c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblAttachment WHERE download_pending = 1", null);
                if (c != null)
                    if (c.moveToFirst())
                        count = c.getInt(0);
            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
            return count;
        }


        public ArrayList listUploadPending(){
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where upload_pending=1", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public int countUploadPending(){
            int count = 0;
            Cursor c = null;
            try {
                c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblAttachment WHERE upload_pending = 1", null);
                if (c != null)
                    if (c.moveToFirst())
                        count = c.getInt(0);
            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
            return count;
        }
        /**
         * A new row gets a fresh uid and synced = 0, so listForSync returns it on the next sync
         * that is not an initial one.
         */
        public long insertNew()
        {
            uid = Utility.randomUuid();
            synced = 0;
            updatedUtc =Utility.getUtcNow();
            return insertRow();
        }
        /**
         * The change is recorded before the insert and the row is stored as synced = 1, so a later
         * non-initial sync does not return it as pending.
         */
        public long saveChange(DataChangeType dataChangeType){
            SyncTracker.TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            synced = 1;
            return insertRow();
        }
        /**
         * The record is written over the row with currentId, replacing its own attachmentId first.
         */
        public boolean saveWithId(int currentId,DataChangeType dataChangeType){
            SyncTracker.TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            attachmentId = currentId;
            synced = 1;
            return persist();
        }
        public boolean markChanged(DataChangeType dataChangeType)
        {
            SyncTracker.TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            synced = 1;
            return persist();
        }
        /**
         * The local uid and the server-side uid are both replaced, and updatedUtc takes the given
         * value, not the current time.
         */
        public boolean updateUid(String updatedUid, String updatedUidFromServer, Date updatedUtc, DataChangeType dataChangeType){
            SyncTracker.TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            this.uid = updatedUid;
            this.attachmentUriUid = updatedUidFromServer;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return persist();
        }
        /**
         * Clearing synced here puts the row back in the set that listForSync picks up when the
         * sync is not initial.
         */
        public boolean touch()
        {
            this.updatedUtc = Utility.getUtcNow();
            synced = 0;
            return persist();
        }
        public boolean persist()
        {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Returns true even when no row has this id and nothing is updated. A null
                // attachmentId fails when unboxed for Integer.toString and returns false.
                db.update("tblAttachment", toContentValues(), "id = ? ", new String[]{ Integer.toString(attachmentId) });
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        public int countAttachments(boolean ignoreSystemAttachments)
        {
            int tot=0;
            try {
                String sql="select count(*) from tblAttachment";
                // Type 5 is the type this count treats as a system attachment and leaves out.
                if (ignoreSystemAttachments)
                    sql+=" where attachment_type != 5";
                Cursor rs = getReadableDatabase().rawQuery(sql, null);
                rs.moveToFirst();
                // A failed query leaves tot at 0, so 0 also means the count could not be read.
                tot = rs.getInt(0);
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return tot;
        }
        public int countForNote(int note_id)
        {
            int tot=0;
            try {
                String sql="select count(*) from tblAttachment where note_id="+note_id;
                Cursor rs = getReadableDatabase().rawQuery(sql, null);
                rs.moveToFirst();
                tot = rs.getInt(0);
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return tot;
        }
        public String formatCoordinates()
        {
            try{
                // A null coordinate is written as the text null, since string concatenation does
                // not throw on null.
                return latitude + "," + longitude;
            }catch(Exception e){
                return "";
            }
        }
        public void deleteOrphans()
        {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Removes every attachment whose note_id matches no row in tblNotes. No deletion
                // mark is recorded for these rows.
                db.execSQL("DELETE FROM tblAttachment WHERE NOT EXISTS (SELECT 1 FROM tblNotes WHERE tblAttachment.note_id = tblNotes.id)");
            }catch(Exception e){
                Utility.handleException(e);
            }
        }
        /**
         * Clears both pending flags on every row. Returns the number of rows changed, or -1 on
         * failure.
         */
        public int clearPendingFlags() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("upload_pending",0);
                cv.put("download_pending",0);
                return db.update("tblAttachment", cv ,null, null);
            }catch(Exception e){
                return -1;
            }
        }
        public void copyFrom(AttachmentRecord source)
        {
            try{
                this.noteId = source.noteId;
                this.noteUid = source.noteUid;
                this.fileDeviceId = source.fileDeviceId;
                this.attachedOn = source.attachedOn;
                this.attachmentSize = source.attachmentSize;
                this.attachmentUri = source.attachmentUri;
                this.attachmentName = source.attachmentName;
                this.attachmentLocation = source.attachmentLocation;
                this.remarks = source.remarks;
                this.attachmentType = source.attachmentType;
                this.attachmentAvailable = source.attachmentAvailable;
                this.latitude = source.latitude;
                this.longitude = source.longitude;
                this.hasAltitude = source.hasAltitude;
                this.altitude = source.altitude;
                this.hasAccuracy = source.hasAccuracy;
                this.accuracy = source.accuracy;
                this.hasSpeed = source.hasSpeed;
                this.speed = source.speed;
                this.locationAddress = source.locationAddress;
                this.duration = source.duration;
                this.mimetype = source.mimetype;
                this.sortOrder = source.sortOrder;
                this.uploadErrorFlag = source.uploadErrorFlag;
                this.uid = source.uid;
                this.attachmentUriUid = source.attachmentUriUid;
                this.updatedUtc = source.updatedUtc;
                this.fileLastUpdatedUtc = source.fileLastUpdatedUtc;
                this.attachmentUriFull = source.attachmentUriFull;
                // The transfer flags are reset, not copied, so the copy starts with no pending
                // upload or download. synced and createdBySyncUtc are left as they were on this
                // record.
                this.uploadPending = 0;
                this.downloadPending = 0;
                this.fileUriGenerated = 0;
                // attachmentId is copied too, so a later persist writes to the source's row.
                this.attachmentId = source.attachmentId;
            }catch(Exception e){
            }
        }
        public void copyFromSyncResult(AttachmentRecord source,SyncData.NoteRecord record)
        {
            try{
                this.noteId = source.noteId;
                this.noteUid = source.noteUid;
                this.fileDeviceId = source.fileDeviceId;
                this.attachedOn = source.attachedOn;
                this.attachmentUri = source.attachmentUri;
                this.attachmentName = source.attachmentName;
                this.attachmentLocation = source.attachmentLocation;
                this.remarks = source.remarks;
                this.attachmentType = source.attachmentType;
                this.latitude = source.latitude;
                this.longitude = source.longitude;
                this.hasAltitude = source.hasAltitude;
                this.altitude = source.altitude;
                this.hasAccuracy = source.hasAccuracy;
                this.accuracy = source.accuracy;
                this.hasSpeed = source.hasSpeed;
                this.speed = source.speed;
                this.locationAddress = source.locationAddress;
                this.duration = source.duration;
                this.mimetype = source.mimetype;
                this.sortOrder = source.sortOrder;
                this.uid = source.uid;
                this.attachmentUriUid = source.attachmentUriUid;
                this.updatedUtc = source.updatedUtc;
                this.attachmentAvailable = source.attachmentAvailable;
                this.attachmentSize = source.attachmentSize;
                this.uploadErrorFlag = source.uploadErrorFlag;


                // Type, location, uid and the other descriptive fields come from source. The file
                // timestamps, pending flags, file-uri flag and full uri come from the sync record
                // instead. synced is not set here.
                this.fileLastUpdatedUtc =record.dueDate;
                this.uploadPending =record.flags;
                this.downloadPending =record.colorIndex;
                this.fileUriGenerated =record.sortIndex;
                this.attachmentUriFull =record.name;
                this.createdBySyncUtc =record.completedDate;
                this.attachmentId = source.attachmentId;
            }catch(Exception e){
            }
        }

        public Integer deleteById(Integer id) {
            try{
                // The uid is read before the row is deleted, because the deletion mark needs it
                // and it cannot be read afterwards. Any failure while marking is swallowed so the
                // row delete below still runs. Rows with a null or empty uid are deleted without a
                // mark.
                NoteDatabase.AttachmentRecord a = findById(id);
                if (a!=null)
                    if (a.uid!=null)
                        if (a.uid.length()>0){
                            AttachmentDeleter ad = new AttachmentDeleter();
                            ad.markDeleted("tblAttachment",a.uid);
                        }
            }catch(Exception e){

            }

            try{
                SQLiteDatabase db = getWritableDatabase();
                // Returns the number of rows deleted, 0 when the id is absent, or -1 on failure.
                return db.delete("tblAttachment","id = ? ",new String[]{ Integer.toString(id) });
            }catch(Exception e){
                Utility.handleException(e);
                return -1;
            }
        }
        /**
         * Returns 0 on failure, while deleteById returns -1.
         */
        public Integer deleteByUids(List uids) {
            int rows = 0;
            try {
                String uidsAsSql = Utility.toSqlInList(uids);
                SQLiteDatabase db = getWritableDatabase();
                rows =  db.delete("tblAttachment", "uid IN " + uidsAsSql, null);
                return rows;
            }catch(Exception e){
                Utility.handleException(e);
                return rows;
            }
        }


        public ArrayList listByNoteType5(int note_id)
        {
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only type 5 attachments of the note, oldest attached_on first.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " and attachment_type IN (5) order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public ArrayList findNoteIdsByTypesAndRemarks(List attachmentTypes, String remarksFilter) {
            ArrayList<Integer> matchingNoteIds = new ArrayList<Integer>();
            try {
                SQLiteDatabase db = getReadableDatabase();

                // Step 1: Find notes that have ALL specified attachment types
                ArrayList<Integer> notesWithAllTypes = new ArrayList<>();
                String typesAsSql = Utility.toSqlInClause(attachmentTypes);
                String typesQuery = "SELECT note_id FROM tblAttachment WHERE attachment_type IN " + typesAsSql +
                        " GROUP BY note_id " +
                        "HAVING COUNT(DISTINCT attachment_type) = " + attachmentTypes.size();

                Cursor rs = db.rawQuery(typesQuery, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    int noteId = rs.getInt(rs.getColumnIndex("note_id"));
                    if (!notesWithAllTypes.contains(noteId)) {
                        notesWithAllTypes.add(noteId);
                    }
                    rs.moveToNext();
                }
                if (!rs.isClosed()) {
                    rs.close();
                }

                // Step 2: Find notes that have ANY attachment with matching remarks
                ArrayList<Integer> notesWithMatchingRemarks = new ArrayList<>();
                if (remarksFilter != null && !remarksFilter.isEmpty()) {
                    String remarksQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE LOWER(remarks) LIKE LOWER(?)";
                    // The filter is placed inside the LIKE pattern as given, so a % or _ in it
                    // acts as a wildcard. LOWER on both sides makes the match ignore case, but
                    // SQLite's built-in lower() only folds ASCII letters.
                    String searchPattern = "%" + remarksFilter + "%";
                    Cursor rs2 = db.rawQuery(remarksQuery, new String[]{searchPattern});
                    rs2.moveToFirst();
                    while (!rs2.isAfterLast()) {
                        int noteId = rs2.getInt(rs2.getColumnIndex("note_id"));
                        if (!notesWithMatchingRemarks.contains(noteId)) {
                            notesWithMatchingRemarks.add(noteId);
                        }
                        rs2.moveToNext();
                    }
                    if (!rs2.isClosed()) {
                        rs2.close();
                    }
                }

                // Step 3: Keep only the notes found in both result sets
                matchingNoteIds = new ArrayList<>(notesWithAllTypes);
                // When remarksFilter is null or empty, notesWithMatchingRemarks stays empty and
                // retainAll leaves no ids, so this method then returns an empty list whatever the
                // types matched.
                matchingNoteIds.retainAll(notesWithMatchingRemarks);
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return matchingNoteIds;
        }
        public ArrayList findNoteIdsByTypesOrRemarks(List attachmentTypes, String remarksFilter) {
            ArrayList<Integer> matchingNoteIds = new ArrayList<Integer>();
            try {
                SQLiteDatabase db = getReadableDatabase();

                // Step 1: Find notes that have ANY of the specified attachment types
                String typesAsSql = Utility.toSqlInClause(attachmentTypes);
                String typesQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE attachment_type IN " + typesAsSql;

                Cursor rs = db.rawQuery(typesQuery, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    int noteId = rs.getInt(rs.getColumnIndex("note_id"));
                    if (!matchingNoteIds.contains(noteId)) {
                        matchingNoteIds.add(noteId);  // Direct add, no union needed
                    }
                    rs.moveToNext();
                }
                if (!rs.isClosed()) {
                    rs.close();
                }

                // Step 2: Find notes that have ANY attachment with matching remarks
                if (remarksFilter != null && !remarksFilter.isEmpty()) {
                    String remarksQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE LOWER(remarks) LIKE LOWER(?)";
                    String searchPattern = "%" + remarksFilter + "%";
                    Cursor rs2 = db.rawQuery(remarksQuery, new String[]{searchPattern});
                    rs2.moveToFirst();
                    while (!rs2.isAfterLast()) {
                        int noteId = rs2.getInt(rs2.getColumnIndex("note_id"));
                        if (!matchingNoteIds.contains(noteId)) {
                            matchingNoteIds.add(noteId);  // Direct add to same list
                        }
                        rs2.moveToNext();
                    }
                    if (!rs2.isClosed()) {
                        rs2.close();
                    }
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return matchingNoteIds;
        }

        /**
         * An initial sync takes every row. Later syncs take only rows with synced = 0.
         */
        public ArrayList listForSync(boolean isInitialSync){
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment" + (isInitialSync?"":" where synced=0"), null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public int[] listNoteIds()
        {
            // If the query throws before the array is rebuilt, the caller gets the one-element
            // array {0} instead of an empty array.
            int[] ids={0};
            try {
                Cursor rs = getReadableDatabase().rawQuery("SELECT DISTINCT note_id FROM tblAttachment", null);
                rs.moveToFirst();
                ids = new int[rs.getCount()];
                int index = 0;
                while (!rs.isAfterLast()) {
                    ids[index] = rs.getInt(0);
                    index++;
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return ids;
        }
        public void cacheNoteDetails(Settings2 dat)
        {
            try {
                // cache3 is created on first use and kept afterwards. Entries for ids already
                // present are replaced, not duplicated.
                if (Utility.cache3==null)
                    Utility.cache3 = new HashMap<>();
                ArrayList<Integer> activeIds = new Note().getActiveIds(dat.sortSetting, dat.sortDesc==1);
                List noteSubIds = Ints.asList(listNoteIds());
                // Only active notes that have at least one attachment are cached, in the order
                // getActiveIds returned. Ints.asList gives boxed Integers, so retainAll compares
                // by value.
                activeIds.retainAll(noteSubIds);
                for(int c=0;c<activeIds.size();c++) {
                    int id = activeIds.get(c);
                    Utility.cache3.put(id, Utility.loadNoteData(id));
                }
            }catch(Exception e){
                Utility.handleException(e);
            }
        }
        @Override
        public String toString(){
            // An unsaved record with no id prints as -1.
            if (attachmentId!=null)
                return attachmentId.toString();
            else
                return "-1";
        }
        public ArrayList listPrimaryByNote(int note_id)
        {
            ArrayList<NoteDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only types 1, 2 and 8 of the note, oldest attached_on first.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " and attachment_type IN (1,2,8) order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }

    }

}
