package com.norvezo.tasknotes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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
}
