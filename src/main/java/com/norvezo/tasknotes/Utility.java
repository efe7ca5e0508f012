package com.norvezo.tasknotes;

import android.content.Context;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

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
}
