package com.norvezo.tasknotes;

import android.content.Context;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

// Shared state and helpers of the app; nearly every class calls into it.
public class Utility {

    // Which kinds of notes the lists show (TaskNotesDatabase.Note.buildFilterPrefix).
    public static boolean showNotes = true, showCheckedLists = true, showShoppingLists = true;
    // Note ids the lists are narrowed to: a calendar day's notes, or the tag and attachment
    // filters' matches.
    public static List cachedItems;
    public static ArrayList<Integer> selectedFilters, excludedFilters;
    // Attachment state per note id.
    public static HashMap cache3;
    // Whether folder lists show the sub-folders under each folder.
    public static boolean subGroupsIncluded = true;

    public static void handleException(Throwable ex) {
        Log.e("TaskNotes", String.valueOf(ex), ex);
    }

    // Dates are stored as milliseconds; a null date is stored as 0 and 0 reads back as null.
    public static long dateToMillis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public static Date toDate(long millis) {
        return millis == 0 ? null : new Date(millis);
    }

    public static Date getUtcNow() {
        return new Date(getUtcMillis());
    }

    public static long getUtcMillis() {
        return System.currentTimeMillis();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    // An SQL list for IN: numbers as they are, anything else as a quoted text literal.
    public static String toSqlInList(List values) {
        StringBuilder sql = new StringBuilder("(");
        if (values != null) {
            for (Object value : values) {
                if (sql.length() > 1) sql.append(",");
                if (value instanceof Number) sql.append(value);
                else sql.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
            }
        }
        return sql.append(")").toString();
    }

    public static List<Integer> unionDistinct(List first, List second) {
        LinkedHashSet<Integer> union = new LinkedHashSet<>();
        if (first != null) union.addAll(first);
        if (second != null) union.addAll(second);
        return new ArrayList<>(union);
    }

    // The start of the date's day in the default time zone.
    public static Date truncateToDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    public static int getVersionCode(Context context) throws Exception {
        return (int) PackageInfoCompat.getLongVersionCode(
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    public static boolean includeSubGroups() {
        return subGroupsIncluded;
    }

    // Attachments larger than this are not synced to Drive.
    public static long maxFileBytes = 100L * 1024 * 1024;

    // Null-safe comparisons of column values, for the sync merge.
    public static boolean integersEqual(Integer a, Integer b) {
        return Objects.equals(a, b);
    }

    public static boolean numbersEqual(Long a, Long b) {
        return Objects.equals(a, b);
    }

    public static boolean doublesEqual(Double a, Double b) {
        return Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean datesEqual(Date a, Date b) {
        return dateToMillis(a) == dateToMillis(b);
    }

    public static long getCurrentTimeValue() {
        return getUtcMillis();
    }

    public static long getTimestamp() {
        return getUtcMillis();
    }

    public static String getUtcMillisString() {
        return String.valueOf(getUtcMillis());
    }

    // Local time and UTC of a millisecond time, for the sync log.
    public static String formatDualTimestamp(long millis) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(millis);
        return String.format("%s [UTC %s]", DateFormat.getDateTimeInstance().format(date), utc.format(date));
    }

    // HH:MM:SS of a duration in milliseconds.
    public static String formatDuration(long millis) {
        long seconds = Math.abs(millis) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static boolean isWithinFiveMinutes(long earlier, long later) {
        return later - earlier <= 5 * 60 * 1000L;
    }

    public static SyncIdentification copyIdentification(SyncIdentification source) {
        SyncIdentification copy = new SyncIdentification();
        copy.SyncGlobalID = source.SyncGlobalID;
        copy.LastSyncEnded = source.LastSyncEnded;
        copy.LastSyncDateTimeStart = source.LastSyncDateTimeStart;
        copy.LastSyncDateTimeEnd = source.LastSyncDateTimeEnd;
        copy.LastSyncDateTimeUpdated = source.LastSyncDateTimeUpdated;
        copy.LastSyncDeviceID = source.LastSyncDeviceID;
        return copy;
    }

    public static String identificationToString(SyncIdentification id) {
        if (id == null)
            return "none";
        return String.format("SyncGlobalID: %s\nLastSyncEnded: %s\nLastSyncDateTimeStart: %s\nLastSyncDateTimeEnd: %s\nLastSyncDateTimeUpdated: %s\nLastSyncDeviceID: %s",
                id.SyncGlobalID, id.LastSyncEnded, id.LastSyncDateTimeStart, id.LastSyncDateTimeEnd, id.LastSyncDateTimeUpdated, id.LastSyncDeviceID);
    }

    public static byte[] readAllBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAllBytes(in);
        }
    }

    // Where synced attachments are fetched to before they are copied to their place.
    public static String getSyncDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "Sync");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    // What the sync screen and its notification show for a step of the sync.
    public static String describeSyncType(Context context, SyncBroadcastLogType type) {
        switch (type) {
            case SyncEnd_Success:
                return context.getString(R.string.syncsuccess);
            case SyncEnd_Error_StoppedByUser:
                return context.getString(R.string.sync_skipped_in_middle);
            case SyncEnd_Error_LoginFailed:
                return context.getString(R.string.error_login_failed);
            case SyncEnd_Error_SyncRepoDbVersionHigher:
                return context.getString(R.string.error_sync_repo_db_version_mismatch);
            case SyncEnd_Error_SyncAlreadyInProgress:
                return context.getString(R.string.error_sync_already_in_progress);
            case SyncEnd_Error_AlreadySyncedNoNewData:
                return context.getString(R.string.error_already_synced_no_new_data);
            case SyncEnd_Error_OtherError:
                return context.getString(R.string.syncerror);
            default:
                // Sync_AttachmentUploaded reads "Attachment uploaded".
                String step = type.name().replaceFirst("^Sync_", "").replace("_", " ")
                        .replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.US);
                return context.getString(R.string.sync_in_progress_please_wait) + " "
                        + Character.toUpperCase(step.charAt(0)) + step.substring(1);
        }
    }
}
