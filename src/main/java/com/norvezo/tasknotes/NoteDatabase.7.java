package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sync.model.SyncRecord;
import app.sync.tracking.SyncTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NoteDatabase extends SQLiteOpenHelper {
    private static NoteDatabase instance;
    private static boolean flagged;
    private static String separator = "$";
    private static NoteDatabase secondInstance;

    /**
     * Inner, not static: every database call goes through the enclosing NoteDatabase instance.
     */
    public class AttachmentRecord {

        public Long fileDeviceId;
        public String uid;
        public String noteUid;
        public Integer attachmentId;
        public Integer noteId;
        public Integer attachmentType;
        public String attachmentName;
        public String attachmentUri;
        public String attachmentUriUid;
        public Date fileLastUpdatedUtc;
        public Long duration;
        public Date attachedOn;

        public Integer hasAccuracy;
        public String locationAddress;

        public String mimetype;

        // Collects attachments waiting for download and groups them by attachmentUriUid
        public ArrayList groupPendingDownloads(SyncTracker fileTracker) {

            ArrayList pendingDownloads = new ArrayList<>();
            // Used only as a set of distinct uri uids. The stored value is never read.
            HashMap checkList = new HashMap<>();

            Cursor c;
            try {
                String query = "select * from tblAttachment " +
                        "where download_pending=1";
                c = getReadableDatabase().rawQuery(query, null);

                AttachmentRecord rec;
                c.moveToFirst();

                while (!c.isAfterLast()) {

                    rec = readFromCursor(c);
                    pendingDownloads.add(rec);

                    if (checkList.get(rec.attachmentUriUid) == null) {
                        checkList.put(rec.attachmentUriUid, true);
                    }

                    // A tracking failure for one record is logged, and reading continues with the
                    // next row.
                    try {
                        fileTracker.track(
                                rec.noteId,
                                rec.attachmentId,
                                rec.uid,
                                rec.attachmentUriUid
                        );
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    c.moveToNext();
                }

                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            ArrayList<SyncRecord> groupedDownloads = new ArrayList();
            try {
                SyncRecord sr;
                // Groups come out in HashMap key order, not in the order the rows were read.
                for (Object urlUid : checkList.keySet()) {
                    sr = new SyncRecord();

                    // Within a group, each field takes the first usable value in cursor order, and
                    // later records never overwrite it.
                    for (Object objRec : pendingDownloads) {
                        AttachmentRecord rRec = (AttachmentRecord) objRec;
                        if (rRec.attachmentUriUid.equals(urlUid)) {

                            if (sr.remoteId == null && rRec.attachmentName != null && !rRec.attachmentName.isEmpty()) {
                                sr.remoteId = rRec.attachmentName;
                            }

                            if (sr.title == null && rRec.attachmentUriUid != null && !rRec.attachmentUriUid.isEmpty()) {
                                sr.title = rRec.attachmentUriUid;
                            }

                            if (sr.version == null && rRec.attachmentType != null) {
                                sr.version = rRec.attachmentType;
                            }

                            if (sr.checksum == null && rRec.mimetype != null) {
                                sr.checksum = rRec.mimetype;
                            }

                            // Stays unset until some record yields a positive millisecond value.
                            if (sr.modifiedTime <= 0) {
                                sr.modifiedTime = Utility.dateToMillis(rRec.fileLastUpdatedUtc);
                            }
                            sr.children.add(rRec);
                        }
                    }

                    // Groups where no record had a non-empty attachmentName end up with an empty
                    // remoteId instead of null.
                    if (sr.remoteId == null) {
                        sr.remoteId = "";//make sure it will not be null
                    }

                    if (sr.title == null) {
                        sr.title = "";
                    }

                    groupedDownloads.add(sr);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return groupedDownloads;
        }
    }

    /**
     * Inner, not static, so it reads and writes through the enclosing NoteDatabase.
     */
    public class AppReviewRecord {

        public Integer reviewId;
        public Date installDate;
        public Date lastUsedDate;
        public Integer usedDaysCount;
        public Integer openCount;
        public Integer notesCount;
        public Integer appMajorActs;
        public Integer appMinorActs;
        public Date lastBackupPromptDate;
        public Date lastReviewPromptDate;
        public Integer reviewPromptCount;
        public Integer userGaveFeedback;
        public Integer promptLaterRequested;
        public Integer neverPromptRequested;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        /**
         * Deletes only when more than one review row exists. If keepReviewId matches no row, every
         * row is deleted.
         */
        public void deleteExtraReviews(Integer keepReviewId) {
            try {
                Cursor c = getReadableDatabase().rawQuery("select count(*) from tblAppReview", null);

                c.moveToFirst();
                int count = c.getInt(0);

                if (!c.isClosed()) {
                    c.close();
                }

                if (count > 1) {
                    deleteOtherReviews(keepReviewId);
                }

            } catch (Exception exc) {
                Utility.handleException(exc);
            }
        }

        public ArrayList loadReviews() {
            ArrayList data = new ArrayList();
            try {
                // LIMIT 1 means the list holds at most the lowest-id review, and is empty when the
                // table is empty.
                String qry = "select * from tblAppReview " +
                        "ORDER BY id LIMIT 1";
                Cursor c = getReadableDatabase().rawQuery(qry, null);

                c.moveToFirst();

                while (!c.isAfterLast()) {
                    data.add(fromCursor(c));
                    c.moveToNext();
                }

                if (!c.isClosed()) {
                    c.close();
                }

            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return data;
        }

        /**
         * A fresh uid and synced=0 mark the row as not yet synced. Returns the new row id, or -1
         * on failure.
         */
        public long create() {
            uid = Utility.randomUuid();
            synced = 0;
            updatedUtc = Utility.getUtcNow();
            return insert2();
        }

        /**
         * Any local change resets synced to 0 so the row is synced again.
         */
        public boolean touch() {
            updatedUtc = Utility.getUtcNow();
            synced = 0;
            return update2();
        }

        /**
         * True only means no exception was thrown, not that a row matched reviewId. A null
         * reviewId ends in false.
         */
        public boolean update2() {
            boolean result = false;
            try {
                getWritableDatabase().update("tblAppReview",
                        toContentValues(),
                        "id = ? ",
                        new String[]{Integer.toString(reviewId)});
                result = true;
            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return result;
        }

        private Integer deleteOtherReviews(Integer keepReviewId) {
            // Stays -1 when the delete throws.
            int affectedRows = -1;
            try {
                affectedRows = getWritableDatabase().delete("tblAppReview",
                        "id != ? ",
                        new String[]{Integer.toString(keepReviewId)});
            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return affectedRows;
        }

        @Override
        public String toString() {
            // -1 marks a record that has no id yet.
            return (reviewId != null) ? reviewId.toString() : "-1";
        }

        /**
         * id is left out, so an update never changes it and an insert gets it from the database.
         * Dates are stored as milliseconds.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("install_date_time", Utility.dateToMillis(this.installDate));
            values.put("last_used_date_time", Utility.dateToMillis(this.lastUsedDate));
            values.put("used_days_count", this.usedDaysCount);
            values.put("open_count", this.openCount);
            values.put("notes_count", this.notesCount);
            values.put("app_major_act", this.appMajorActs);
            values.put("app_minor_act", this.appMinorActs);
            values.put("last_backup_promt_shown_on_date", Utility.dateToMillis(this.lastBackupPromptDate));
            values.put("last_review_promt_shown_on_date", Utility.dateToMillis(this.lastReviewPromptDate));
            values.put("review_promt_shown_count", this.reviewPromptCount);
            values.put("user_given_feedback", this.userGaveFeedback);
            values.put("prompt_later_requested", this.promptLaterRequested);
            values.put("never_prompt_requested", this.neverPromptRequested);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);

            return values;
        }

        /**
         * Fills a new record from the current cursor row and leaves this one unchanged.
         */
        private AppReviewRecord fromCursor(Cursor c) {
            AppReviewRecord rec = new AppReviewRecord();
            rec.reviewId = c.getInt(c.getColumnIndex("id"));
            rec.installDate = Utility.toDate(c.getLong(c.getColumnIndex("install_date_time")));
            rec.lastUsedDate = Utility.toDate(c.getLong(c.getColumnIndex("last_used_date_time")));
            rec.usedDaysCount = c.getInt(c.getColumnIndex("used_days_count"));
            rec.openCount = c.getInt(c.getColumnIndex("open_count"));
            rec.notesCount = c.getInt(c.getColumnIndex("notes_count"));
            rec.appMajorActs = c.getInt(c.getColumnIndex("app_major_act"));
            rec.appMinorActs = c.getInt(c.getColumnIndex("app_minor_act"));
            rec.lastBackupPromptDate = Utility.toDate(c.getLong(c.getColumnIndex("last_backup_promt_shown_on_date")));
            rec.lastReviewPromptDate = Utility.toDate(c.getLong(c.getColumnIndex("last_review_promt_shown_on_date")));
            rec.reviewPromptCount = c.getInt(c.getColumnIndex("review_promt_shown_count"));
            rec.userGaveFeedback = c.getInt(c.getColumnIndex("user_given_feedback"));
            rec.promptLaterRequested = c.getInt(c.getColumnIndex("prompt_later_requested"));
            rec.neverPromptRequested = c.getInt(c.getColumnIndex("never_prompt_requested"));
            rec.uid = c.getString(c.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            rec.synced = c.getInt(c.getColumnIndex("synced"));
            return rec;
        }

        private long insert2() {
            long newId = -1;
            try {
                SQLiteDatabase db = getWritableDatabase();

                // Insert the new row and get its ID
                newId = db.insert("tblAppReview", null, toContentValues());

            } catch (Exception exc) {
            }
            return newId;
        }
    }

}
