package com.norvezo.tasknotes;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.ColorUtils;

import com.applovin.sdk.AppLovinSdk;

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
}
