package com.norvezo.tasknotes;

import android.content.Context;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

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

    // ----- main screen (TaskNotesActivity) -----

    // Request codes of the screens the main screen starts; the literal codes it also uses
    // (3, 5, 7, 8, 22, 26, 29, 42, 50, 55, 56, 73, 75, 76, 81, 89, 90, 91 ...) stay below 100.
    public static final int modeDouble = 101;          // an existing note opened in the editor
    public static final int newNoteRequestCode = 102;  // a new note made in the editor
    public static final int typeVideo = 103;           // password unlock at start
    public static final int checkedListCode = 104;     // PIN unlock at start
    public static final int itemsPerPage = 105;        // pattern unlock at start
    public static final int noteColorCode = 106;       // a note opened at start ("OpenNote" launch)
    public static final int lockedCode = 107;          // backup and restore screen
    public static final int modeSix = 108;             // trash
    public static final int statusDeleted = 109;       // archive
    public static final int fontSizeCode = 110;        // locked notes
    public static final int shoppingListCode = 111;    // a screen whose result is not used
    public static final int defaultLimit = 112;        // a screen whose result is not used
    public static final int columnCount = 113;         // a folder picked to save the note as text in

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
        note.title = "";
        note.content = "";
        note.createdOn = getUtcNow();
        note.modifiedOn = note.createdOn;
        note.deleted = 0;
        note.archived = 0;
        note.locked = 0;
        note.checkedList = 0;
        note.folderId = 0;
        note.favorite = 0;
        if (newNoteFolder != null) {
            note.groupId2 = newNoteFolder.id;
            note.groupUid2 = newNoteFolder.uid;
        }
        newNoteFolder = null;
        return (int) note.create();
    }

    public static TaskNotesDatabase.Note sanitizeNote(TaskNotesDatabase.Note note) {
        return TaskNotesDatabase.getInstance().new Note().getById(note.id);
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
}
