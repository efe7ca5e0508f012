/*
 * Builds UploadItem descriptions of attachment records by probing each record's content URI,
 * writes what it finds (availability, size, error flag) back onto the record, and answers whether
 * a record's stored error flag still allows a retry or leaves a usable URL. buildUploadItems lists
 * every attachment record, skips repeated URIs and hands each one to toUploadItem, which calls
 * readMetadataFor and then readMediaMetadata to open the stream and query date, size and name.
 * indexByUrl and refreshAccessibility work on lists of items that have already been built.
 * refreshMetadata reads items from UploadCache.uploadsByUrl, so that map must hold an entry for
 * every record it reaches before it runs. collectNonMediaUris picks media-store URIs that are
 * still not accessible, and requestWriteAccess asks the user for write access to such a list.
 */
package upload.media;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.UploadErrorFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MediaUploadHelper {

    /**
     * Returns the parsed URIs of items that exist, sit in the media store and are not accessible,
     * in input order and once per URL string; items that do not exist are skipped entirely.
     */
    public static List<Uri> collectNonMediaUris(List<UploadItem> items) {

        // Keyed by the raw URL string, so two different strings that parse to the same URI both
        // get added.
        HashMap<String,Boolean> duplicated = new HashMap<>();
        List<Uri> urls = new ArrayList<>();

        List<Uri> nonMediaUriList = new ArrayList<>();

        //collect non-accessible URIs
        for (UploadItem r : items) {
            if (r.exists) {

                Uri u = Uri.parse(r.url);
                if (isMediaStoreUri(u)) {
                    if (!r.accessible) {
                        if (!duplicated.containsKey(r.url)) {
                            duplicated.put(r.url, true);
                            urls.add(u);
                        }
                    }
                } else {
                    nonMediaUriList.add(u);
                }
            }
        }
        return urls;
    }




    //build media upload items from the attachment records
    public static List<UploadItem> buildUploadItems(Context context){

        // The first record seen for each attachmentUriFull wins. A null URI also works as a
        // HashMap key, so only the first record with a null URI is converted.
        HashMap<String,Boolean> duplicated = new HashMap<>();
        List<UploadItem> items = new ArrayList<>();

        //database
        TaskNotesDatabase db = TaskNotesDatabase.createInstance();
        TaskNotesDatabase.AttachmentRecord attachmentRecord = db.new AttachmentRecord();
        //lets go one file at a time
        ArrayList<TaskNotesDatabase.AttachmentRecord> attachments = attachmentRecord.listAll();
        for (TaskNotesDatabase.AttachmentRecord a : attachments) {
            if (duplicated.get(a.attachmentUriFull) == null) {
                duplicated.put(a.attachmentUriFull, true);
                // commitChanges is true here, so each record's updated availability, size and flag
                // are persisted while the list is being built.
                items.add(toUploadItem(context,a, true));
            }
        }
        return items;
    }


    //convert a record into an upload item
    public static UploadItem toUploadItem(Context context, TaskNotesDatabase.AttachmentRecord r, boolean commitChanges) {

        // Checks run in a fixed order and each can end the call early. Items returned before
        // readMetadataFor is reached (null context, type 5, null or empty URL) keep errors null
        // and exists false, so callers must not assume the errors list is present.
        UploadItem uploadItem = new UploadItem();
        // The null id is replaced on the record itself, not just on the item; it is saved only if
        // a later persist happens.
        if (r.attachmentId == null)
            r.attachmentId = -1;

        uploadItem.status = r.attachmentId;

        uploadItem.type = r.attachmentType;
        uploadItem.url = r.attachmentUriFull;
        uploadItem.accessible = false;

        // A null context returns a bare item and leaves availability, size and flag on the record
        // untouched.
        if (context == null)
            return uploadItem;


        //type 5 records need no file checks
        if (r.attachmentType == 5)
            return uploadItem;

        //check for URL
        if (r.attachmentUriFull == null) {
            //error
            uploadItem.errorFlag = UploadErrorFlag.URLIsNull;
            // A missing URL marks the record unavailable (2) with size 0; persist only runs when
            // commitChanges is true, so with false the caller gets a record that has changed in
            // memory but not in storage.
            r.attachmentSize = 0L;
            r.attachmentAvailable = 2;
            r.uploadErrorFlag = UploadErrorFlag.URLIsNull.ordinal();
            if (commitChanges)
                r.persist();
            return uploadItem;
        }

        //check for URL is empty
        if (r.attachmentUriFull.isEmpty()) {
            r.attachmentSize = 0L;
            r.attachmentAvailable = 2;
            r.uploadErrorFlag = UploadErrorFlag.URLIsEmpty.ordinal();
            uploadItem.errorFlag = UploadErrorFlag.URLIsEmpty;
            if (commitChanges)
                r.persist();
            return uploadItem;
        }




        //check for errors
        UploadItem media = readMetadataFor(context, r);
        // Copies the probe result; after this the errors list is the probe's list and is never
        // null.
        uploadItem.exists = media.exists;
        uploadItem.lastModified = media.lastModified;
        uploadItem.size = media.size;
        uploadItem.errors = media.errors;

        // Access is only checked when the stream could actually be opened, so an item that does
        // not exist stays not accessible.
        if (uploadItem.exists)
            uploadItem.accessible = Utility.hasUriAccess(context, Uri.parse(r.attachmentUriFull));



        //error - file cannot be found
        if (!media.exists) {
            //error


            r.uploadErrorFlag = UploadErrorFlag.FileNotFound.ordinal();
            // FileNotFound is the default. Any SecurityException collected from the stream open or
            // from the queries overrides it with AppHasNoAccessToContent.
            uploadItem.errorFlag  = UploadErrorFlag.FileNotFound;
            if (media.errors.size() > 0) {
                //check for known errors
                for (Exception ex : media.errors) {
                    if (ex instanceof SecurityException) {
                        r.uploadErrorFlag = UploadErrorFlag.AppHasNoAccessToContent.ordinal();
                        uploadItem.errorFlag = UploadErrorFlag.AppHasNoAccessToContent;
                    }

                }
            }


            // A missing file takes the same record state as a null or empty URL: size 0 and
            // availability 2.
            r.attachmentSize = 0L;
            r.attachmentAvailable = 2;
            if (commitChanges)
                r.persist();

            return uploadItem;
        }



        //the file exists, mark it as available
        if (r.attachmentAvailable != 1) {
            // Each change below persists on its own, so a single call can persist the same record
            // up to three times.
            r.attachmentAvailable = 1;
            if (commitChanges)
                r.persist();
        }

        //store the size read from the content
        if (r.attachmentSize == null || r.attachmentSize != media.size) {

            // The boxed Long is unboxed for the comparison, so this is a numeric test. A size of 0
            // from a failed read is still stored here.
            r.attachmentSize = media.size;

            if (commitChanges)
                r.persist();
        }

        //is the file too large to upload
        if (media.size > 0) {
            // The record's flag is rewritten only when it differs, which avoids a needless
            // persist. When the size is within limits the record's existing flag is left as it is
            // and only the item's errorFlag stays null.
            if (media.size > Utility.maxFileBytes) {
                uploadItem.errorFlag = UploadErrorFlag.OverSized;
                if (r.uploadErrorFlag == null || r.uploadErrorFlag != uploadItem.errorFlag.ordinal()) {
                    r.uploadErrorFlag = uploadItem.errorFlag.ordinal();
                    if (commitChanges)
                        r.persist();
                }
            }

        } else {
            // Covers any size that is not positive. For example, a type that readMediaMetadata
            // does not query, or a query that returned no row, leaves size at 0 and lands here.
            uploadItem.errorFlag = UploadErrorFlag.ZeroSized;
            if (r.uploadErrorFlag == null || r.uploadErrorFlag != uploadItem.errorFlag.ordinal()) {
                r.uploadErrorFlag = uploadItem.errorFlag.ordinal();
                if (commitChanges)
                    r.persist();
            }
        }

        return uploadItem;
    }


    /**
     * Items with a null or empty URL are skipped, and the first item for each URL is kept.
     */
    public static HashMap<String,UploadItem> indexByUrl(List<UploadItem> items){
        HashMap<String,UploadItem> index = new HashMap<>();
        for (UploadItem m : items){
            if (m.url != null && !m.url.isEmpty() && !index.containsKey(m.url))
                index.put(m.url, m);
        }
        return index;
    }


    //check again if items that were previously not accessible, now have access
    public static List<UploadItem> refreshAccessibility(Context context, List<UploadItem> items) {

        // The same item objects are updated in place and placed into a new list in the same order;
        // items that do not exist keep their current accessible value.
        List<UploadItem> returned = new ArrayList<>();
        for (UploadItem r : items) {
            if (r.exists) {
                r.accessible = Utility.hasUriAccess(context, Uri.parse(r.url));
            }
            returned.add(r);
        }
        return returned;
    }





    //update records with new file size, etc.
    //but only if data is more recent
    public static void refreshMetadata(Context context) {
        // Every record is matched against UploadCache.uploadsByUrl by its URI, so each record that
        // passes the skips below must have an item in that map.
        TaskNotesDatabase db = TaskNotesDatabase.getInstance();

        TaskNotesDatabase.AttachmentRecord r = db.new AttachmentRecord();
        //lets go one file at a time
        ArrayList<TaskNotesDatabase.AttachmentRecord> attachments = r.listAll();
        for (TaskNotesDatabase.AttachmentRecord rx : attachments) {

            // Type 5 records, records with no URL and records flagged URLIsEmpty or URLIsNull are
            // skipped without any lookup.
            if (rx.attachmentType == 5)
                continue;

            if (rx.attachmentUriFull == null || rx.attachmentUriFull.isEmpty())
                continue;
            if (!hasUsableUrl(rx))
                continue;

            //retrieve reference
            UploadItem item = UploadCache.uploadsByUrl.get(rx.attachmentUriFull);
            // A lastModified of 0 means no date was read, and then the date fields are left alone.
            if (item.lastModified > 0L) {
                //if the file has no created date
                if (rx.createdBySyncUtc == null) {
                    // Without createdBySyncUtc, a missing fileLastUpdatedUtc is filled in, and an
                    // existing one only ever moves forward in time.
                    if (rx.fileLastUpdatedUtc == null) {
                        rx.fileLastUpdatedUtc = Utility.toDate(item.lastModified);
                        rx.touch();
                    } else {
                        //is the newly found date more recent
                        //so keep it, as long as its different
                        if (item.lastModified > Utility.dateToMillis(rx.fileLastUpdatedUtc)) {

                            // Comparing the converted dates means touch() runs only when the
                            // stored value really changes.
                            if (!rx.fileLastUpdatedUtc.equals(Utility.toDate(item.lastModified))) {
                                rx.fileLastUpdatedUtc = Utility.toDate(item.lastModified);
                                rx.touch();
                            }
                        }
                    }
                } else {
                    // Once createdBySyncUtc is set, the new time only has to be later than that
                    // value; it is not compared with the current fileLastUpdatedUtc.
                    if (item.lastModified > Utility.dateToMillis(rx.createdBySyncUtc) && item.lastModified > Utility.dateToMillis(rx.createdBySyncUtc)) {
                        if (rx.fileLastUpdatedUtc == null || !rx.fileLastUpdatedUtc.equals(Utility.toDate(item.lastModified))) {
                            rx.fileLastUpdatedUtc = Utility.toDate(item.lastModified);
                            rx.touch();
                        }
                    }
                }
            }

            //updating size
            if (item.size > 0) {
                if (rx.attachmentSize == null || rx.attachmentSize == 0L) {
                    rx.attachmentSize = item.size;
                    rx.touch();
                } else {
                    if (item.size != rx.attachmentSize) {
                        rx.attachmentSize = item.size;
                        rx.touch();
                    }
                }
            }

        }
    }





    /**
     * Normalize a timestamp to milliseconds if it looks like seconds.
     *
     * @param value timestamp (seconds or ms)
     * @return milliseconds since epoch
     */
    public static long normalizeToMillis(long value) {
        // Decides the unit from the decimal digit count. For example, 1700000000 has 10 digits and
        // becomes 1700000000000; 1700000000123 has 13 digits and is cut to whole seconds as
        // 1700000000000. Other lengths are returned unchanged: 0 stays 0, and -1700000000 has 11
        // characters, counting the sign, so it is also left as is.
        int digits = String.valueOf(value).length();
        if (digits == 10) {
            return value * 1000L;
        } else if (digits == 13) {
            return (value / 1000L) * 1000L;
        }

        return value;
    }



    /**
     * Tests existence first and then reads date, size and name with a projection chosen by type;
     * types with no branch get no query, so lastModified and size stay 0. Every failure is added
     * to errors rather than thrown, and a failed query does not change exists.
     */
    public static UploadItem readMediaMetadata(Context context, Uri uri, int recordId, int type, String strUri) {
        UploadItem item = new UploadItem(recordId, type, strUri);

        try {

            // Any exception counts as missing, including a null URI, and a null stream also ends
            // up here because the close call then throws.
            context.getContentResolver().openInputStream(uri).close();
            item.exists = true;

        } catch (Exception ex) {
            item.exists = false;
            item.errors.add(ex);
            Utility.handleException(ex);
        }

        //proceed to read metadata
        if (type == 1 || type == 2 || type == 8) {

            // title is requested but never read; only the first row is used.
            String[] projection = new String[]{
                    "date_modified",
                    "_size",
                    "_display_name", "title",
            };
            Cursor cursor = null;

            try {

                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                // When there is no cursor or no row, the fields keep their defaults of 0 and null.
                if (cursor != null && cursor.moveToFirst()) {

                    item.lastModified =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("date_modified")
                    );
                    item.size =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("_size")
                    );
                    item.displayName =  cursor.getString(
                            cursor.getColumnIndexOrThrow("_display_name")
                    );

                }

            } catch (Exception ex) {
                item.errors.add(ex);
                Utility.handleException(ex);
            } finally {
                // Closing happens in finally, so the cursor is closed even when a
                // getColumnIndexOrThrow call throws.
                if (cursor != null) cursor.close();
            }


        } else         if (type == 6 || type == 7) {

            // Types 6 and 7 use the same columns and handling as type 4.
            String[] projection = new String[]{
                    "date_modified",
                    "_size",
                    "_display_name"
            };
            Cursor cursor = null;

            try {

                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    item.lastModified =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("date_modified")
                    );
                    item.size =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("_size")
                    );

                    item.displayName =  cursor.getString(
                            cursor.getColumnIndexOrThrow("_display_name")
                    );

                }

            } catch (Exception ex) {
                item.errors.add(ex);
                Utility.handleException(ex);
            } finally {
                if (cursor != null) cursor.close();
            }


        } else        if (type == 4) {

            String[] projection = new String[]{
                    "date_modified",
                    "_size",
                    "_display_name"
            };
            Cursor cursor = null;

            try {

                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    item.lastModified =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("date_modified")
                    );
                    item.size =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("_size")
                    );
                    item.displayName =  cursor.getString(
                            cursor.getColumnIndexOrThrow("_display_name")
                    );

                }

            } catch (Exception ex) {
                item.errors.add(ex);
                Utility.handleException(ex);
            } finally {
                if (cursor != null) cursor.close();
            }


        } else        if (type == 3) {

            // Type 3 reads last_modified instead of date_modified.
            String[] projection = new String[]{
                    "last_modified",
                    "_size",
                    "_display_name"
            };
            Cursor cursor = null;

            try {

                cursor = context.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    item.lastModified =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("last_modified")
                    );
                    item.size =  cursor.getLong(
                            cursor.getColumnIndexOrThrow("_size")
                    );
                    item.displayName =  cursor.getString(
                            cursor.getColumnIndexOrThrow("_display_name")
                    );

                }

            } catch (Exception ex) {
                // The media-column retry only runs when the first query throws; an empty cursor
                // does not trigger it. Errors from both attempts are kept.
                item.errors.add(ex);
                Utility.handleException(ex);

                //retry with the media store columns
                String[] mediaProjection = new String[]{
                        "date_modified",
                        "_size",
                        "_display_name", "title"
                };
                Cursor mediaCursor = null;

                try {

                    mediaCursor = context.getContentResolver().query(uri, mediaProjection, null, null, null);

                    if (mediaCursor != null && mediaCursor.moveToFirst()) {

                        item.lastModified =  mediaCursor.getLong(
                                mediaCursor.getColumnIndexOrThrow("date_modified")
                        );
                        item.size =  mediaCursor.getLong(
                                mediaCursor.getColumnIndexOrThrow("_size")
                        );
                        item.displayName =  mediaCursor.getString(
                                mediaCursor.getColumnIndexOrThrow("_display_name")
                        );

                    }

                } catch (Exception retryEx) {
                    item.errors.add(retryEx);
                    Utility.handleException(retryEx);
                } finally {
                    if (mediaCursor != null) mediaCursor.close();
                }
            } finally {
                if (cursor != null) cursor.close();
            }


        }


        // Applies to every type, so a date left at 0 stays 0.
        item.lastModified = normalizeToMillis(item.lastModified);
        return item;
    }


    public static UploadItem readMetadataFor(Context context, TaskNotesDatabase.AttachmentRecord a) {

        // Like toUploadItem, this writes -1 onto the record itself when the id is null.
        if (a.attachmentId == null)
            a.attachmentId = -1;

        //read the metadata behind the attachment uri; a location has none, and reads as missing
        return readMediaMetadata(context, a.attachmentUriFull == null ? null : Uri.parse(a.attachmentUriFull), a.attachmentId, a.attachmentType, a.attachmentUriFull);
    }

    //basic check if URI is part of the media store
    public static boolean isMediaStoreUri(Uri uri) {
        try {
            String authority = uri.getAuthority();
            return "media".equals(authority);
        } catch (Exception ignored) {
        }

        return false;
    }



    //this item has errors which can still be retried
    public static boolean isRetryable(TaskNotesDatabase.AttachmentRecord r) {
        // A null flag is retryable. The six flags listed are exactly the ones toUploadItem writes,
        // so any record flagged by toUploadItem reads as not retryable.
        if (r.uploadErrorFlag == null)
            return true;

        return r.uploadErrorFlag == UploadErrorFlag.ZeroSized.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.URLIsEmpty.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.URLIsNull.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.OverSized.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.AppHasNoAccessToContent.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.FileNotFound.ordinal()

                ? false : true;
    }

    //this item has a URL that is valid
    public static boolean hasUsableUrl(TaskNotesDatabase.AttachmentRecord r) {
        // Only the two URL flags make this false; every other flag, and no flag, counts as usable.
        if (r.uploadErrorFlag == null)
            return true;

        return r.uploadErrorFlag == UploadErrorFlag.URLIsEmpty.ordinal() ||
                r.uploadErrorFlag == UploadErrorFlag.URLIsNull.ordinal()

                ? false : true;
    }


    /**
     * Any failure while building or launching the request is passed to Utility.handleException and
     * nothing is launched; the user's answer arrives through the launcher's own callback.
     */
    public static void requestWriteAccess(Context context, List<Uri> uris, ActivityResultLauncher startIntentSenderForResult) {
        try {
            PendingIntent pendingIntent = MediaStore.createWriteRequest(context.getContentResolver(), uris);
            IntentSender intentSender = pendingIntent.getIntentSender();
            startIntentSenderForResult.launch(new IntentSenderRequest.Builder(intentSender).build());
        } catch (Exception ex ) {
            Utility.handleException(ex);
        }
    }
}
