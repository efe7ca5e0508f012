package com.norvezo.tasknotes;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import app.backup.BackupResultListener;
import app.tasknotes.rx.TaskRunner;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;
import dialog.TaskDialog;
import gardelor.FolderContents;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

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

    // The settings row in memory.
    public static TaskNotesDatabase.Settings2 currentSettings;

    // The label of the folder that holds every note, seeded as the first folder.
    public static String getAllLabel() {
        return TaskNotesApplication.appContext.getString(R.string.all_folders);
    }

    // A note's attachments as the cards show them, and how many there are.
    public static NoteAttachments loadNoteData(int noteId) {
        ArrayList attachments = TaskNotesDatabase.getInstance().new AttachmentRecord().listByNote(noteId);
        ArrayList<UploadItem> items = new ArrayList<>();
        for (Object record : attachments) {
            items.add(MediaUploadHelper.readMetadataFor(TaskNotesApplication.appContext, (TaskNotesDatabase.AttachmentRecord) record));
        }
        return new NoteAttachments(items, items.size());
    }

    // The language the app shows, when one was chosen.
    public static Locale locale;

    // Night theme in effect (set by applyNightMode).
    public static boolean darkMode;

    // Theme id and theme mode last applied, to tell whether a restart is needed.
    public static int lastSelectedId, lastPosition;

    // Request code of the pattern lock screen.
    public static int chipSpacing = 120;

    // Theme mode 0 follows the system, 1 is light, 2 is dark.
    public static void applyNightMode(Integer themeMode) {
        int mode = themeMode == null ? 0 : themeMode;
        if (mode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            darkMode = false;
        } else if (mode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            darkMode = true;
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            darkMode = (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // The colour a theme attribute of the context's theme gives.
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    public static int getAccentColor(Context context) {
        return resolveThemeColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    // Title, navigation and overflow icons in the theme's toolbar text colour.
    public static void styleToolbar(AppCompatActivity activity, Toolbar toolbar) {
        int color = resolveThemeColor(activity, R.attr.toolbarText);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().mutate().setTint(color);
        }
        if (toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().mutate().setTint(color);
        }
    }

    // A back arrow for home, and the title in the theme's toolbar text colour.
    public static void applyActionBarStyle(ActionBar actionBar, AppCompatActivity activity) {
        if (actionBar == null) return;
        int color = resolveThemeColor(activity, R.attr.toolbarText);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable back = AppCompatResources.getDrawable(activity, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        if (back != null) {
            back.mutate().setTint(color);
            actionBar.setHomeAsUpIndicator(back);
        }
        CharSequence title = actionBar.getTitle() != null ? actionBar.getTitle() : activity.getTitle();
        SpannableString styled = new SpannableString(title == null ? "" : title);
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(styled);
    }

    // Lowercase hex MD5 of the text (PIN, password and pattern are stored so).
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            handleException(ex);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            handleException(ex);
            return "";
        }
    }

    // Set once the billing client has answered.
    public static boolean billingChecked;

    public static Locale getAppLocale() {
        return locale != null ? locale : Locale.getDefault();
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Calendar toCalendar(Date date) {
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // The start of the given day (month from 0).
    public static Calendar createDateCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static Date createSelectedDate(int year, int month, int day) {
        return createDateCalendar(year, month, day).getTime();
    }

    // Today at the given hour and minute.
    public static Calendar createTimeCalendar(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date createSelectedTime(int hour, int minute) {
        return createTimeCalendar(hour, minute).getTime();
    }

    // Day and month ("Mon, 5 May"), with the year unless it is the current one.
    public static SimpleDateFormat createDayMonthFormat(boolean currentYear, boolean withWeekday) {
        return new SimpleDateFormat((withWeekday ? "EEE, " : "") + (currentYear ? "d MMM" : "d MMM yyyy"), getAppLocale());
    }

    // 24-hour clock when the time format setting is 1, else 12-hour.
    public static SimpleDateFormat getTimeFormat() {
        boolean clock24 = currentSettings != null && currentSettings.use24HoursFormat != null && currentSettings.use24HoursFormat == 1;
        return new SimpleDateFormat(clock24 ? "HH:mm" : "hh:mm a", getAppLocale());
    }

    // The reminder types by index: 0 none, 15 the reminder's own text.
    public static List<String> getMenuLabels(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.reminder_types));
    }

    // Registers the note's enabled reminders again.
    public static void rescheduleReminders(Context context, int noteId) {
        for (TaskNotesDatabase.Reminder reminder : TaskNotesDatabase.getInstance().new Reminder().getByNoteId(noteId)) {
            if (reminder.disable == 0) ReminderHelper.scheduleReminder(context, reminder, false);
        }
    }

    // The reminders left by a deleted note: their alarms cancelled (when asked) and rows removed.
    public static void deleteRecurringInstances(TaskNotesDatabase database, Context context, TaskNotesDatabase.Note note, Boolean cancelAlarms) {
        for (TaskNotesDatabase.Reminder reminder : database.new Reminder().getByNoteId(note.id)) {
            if (cancelAlarms) ReminderHelper.cancelAlarm(context, reminder.id);
            reminder.deleteById(reminder.id);
        }
    }

    // ===== Local backup and restore, storage folders =====

    // Attachment allowance worked out by BackupRestoreDialog.refreshStorageQuota.
    public static int attachmentCount, remainingAttachmentSlots;

    public static boolean belowAttachmentLimit;

    // Cleared each time the backup screen opens.
    public static boolean backupScreenFlag, restoreScreenFlag;

    // Which backup tab was shown last: set by the local tab, cleared by the Drive tab.
    public static boolean isDebugMode, debugMode;

    // Backups of an older version were found in the old backup folder (BackupChecker): the local
    // tab then offers to move them.
    public static boolean isPreviewMode;

    // The database schema version this app writes (TaskNotesDatabase opens its files at 74).
    public static int schemaVersion = 74;

    // Separates the columns of a backup's attachment list (id, archive path, name, source uri).
    public static String csvSeparator = "|";

    public static boolean isLegacyMode() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    // The app's own folder where backups are written, copied and shared from; ends with a separator.
    public static String getBackupDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "Backup");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    // The app's own folder where a zip backup is unpacked for a restore; ends with a separator.
    public static String getRestoredDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "Restored");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    // Where the picker for a backup to import opens: the Task Notes folder.
    public static String getDatabasesUri(Context context) {
        return PermissionHelper.getStorageUri(context);
    }

    public static void setDialogFullWidth(Dialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Keeps read and write access to a picked document or folder across restarts. Uris that were
    // not handed out as persistable (files, the app's own media records) need nothing.
    public static void grantUriAccess(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    // Whether the app can still read the document: a persisted grant is held, or it opens.
    public static boolean hasUriAccess(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).canRead();
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isReadPermission()) {
                return true;
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static String formatFileSize(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    // Free space where backups are written, e.g. "1.2 GB available".
    public static String getMegabyteLabel(Context context) {
        long free = new File(getBackupDirectory(context)).getUsableSpace();
        return String.format("%s %s", formatFileSize(context, free), context.getString(R.string.available));
    }

    // Lets the media index pick up a file written by path; content uris are indexed by their provider.
    public static void scanMediaFile(Context context, Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            scanMediaFile(uri.getPath(), context);
        }
    }

    public static void scanMediaFile(String path, Context context) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static long getFileSize(Context context, Uri uri) {
        if (uri == null) {
            return 0;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return 0;
    }

    // Size of an attachment's file; a location (type 5) has none.
    public static long getFileSize(Uri uri, Integer type) {
        if (type != null && type == 5) {
            return 0;
        }
        return getFileSize(TaskNotesApplication.appContext, uri);
    }

    public static boolean deleteUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return new File(uri.getPath()).delete();
            }
            if (DocumentsContract.isDocumentUri(context, uri)) {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    // Removes the app's temporary files (shared exports, cached previews), which go stale when the
    // notes are replaced by a restore.
    public static void deleteAllFiles(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                kotlin.io.FilesKt.deleteRecursively(file);
            }
        }
    }

    // The same instant; dates are kept as local instants (see getUtcNow).
    public static Date toUtcDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static boolean copyFileToUri(Context context, File source, Uri target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = context.getContentResolver().openOutputStream(target, "wt")) {
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    // Copies a document into a file; the result names the file.
    public static MethodResult copyUriToFile(Uri source, String targetPath, AppCompatActivity activity) {
        MethodResult result = new MethodResult();
        File target = new File(targetPath);
        try (InputStream in = activity.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            result.file = target;
            result.success = true;
        } catch (Exception e) {
            handleException(e);
            result.setStatus(false, e.getMessage());
            result.flag = MethodResult.ResultFlags.ERROR;
        }
        return result;
    }

    // Writes a backup file to the document the user created for it.
    public static MethodResult writeBackupFile(String sourcePath, Uri target, AppCompatActivity activity) {
        MethodResult result = new MethodResult();
        File source = new File(sourcePath);
        if (!source.exists()) {
            result.setStatus(false, activity.getString(R.string.message_backup_file_does_not_exist));
            result.flag = MethodResult.ResultFlags.ERROR;
        } else if (copyFileToUri(activity, source, target)) {
            result.file = source;
            result.success = true;
        } else {
            result.setStatus(false, activity.getString(R.string.failed));
            result.flag = MethodResult.ResultFlags.ERROR;
        }
        return result;
    }

    public static String readFileText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    // A message short enough for a toast.
    public static String truncateText(String text) {
        if (text == null) {
            return "";
        }
        return text.length() > 120 ? text.substring(0, 120) + "…" : text;
    }

    public static String formatRelativeTime(Date date, Context context) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    // The folder an attachment type is kept under inside a backup zip.
    public static String folderForType(Integer type) {
        if (type == null) {
            return "Files";
        }
        switch (type) {
            case 1:
            case 2:
                return "Pictures";
            case 3:
                return "Documents";
            case 4:
                return "Audio";
            case 6:
            case 7:
                return "Media";
            case 8:
                return "Sketches";
            default:
                return "Files";
        }
    }

    // The row of a backup's attachment list for the attachment id; an id the list lacks reads as
    // a file that was not found.
    public static String[] findFileEntry(String[] lines, Integer attachmentId) {
        for (String line : lines) {
            String[] tokens = line.split(Pattern.quote(csvSeparator), -1);
            if (tokens.length >= 2 && tokens[0].equals(String.valueOf(attachmentId))) {
                return tokens;
            }
        }
        return new String[]{String.valueOf(attachmentId), "File_Not_Found"};
    }

    // Ids of every attachment whose file is stored under the archive path.
    public static List<String> findIdsByKey(String[] lines, String archivePath) {
        List<String> ids = new ArrayList<>();
        for (String line : lines) {
            String[] tokens = line.split(Pattern.quote(csvSeparator), -1);
            if (tokens.length >= 2 && tokens[1].equals(archivePath)) {
                ids.add(tokens[0]);
            }
        }
        return ids;
    }

    public static List<TaskNotesDatabase.AttachmentRecord> filterBySet(ArrayList<TaskNotesDatabase.AttachmentRecord> attachments, List<String> ids) {
        List<TaskNotesDatabase.AttachmentRecord> found = new ArrayList<>();
        for (TaskNotesDatabase.AttachmentRecord attachment : attachments) {
            if (ids.contains(String.valueOf(attachment.attachmentId))) {
                found.add(attachment);
            }
        }
        return found;
    }

    /**
     * Puts a file unpacked from a backup into Download/Task Notes/Restored/<backup name>/ and returns
     * its uri: a media record from Android 10 on, a file before. Null when it cannot be written.
     */
    public static Uri exportFile(AppCompatActivity activity, File file, TaskNotesDatabase.AttachmentRecord attachment, String restoreName, List<TaskNotesDatabase.AttachmentRecord> sharing) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Downloads.TITLE, file.getName());
                if (mimeType != null) {
                    values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                }
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Task Notes/Restored/" + restoreName);
                Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null && !copyFileToUri(activity, file, uri)) {
                    activity.getContentResolver().delete(uri, null, null);
                    return null;
                }
                return uri;
            }
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Task Notes/Restored/" + restoreName);
            folder.mkdirs();
            File target = new File(folder, file.getName());
            copyFile(file, target);
            return Uri.fromFile(target);
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    /**
     * Restarts the app at its start screen, so every screen reads the restored notes and settings.
     */
    public static void restartApp(AppCompatActivity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            intent = new Intent(activity, TaskNotesActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    // Asks where to save a copy of the backup; the answer comes back to the activity as request 21.
    public static void createBackupDocument(AppCompatActivity activity, String fileName) {
        BackupManager.backupFileName = fileName;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, 21);
    }

    // The backup was copied to the backup directory under its name just before.
    public static void shareBackupFile(AppCompatActivity activity, FileItem file) {
        BackupManager.exportFileName = file.name;
        BackupManager.shareExportFile(activity);
    }

    // Rename dialog of a local backup: the base name is edited and the extension kept.
    public static void showRenameDialog(AppCompatActivity activity, FileItem file, int position, ListView listView, ArrayList items, NoteListAdapter3 adapter) {
        TaskDialog dialog = new TaskDialog(activity);
        dialog.setContentView(R.layout.dialog_rename_backup);
        ((TextView) dialog.findViewById(R.id.textView_album)).setText(activity.getString(R.string.rename_backup));
        EditText nameInput = dialog.findViewById(R.id.editTxtNote);
        nameInput.setText(file.name.replaceAll("(?i)\\.(bak|zip)$", ""));
        nameInput.setSelection(nameInput.getText().length());
        MaterialButton okButton = dialog.findViewById(R.id.materialButton);
        okButton.setText(activity.getString(R.string.action_ok));
        okButton.setOnClickListener(new RenameClickListener(nameInput, dialog, file, items, position, activity, adapter, listView));
        ImageView cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Deletes a local backup once confirmed, then lets the list reload.
    public static void showDeleteConfirmation(AppCompatActivity activity, FileItem file, CompletionCallback done, ArrayList items, int position, NoteListAdapter3 adapter) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.delete_backup_title))
                .setMessage(activity.getString(R.string.delete_backup_question) + "\n" + file.name)
                .setPositiveButton(activity.getString(R.string.delete), (dialog, which) -> {
                    boolean deleted = file.uri != null ? deleteUri(activity, file.uri) : file.file.delete();
                    if (deleted) {
                        items.remove(position);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(activity, activity.getString(R.string.backup_deleted), Toast.LENGTH_LONG).show();
                        done.onDone();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.delete_failed), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(activity.getString(R.string.action_no), null)
                .show();
    }

    /**
     * Restore of a database backup (.bak) once confirmed: the current notes are replaced and the
     * app starts again with the restored ones.
     */
    public static void showDeleteFileDialog(AppCompatActivity activity, File file, BackupResultListener listener) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.restore))
                .setMessage(activity.getString(R.string.restore_full_backup_prompt) + "\n" + file.getName())
                .setPositiveButton(activity.getString(R.string.action_yes), (dialog, which) -> {
                    MethodResult restored = BackupManager.restoreDatabase(file, activity);
                    BackupRestoreMethodResult result = new BackupRestoreMethodResult();
                    result.setStatus(restored.success, restored.message);
                    file.delete();
                    if (listener != null) {
                        listener.onResult(result);
                    }
                    if (restored.success) {
                        deleteAllFiles(activity);
                        Toast.makeText(activity, activity.getString(R.string.restore_message), Toast.LENGTH_LONG).show();
                        TaskRunner.updateWidgetsAsync(activity);
                        restartApp(activity);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.restore_failed) + " - " + truncateText(restored.message), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(activity.getString(R.string.action_no), (dialog, which) -> file.delete())
                .show();
    }

    // Auto backup on exit is switched on.
    public static boolean hasActiveEntries() {
        return currentSettings != null && currentSettings.autoBackupOnExit != null && currentSettings.autoBackupOnExit == 1;
    }

    // Explains why storage access is needed, then asks for it (request 77).
    public static void showConfirmDialog(AppCompatActivity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.common_permission))
                .setMessage(activity.getString(R.string.msgStoragePermissionRequired))
                .setPositiveButton(activity.getString(R.string.action_ok), (dialog, which) ->
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 77))
                .setNegativeButton(activity.getString(R.string.action_no), null)
                .show();
    }

    // Offers the auto backup on exit: yes switches it on and sets up the storage folder, no stops
    // asking.
    public static void showConfirmDialog(AppCompatActivity activity, TaskNotesDatabase.Settings2 settings) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.backup_app))
                .setMessage(activity.getString(R.string.read_write_storage_description))
                .setPositiveButton(activity.getString(R.string.action_yes), (dialog, which) -> {
                    settings.autoBackupOnExit = 1;
                    settings.autoBackupDoNotAskAgain = 0;
                    settings.saveUpdated();
                    initStorage(activity, settings, false);
                })
                .setNegativeButton(activity.getString(R.string.action_no), (dialog, which) -> {
                    settings.autoBackupOnExit = 0;
                    settings.autoBackupDoNotAskAgain = 1;
                    settings.saveUpdated();
                })
                .show();
    }

    /**
     * Sets up the storage folder: with access, makes sure Task Notes has its Sync, Backup and
     * Restored folders; without it, asks for the Task Notes folder (request 73) or, before
     * Android 10, for the storage permission (request 77). Right after a pick (firstLaunch) it does
     * not ask again.
     */
    public static void initStorage(AppCompatActivity activity, TaskNotesDatabase.Settings2 settings, boolean firstLaunch) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionHelper.isGranted(activity)) {
                File taskNotes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Task Notes");
                for (String name : new String[]{"Sync", "Backup", "Restored"}) {
                    new File(taskNotes, name).mkdirs();
                }
            } else if (!firstLaunch) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 77);
            }
            return;
        }
        if (PermissionHelper.isGranted(activity)) {
            DocumentFile taskNotes = DocumentFile.fromTreeUri(activity, Uri.parse(PermissionHelper.getTaskNotesFolderUri(activity)));
            for (String name : new String[]{"Sync", "Backup", "Restored"}) {
                DocumentFile folder = taskNotes.findFile(name);
                if (folder == null) {
                    folder = taskNotes.createDirectory(name);
                }
                if (folder != null && name.equals("Sync")) {
                    PermissionHelper.saveSyncFolderUri(activity, folder.getUri().toString());
                } else if (folder != null && name.equals("Backup")) {
                    PermissionHelper.saveBackupFolderUri(activity, folder.getUri().toString());
                } else if (folder != null) {
                    PermissionHelper.saveRestoredFolderUri(activity, folder.getUri().toString());
                }
            }
        } else if (!firstLaunch) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2FTask%20Notes"));
            activity.startActivityForResult(intent, 73);
        }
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

    // Icon map by index (IconEntry), decoded icon images, and the fonts by name (FontOption).
    public static LinkedHashMap cache2;

    public static ArrayList lookupList;

    public static LinkedHashMap<String, FontOption> cachedEntries;

    // Icons per page of the icon dialog; its one page holds every icon.
    public static int defaultTextSize = 100;

    // Request codes: pattern set again from the security screen, alarm and notification sound pickers.
    public static int fontColorCode = 124, requestCodeAlarmSound = 121, requestCodeNotificationSound = 122;

    public enum password_types { login_password, pin, common_lock_password }

    // A solid swatch of the colour.
    public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    // Colour dialog starting at color: a pick goes to onItemSelected, closing it to onSelectionEnded.
    public static void showColorPicker(AppCompatActivity activity, int color, NoteActionListener listener) {
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder().setColor(color).create();
        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int picked) {
                listener.onItemSelected(picked);
            }

            @Override
            public void onDialogDismissed(int dialogId) {
                listener.onSelectionEnded();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "color_picker");
    }

    // A rounded, outlined background for a view whose own background could not be set.
    public static void applyGradientBackground(View view) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * view.getResources().getDisplayMetrics().density);
        background.setStroke(2, Color.GRAY);
        view.setBackground(background);
    }

    // The typeface of a font in assets/fonts, or the default one when it is not listed.
    public static Typeface getTypefaceByName(String font) {
        try {
            FontOption option = FontOption.getFonts().get(font);
            if (option != null) return option.typeface;
        } catch (Exception ex) {
            handleException(ex);
        }
        return Typeface.DEFAULT;
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    public static void showIconDialog(AppCompatActivity activity, IconPickCallback callback) {
        new IconTabbedDialogFragment(activity, callback).show(activity.getSupportFragmentManager(), "icon_picker");
    }

    // Detection modes of a speech template, in spinner order: at the end, anywhere.
    public static ArrayList<String> lookupList(Context context) {
        ArrayList<String> modes = new ArrayList<>();
        modes.add(context.getString(R.string.detection_mode_3));
        modes.add(context.getString(R.string.detection_mode_2));
        return modes;
    }

    // Sets the switch without running its listener, then gives the listener back.
    public static void setCheckedSilently(CompoundButton button, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    public static void setPaddingDp(View view, int left, int top, int right, int bottom) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setPadding((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
    }

    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // Asks for the notification permission where Android has one (13 and later); the settings
    // row already holds the switch's new state.
    public static void requestNotificationPermission(AppCompatActivity activity, TaskNotesDatabase.Settings2 settings) {
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
        }
    }

    // The note open in the editor; its checklists read its order flag (revision 1: free order).
    public static TaskNotesDatabase.Note currentNote;

    // Turned over by each checklist sort.
    public static boolean reverseNextSort;

    // Checklist rows keep the theme's text colour instead of the note's font colour.
    public static boolean keepDefaultTextColor;

    // Route ends picked from location attachments: origin and destination.
    public static Location lastLocation, currentLocation;

    // Location attachments a user without the upgrade may still add in this run.
    public static int freeAttachmentCount = 3;

    // Blank fields are refused in the attachment filter, which then cannot be closed unfilled.
    public static boolean strictMode;

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    // A local date and time; month is zero-based as the date picker gives it.
    public static Date createDateTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    // Date and time in the user's format, 24-hour when the device is set so.
    public static String formatDateTime(Date date, Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    // A duration in milliseconds as m:ss, or h:mm:ss from an hour on; null counts as 0.
    public static String formatDuration2(Long millis) {
        long seconds = millis == null ? 0 : millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatLocation(Location location) {
        return String.format(Locale.ENGLISH, "%f,%f", location.getLatitude(), location.getLongitude());
    }

    public static boolean isLocationEnabled(AppCompatActivity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    // True when the date lies more than the given minutes in the past; a missing date counts as old.
    public static Boolean isOlderThanMinutes(Date date, int minutes) {
        return date == null || System.currentTimeMillis() - date.getTime() > minutes * 60000L;
    }

    public static String removeNewlines(String text) {
        return text == null ? null : text.replaceAll("[\\r\\n]+", " ");
    }

    // Index of the attachment with that id in the list, or -1.
    public static int indexOfId(ArrayList attachments, long id) {
        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                Integer attachmentId = ((TaskNotesDatabase.AttachmentRecord) attachments.get(i)).attachmentId;
                if (attachmentId != null && attachmentId == id) return i;
            }
        }
        return -1;
    }

    public static int getFirstVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager)
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        if (manager instanceof StaggeredGridLayoutManager) {
            int[] first = ((StaggeredGridLayoutManager) manager).findFirstVisibleItemPositions(null);
            return first.length > 0 ? first[0] : 0;
        }
        return 0;
    }

    // Colour of bar index out of count bars, running from blue through green to red.
    public static int getGradientColor(int index, float count) {
        float fraction = count <= 1 ? 0 : Math.min(1f, index / (count - 1));
        return Color.HSVToColor(new float[]{240f * (1 - fraction), 0.8f, 0.95f});
    }

    public static void makeDialogTransparent(Dialog dialog) {
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            return decoded == null ? null : decoded.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }

    // Stamps a rewritten media item with the current time so listings and thumbnails refresh.
    public static void updateMediaDateModified(Context context, Uri uri) {
        try {
            if (!"content".equals(uri.getScheme())) return;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            handleException(e);
        }
    }

    // Whitespace is cut from both ends; spans on the kept text stay.
    public static SpannableStringBuilder trimSpannable(SpannableStringBuilder text) {
        if (text == null) return null;
        int start = 0, end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return new SpannableStringBuilder(text, start, end);
    }

    public static boolean hasSpanData(String spanJson) {
        try {
            return spanJson != null && spanJson.trim().length() > 0
                    && new Gson().fromJson(spanJson, SpanEntityList.class).hasSpans();
        } catch (Exception e) {
            return false;
        }
    }

    // Rich text: the content with the styles stored as spans JSON (SpanEntityList).
    public static SpannableString parseStyledText(String content, String spanJson) {
        SpannableString text = new SpannableString(content == null ? "" : content);
        if (!hasSpanData(spanJson)) return text;
        SpanEntityList spans = new Gson().fromJson(spanJson, SpanEntityList.class);
        for (SpanEntityStyleSpan span : spans.SpanEntityStyleSpanList)
            setSpan(text, new StyleSpan(span.styleId), span.start, span.end);
        for (SpanEntityUnderlineSpan span : spans.SpanEntityUnderlineSpanList)
            setSpan(text, new UnderlineSpan(), span.start, span.end);
        for (SpanEntityStrikethroughSpan span : spans.SpanEntityStrikethroughSpanList)
            setSpan(text, new StrikethroughSpan(), span.start, span.end);
        for (SpanEntitySuperscriptSpan span : spans.SpanEntitySuperscriptSpanList)
            setSpan(text, new SuperscriptSpan(), span.start, span.end);
        for (SpanEntitySubscriptSpan span : spans.SpanEntitySubscriptSpanList)
            setSpan(text, new SubscriptSpan(), span.start, span.end);
        for (SpanEntityForegroundColorSpan span : spans.spanEntityForegroundColorSpanList)
            setSpan(text, new ForegroundColorSpan(span.ForegroundColor), span.start, span.end);
        for (SpanEntityBackgroundColorSpan span : spans.spanEntityBackgroundColorSpanList)
            setSpan(text, new BackgroundColorSpan(span.BackgroundColor), span.start, span.end);
        for (SpanEntityTypeFaceSpan span : spans.spanEntityTypeFaceSpanList)
            setSpan(text, new CustomTypefaceSpan(getTypefaceByName(span.fontName), span.fontName), span.start, span.end);
        for (SpanEntityAbsoluteSizeSpan span : spans.spanEntityAbsoluteSizeSpanList)
            setSpan(text, new AbsoluteSizeSpan(span.size, span.dip), span.start, span.end);
        return text;
    }

    private static void setSpan(Spannable text, Object span, int start, int end) {
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        if (start < end) text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    // The spans of a rich text as JSON for the note's spans column.
    private static String toSpanJson(Spanned text) {
        SpanEntityList list = new SpanEntityList();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            if (start >= end) continue;
            if (span instanceof StyleSpan) {
                SpanEntityStyleSpan entity = new SpanEntityStyleSpan();
                entity.spanTypeId = ((StyleSpan) span).getSpanTypeId();
                entity.styleId = ((StyleSpan) span).getStyle();
                entity.start = start; entity.end = end;
                list.SpanEntityStyleSpanList.add(entity);
            } else if (span instanceof UnderlineSpan) {
                SpanEntityUnderlineSpan entity = new SpanEntityUnderlineSpan();
                entity.spanTypeId = ((UnderlineSpan) span).getSpanTypeId();
                entity.start = start; entity.end = end;
                list.SpanEntityUnderlineSpanList.add(entity);
            } else if (span instanceof StrikethroughSpan) {
                SpanEntityStrikethroughSpan entity = new SpanEntityStrikethroughSpan();
                entity.spanTypeId = ((StrikethroughSpan) span).getSpanTypeId();
                entity.start = start; entity.end = end;
                list.SpanEntityStrikethroughSpanList.add(entity);
            } else if (span instanceof SuperscriptSpan) {
                SpanEntitySuperscriptSpan entity = new SpanEntitySuperscriptSpan();
                entity.spanTypeId = ((SuperscriptSpan) span).getSpanTypeId();
                entity.start = start; entity.end = end;
                list.SpanEntitySuperscriptSpanList.add(entity);
            } else if (span instanceof SubscriptSpan) {
                SpanEntitySubscriptSpan entity = new SpanEntitySubscriptSpan();
                entity.spanTypeId = ((SubscriptSpan) span).getSpanTypeId();
                entity.start = start; entity.end = end;
                list.SpanEntitySubscriptSpanList.add(entity);
            } else if (span instanceof ForegroundColorSpan) {
                SpanEntityForegroundColorSpan entity = new SpanEntityForegroundColorSpan();
                entity.spanTypeId = ((ForegroundColorSpan) span).getSpanTypeId();
                entity.ForegroundColor = ((ForegroundColorSpan) span).getForegroundColor();
                entity.start = start; entity.end = end;
                list.spanEntityForegroundColorSpanList.add(entity);
            } else if (span instanceof BackgroundColorSpan) {
                SpanEntityBackgroundColorSpan entity = new SpanEntityBackgroundColorSpan();
                entity.spanTypeId = ((BackgroundColorSpan) span).getSpanTypeId();
                entity.BackgroundColor = ((BackgroundColorSpan) span).getBackgroundColor();
                entity.start = start; entity.end = end;
                list.spanEntityBackgroundColorSpanList.add(entity);
            } else if (span instanceof CustomTypefaceSpan) {
                SpanEntityTypeFaceSpan entity = new SpanEntityTypeFaceSpan();
                entity.fontName = ((CustomTypefaceSpan) span).fontFamily;
                entity.start = start; entity.end = end;
                list.spanEntityTypeFaceSpanList.add(entity);
            } else if (span instanceof AbsoluteSizeSpan) {
                SpanEntityAbsoluteSizeSpan entity = new SpanEntityAbsoluteSizeSpan();
                entity.spanTypeId = ((AbsoluteSizeSpan) span).getSpanTypeId();
                entity.size = ((AbsoluteSizeSpan) span).getSize();
                entity.dip = ((AbsoluteSizeSpan) span).getDip();
                entity.start = start; entity.end = end;
                list.spanEntityAbsoluteSizeSpanList.add(entity);
            }
        }
        return list.hasSpans() ? new Gson().toJson(list) : "";
    }

    /**
     * Writes the editor's note: the title, the text with its styles (or the checklist rows of
     * data.reminder, or the shopping rows of data.repeatRule, one per line, checked rows marked
     * with a check mark and shopping parts joined by "~"), colour and font. A note without an id
     * is created, else updated; the previews the lists build are reset so they are built again.
     * setCategory also stamps the folder link as changed. data.result is ERROR when the write
     * failed.
     */
    public static UpdateNotesData saveNote(AppCompatActivity activity, EditText titleEdit, EditTextWithLines contentEdit, boolean setCategory, UpdateNotesData data) {
        try {
            TaskNotesDatabase.Note note = data.attachment;
            note.title = titleEdit.getText().toString().trim();
            if (data.reminder != null) {
                StringBuilder content = new StringBuilder();
                for (Object row : data.reminder.items) {
                    TaskItem item = (TaskItem) row;
                    if (content.length() > 0) content.append("\n");
                    content.append(item.isChecked() ? "\u2713" : "").append(removeNewlines(item.getText().toString()));
                }
                note.content = content.toString();
                note.lastEditor = "";
            } else if (data.repeatRule != null) {
                StringBuilder content = new StringBuilder();
                for (Object row : data.repeatRule.items) {
                    CheckableItem item = (CheckableItem) row;
                    if (content.length() > 0) content.append("\n");
                    content.append(item.isChecked() ? "\u2713" : "").append(removeNewlines(item.getPrimaryText().toString()))
                            .append("~").append(removeNewlines(item.getSecondaryText().toString()))
                            .append("~").append(removeNewlines(item.getTertiaryText().toString()));
                }
                note.content = content.toString();
                note.lastEditor = "";
            } else {
                note.content = contentEdit.getText().toString();
                note.lastEditor = toSpanJson(contentEdit.getText());
            }
            note.deleted = data.colorIndex;
            note.fontColor = data.textColor;
            note.font = data.fontFamily;
            note.archived = data.fontSize;
            note.alarmId = data.isPinned ? 1 : 0;
            note.tags = null;
            note.color = -1;
            note.attachmentCount = -1;
            note.modifiedOn = new Date();
            if (setCategory) note.parentFolderUpdatedUtc = getUtcNow();
            if (note.id == null || note.id <= 0) {
                note.createdOn = note.modifiedOn;
                long id = note.create();
                if (id < 0) throw new IllegalStateException("note not inserted");
                note.id = (int) id;
            } else if (!note.updateSyncedTimestamp()) {
                throw new IllegalStateException("note not updated");
            }
            data.result = UpdateNotesData.ResultFlags.NONE;
        } catch (Exception e) {
            handleException(e);
            data.result = UpdateNotesData.ResultFlags.ERROR;
        }
        return data;
    }

    // Why the upgrade screen was opened; handed to it as the Serializable "pro_upgrade_type" extra.
    public enum pro_upgrade_type {
        direct_purchase, customize_widgets, google_drive_backup, attachments, speech_auto_replace,
        modify_speech_speed, gps_navigation, font, ad_removal, unlock_pushpins, themes,
        change_folder_color, adjust_visualizers, use_image_as_editor_background
    }

    // The purchase state, as app.billing.BillingManager grants it: premium, professional,
    // premium-to-professional, and whether ads show. Only callers holding BillingManager's key
    // change it; nothing is stored, so each start begins unpaid until billing answers again.
    private static final String grantKey = "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157";

    private static boolean proUnlocked, ultimateUnlocked, ultimateFromProUnlocked;

    private static boolean adsShown = true;

    // Set once billing has answered about ads, and once the ad SDK has initialized.
    public static boolean adStatusKnown, appLovinInitialized;

    public static void setUnlockedByKey(boolean unlocked, String key) {
        if (grantKey.equals(key)) proUnlocked = unlocked;
    }

    public static void setUnlockedFlag(boolean unlocked, String key) {
        if (grantKey.equals(key)) ultimateUnlocked = unlocked;
    }

    public static void setAlternateUnlockedByKey(boolean unlocked, String key) {
        if (grantKey.equals(key)) ultimateFromProUnlocked = unlocked;
    }

    public static void setAdsUnlockedByKey(boolean showAds, String key) {
        if (grantKey.equals(key)) {
            adsShown = showAds;
            adStatusKnown = true;
        }
    }

    // Any paid tier.
    public static boolean isProUser() {
        return proUnlocked || isUltimateUnlocked();
    }

    // The professional tier, bought at once or as the upgrade from premium.
    public static boolean isUltimateUnlocked() {
        return ultimateUnlocked || ultimateFromProUnlocked;
    }

    public static boolean showAds() {
        return adsShown;
    }

    // Ads from this context start muted.
    public static void prepareContext(Context context) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(true);
    }

    public static void showProUpgrade(Activity activity, pro_upgrade_type type) {
        Intent intent = new Intent(activity, ProfessionalVersionFeaturesActivity.class);
        intent.putExtra("pro_upgrade_type", type);
        activity.startActivity(intent);
    }

    public static boolean containsIgnoreCase(ArrayList<String> values, String value) {
        if (values != null) {
            for (String item : values) {
                if (equalsIgnoreCaseSafe(item, value)) return true;
            }
        }
        return false;
    }

    public static boolean equalsIgnoreCaseSafe(String first, String second) {
        return first != null && first.equalsIgnoreCase(second);
    }

    // A locale as the analytics events name it, e.g. "German (Austria)".
    public static String describeLocale(Locale locale) {
        return locale.getDisplayName(Locale.ENGLISH);
    }

    // Whether install and update reports are sent (nothing turns them on).
    public static boolean showPreviews;

    // The number the update check's version file gives on its second line.
    public static int defaultLimit2;

    public static void setStrikethrough(Activity activity, TextView view, boolean strike) {
        if (strike) view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // One line per third-party library and its licence.
    public static void loadLicenseList(Activity activity, LinearLayout list) {
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        for (String licence : activity.getResources().getStringArray(R.array.third_party_licences)) {
            TextView line = new TextView(activity);
            line.setText(licence);
            line.setPadding(padding, padding / 2, padding, padding / 2);
            list.addView(line);
        }
    }

    // The screen's area in pixels.
    public static double screenArea(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (double) metrics.widthPixels * metrics.heightPixels;
    }

    // A note widget's row as an image: the note's styled text in its font colour and size on a
    // clear ground (the widget shows the note colour behind it), the widget's width (300 dp while
    // unknown) and at least its height; reduced draws it at half size, deleted draws no text.
    public static Bitmap loadBitmap(Context context, TaskNotesDatabase.Note note, int widthPixel, int heightPixel, boolean deleted, boolean reduced) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = reduced ? 0.5f : 1f;
        int width = widthPixel > 0 ? widthPixel : (int) (300 * metrics.density);
        int padding = (int) (8 * metrics.density);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(note.fontColor != null ? note.fontColor : Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, note.archived != null ? note.archived : 14, metrics));
        CharSequence text = deleted || note.content == null ? "" : parseStyledText(note.content, note.lastEditor);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width - 2 * padding)).build();
        int height = Math.max(layout.getHeight() + 2 * padding, heightPixel);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.translate(padding, padding);
        layout.draw(canvas);
        return bitmap;
    }

    // Draws a note widget from its record: the row list (WidgetTextNoteListViewAdapterService),
    // the note colour at the record's transparency behind it, and a tap opening the note. A note
    // that no longer exists shows the deleted-note image. dirty marks the record changed for sync.
    public static void applyWidgetUpdate(Context context, TaskNotesDatabase.WidgetRecord record, TaskNotesDatabase.Note note, boolean dirty) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle options = manager.getAppWidgetOptions(record.widgetId);
        float density = context.getResources().getDisplayMetrics().density;
        float transparency = record.transparency != null ? record.transparency : 0f;
        Intent rows = new Intent(context, WidgetTextNoteListViewAdapterService.class);
        rows.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, record.widgetId);
        rows.putExtra("refresh_time", System.currentTimeMillis());
        rows.putExtra("Note_deleted_permanently", note == null);
        rows.putExtra("widthPixel", (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density));
        rows.putExtra("heightPixel", (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density));
        rows.putExtra("transparent", transparency > 0);
        rows.putExtra("transparency", transparency);
        int color = Color.WHITE;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);
        if (note != null) {
            rows.putExtra("tblNotesClicked_id", note.id);
            if (note.fontColor != null) rows.putExtra("tblNotesClicked_font_color", (int) note.fontColor);
            if (note.deleted != null) color = note.deleted;
            rows.putExtra("tblNotesClicked_note_color", color);
            if (note.archived != null) rows.putExtra("tblNotesClicked_font_size", (int) note.archived);
            if (note.deleted2 != null) rows.putExtra("tblNotesClicked_deleted", (int) note.deleted2);
            if (note.folderId != null) rows.putExtra("tblNotesClicked_locked", (int) note.folderId);
            if (note.checkedList != null) rows.putExtra("tblNotesClicked_checked_list", (int) note.checkedList);
            if (note.rating != null) rows.putExtra("tblNotesClicked_shopping_list", (int) note.rating);
            Intent open = new Intent(context, TaskNotesActivity.class);
            open.putExtra("id", (int) note.id);
            open.putExtra("OpenNote", "Widget");
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setPendingIntentTemplate(R.id.widgetListView, PendingIntent.getActivity(context, record.widgetId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
        // A new address each time, so the host makes a new row factory with these extras.
        rows.setData(Uri.parse(rows.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widgetListView, rows);
        views.setInt(R.id.widgetRoot, "setBackgroundColor", ColorUtils.setAlphaComponent(color, Math.round(255 * (1 - transparency))));
        manager.updateAppWidget(record.widgetId, views);
        manager.notifyAppWidgetViewDataChanged(record.widgetId, R.id.widgetListView);
        if (dirty) record.saveLocalUnsynced();
    }

    public static void updateWidget(Context context, int appWidgetId) {
        TaskNotesDatabase database = TaskNotesDatabase.getInstance();
        TaskNotesDatabase.WidgetRecord record = database.new WidgetRecord().getByWidgetId(appWidgetId);
        if (record != null) applyWidgetUpdate(context, record, database.new Note().getById(record.noteId), false);
    }

    // Redraws every note widget on the home screen.
    public static void refreshWidgets(Context context) {
        for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetTextNote.class))) {
            updateWidget(context, appWidgetId);
        }
    }

    // Links a widget pinned from the app to its note and draws it.
    public static void saveNoteRecord(int appWidgetId, int noteId) {
        TaskNotesDatabase database = TaskNotesDatabase.getInstance();
        TaskNotesDatabase.Note note = database.new Note().getById(noteId);
        TaskNotesDatabase.WidgetRecord record = database.new WidgetRecord();
        record.noteId = noteId;
        record.noteUid = note.groupUid;
        record.widgetId = appWidgetId;
        record.transparency = 0f;
        record.pushpinType = 0;
        record.widgetType = 0;
        record.id = (int) record.createLocal();
        applyWidgetUpdate(TaskNotesApplication.appContext, record, note, false);
    }

    // Asks the launcher to pin a note widget; once placed, WidgetPinnedBroadcastReceiver lets the
    // user pick its note.
    public static void requestPinTextNoteWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager.isRequestPinAppWidgetSupported()) {
            Intent pinned = new Intent(context, WidgetPinnedBroadcastReceiver.class);
            pinned.putExtra("CreateWidgetOnHomeScreen", true);
            manager.requestPinAppWidget(new ComponentName(context, WidgetTextNote.class), null,
                    PendingIntent.getBroadcast(context, 0, pinned, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
    }

    // The review-prompt counters that RepoActions updates in the background.
    public static ReviewPromptTracker reviewPromptTracker;

    // Styled preview text (SpannableString) per note id, shared by the list adapters.
    public static HashMap cache;

    // Drops the note caches; reopen also replaces the database helper so a restored file is read.
    public static void clearDatabase(boolean reopen) {
        cache = null;
        cache3 = new HashMap();
        if (reopen) {
            cachedItems = null;
            TaskNotesDatabase.getInstance().close();
            TaskNotesDatabase.createInstance();
        }
    }

    // The styled preview of each note that has short format spans, by note id.
    public static HashMap buildSpannableMap(List notes) {
        HashMap map = new HashMap();
        for (Object item : notes) {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) item;
            if (note.color != null && note.color == 1) {
                map.put(note.id, parseStyledText(note.location, note.imagePath));
            }
        }
        return map;
    }

    // Like buildSpannableMap, reusing the shared cache for every note not in changedIds.
    public static HashMap buildFilteredSpannableMap(List notes, List changedIds) {
        HashMap map = new HashMap();
        for (Object item : notes) {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) item;
            if (note.color != null && note.color == 1) {
                Object span = cache == null || (changedIds != null && changedIds.contains(note.id)) ? null : cache.get(note.id);
                map.put(note.id, span != null ? span : parseStyledText(note.location, note.imagePath));
            }
        }
        return map;
    }

    // A copy of the span map with the changed notes rebuilt from notes, or dropped when removed.
    public static HashMap applyNoteChange(ArrayList notes, HashMap map, List ids, LoadNotesHelper.NoteChangeType type) {
        HashMap result = map == null ? buildSpannableMap(notes) : new HashMap(map);
        boolean removed = type == LoadNotesHelper.NoteChangeType.Removed || type == LoadNotesHelper.NoteChangeType.Removed_Multiple;
        for (Object id : ids) {
            result.remove(id);
            if (removed) continue;
            for (Object item : notes) {
                TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) item;
                if (note.id.equals(id) && note.color != null && note.color == 1) {
                    result.put(note.id, parseStyledText(note.location, note.imagePath));
                }
            }
        }
        return result;
    }

    // Refreshes the shared span cache for a newly loaded list.
    public static void loadSpannedTitles(List notes) {
        cache = buildSpannableMap(notes);
    }

    // Created, updated and synced milliseconds, in that order, from the numbers in the text.
    public static TimestampRecord parseText(String text) {
        TimestampRecord record = new TimestampRecord();
        String[] numbers = text.trim().split("[^0-9]+");
        if (numbers.length > 0 && numbers[0].length() > 0) record.setCreatedAt(Long.parseLong(numbers[0]));
        if (numbers.length > 1) record.setUpdatedAt(Long.parseLong(numbers[1]));
        if (numbers.length > 2) record.setSyncedAt(Long.parseLong(numbers[2]));
        return record;
    }

    // The folder tree of the groups view: root folders (filterList), each root's sub-folders and
    // notes (settingMap, FolderContents) and each sub-folder's notes (valueMap). Notes of no known
    // folder go to the first root, the seeded folder of all notes. While searching, folders with
    // no matching note are left out unless their name matches.
    public static ImportedData buildFilteredData(ImportedData data, TaskNotesDatabase db, boolean searching, String text) {
        ImportedData result = new ImportedData();
        ArrayList roots = db.new GroupRow().getRootGroups(true);
        Collections.sort(roots, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                TaskNotesDatabase.GroupRow first = (TaskNotesDatabase.GroupRow) a, second = (TaskNotesDatabase.GroupRow) b;
                return first.id.equals(second.id) ? 0 : first.id.equals(lowestId(roots)) ? -1 : second.id.equals(lowestId(roots)) ? 1
                        : String.valueOf(first.groupName).compareToIgnoreCase(String.valueOf(second.groupName));
            }
        });
        HashMap<String, List> notesByFolder = new HashMap<>();
        HashMap<String, TaskNotesDatabase.GroupRow> rootOf = new HashMap<>();
        LinkedHashMap<TaskNotesDatabase.GroupRow, List> children = new LinkedHashMap<>();
        for (Object item : roots) {
            TaskNotesDatabase.GroupRow root = (TaskNotesDatabase.GroupRow) item;
            notesByFolder.put(root.uid, new ArrayList());
            List subFolders = includeSubGroups() ? db.new GroupRow().getChildGroups(root.uid, true) : new ArrayList();
            for (Object child : subFolders) {
                notesByFolder.put(((TaskNotesDatabase.GroupRow) child).uid, new ArrayList());
                rootOf.put(((TaskNotesDatabase.GroupRow) child).uid, root);
            }
            children.put(root, subFolders);
        }
        for (Object item : data.taskList) {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) item;
            List notes = note.groupUid2 == null ? null : notesByFolder.get(note.groupUid2);
            if (notes == null && !roots.isEmpty()) notes = notesByFolder.get(((TaskNotesDatabase.GroupRow) roots.get(0)).uid);
            if (notes != null) notes.add(note);
        }
        boolean filtered = searching && text != null && text.length() > 0;
        for (TaskNotesDatabase.GroupRow root : children.keySet()) {
            ArrayList subFolders = new ArrayList();
            for (Object item : children.get(root)) {
                TaskNotesDatabase.GroupRow child = (TaskNotesDatabase.GroupRow) item;
                List notes = notesByFolder.get(child.uid);
                if (filtered && notes.isEmpty() && !matchesName(child, text)) continue;
                subFolders.add(child);
                result.valueMap.put(child, notes);
            }
            List notes = notesByFolder.get(root.uid);
            if (filtered && notes.isEmpty() && subFolders.isEmpty() && !matchesName(root, text)) continue;
            result.filterList.add(root);
            result.settingMap.put(root, new FolderContents(subFolders, notes));
        }
        return result;
    }

    private static Integer lowestId(List folders) {
        Integer lowest = null;
        for (Object item : folders) {
            Integer id = ((TaskNotesDatabase.GroupRow) item).id;
            if (lowest == null || id < lowest) lowest = id;
        }
        return lowest;
    }

    private static boolean matchesName(TaskNotesDatabase.GroupRow folder, String text) {
        return folder.groupName != null && folder.groupName.toLowerCase().contains(text.toLowerCase());
    }

    // Theme-colour switches of the list views; nothing turns them on, so notes keep their own colours.
    public static boolean flagQ2, highlightMode, colorStripMode, showColorBand, useThemeColors, useThemeBackground;

    // Read by the archive screen's result handler; nothing turns it on.
    public static boolean analyticsEnabled;

    // Characters of a title on the cards and the alarm, and of a content preview (also the icons
    // per page of the icon picker, which must equal defaultTextSize).
    public static int pageSize = 40, thumbnailSize = 100;

    // Off-screen rows kept by the attachment strips inside the cards.
    public static int retryCount = 10;

    // The theme's text colour, for notes shown in the theme's colours.
    public static void setErrorTextColor(TextView view) {
        view.setTextColor(resolveThemeColor(view.getContext(), android.R.attr.textColorPrimary));
    }

    public static String ellipsize(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max).trim() + "\u2026";
    }

    // A rounded card background filled with fill and outlined with stroke (-1 is white).
    public static GradientDrawable createGradientDrawable(Integer fill, int stroke) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(8 * density);
        drawable.setColor(fill == null ? Color.WHITE : fill);
        drawable.setStroke(Math.max(1, (int) density), stroke);
        return drawable;
    }

    public static String lineSeparator() {
        return System.lineSeparator();
    }

    // The first max characters, spans kept.
    public static Spannable truncateSpannable(Spannable text, int max) {
        return text.length() <= max ? text : new SpannableString(text.subSequence(0, max));
    }

    // Every occurrence of from replaced by to, spans kept.
    public static Spannable replaceAllInSpannable(Spannable text, String from, String to) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int index = TextUtils.indexOf(builder, from, 0);
        while (index >= 0) {
            builder.replace(index, index + from.length(), to);
            index = TextUtils.indexOf(builder, from, index + to.length());
        }
        return builder;
    }

    // The short preview's spans as JSON (title) and whether it has any (state).
    public static SelectionState encodeSpans(Spannable text, int max) {
        SelectionState state = new SelectionState();
        state.title = toSpanJson(truncateSpannable(text, max));
        state.setState(hasSpanData(state.title));
        return state;
    }

    // The icon of a pinned note; one pin drawable serves every pin style.
    public static int getIconResource(int pinStyle, boolean large) {
        return R.drawable.bcsn_pinned_true;
    }

    public static void resetBackground(View view) {
        view.setBackground(null);
    }

    // A shopping item's cost: the amount times the quantity that starts its note ("2 l" is 2), or
    // the amount alone when the note starts with no number.
    public static double parseAmount(String amount, String note) {
        double value = Double.parseDouble(amount.trim());
        java.util.regex.Matcher quantity = java.util.regex.Pattern.compile("^\\s*(\\d+(?:[.,]\\d+)?)").matcher(note == null ? "" : note);
        if (quantity.find()) value *= Double.parseDouble(quantity.group(1).replace(',', '.'));
        return value;
    }

    // A time stamp, in UTC or in the device's zone.
    public static String formatDate(Date date, boolean utc) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // A date and time in the user's locale, empty for no date.
    public static String formatDate(Date date, Context context) {
        if (date == null) return "";
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
    }

    // The date shown on a note card, with the time in the device's 12/24 hour style.
    public static String formatNoteDate(Date date, Context context) {
        if (date == null) return "";
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static void forceShowMenuIcons(PopupMenu popup) {
        if (popup.getMenu() instanceof MenuBuilder) ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
    }

    // The word after a count of shopping items.
    public static String typeFile(int count, Context context) {
        return context.getString(count == 1 ? R.string.count_shopping_item : R.string.count_shopping_items);
    }

    public static float dipToPixels(Context context, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    // A dialog theme matching the app's light or dark mode, for the date and time pickers.
    public static Context getThemedContext(Activity activity) {
        return new ContextThemeWrapper(activity, darkMode ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    // Midnight at the start of the day (month counted from 0, as the date pickers do).
    public static Date createDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static Date createStartOfDay(int year, int month, int day) {
        return createDate(year, month, day);
    }

    public static Date createEndOfDay(int year, int month, int day) {
        return new Date(createDate(year, month, day + 1).getTime() - 1);
    }

    public static java.text.SimpleDateFormat createLongDateFormat() {
        return new java.text.SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    }

    public static void setBackgroundTint(EditText view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    // The index of the note with that id, -1 when absent.
    public static int indexOfItemById(ArrayList notes, int id) {
        for (int i = 0; i < notes.size(); i++) {
            if (((TaskNotesDatabase.Note) notes.get(i)).id == id) return i;
        }
        return -1;
    }

    public static void deleteNote(TaskNotesDatabase db, Activity activity, TaskNotesDatabase.Note note) {
        deleteNote(db, activity, note, true);
    }

    // Deletes a note for good: its reminders (alarms cancelled), its attachment rows and, with
    // deleteFiles, their files, its tag links and the note row.
    public static void deleteNote(TaskNotesDatabase db, Activity activity, TaskNotesDatabase.Note note, boolean deleteFiles) {
        for (TaskNotesDatabase.Reminder reminder : db.new Reminder().getByNoteId(note.id)) {
            ReminderHelper.cancelAlarm(activity, reminder.id);
            db.new Reminder().deleteById(reminder.id);
        }
        for (Object item : db.new AttachmentRecord().listByNote(note.id)) {
            TaskNotesDatabase.AttachmentRecord attachment = (TaskNotesDatabase.AttachmentRecord) item;
            if (deleteFiles && attachment.attachmentUriFull != null && attachment.attachmentUriFull.length() > 0) {
                deleteUri(activity, Uri.parse(attachment.attachmentUriFull));
            }
            db.new AttachmentRecord().deleteById(attachment.attachmentId);
        }
        if (note.groupUid != null) db.new NoteTag().markDeletedByNoteUid(note.groupUid);
        db.new Note().deleteNote(note.id);
        if (cache3 != null) cache3.remove(note.id);
    }

    // ----- main screen (TaskNotesActivity) -----

    // Request codes of the screens the main screen starts; the literal codes it also uses
    // (3, 5, 7, 8, 22, 26, 29, 42, 50, 55, 56, 73, 75, 76, 81, 89, 90, 91 ...) stay below 100.
    public static final int modeDouble = 101;
          // an existing note opened in the editor
    public static final int newNoteRequestCode = 102;
  // a new note made in the editor
    public static final int typeVideo = 103;
           // password unlock at start
    public static final int checkedListCode = 104;
     // PIN unlock at start
    public static final int itemsPerPage = 105;
        // pattern unlock at start
    public static final int noteColorCode = 106;
       // a note opened at start ("OpenNote" launch)
    public static final int lockedCode = 107;
          // backup and restore screen
    public static final int modeSix = 108;
             // trash
    public static final int statusDeleted = 109;
       // archive
    public static final int fontSizeCode = 110;
        // locked notes
    public static final int shoppingListCode = 111;
    // a screen whose result is not used
    public static final int defaultLimit = 112;
        // a screen whose result is not used
    public static final int columnCount = 113;
         // a folder picked to save the note as text in

    // Set while the calendar tab shows; the list then reloads for the picked day only.
    public static boolean dirty;

    // The day picked on the calendar tab.
    public static java.time.LocalDate cachedDate;

    // False for the SmallTiles, Tiles and Full views (their cards lay out differently).
    public static boolean ready = true;

    // View dialog switches.
    public static boolean useSystemFont, showWidgetTitle, showNotePreview = true, showNoteDate = true;

    // Card previews need rebuilding (the system-font switch changed).
    public static boolean exportEnabled;

    // Reload the list on resume (a purchase changed what shows).
    public static boolean forceRefresh;

    // The version code last reported.
    public static String lastSearchText;

    // The folder name ShoppingSummaryActivity hands back for a new shopping note.
    public static String selectedFolder;

    // The speech language was changed on the speech settings tab.
    public static boolean isArchiveView;

    // An editor that returned without OK still changed the note with this id.
    public static boolean pendingNoteUpdate;

    public static int noIndex = -1;

    // How long the undo bar stays, and the longest shared text that becomes a note.
    public static final int timeoutMillis = 5000;

    public static final int maxImageBytes = 100000;

    // What the import picker offers.
    public static final String[] supportedMimeTypes = {"text/plain"};

    // The installed package (install time for the install/update report), and the night mode
    // bits of the configuration last applied.
    public static android.content.pm.PackageInfo appState;

    public static int displayState;

    // The folder a note made from a folder's menu goes into.
    public static TaskNotesDatabase.GroupRow newNoteFolder;

    public static ArrayList<Integer> toIdList(int id) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }

    public static ArrayList<Integer> toIdListFromNotes(List notes) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (notes != null) {
            for (Object note : notes) {
                ids.add(((TaskNotesDatabase.Note) note).id);
            }
        }
        return ids;
    }

    public static void resetPendingState() {
        pendingNoteUpdate = false;
        noIndex = -1;
    }

    public static void setDefaultPriority(TaskNotesDatabase.GroupRow folder) {
        newNoteFolder = folder;
    }

    // A new empty note for a reminder of its own, in newNoteFolder when one was set; its id.
    public static int scheduleNoteAlarm(android.app.Activity activity) {
        TaskNotesDatabase.Note note = TaskNotesDatabase.getInstance().new Note();
        applyNewNoteDefaults(note, currentSettings);
        note.createdOn = getUtcNow();
        note.modifiedOn = note.createdOn;
        note.checkedList = 0;
        note.rating = 0;
        note.groupId2 = newNoteFolder != null ? newNoteFolder.id : 0;
        note.groupUid2 = newNoteFolder != null ? newNoteFolder.uid : null;
        newNoteFolder = null;
        return (int) note.create();
    }

    public static TaskNotesDatabase.Note sanitizeNote(TaskNotesDatabase.Note note) {
        // The stored row with the given note's fields (the unlock screen decrypts them in memory).
        TaskNotesDatabase.Note copy = TaskNotesDatabase.getInstance().new Note().getById(note.id);
        copy.copyFrom(note);
        return copy;
    }

    public static TaskNotesDatabase.GroupRow findFolderByName(List folders, String uid) {
        for (Object folder : folders) {
            if (uid != null && uid.equals(((TaskNotesDatabase.GroupRow) folder).uid)) {
                return (TaskNotesDatabase.GroupRow) folder;
            }
        }
        return null;
    }

    // The multi-note twins of NoteUpdateSyncListener's single-note changes.
    public static void setAllText(ArrayList notes, String font) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.font = font; n.updateSyncedTimestamp(); }
    }

    public static void setAllColor(ArrayList notes, int value) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.archived = value; n.updateSyncedTimestamp(); }
    }

    public static void setAllLevel(ArrayList notes, int value) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.noteIcon = value; n.updateSyncedTimestamp(); }
    }

    public static void setAllFlag(ArrayList notes, int value) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.deleted = value; n.updateSyncedTimestamp(); }
    }

    public static void setAllPriority(ArrayList notes, int value) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.fontColor = value; n.updateSyncedTimestamp(); }
    }

    public static void setAllSchedule(ArrayList notes, int groupId, String groupUid) {
        for (Object o : notes) { TaskNotesDatabase.Note n = (TaskNotesDatabase.Note) o; n.groupId2 = groupId; n.groupUid2 = groupUid; n.updateSyncedTimestamp(); }
    }

    // New folder: at the top level, or inside the given folder (one level of sub folders).
    public static void showCategoryDialog(androidx.appcompat.app.AppCompatActivity activity, TaskNotesDatabase.GroupRow current, SimpleCallback callback) {
        final dialog.TaskDialog folderDialog = new dialog.TaskDialog(activity);
        folderDialog.setContentView(R.layout.dialog_category_edit_one);
        ((android.widget.TextView) folderDialog.findViewById(R.id.topic_text)).setText(activity.getString(R.string.folder_hint));
        final android.widget.EditText nameInput = folderDialog.findViewById(R.id.group_input);
        folderDialog.findViewById(R.id.close_button).setOnClickListener(v -> folderDialog.dismiss());
        folderDialog.findViewById(R.id.save_button).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (name.length() == 0) {
                showAlertDialog(activity, activity.getString(R.string.warning_text), activity.getString(R.string.empty_folder));
                return;
            }
            TaskNotesDatabase.GroupRow folder = TaskNotesDatabase.getInstance().new GroupRow();
            String parentUid = current == null ? null : (current.groupLevel != null && current.groupLevel == 1 ? current.parentGroupUid : current.uid);
            ArrayList siblings = parentUid == null ? folder.getRootGroups(true) : folder.getChildGroups(parentUid, true);
            for (Object sibling : siblings) {
                String siblingName = ((TaskNotesDatabase.GroupRow) sibling).groupName;
                if (siblingName != null && siblingName.trim().equalsIgnoreCase(name)) {
                    showAlertDialog(activity, activity.getString(R.string.warning_text), activity.getString(R.string.already_exists_text) + "\n" + siblingName);
                    return;
                }
            }
            folder.groupName = name;
            folder.groupLevel = parentUid == null ? 0 : 1;
            folder.parentGroupUid = parentUid;
            folder.isExpanded = 1;
            folder.isVisible = 1;
            folder.groupOrder = 0;
            folder.groupColor = current == null ? 0 : current.groupColor;
            folder.insertNew();
            folderDialog.dismiss();
            if (callback != null) {
                callback.onCompleted();
            }
        });
        folderDialog.show();
    }

    // A launcher shortcut that opens the note through the main screen's "OpenNote" launch.
    public static void createNoteShortcut(android.app.Activity activity, TaskNotesDatabase.Note note) {
        android.content.Intent open = new android.content.Intent(activity, TaskNotesActivity.class);
        open.setAction(android.content.Intent.ACTION_VIEW);
        open.putExtra("id", (int) note.id);
        open.putExtra("OpenNote", "");
        String label = note.title != null && note.title.trim().length() > 0 ? note.title.trim() : activity.getString(R.string.note);
        androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(activity, "note_" + note.id)
                .setShortLabel(label)
                .setIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
                .setIntent(open)
                .build();
        androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }

    // An archived or deleted note's shortcut stops opening it.
    public static void addShortcut(android.app.Activity activity, TaskNotesDatabase.Note note) {
        if (android.os.Build.VERSION.SDK_INT >= 25) {
            android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
            if (shortcuts != null) {
                shortcuts.disableShortcuts(java.util.Collections.singletonList("note_" + note.id));
            }
        }
    }

    // A text-note widget for this note, pinned on the home screen (WidgetPinnedBroadcastReceiver links them).
    public static void showWidgetTitle(android.app.Activity activity, Integer noteId) {
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(activity);
        if (android.os.Build.VERSION.SDK_INT >= 26 && widgets.isRequestPinAppWidgetSupported()) {
            android.content.Intent pinned = new android.content.Intent(activity, WidgetPinnedBroadcastReceiver.class);
            pinned.putExtra("CreateWidgetOnHomeScreen", "");
            pinned.putExtra("noteId", (int) noteId);
            android.app.PendingIntent callback = android.app.PendingIntent.getBroadcast(activity, noteId, pinned,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE);
            widgets.requestPinAppWidget(new android.content.ComponentName(activity, WidgetTextNote.class), null, callback);
        }
    }

    public static String makeSafeFileName(TaskNotesDatabase.Note note) {
        String name = note.title == null ? "" : note.title.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        if (name.length() > 60) {
            name = name.substring(0, 60);
        }
        return name.length() == 0 ? "Note_" + note.id : name;
    }

    public static String noteCountLabel(int count, Context context) {
        return context.getString(count == 1 ? R.string.count_item : R.string.count_items);
    }

    // A view's natural height, in dp.
    public static int measureHeightDp(android.view.View view, Context context) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        return Math.round(view.getMeasuredHeight() / context.getResources().getDisplayMetrics().density);
    }

    // Text in pieces of at most max characters, cut after a space or line end where one falls in the piece.
    public static ArrayList splitText(String text, int max) {
        ArrayList<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + max);
            if (end < text.length()) {
                int cut = Math.max(text.lastIndexOf(' ', end - 1), text.lastIndexOf('\n', end - 1));
                if (cut >= start) {
                    end = cut + 1;
                }
            }
            chunks.add(text.substring(start, end));
            start = end;
        }
        return chunks;
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    // Free users browse the calendar from last month to next month.
    public static boolean isWithinMonthRange(java.time.LocalDate date) {
        java.time.YearMonth now = java.time.YearMonth.now();
        java.time.YearMonth month = java.time.YearMonth.from(date);
        return !month.isBefore(now.minusMonths(1)) && !month.isAfter(now.plusMonths(1));
    }

    public static android.content.pm.PackageInfo loadAppState(Context context) throws android.content.pm.PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int readDisplayState(Context context) {
        return context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    }

    private static void startChooser(android.app.Activity activity, android.content.Intent send) {
        try {
            activity.startActivity(android.content.Intent.createChooser(send, null));
        } catch (android.content.ActivityNotFoundException ex) {
            handleException(ex);
        }
    }

    public static void shareNote(TaskNotesDatabase.Note note, String text, android.app.Activity activity) {
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, note.title);
        send.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startChooser(activity, send);
    }

    public static void emailNote(TaskNotesDatabase.Note note, String text, String subject, android.app.Activity activity) {
        android.content.Intent mail = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startChooser(activity, mail);
    }

    // The notes one after another, each as its title, a blank line and its text.
    public static void shareNotes(ArrayList notes, android.app.Activity activity) {
        StringBuilder text = new StringBuilder();
        for (Object o : notes) {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) o;
            if (text.length() > 0) text.append("\n\n");
            if (note.title != null && note.title.trim().length() > 0) text.append(note.title.trim()).append("\n\n");
            text.append(note.content == null ? "" : note.content);
        }
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
        startChooser(activity, send);
    }

    public static void shareApp(android.app.Activity activity) {
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        startChooser(activity, send);
    }

    public static void openPlayStore(android.app.Activity activity) {
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (android.content.ActivityNotFoundException ex) {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    // An export file under the cache's export folder, handed to the app the user picks.
    private static void shareExportFile(android.app.Activity activity, java.io.File file, String mimeType) {
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, "com.norvezo.tasknotes.fileprovider", file);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(activity, send);
    }

    private static java.io.File exportFile(Context context, String name) {
        java.io.File folder = new java.io.File(context.getCacheDir(), "export");
        folder.mkdirs();
        return new java.io.File(folder, name);
    }

    // The note's title and text drawn on a white page, saved as PNG and shared.
    public static void exportNoteAsImage(Context context, android.app.Activity activity, TaskNotesDatabase.Note note, TaskNotesDatabase database) {
        try {
            int width = 1080, margin = 48;
            android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(40);
            String text = (note.title != null && note.title.trim().length() > 0 ? note.title.trim() + "\n\n" : "") + (note.content == null ? "" : note.content);
            android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 2 * margin).build();
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, layout.getHeight() + 2 * margin, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            canvas.drawColor(android.graphics.Color.WHITE);
            canvas.translate(margin, margin);
            layout.draw(canvas);
            java.io.File file = exportFile(context, makeSafeFileName(note) + ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            shareExportFile(activity, file, "image/png");
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    private static String csvField(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
    }

    // The notes as CSV (title, text, created, modified), saved and shared.
    public static void exportItems(Context context, android.app.Activity activity, ArrayList notes, TaskNotesDatabase database) {
        try {
            StringBuilder csv = new StringBuilder("title,content,created,modified\r\n");
            for (Object o : notes) {
                TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) o;
                csv.append(csvField(note.title)).append(',').append(csvField(note.content)).append(',')
                        .append(csvField(note.createdOn == null ? "" : formatDate(note.createdOn, context))).append(',')
                        .append(csvField(note.modifiedOn == null ? "" : formatDate(note.modifiedOn, context))).append("\r\n");
            }
            java.io.File file = exportFile(context, context.getString(R.string.app_name) + ".csv");
            try (java.io.OutputStreamWriter out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
                out.write(csv.toString());
            }
            shareExportFile(activity, file, "text/csv");
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    // A new note's fields as the editor starts it: empty text, the settings' default colour, font, size,
    // icon and attachment layout, and every flag off (not deleted, archived, locked, pinned).
    public static void applyNewNoteDefaults(TaskNotesDatabase.Note note, TaskNotesDatabase.Settings2 settings) {
        note.title = "";
        note.content = "";
        note.lastEditor = "";
        note.deleted = settings.defaultNoteColor != null ? settings.defaultNoteColor : android.graphics.Color.WHITE;
        note.fontColor = settings.defaultFontColor != null ? settings.defaultFontColor : android.graphics.Color.BLACK;
        note.font = settings.defaultFont != null ? settings.defaultFont : "";
        note.archived = settings.defaultFontSize != null && settings.defaultFontSize > 0 ? settings.defaultFontSize : 18;
        note.noteIcon = settings.defaultNoteIcon;
        note.attachmentsOnTop = settings.defaultAttachmentsOnTop;
        note.attachmentsShowMax = settings.defaultAttachmentsShowMax;
        note.attachmentsLinear = settings.defaultAttachmentsLinear;
        note.pinnedOrder = settings.defaultMultiplyUnitAndCost;
        note.deleted2 = 0;
        note.archived2 = 0;
        note.folderId = 0;
        note.favorite = 0;
        note.fontSize = 0;
        note.alarmId = 0;
        note.displayMode = 0;
        note.collapsed = 0;
        note.noteLength = 0;
        note.locked = 0;
        note.groupId = 0;
        note.customSortOrder = -1;
        note.hasFormatSpans = -1;
        note.categoryId = -1;
        note.reminderTime = -1L;
    }
}
