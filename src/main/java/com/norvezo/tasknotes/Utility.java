package com.norvezo.tasknotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.Calendar;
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

    // Icon map by index (IconEntry), decoded icon images, and the fonts by name (FontOption).
    public static LinkedHashMap cache2;
    public static ArrayList lookupList;
    public static LinkedHashMap<String, FontOption> cachedEntries;
    // Icons per page of the icon dialog; its one page holds every icon.
    public static int defaultTextSize = 100;
    // Request codes: pattern set again from the security screen, alarm and notification sound pickers.
    public static int fontColorCode = 120, requestCodeAlarmSound = 121, requestCodeNotificationSound = 122;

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
}
