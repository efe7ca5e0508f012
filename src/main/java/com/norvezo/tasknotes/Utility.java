package com.norvezo.tasknotes;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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

    // The note open in the editor; its checklists read its order flag (revision 1: free order).
    public static TaskNotesDatabase.Note currentNote;
    // Turned over by each checklist sort.
    public static boolean debugLogging;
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
}
