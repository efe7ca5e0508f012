package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.ViewCompat;

import gardelor.FolderContents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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
}
