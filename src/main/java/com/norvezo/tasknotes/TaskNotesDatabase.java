package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.core.util.Pair;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import com.google.common.primitives.Ints;

import app.sync.model.DateRecord;
import app.sync.model.NoteRecord;
import app.sync.model.SyncRecord;
import app.sync.tracking.SyncTracker;
import calendar.DayEvents;
import stats.NoteCounts;
import sync.TaskSyncState;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Opens the notes database through SQLiteOpenHelper at schema version 74. The static fields are
 * shared by every instance, so the currency symbol and the downgrade flag outlive any single
 * helper object. The row classes nested below are inner (non-static), so each one reads and
 * writes through the helper instance that created it.
 */
public class TaskNotesDatabase extends SQLiteOpenHelper {
    
    /**
     * Read by isDowngraded and written only by setDowngraded. onDowngrade only ever sets it to
     * true, so once set it stays true for the rest of the process.
     */
    private static boolean initialized = false;
    /**
     * Holds the currency symbol written into tblSettings.currency_symbol. It starts as "$" and is
     * replaced in onCreate. If that lookup fails, the last value stays, which is "$" when no
     * earlier onCreate succeeded.
     */
    private static String separator = "$";
    /**
     * Columns of tblSettings that only the general settings screen uses, added in version 74.
     * onCreate appends them to the table and the version 74 upgrade step adds them one by one.
     */
    private static final String[] GENERAL_SETTINGS_COLUMNS = {
            "show_word_count INTEGER DEFAULT 1",
            "auto_link INTEGER DEFAULT 1",
            "spell_check INTEGER DEFAULT 1",
            "auto_capitalize INTEGER DEFAULT 1",
            "rich_text INTEGER DEFAULT 1",
            "color_widgets INTEGER DEFAULT 1",
            "confirm_delete INTEGER DEFAULT 1",
            "widget_show_date INTEGER DEFAULT 1",
            "widget_show_buttons INTEGER DEFAULT 1",
            "widget_show_count INTEGER DEFAULT 1",
            "widget_transparent INTEGER DEFAULT 0",
            "notify_enabled INTEGER DEFAULT 1",
            "notify_muted INTEGER DEFAULT 0",
            "backup_reminder INTEGER DEFAULT 1",
            "manual_save INTEGER DEFAULT 0",
            "sort_pinned_first INTEGER DEFAULT 1",
            "show_date INTEGER DEFAULT 1",
            "show_time INTEGER DEFAULT 1",
            "show_preview INTEGER DEFAULT 1",
            "show_category INTEGER DEFAULT 1",
            "expanded_view INTEGER DEFAULT 1",
            "swipe_actions INTEGER DEFAULT 1",
            "sound INTEGER DEFAULT 1",
            "show_on_lock_screen INTEGER DEFAULT 1",
            "display_name TEXT DEFAULT 'Task Notes'"};
    /**
     * Backs getInstance and createInstance.
     */
    private static TaskNotesDatabase cachedInstance;
    /**
     * Written only by createSyncInstance. getInstance never returns it.
     */
    private static TaskNotesDatabase instance;
    
    // Creating Instance
    public synchronized static TaskNotesDatabase createInstance() {
        // Always builds a new helper and replaces the cached one, so later getInstance calls
        // return this object. The previous helper is not closed here. This locks on the class like
        // getInstance, so the swap cannot interleave with a lazy creation.
        TaskNotesDatabase obj = null;
        // Relies on TaskNotesApplication.appContext being set before the first call.
        obj = new TaskNotesDatabase(TaskNotesApplication.appContext);
        TaskNotesDatabase.cachedInstance = obj;
        return obj;
    }
    
    /**
     * Builds a new helper on the sync database file on every call. The result goes into instance,
     * not cachedInstance, so getInstance is unaffected.
     */
    public static synchronized TaskNotesDatabase createSyncInstance() {
        TaskNotesDatabase obj = null;
        obj = new TaskNotesDatabase(TaskNotesApplication.appContext, true);
        instance = obj;
        return obj;
    }
    
    // Getting Instance
    public synchronized static TaskNotesDatabase getInstance() {
        // Creates lazily under the class lock, so concurrent first callers share one helper
        // instead of getting two.
        TaskNotesDatabase obj = TaskNotesDatabase.cachedInstance;
        
        if (obj == null) {
            obj = new TaskNotesDatabase(TaskNotesApplication.appContext);
            cachedInstance = obj;
        }
        
        return obj;
    }
    
    /**
     * The boolean only selects this overload. Its value is ignored, and the file is always the
     * sync database.
     */
    private TaskNotesDatabase(Context context, boolean x) {
        // Version 74 must match the db_version value that onCreate writes into tblSettings.
        // Opening a file whose stored version is above 74 goes to onDowngrade.
        super(context, TaskNotesDatabase.getSyncDatabaseName(), null, 74);
    }
    
    /**
     * onDowngrade compares getDatabaseName() against this name, so renaming it changes which
     * branch a file takes.
     */
    public static String getLocalDatabaseName() {
        return "TaskNotesDB.db";
    }
    
    /**
     * onDowngrade compares getDatabaseName() against this name to decide whether to set the
     * downgrade flag and close the file.
     */
    public static String getSyncDatabaseName() {
        return "TaskNotes.Sync";
    }
    
    
    /**
     * True only after onDowngrade has run for the sync database in this process.
     */
    public static boolean isDowngraded() {
        return initialized;
    }
    
    private static void setDowngraded(boolean value) {
        initialized = value;
    }
    
    
    // Creating tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // One try covers every statement, and the catch does not rethrow. A failing statement
        // skips all that follow it. SQLiteOpenHelper still records version 74 and commits, so
        // onCreate does not run again for this file.
        try {
            
            // All Groups item string
            String strAllGroups = "All";
            // Falls back to "All" if the label call throws. A null label also falls back, because
            // trim() on null throws NullPointerException.
            try {
                strAllGroups = Utility.getAllLabel().trim();
            } catch (Exception exp) {
            }
            
            // Creating tblNotes
            String sqlCreate = "create table tblNotes " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "title text, " +
                    "note text, " +
                    "createdOn integer, " +
                    "updatedOn integer, " +
                    "note_color int, " +
                    "word_count integer, " +
                    "font text, " +
                    "font_size integer, " +
                    "font_color int, " +
                    "note_length integer, " +
                    "note_icon integer, " +
                    "line_count integer, " +
                    "group_id integer, " +
                    "checked_list integer, " +
                    "reminder_state integer, " +
                    "deleted integer, " +
                    "archived integer, " +
                    "shopping_list integer, " +
                    "locked integer, " +
                    "locked_with_common_password integer, " +
                    "lock_password text, " +
                    "note_spans_json text, " +
                    "title_locked integer, " +
                    "lock_password_salt text, " +
                    "pinned integer, " +
                    "pinned_date_time integer, " +
                    "attachments_on_top integer DEFAULT 1, " +
                    "attachments_show_max integer DEFAULT 0, " +
                    "attachments_linear integer DEFAULT 1, " +
                    "collapsed integer DEFAULT 0, " +
                    "title_short text, " +
                    "note_short text, " +
                    "note_spans_json_short text, " +
                    "has_format_spans integer DEFAULT -1, " +
                    "has_short_format_spans integer DEFAULT -1, " +
                    "custom_sort_order integer DEFAULT -1, " +
                    "show_thumbnail INTEGER DEFAULT -1, " +
                    "thumbnail_uri_full TEXT, " +
                    "thumbnail_date_modified INTEGER DEFAULT -1, " +
                    "attachment_count INTEGER DEFAULT -1, " +
                    "thumbnail_attachment_id INTEGER DEFAULT -1, " +
                    "multiply_unit_and_cost INTEGER DEFAULT -1, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "group_uid TEXT, " +
                    "parent_folder_uid_updated_utc INTEGER, " +
                    "created_by_sync_utc INTEGER)";
            
            // These column defaults apply only to inserts that leave the column out.
            db.execSQL(sqlCreate);
            
            
            // No foreign keys are declared, so SQLite checks neither note_id nor note_uid against
            // tblNotes.
            sqlCreate = "create table tblAttachment " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "note_id integer, " +
                    "file_device_id integer, " +
                    "attached_on integer, " +
                    "attachment_size integer, " +
                    "attachment_uri text, " +
                    "attachment_uri_full text, " +
                    "attachment_name text, " +
                    "attachment_location text, " +
                    "remarks text, " +
                    "attachment_type integer, " +
                    "attachment_available integer, " +
                    "latitude REAL, " +
                    "longitude REAL, " +
                    "has_altitude INTEGER, " +
                    "altitude REAL, " +
                    "has_accuracy INTEGER, " +
                    "accuracy REAL, " +
                    "has_speed INTEGER, " +
                    "speed REAL, " +
                    "location_address TEXT, " +
                    "duration integer, " +
                    "mimetype TEXT, " +
                    "sort_order INTEGER DEFAULT 0, " +
                    "upload_pending INTEGER DEFAULT 0, " +
                    "download_pending INTEGER DEFAULT 0, " +
                    "uid TEXT, " +
                    "attachment_uri_uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "note_uid TEXT, " +
                    "upload_error_flag INTEGER DEFAULT -1, " +
                    "file_last_updated_utc INTEGER, " +
                    "created_by_sync_utc INTEGER, " +
                    "file_uri_generated INTEGER DEFAULT 0)";
            db.execSQL(sqlCreate);
            
            
            // As with attachments, note_id and note_uid are not checked against tblNotes.
            sqlCreate = "create table tblWidget " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "note_id integer, " +
                    "widget_id integer, " +
                    "widget_type INTEGER DEFAULT 0, " +
                    "pushpin_type INTEGER DEFAULT 0, " +
                    "transparency REAL DEFAULT 0, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "note_uid TEXT)";
            
            db.execSQL(sqlCreate);
            
            
            // Creating tblSettings
            sqlCreate =
                    "create table tblSettings " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "sort_setting text, " +
                    "sort_desc integer, " +
                    "view_setting text, " +
                    "theme_color text, " +
                    "use_password int, " +
                    "password text, " +
                    "password_salt text, " +
                    "reset_question text, " +
                    "reset_answer text, " +
                    
                    "use_pattern_lock int, " +
                    "lock_pattern text, " +
                    "lock_pattern_salt text, " +
                    "default_note_color integer, " +
                    "default_font text, " +
                    "default_font_size integer, " +
                    "default_font_color integer, " +
                    "default_note_icon integer, " +
                    "auto_backup_on_exit integer, " +
                    "auto_backup_do_not_ask_again integer, " +
                    "app_update_check_on_start integer, " +
                    "app_update_do_not_ask_again integer, " +
                    "speech_recognition_language text, " +
                    "speech_recognition_language_display text, " +
                    "alarm_sound text, " +
                    "notification_sound text, " +
                    "notification_vibrate integer, " +
                    "hide_keyboard_on_scroll integer, " +
                    "encrypt_backup_files integer, " +
                    "show_lines_on_notepad integer, " +
                    "speech_prompt_do_not_ask_again integer, " +
                    "use_gradient_background integer, " +
                    "theme_id integer, " +
                    "alarm_timeout_seconds integer, " +
                    "alarm_tts_enabled integer, " +
                    "alarm_tts_repeat_count integer, " +
                    "alarm_snooze_minutes integer, " +
                    "currency_symbol text, " +
                    "dont_rearrange_list_items integer, " +
                    "common_lock_password_set integer, " +
                    "common_lock_password text, " +
                    "common_lock_password_salt text, " +
                    "latest_app_version integer, " +
                    "theme_mode integer, " +
                    "add_list_items_to_top integer, " +
                    "use_fingerprint_lock integer, " +
                    "use_pin integer, " +
                    "pin text, " +
                    "pin_salt text, " +
                    "confirm_pin_to_top integer DEFAULT 1, " +
                    "confirm_unpin_to_top integer DEFAULT 1, " +
                    "default_attachments_on_top integer DEFAULT 1, " +
                    "default_attachments_show_max integer DEFAULT 0, " +
                    "default_attachments_linear integer DEFAULT 0, " +
                    "hide_attachments_on_keyboard_shown integer DEFAULT 0, " +
                    "use_24_hours_format integer DEFAULT 0, " +
                    "show_spectrum_visualizers integer DEFAULT 1, " +
                    "show_widget_icon integer DEFAULT 1, " +
                    "show_widget_title integer DEFAULT 1, " +
                    "show_widget_update_time integer DEFAULT 1, " +
                    "show_widget_app_logo_and_name integer DEFAULT 1, " +
                    "show_widget_settings_icon integer DEFAULT 1, " +
                    "show_widget_pin integer DEFAULT 1, " +
                    "show_widget_border integer DEFAULT 0, " +
                    "reminders_upgraded integer DEFAULT 0, " +
                    "recent_colors_csv text, " +
                    "show_big_icons integer DEFAULT 0, " +
                    "multilingual_shown integer DEFAULT 0, " +
                    "speech_recognition_language_code text, " +
                    
                    "editor_background_image_url text, " +
                    "random_note_background_color integer DEFAULT 1, " +
                    "random_background_index INTEGER DEFAULT 0, " +
                    "hide_note_icon INTEGER DEFAULT 0, " +
                    "show_date_on_title INTEGER DEFAULT 0, " +
                    "tts_rate REAL DEFAULT 1, " +
                    "pushpin_type INTEGER DEFAULT 1, " +
                    "use_speech_templates INTEGER DEFAULT 1, " +
                    "default_multiply_unit_and_cost INTEGER DEFAULT 0, " +
                    "show_editor_toolbar INTEGER DEFAULT 1, " +
                    "sort_folder_names INTEGER DEFAULT 1, " +
                    "uids_added INTEGER DEFAULT -1, " +
                    "db_version INTEGER DEFAULT -1, " +
                    "app_version INTEGER DEFAULT -1, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "disable_synced_alarms INTEGER DEFAULT 1, " +
                    "sync_settings INTEGER DEFAULT 0, " +
                    "sync_attachments INTEGER DEFAULT 1, " +
                    "show_tags INTEGER DEFAULT 1, " +
                    "auto_sync INTEGER DEFAULT 0, " +
                    "show_lines_on_list INTEGER DEFAULT 1, " +
                    "fixed_header INTEGER DEFAULT 1, " +
                    "fixed_footer INTEGER DEFAULT 1, " +
                    " input_box_on_top INTEGER DEFAULT 1, " +
                    "empty_json_removed INTEGER DEFAULT 0, " +
                    "group_uids_generated INTEGER DEFAULT 0, " +
                    "sync_global_id TEXT DEFAULT '', " +
                    TextUtils.join(", ", GENERAL_SETTINGS_COLUMNS) + ")";
            
            // Columns without a DEFAULT stay NULL unless the seed insert below names them.
            // password, password_salt, reset_question, reset_answer, lock_pattern,
            // lock_pattern_salt, common_lock_password and common_lock_password_salt are all left
            // out of it.
            db.execSQL(sqlCreate);
            
            
            // Creating tblGroups
            sqlCreate = "create table tblGroups " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "group_name text, " +
                    "is_expanded integer, " +
                    "is_visible integer, " +
                    "group_order integer, " +
                    "group_id integer DEFAULT 0, " +
                    "group_color integer DEFAULT -69749, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "parent_group_uid TEXT DEFAULT '', " +
                    "group_level INTEGER DEFAULT 0, " +
                    "parent_folder_uid_updated_utc INTEGER)";
            
            
            // The group_color default -69749 is the same literal used by the tblCategory and
            // tblTag defaults and by the seed group row.
            db.execSQL(sqlCreate);
            
            
            // Creating tblReminders
            sqlCreate = "create table tblReminders(id integer primary key AUTOINCREMENT, " +
                    "note_id integer, " +
                    "date_time integer, " +
                    "repeat_on text, " +
                    "every_interval integer, " +
                    "every_unit text, " +
                    "weekdays text, " +
                    "reminder_type text, " +
                    "reminder_other text, " +
                    "disable integer, " +
                    "use_end_date_time integer, " +
                    "date_time_end integer, " +
                    "play_alarm integer, " +
                    "show_notification integer, " +
                    "direct_reminder INTEGER DEFAULT 0, " +
                    "reminder_unique_id integer, " +
                    "reminder_uuid TEXT DEFAULT '', " +
                    "reminder_repeat_type INTEGER DEFAULT 0, " +
                    "every_unit_type INTEGER DEFAULT 0, " +
                    "reminder_type_index INTEGER DEFAULT 0, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0, " +
                    "reminder_tts_enabled INTEGER DEFAULT -1, " +
                    "note_uid TEXT)";
            
            db.execSQL(sqlCreate);
            
            
            // Creating tblCategory
            sqlCreate = "create table tblCategory " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "category_name text, " +
                    "category_order integer DEFAULT -1, " +
                    "category_parent_id integer DEFAULT -1, " +
                    "category_color integer DEFAULT -69749, " +
                    "category_back_color integer DEFAULT -1, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            db.execSQL(sqlCreate);
            
            // Creating tblNoteCategory
            sqlCreate = "create table tblNoteCategory " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "note_id integer, " +
                    "category_id integer, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            // This table links by integer note_id and category_id, while tblNoteTag links by uid
            // text.
            db.execSQL(sqlCreate);
            
            // Creating tblSpeechTemplate
            sqlCreate = "create table tblSpeechTemplate " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "detectSpeech text, " +
                    "replaceWith text, " +
                    "detectAtEnd integer DEFAULT 1, " +
                    "detectAnywhere integer DEFAULT 0, " +
                    "enabled integer DEFAULT 1, " +
                    "appDefault integer DEFAULT 0, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            
            db.execSQL(sqlCreate);
            
            // Creating tblTag
            sqlCreate = "create table tblTag " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "tag_name text, " +
                    "tag_order integer DEFAULT -1, " +
                    "tag_parent_id integer DEFAULT -1, " +
                    "tag_color integer DEFAULT -69749, " +
                    "tag_back_color integer DEFAULT -1, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            db.execSQL(sqlCreate);
            
            
            // Creating tblNoteTag
            sqlCreate = "create table tblNoteTag " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "note_uid text, " +
                    "tag_uid text, " +
                    "deleted INTEGER, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            // No uniqueness constraint exists, so the same note_uid and tag_uid pair can be stored
            // more than once.
            db.execSQL(sqlCreate);
            
            
            // Creating tblDeletedRows
            sqlCreate = "create table tblDeletedRows " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "tableName TEXT, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            // Rows are keyed by tableName plus uid, and nothing keeps that pair unique.
            db.execSQL(sqlCreate);
            
            
            // Getting currency symbol
            try {
                // Uses the system configuration locale, not the app context's.
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // supported country, and the catch then keeps the previous separator.
                Locale locale = Resources.getSystem().getConfiguration().locale;
                Currency currency = Currency.getInstance(locale);
                separator = currency.getSymbol();
            } catch (Exception exp) {
                Utility.handleException(exp);
            }
            
            // Copied once from the device clock format. A later change to the device setting does
            // not update the stored flag.
            String strUse24HoursFormat = "0";
            if (DateFormat.is24HourFormat(TaskNotesApplication.appContext)) {
                strUse24HoursFormat = "1";
            }
            
            
            // Getting DB and APP versions
            String strDBVersion = "50";
            String strAppVersion = "284";
            
            try {
                // Integer.toString cannot throw, so db_version is always "74", the same version
                // passed to super. Change both together.
                strDBVersion = Integer.toString(74);
                // Only a failure here keeps the "284" fallback for app_version.
                int iAppVersion = Utility.getVersionCode(TaskNotesApplication
                        .appContext);
                strAppVersion = Integer.toString(iAppVersion);
            } catch (Exception exp) {
            }
            
            // Two clocks are in use. This value feeds the tblAppReview install and last-used
            // columns. The UTC value below feeds every updated_utc and
            // parent_folder_uid_updated_utc. Do not swap them.
            long longNowInSelectedTimeZoneInMillis = Utility.dateToMillis(new Date());
            long longNowUtcInMillis = Utility.getUtcMillis();
            
            // Insert data tblSettings
            sqlCreate = "Insert INTO tblSettings "
                    + "(sort_setting,"
                    + "sort_desc,"
                    + "view_setting,"
                    + "theme_color, "
                    + "use_password, "
                    + "use_pattern_lock, "
                    + "default_font, "
                    + "default_font_size, "
                    + "default_note_icon, "
                    
                    + "default_note_color, "
                    + "default_font_color, "
                    
                    + "auto_backup_on_exit, "
                    + "auto_backup_do_not_ask_again, "
                    
                    + "app_update_check_on_start, "
                    + "app_update_do_not_ask_again, "
                    
                    + "speech_recognition_language, "
                    + "speech_recognition_language_display, "
                    
                    + "alarm_sound, "
                    + "notification_sound, "
                    
                    + "notification_vibrate, "
                    + "hide_keyboard_on_scroll, "
                    + "encrypt_backup_files, "
                    + "show_lines_on_notepad, "
                    + "speech_prompt_do_not_ask_again, "
                    
                    + "use_gradient_background, "
                    + "theme_id, "
                    + "alarm_timeout_seconds, "
                    + "alarm_tts_enabled, "
                    + "alarm_tts_repeat_count, "
                    + "alarm_snooze_minutes, "
                    
                    + "currency_symbol, "
                    + "dont_rearrange_list_items, "
                    
                    + "common_lock_password_set, "
                    + "latest_app_version, "
                    + "theme_mode, "
                    + "add_list_items_to_top, "
                    
                    + "use_fingerprint_lock, "
                    + "use_pin, "
                    + "pin, "
                    + "pin_salt, "
                    + "confirm_pin_to_top, "
                    
                    + "confirm_unpin_to_top, "
                    + "default_attachments_on_top, "
                    + "default_attachments_show_max, "
                    + "default_attachments_linear, "
                    + "hide_attachments_on_keyboard_shown, "
                    + "use_24_hours_format, "
                    + "show_spectrum_visualizers, "
                    + "show_widget_icon, "
                    + "show_widget_title, "
                    + "show_widget_update_time, "
                    
                    + "show_widget_app_logo_and_name, "
                    + "show_widget_settings_icon, "
                    + "show_widget_pin, "
                    + "show_widget_border, "
                    + "reminders_upgraded, "
                    + "recent_colors_csv, "
                    
                    + "show_big_icons, "
                    + "multilingual_shown, "
                    + "speech_recognition_language_code, "
                    + "editor_background_image_url, "
                    
                    + "random_note_background_color, "
                    + "random_background_index, "
                    + "hide_note_icon, "
                    + "show_date_on_title, "
                    + "tts_rate, "
                    
                    + "pushpin_type, "
                    + "use_speech_templates, "
                    + "default_multiply_unit_and_cost, "
                    + "show_editor_toolbar, "
                    + "sort_folder_names, "
                    
                    + "uids_added, "
                    + "db_version, "
                    + "app_version, "
                    + "updated_utc, "
                    + "synced, "
                    
                    + "disable_synced_alarms, "
                    + "sync_settings, "
                    + "sync_attachments, "
                    + "show_tags, "
                    + "show_lines_on_list, "
                    
                    + "fixed_header, "
                    + "fixed_footer, "
                    + "input_box_on_top, "
                    + "auto_sync, "
                    + "empty_json_removed, "
                    + "group_uids_generated, "
                    + "sync_global_id)"
                    
                    + " VALUES("
                    + "'updatedOn', " // Sort by updated on date
                    + "1, " // Sort desc
                    + "'SmartPhotoView', " // View setting
                    + "'#3F51B5', " // Theme color
                    + "0,"// Don't use password
                    + "0,"// Don't use pattern lock
                    + "'Lato', " // Font name
                    + "18, " // Font size
                    + "0,"//default_note_icon
                    + "-1, " // Note color
                    + "-16777216, " // Font color
                    
                    + "0, "// Auto backup on exit
                    + "0,"// Auto backup on exit don't ask again
                    
                    + "1, "//  App_update_check_on_start
                    + "0,"//App_update_do_not_ask_again
                    
                    + "'Default',"//speech_recognition_language
                    + "'Default',"//speech_recognition_language_display
                    
                    + "'Default',"//alarm_sound
                    + "'Default',"//notification_sound
                    + "1,"//notification_vibrate
                    + "1,"//HideKeyboardOnScroll
                    + "1,"//encrypt_backup_files
                    + "0,"//show_lines_on_notepad
                    + "0,"//speech_prompt_do_not_ask_again
                    
                    + "1,"//use_gradient_background
                    + "41,"//theme_id
                    + "60,"//AlarmTimeoutSeconds
                    + "1,"//TTSEnabled
                    + "3,"//TTSRepeatCount
                    + "5,"//AlarmSnoozeMinutes
                    
                    + "'" + separator + "',"//currency_symbol
                    + "1,"//dont_rearrange_list_items
                    
                    + "0,"//common_lock_password_set
                    + "0,"//latest_app_version
                    + "1,"//theme_mode
                    + "0,"//add_list_items_to_top
                    
                    + "0,"//use_fingerprint_lock
                    + "0,"//use_pin
                    + "'',"//pin
                    + "'',"//pin_salt
                    + "1,"//confirm_pin_to_top
                    
                    + "1,"//confirm_unpin_to_top
                    + "1,"//default_attachments_on_top
                    + "0,"//default_attachments_show_max
                    + "1,"//default_attachments_linear
                    + "0,"//hide_attachments_on_keyboard_shown
                    
                    + strUse24HoursFormat + ","//use_24_hours_format
                    + "1,"//show_spectrum_visualizers
                    + "1,"//show_widget_icon
                    + "1,"//show_widget_title
                    + "1,"//show_widget_update_time
                    
                    + "1,"//show_widget_app_logo_and_name
                    + "1,"//show_widget_settings_icon
                    + "1,"//show_widget_pin
                    + "0,"//show_widget_border
                    + "0,"//reminders_upgraded
                    
                    + "'',"//recent_colors_csv
                    + "0,"//show_big_icons
                    + "0,"//multilingual_shown
                    + "'',"//speech_recognition_language_code
                    + "'',"//editor_background_image_url
                    
                    + "1,"//random_note_background_color
                    + "0,"//random_background_index
                    + "0,"//hide_note_icon
                    + "0,"//show_date_on_title
                    + "1,"//tts_rate
                    
                    + "1,"//pushpin_type
                    + "1,"//use_speech_templates
                    + "0,"//default_multiply_unit_and_cost
                    + "1,"//show_editor_toolbar
                    + "1,"//sort_folder_names
                    
                    + "-1,"//uids_added: not run yet; the first sync runs it and flags the attachments for upload
                    + strDBVersion + "," // DB Version
                    + strAppVersion + "," // App Version
                    + String.valueOf(longNowUtcInMillis) + "," // updated_utc
                    + "0,"//synced
                    + "1,"//disable_synced_alarms
                    + "0,"//sync_settings
                    + "1,"//sync_attachments
                    + "1,"//show_tags
                    
                    + "1,"//show_lines_on_list
                    + "1,"//fixed_header
                    + "1,"//fixed_footer
                    + "1,"//input_box_on_top
                    + "0,"//auto_sync
                    
                    + "0," //empty json removed
                    + "0," //group uids generated
                    + "'')"; // sync_global_id
            
            // Each value pairs with the column list by position. A new column needs its value at
            // the same position. A count mismatch throws, and the onCreate catch then skips the
            // group row, tblAppReview and all speech templates. This creates exactly one settings
            // row.
            db.execSQL(sqlCreate);
            
            
            // Insert All in tblGroups
            sqlCreate = "Insert INTO tblGroups "
                    + "(group_name, "
                    + "is_expanded, "
                    + "is_visible, "
                    + "group_order, "
                    + "group_id, "
                    + "group_color, "
                    + "uid, "
                    + "updated_utc, "
                    + "synced, "
                    + "parent_group_uid, "
                    + "group_level, "
                    + "parent_folder_uid_updated_utc)"
                    + " VALUES("
                    + "'" + strAllGroups.replace("'", "''") + "', "
                    + "1, "
                    + "0, "
                    + "1, "
                    + 0 + ", "
                    + "-69749, '"
                    + "86d46338-6598-4d7b-bf98-f348b6e07884', "
                    + String.valueOf(longNowUtcInMillis) + ", 0,'', 0, "
                    + String.valueOf(longNowUtcInMillis) + ")";
            
            // Apostrophes in the group name are doubled for the SQL literal, so Kid's becomes
            // 'Kid''s'. parent_group_uid '' and group_level 0 equal the column defaults. Both
            // timestamps get the same UTC value. The uid is a fixed literal, so every new database
            // gets the same uid for this row.
            db.execSQL(sqlCreate);
            
            
            // Creating tblAppReview
            sqlCreate =
                    "create table tblAppReview " +
                    "(id integer primary key AUTOINCREMENT, " +
                    "install_date_time integer, " +
                    "last_used_date_time integer, " +
                    "used_days_count integer, " +
                    "open_count integer, " +
                    "notes_count integer, " +
                    "app_major_act integer, " +
                    "app_minor_act integer, " +
                    "last_backup_promt_shown_on_date integer, " +
                    "last_review_promt_shown_on_date integer, " +
                    "review_promt_shown_count integer, " +
                    "user_given_feedback integer, " +
                    "prompt_later_requested integer, " +
                    "never_prompt_requested integer, " +
                    "uid TEXT, " +
                    "updated_utc INTEGER, " +
                    "synced INTEGER DEFAULT 0)";
            
            // tblAppReview is created only after the seed inserts, so a failure in any of them
            // leaves this table missing.
            db.execSQL(sqlCreate);
            
            // Insert in tblAppReview
            sqlCreate = "Insert INTO tblAppReview "
                    + "(install_date_time, last_used_date_time,"
                    
                    + " used_days_count, open_count, notes_count,"
                    
                    + " app_major_act, app_minor_act, last_backup_promt_shown_on_date,"
                    
                    + " last_review_promt_shown_on_date, review_promt_shown_count,"
                    
                    + " user_given_feedback, prompt_later_requested, never_prompt_requested, uid, updated_utc, synced)"
                    
                    + " VALUES("
                    + String.valueOf(longNowInSelectedTimeZoneInMillis) + ","
                    + String.valueOf(longNowInSelectedTimeZoneInMillis) + ","
                    
                    + " 1, 1, 0,"
                    
                    + " 0, 0, 0,"
                    
                    + " 0, 0,"
                    
                    + " 0, 0, 0, '10e13483-5e49-420c-84da-5b00ac157cc3', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            // used_days_count and open_count start at 1. The other counters and prompt dates start
            // at 0. The uid is fixed, as for the group row.
            db.execSQL(sqlCreate);
            
            
            // Insert in tblSpeechTemplate
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "New Line" + "','"
                    + "New Line" + "',"
                    
                    + " 1, 0, 1, 1, 'ecb9577d-a5a3-4706-a621-0bb9da15b084', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            // Only "New Line" has appDefault 1. Every template starts enabled with detectAtEnd 1
            // and detectAnywhere 0. Each one has a fixed uid, identical on every new database.
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Full Stop" + "','"
                    + ".',"
                    
                    + " 1, 0, 1, 0, 'dd9f3a0b-7b89-41c4-9ab2-127b10dad0e9', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Question Mark" + "','"
                    + "?',"
                    
                    + " 1, 0, 1, 0, '39b8f1e8-106a-467e-8573-72878ac86c26', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Exclamation Mark" + "','"
                    + "!',"
                    
                    + " 1, 0, 1, 0, '1e0a7aa9-e3ad-4503-a450-2c12ba6be248', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Comma" + "','"
                    + ",',"
                    
                    + " 1, 0, 1, 0, '69480e21-aed0-4471-b01a-a369c08b661e', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Colon" + "','"
                    + ":',"
                    
                    + " 1, 0, 1, 0, 'd924e098-9943-4548-abd1-e37e15f9fe21', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Semicolon" + "','"
                    + ";',"
                    
                    + " 1, 0, 1, 0, '5142a4f7-e3c1-460f-a595-4420ae21a065', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Dash" + "','"
                    + "-',"
                    
                    + " 1, 0, 1, 0, '44d8db34-69f5-496d-b351-cd6e2d7568df', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Apostrophe" + "', '"
                    + "''',"
                    
                    + " 1, 0, 1, 0, 'be317d62-68e6-479e-9320-8ba0e45c7eb5', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            // The replacement literal '''' stores a single apostrophe. The outer quotes delimit
            // the literal, and the doubled quote inside is the escape.
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Quotation Mark" + "','"
                    + "\"',"
                    
                    + " 1, 0, 1, 0, 'bcd12617-ff76-49a3-83f2-5ca62bc66b26', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            // The Java \" yields a plain " inside single quotes, which needs no SQL escaping.
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Ellipsis" + "','"
                    + "...',"
                    
                    + " 1, 0, 1, 0, '07411094-772c-4f1c-8da2-83c6a2e2d254', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
            sqlCreate = "Insert INTO tblSpeechTemplate "
                    + "(detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid, updated_utc, synced)"
                    
                    + " VALUES('"
                    + "Slash" + "','"
                    + "/',"
                    
                    + " 1, 0, 1, 0, '3d69e6b3-d6ec-4ffb-b5f7-9becc16bb981', " + String.valueOf(longNowUtcInMillis) + ", 0)";
            
            db.execSQL(sqlCreate);
            
        } catch (Exception exp) {
            Utility.handleException(exp);
        }
    }
    
    
    // Handling database downgrade: the sync database is flagged and closed
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // SQLiteOpenHelper's default onDowngrade throws. This override lets a file with a higher
        // stored version open without that exception.
        try {
            String databaseName = this.getDatabaseName();
            
            
            // Only the sync database sets the downgrade flag and gets closed here.
            if (databaseName.equals(getSyncDatabaseName())) {
                // Set before closing, so isDowngraded reports the downgrade even if close fails.
                this.setDowngraded(true);
                
                try {
                    // Closing has its own catch, so a close failure is handled here and never
                    // reaches the outer handler. Neither handler rethrows.
                    if (db.isOpen()) {
                        db.close();
                    }
                } catch (Exception exp) {
                    Utility.handleException(exp);
                }
                
            } else if (databaseName.equals(getLocalDatabaseName())) {
            }
            
        } catch (Exception exp) {
            // A null database name throws at equals() and ends up here.
            Utility.handleException(exp);
        }
    }
    

    private TaskNotesDatabase(Context cntx) {
        // The database file name and schema version are fixed here. Raising 74 makes
        // SQLiteOpenHelper run its upgrade path on existing installs.
        super(cntx, "TaskNotesDB.db", null, 74);
    }

    /**
     * Runs every step whose version is above oldVersion, lowest first. The checks are separate
     * ifs, not else-ifs, so a database several versions behind passes through each later step in
     * turn. newVersion is never read. Later steps alter tables that earlier steps create, so new
     * steps must go at the end with the next version number. tblSettings, tblNotes, tblReminders
     * and tblGroups are altered but never created in this method, so they must already exist.
     * SQLiteOpenHelper runs onUpgrade inside one transaction. An exception that escapes here rolls
     * back the whole upgrade and leaves the stored version unchanged. When SQLite adds a column,
     * existing rows read its DEFAULT, or NULL if it has none.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // upgrade to version 2

        if (oldVersion < 2) {

            String password_salt = "ALTER TABLE tblSettings ADD COLUMN password_salt TEXT DEFAULT ''";
            db.execSQL(password_salt);

            String lock_pattern_salt = "ALTER TABLE tblSettings ADD COLUMN lock_pattern_salt TEXT DEFAULT ''";
            db.execSQL(lock_pattern_salt);
        }

        // upgrade to version 3

        if (oldVersion < 3) {

            String reminder_state = "ALTER TABLE tblNotes ADD COLUMN reminder_state INTEGER DEFAULT 0";
            db.execSQL(reminder_state);
        }

        // upgrade to version 4

        if (oldVersion < 4) {

            String use_end_date = "ALTER TABLE tblReminders ADD COLUMN use_end_date_time INTEGER DEFAULT 0";
            db.execSQL(use_end_date);

            String date_time_end = "ALTER TABLE tblReminders ADD COLUMN date_time_end INTEGER DEFAULT 0";
            db.execSQL(date_time_end);

            String play_alarm = "ALTER TABLE tblReminders ADD COLUMN play_alarm INTEGER DEFAULT 1";
            db.execSQL(play_alarm);

            String show_notification = "ALTER TABLE tblReminders ADD COLUMN show_notification INTEGER DEFAULT 1";
            db.execSQL(show_notification);

            String direct_reminder = "ALTER TABLE tblReminders ADD COLUMN direct_reminder INTEGER DEFAULT 0";
            db.execSQL(direct_reminder);


            // The table must exist before the row insert below. Neither statement is caught, so a
            // failure in either one aborts the upgrade.
            String tblAppReview = "create table tblAppReview (id integer primary key AUTOINCREMENT, "
                    + "install_date_time integer, "
                    + "last_used_date_time integer, "
                    + "used_days_count integer, "
                    + "open_count integer, "
                    + "notes_count integer, "
                    + "app_major_act integer, "
                    + "app_minor_act integer, "
                    + "last_backup_promt_shown_on_date integer, "
                    + "last_review_promt_shown_on_date integer, "
                    + "review_promt_shown_count integer, "
                    + "user_given_feedback integer, "
                    + "prompt_later_requested integer, "
                    + "never_prompt_requested integer)";
            db.execSQL(tblAppReview);

            // Add the first row to the AppReview table
            long dateTime = Utility.dateToMillis(new Date());
            // Seeds the single tracking row. The same timestamp goes into install_date_time and
            // last_used_date_time, used_days_count and open_count start at 1, and every other
            // field starts at 0. The numbers are inlined as text, not bound, so only numeric
            // values belong here.
            String row = "Insert INTO tblAppReview (install_date_time, last_used_date_time, used_days_count, open_count, " +
                    "notes_count, app_major_act, app_minor_act, last_backup_promt_shown_on_date, last_review_promt_shown_on_date, " +
                    "review_promt_shown_count, user_given_feedback, prompt_later_requested, never_prompt_requested) VALUES(" +
                    String.valueOf(dateTime) + "," + String.valueOf(dateTime) + ", 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)";
            db.execSQL(row);
        }

        // upgrade to version 5

        if (oldVersion < 5) {

            String upgrade_col1 = "ALTER TABLE tblNotes ADD COLUMN archived INTEGER DEFAULT 0";
            db.execSQL(upgrade_col1);

            String upgrade_col2 = "ALTER TABLE tblSettings ADD COLUMN auto_backup_on_exit INTEGER DEFAULT 0";
            db.execSQL(upgrade_col2);

            String upgrade_col3 = "ALTER TABLE tblSettings ADD COLUMN auto_backup_do_not_ask_again INTEGER DEFAULT 0";
            db.execSQL(upgrade_col3);

            String upgrade_col4 = "ALTER TABLE tblSettings ADD COLUMN app_update_check_on_start INTEGER DEFAULT 1";
            db.execSQL(upgrade_col4);

            String upgrade_col5 = "ALTER TABLE tblSettings ADD COLUMN app_update_do_not_ask_again INTEGER DEFAULT 0";
            db.execSQL(upgrade_col5);

            String upgrade_col6 = "ALTER TABLE tblSettings ADD COLUMN speech_recognition_language TEXT DEFAULT 'Default'";
            db.execSQL(upgrade_col6);

            String upgrade_col7 = "ALTER TABLE tblSettings ADD COLUMN speech_recognition_language_display TEXT DEFAULT 'Default'";
            db.execSQL(upgrade_col7);

            String upgrade_col8 = "ALTER TABLE tblSettings ADD COLUMN alarm_sound TEXT DEFAULT 'Default'";
            db.execSQL(upgrade_col8);

            String upgrade_col9 = "ALTER TABLE tblSettings ADD COLUMN notification_sound TEXT DEFAULT 'Default'";
            db.execSQL(upgrade_col9);

            String upgrade_col10 = "ALTER TABLE tblSettings ADD COLUMN notification_vibrate INTEGER DEFAULT 1";
            db.execSQL(upgrade_col10);

            String upgrade_col11 = "ALTER TABLE tblSettings ADD COLUMN hide_keyboard_on_scroll INTEGER DEFAULT 1";
            db.execSQL(upgrade_col11);

            String upgrade_col12 = "ALTER TABLE tblSettings ADD COLUMN encrypt_backup_files INTEGER DEFAULT 1";
            db.execSQL(upgrade_col12);

            String upgrade_col13 = "ALTER TABLE tblSettings ADD COLUMN show_lines_on_notepad INTEGER DEFAULT 0";
            db.execSQL(upgrade_col13);

            String upgrade_col14 = "ALTER TABLE tblSettings ADD COLUMN speech_prompt_do_not_ask_again INTEGER DEFAULT 0";
            db.execSQL(upgrade_col14);

            String upgrade_col15 = "ALTER TABLE tblSettings ADD COLUMN use_gradient_background INTEGER DEFAULT 1";
            db.execSQL(upgrade_col15);

        }

        // upgrade to version 6

        if (oldVersion < 6) {

            String theme_id = "ALTER TABLE tblSettings ADD COLUMN theme_id INTEGER DEFAULT 41";
            db.execSQL(theme_id);
        }

        // upgrade to version 7

        if (oldVersion < 7) {

            String alarm_timeout = "ALTER TABLE tblSettings ADD COLUMN alarm_timeout_seconds INTEGER DEFAULT 60";
            db.execSQL(alarm_timeout);

            String alarm_tts_enabled = "ALTER TABLE tblSettings ADD COLUMN alarm_tts_enabled INTEGER DEFAULT 1";
            db.execSQL(alarm_tts_enabled);

            String alarm_tts_repeat_count = "ALTER TABLE tblSettings ADD COLUMN alarm_tts_repeat_count INTEGER DEFAULT 3";
            db.execSQL(alarm_tts_repeat_count);

            String alarm_snooze_minutes = "ALTER TABLE tblSettings ADD COLUMN alarm_snooze_minutes INTEGER DEFAULT 5";
            db.execSQL(alarm_snooze_minutes);

            String shopping_list = "ALTER TABLE tblNotes ADD COLUMN shopping_list INTEGER DEFAULT 0";
            db.execSQL(shopping_list);

            // Currency.getInstance throws for a locale whose country is not a supported ISO 3166
            // code, and can return null for a country with no currency. In those cases getSymbol
            // throws. Either way separator keeps its previous value, which is "$" unless an
            // earlier call changed it.
            try {
                Currency currency = Currency.getInstance(Locale.getDefault());
                separator = currency.getSymbol();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            // The symbol is written into the column's DEFAULT, so it is fixed when the upgrade
            // runs. The existing settings row and all later inserts get the symbol that held then,
            // not one looked up at read time. The symbol sits inside single quotes in the SQL
            // text.
            String currency_symbol = "ALTER TABLE tblSettings ADD COLUMN currency_symbol TEXT DEFAULT '" + separator + "'";
            db.execSQL(currency_symbol);
        }

        // upgrade to version 8

        if (oldVersion < 8) {

            String dont_rearrange_list_items = "ALTER TABLE tblSettings ADD COLUMN dont_rearrange_list_items INTEGER DEFAULT 1";
            db.execSQL(dont_rearrange_list_items);

            String locked = "ALTER TABLE tblNotes ADD COLUMN locked INTEGER DEFAULT 0";
            db.execSQL(locked);

            String locked_with_common_password = "ALTER TABLE tblNotes ADD COLUMN locked_with_common_password INTEGER DEFAULT 0";
            db.execSQL(locked_with_common_password);

            String lock_password = "ALTER TABLE tblNotes ADD COLUMN lock_password TEXT";
            db.execSQL(lock_password);

            String note_spans_json = "ALTER TABLE tblNotes ADD COLUMN note_spans_json TEXT";
            db.execSQL(note_spans_json);

            String common_lock_password_set = "ALTER TABLE tblSettings ADD COLUMN common_lock_password_set INTEGER DEFAULT 0";
            db.execSQL(common_lock_password_set);

            String common_lock_password = "ALTER TABLE tblSettings ADD COLUMN common_lock_password TEXT";
            db.execSQL(common_lock_password);

            String common_lock_password_salt = "ALTER TABLE tblSettings ADD COLUMN common_lock_password_salt TEXT";
            db.execSQL(common_lock_password_salt);

            String title_locked = "ALTER TABLE tblNotes ADD COLUMN title_locked INTEGER DEFAULT 0";
            db.execSQL(title_locked);

            String lock_password_salt = "ALTER TABLE tblNotes ADD COLUMN lock_password_salt TEXT";
            db.execSQL(lock_password_salt);

            // Add attachment table
            String tblAttachment = "create table tblAttachment (id integer primary key AUTOINCREMENT, note_id integer, " +
                    "file_device_id integer, " +
                    "attached_on integer, " +
                    "attachment_size integer, " +
                    "attachment_uri text, " +
                    "attachment_uri_full text, " +
                    "attachment_name text, " +
                    "attachment_location text, " +
                    "remarks text, " +
                    "attachment_type integer, " +
                    "attachment_available integer)";
            db.execSQL(tblAttachment);

            // Add widget table
            String tblWidget = "create table tblWidget (id integer primary key AUTOINCREMENT, note_id integer, " +
                    "widget_id integer, " +
                    "widget_type INTEGER DEFAULT 0, " +
                    "pushpin_type INTEGER DEFAULT 0)";
            db.execSQL(tblWidget);

            // Add latest app version
            String latest_app_version = "ALTER TABLE tblSettings ADD COLUMN latest_app_version INTEGER DEFAULT 0";
            db.execSQL(latest_app_version);
        }

        // upgrade to version 9

        if (oldVersion < 9) {

            String theme_mode = "ALTER TABLE tblSettings ADD COLUMN theme_mode INTEGER DEFAULT 1";
            db.execSQL(theme_mode);

            String add_list_items_to_top = "ALTER TABLE tblSettings ADD COLUMN add_list_items_to_top INTEGER DEFAULT 0";
            db.execSQL(add_list_items_to_top);

            String pinned = "ALTER TABLE tblNotes ADD COLUMN pinned INTEGER DEFAULT 0";
            db.execSQL(pinned);

            String pinned_date_time = "ALTER TABLE tblNotes ADD COLUMN pinned_date_time INTEGER DEFAULT -1";
            db.execSQL(pinned_date_time);
        }

        // upgrade to version 10

        if (oldVersion < 10) {

            // tblAttachment is created in step 8, so this step depends on that step having run
            // first.
            String latitude = "ALTER TABLE tblAttachment ADD COLUMN latitude REAL DEFAULT 0";
            db.execSQL(latitude);

            String longitude = "ALTER TABLE tblAttachment ADD COLUMN longitude REAL DEFAULT 0";
            db.execSQL(longitude);

            String has_altitude = "ALTER TABLE tblAttachment ADD COLUMN has_altitude INTEGER DEFAULT 0";
            db.execSQL(has_altitude);

            String altitude = "ALTER TABLE tblAttachment ADD COLUMN altitude REAL DEFAULT 0";
            db.execSQL(altitude);

            String has_accuracy = "ALTER TABLE tblAttachment ADD COLUMN has_accuracy INTEGER DEFAULT 0";
            db.execSQL(has_accuracy);

            String accuracy = "ALTER TABLE tblAttachment ADD COLUMN accuracy REAL DEFAULT 0";
            db.execSQL(accuracy);

            String has_speed = "ALTER TABLE tblAttachment ADD COLUMN has_speed INTEGER DEFAULT 0";
            db.execSQL(has_speed);

            String speed = "ALTER TABLE tblAttachment ADD COLUMN speed REAL DEFAULT 0";
            db.execSQL(speed);

            String location_address = "ALTER TABLE tblAttachment ADD COLUMN location_address TEXT DEFAULT ''";
            db.execSQL(location_address);
        }

        // upgrade to version 11

        if (oldVersion < 11) {

            String use_fingerprint_lock = "ALTER TABLE tblSettings ADD COLUMN use_fingerprint_lock INTEGER DEFAULT 0";
            db.execSQL(use_fingerprint_lock);
        }

        // upgrade to version 12

        if (oldVersion < 12) {

            // Every existing reminder reads -1, so right after this step the column holds the same
            // value on all old rows.
            String reminder_unique_id = "ALTER TABLE tblReminders ADD COLUMN reminder_unique_id INTEGER DEFAULT -1";
            db.execSQL(reminder_unique_id);
        }

        // upgrade to version 13

        if (oldVersion < 13) {

            // tblWidget is created in step 8.
            String transparency = "ALTER TABLE tblWidget ADD COLUMN transparency REAL DEFAULT 0";
            db.execSQL(transparency);
        }

        // upgrade to version 14

        if (oldVersion < 14) {

            String reminder_uuid = "ALTER TABLE tblReminders ADD COLUMN reminder_uuid TEXT DEFAULT ''";
            db.execSQL(reminder_uuid);

            String reminder_repeat_type = "ALTER TABLE tblReminders ADD COLUMN reminder_repeat_type INTEGER DEFAULT -1";
            db.execSQL(reminder_repeat_type);

            String every_unit_type = "ALTER TABLE tblReminders ADD COLUMN every_unit_type INTEGER DEFAULT -1";
            db.execSQL(every_unit_type);

            String reminder_type_index = "ALTER TABLE tblReminders ADD COLUMN reminder_type_index INTEGER DEFAULT -1";
            db.execSQL(reminder_type_index);
        }

        // upgrade to version 15

        if (oldVersion < 15) {

            String use_pin = "ALTER TABLE tblSettings ADD COLUMN use_pin INTEGER DEFAULT 0";
            db.execSQL(use_pin);

            String pin = "ALTER TABLE tblSettings ADD COLUMN pin TEXT DEFAULT ''";
            db.execSQL(pin);

            String pin_salt = "ALTER TABLE tblSettings ADD COLUMN pin_salt TEXT DEFAULT ''";
            db.execSQL(pin_salt);
        }

        // upgrade to version 16

        if (oldVersion < 16) {

            String confirm_pin_to_top = "ALTER TABLE tblSettings ADD COLUMN confirm_pin_to_top INTEGER DEFAULT 1";
            db.execSQL(confirm_pin_to_top);

            String confirm_unpin_to_top = "ALTER TABLE tblSettings ADD COLUMN confirm_unpin_to_top INTEGER DEFAULT 1";
            db.execSQL(confirm_unpin_to_top);
        }

        // upgrade to version 17

        if (oldVersion < 17) {

            String duration = "ALTER TABLE tblAttachment ADD COLUMN duration INTEGER DEFAULT 0";
            db.execSQL(duration);
        }

        // upgrade to version 18

        if (oldVersion < 18) {

            String group_id = "ALTER TABLE tblGroups ADD COLUMN group_id INTEGER DEFAULT 0";
            db.execSQL(group_id);

            // The same default value is used for category_color and tag_color in steps 48 and 49.
            String group_color = "ALTER TABLE tblGroups ADD COLUMN group_color INTEGER DEFAULT -69749";
            db.execSQL(group_color);
        }

        // upgrade to version 19

        if (oldVersion < 19) {

            String attachments_on_top = "ALTER TABLE tblNotes ADD COLUMN attachments_on_top INTEGER DEFAULT 1";
            db.execSQL(attachments_on_top);

            String attachments_show_max = "ALTER TABLE tblNotes ADD COLUMN attachments_show_max INTEGER DEFAULT 0";
            db.execSQL(attachments_show_max);

            String attachments_linear = "ALTER TABLE tblNotes ADD COLUMN attachments_linear INTEGER DEFAULT 1";
            db.execSQL(attachments_linear);

            String default_attachments_on_top = "ALTER TABLE tblSettings ADD COLUMN default_attachments_on_top INTEGER DEFAULT 1";
            db.execSQL(default_attachments_on_top);

            String default_attachments_show_max = "ALTER TABLE tblSettings ADD COLUMN default_attachments_show_max INTEGER DEFAULT 0";
            db.execSQL(default_attachments_show_max);

            String default_attachments_linear = "ALTER TABLE tblSettings ADD COLUMN default_attachments_linear INTEGER DEFAULT 1";
            db.execSQL(default_attachments_linear);
        }

        // upgrade to version 20

        if (oldVersion < 20) {

            String hide_attachments_on_keyboard_shown = "ALTER TABLE tblSettings ADD COLUMN hide_attachments_on_keyboard_shown INTEGER DEFAULT 0";
            db.execSQL(hide_attachments_on_keyboard_shown);
        }

        // upgrade to version 21

        if (oldVersion < 21) {

            String collapsed = "ALTER TABLE tblNotes ADD COLUMN collapsed INTEGER DEFAULT 0";
            db.execSQL(collapsed);
        }

        // upgrade to version 22

        if (oldVersion < 22) {

            // The DEFAULT follows the device's 12/24-hour setting at upgrade time: 1 if the device
            // uses 24-hour time, 0 otherwise. Both branches add the same column.
            // TaskNotesApplication.appContext must be set before this runs, because is24HourFormat
            // needs a context.
            if (DateFormat.is24HourFormat(TaskNotesApplication.appContext)) {
                String use_24_hours_format = "ALTER TABLE tblSettings ADD COLUMN use_24_hours_format INTEGER DEFAULT 1";
                db.execSQL(use_24_hours_format);
            } else {
                String use_24_hours_format = "ALTER TABLE tblSettings ADD COLUMN use_24_hours_format INTEGER DEFAULT 0";
                db.execSQL(use_24_hours_format);
            }
        }

        // upgrade to version 23

        if (oldVersion < 23) {

            String mimetype = "ALTER TABLE tblAttachment ADD COLUMN mimetype TEXT DEFAULT ''";
            db.execSQL(mimetype);
        }

        // upgrade to version 24

        if (oldVersion < 24) {

            String show_spectrum_visualizers = "ALTER TABLE tblSettings ADD COLUMN show_spectrum_visualizers INTEGER DEFAULT 1";
            db.execSQL(show_spectrum_visualizers);
        }

        // upgrade to version 25

        if (oldVersion < 25) {

            String show_widget_icon = "ALTER TABLE tblSettings ADD COLUMN show_widget_icon INTEGER DEFAULT 1";
            db.execSQL(show_widget_icon);

            String show_widget_title = "ALTER TABLE tblSettings ADD COLUMN show_widget_title INTEGER DEFAULT 1";
            db.execSQL(show_widget_title);

            String show_widget_update_time = "ALTER TABLE tblSettings ADD COLUMN show_widget_update_time INTEGER DEFAULT 1";
            db.execSQL(show_widget_update_time);

            String show_widget_app_logo_and_name = "ALTER TABLE tblSettings ADD COLUMN show_widget_app_logo_and_name INTEGER DEFAULT 1";
            db.execSQL(show_widget_app_logo_and_name);

            String show_widget_settings_icon = "ALTER TABLE tblSettings ADD COLUMN show_widget_settings_icon INTEGER DEFAULT 1";
            db.execSQL(show_widget_settings_icon);
        }

        // upgrade to version 26

        if (oldVersion < 26) {

            String show_widget_pin = "ALTER TABLE tblSettings ADD COLUMN show_widget_pin INTEGER DEFAULT 1";
            db.execSQL(show_widget_pin);

            String show_widget_border = "ALTER TABLE tblSettings ADD COLUMN show_widget_border INTEGER DEFAULT 0";
            db.execSQL(show_widget_border);
        }

        // upgrade to version 27

        if (oldVersion < 27) {

            String reminders_upgraded = "ALTER TABLE tblSettings ADD COLUMN reminders_upgraded INTEGER DEFAULT 0";
            db.execSQL(reminders_upgraded);
        }

        // upgrade to version 28

        if (oldVersion < 28) {

            String recent_colors_csv = "ALTER TABLE tblSettings ADD COLUMN recent_colors_csv TEXT DEFAULT ''";
            db.execSQL(recent_colors_csv);
        }

        // upgrade to version 29

        if (oldVersion < 29) {

            String show_big_icons = "ALTER TABLE tblSettings ADD COLUMN show_big_icons INTEGER DEFAULT 0";
            db.execSQL(show_big_icons);
        }

        // upgrade to version 30

        if (oldVersion < 30) {

            String title_short = "ALTER TABLE tblNotes ADD COLUMN title_short TEXT";
            db.execSQL(title_short);

            String note_short = "ALTER TABLE tblNotes ADD COLUMN note_short TEXT";
            db.execSQL(note_short);

            String note_spans_json_short = "ALTER TABLE tblNotes ADD COLUMN note_spans_json_short TEXT";
            db.execSQL(note_spans_json_short);
        }

        // upgrade to version 31

        if (oldVersion < 31) {

            String has_format_spans = "ALTER TABLE tblNotes ADD COLUMN has_format_spans INTEGER DEFAULT -1";
            db.execSQL(has_format_spans);

            String has_short_format_spans = "ALTER TABLE tblNotes ADD COLUMN has_short_format_spans INTEGER DEFAULT -1";
            db.execSQL(has_short_format_spans);
        }

        // upgrade to version 32

        if (oldVersion < 32) {

            String multilingual_shown = "ALTER TABLE tblSettings ADD COLUMN multilingual_shown INTEGER DEFAULT 0";
            db.execSQL(multilingual_shown);
        }

        // upgrade to version 33

        if (oldVersion < 33) {

            String speech_recognition_language_code = "ALTER TABLE tblSettings ADD COLUMN speech_recognition_language_code TEXT DEFAULT ''";
            db.execSQL(speech_recognition_language_code);
        }

        // upgrade to version 34

        if (oldVersion < 34) {

            String custom_sort_order = "ALTER TABLE tblNotes ADD COLUMN custom_sort_order INTEGER DEFAULT -1";
            db.execSQL(custom_sort_order);
        }

        // upgrade to version 35

        if (oldVersion < 35) {

            String editor_background_image_url = "ALTER TABLE tblSettings ADD COLUMN editor_background_image_url TEXT DEFAULT ''";
            db.execSQL(editor_background_image_url);
        }

        // upgrade to version 36

        if (oldVersion < 36) {

            String random_note_background_color = "ALTER TABLE tblSettings ADD COLUMN random_note_background_color INTEGER DEFAULT 0";
            db.execSQL(random_note_background_color);
        }

        // upgrade to version 37

        if (oldVersion < 37) {
            // From this step on, each statement group is wrapped in try/catch. A failing
            // statement, such as adding a column that already exists, goes to
            // Utility.handleException and the later steps still run. The version is then raised
            // even if that step did not apply. Steps before this one have no catch, so any failure
            // there aborts and rolls back the whole upgrade.
            try {
                String random_background_index = "ALTER TABLE tblSettings ADD COLUMN random_background_index INTEGER DEFAULT 0";
                db.execSQL(random_background_index);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 38

        if (oldVersion < 38) {
            try {
                String hide_note_icon = "ALTER TABLE tblSettings ADD COLUMN hide_note_icon INTEGER DEFAULT 0";
                db.execSQL(hide_note_icon);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 40

        if (oldVersion < 40) {

            // Add the show_date_on_title column if not already present
            try {
                // No step is keyed to version 39, so a database at 38 or 39 starts here.
                String show_date_on_title = "ALTER TABLE tblSettings ADD COLUMN show_date_on_title INTEGER DEFAULT 0";
                db.execSQL(show_date_on_title);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                // No IF NOT EXISTS. If the table is already present, the error is handled and the
                // existing table and rows are kept.
                String tblNoteCategory = "create table tblNoteCategory (id integer primary key AUTOINCREMENT, "
                        + "note_id integer, "
                        + "category_id integer)";

                db.execSQL(tblNoteCategory);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 41

        if (oldVersion < 41) {
            // All five columns share one try. If one ALTER fails, the columns after it in this
            // step are not added.
            try {
                String showThumbnail = "ALTER TABLE tblNotes ADD COLUMN show_thumbnail INTEGER DEFAULT -1";
                db.execSQL(showThumbnail);

                String thumbnailFullUri = "ALTER TABLE tblNotes ADD COLUMN thumbnail_uri_full TEXT";
                db.execSQL(thumbnailFullUri);

                String thumbnailDateModified = "ALTER TABLE tblNotes ADD COLUMN thumbnail_date_modified INTEGER DEFAULT -1";
                db.execSQL(thumbnailDateModified);

                String attachmentCount = "ALTER TABLE tblNotes ADD COLUMN attachment_count INTEGER DEFAULT -1";
                db.execSQL(attachmentCount);

                String thumbnailAttachmentId = "ALTER TABLE tblNotes ADD COLUMN thumbnail_attachment_id INTEGER DEFAULT -1";
                db.execSQL(thumbnailAttachmentId);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 42

        if (oldVersion < 42) {

            try {
                String tts_rate = "ALTER TABLE tblSettings ADD COLUMN tts_rate REAL DEFAULT 1";
                db.execSQL(tts_rate);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 43

        if (oldVersion < 43) {

            try {
                String pushpin_type = "ALTER TABLE tblSettings ADD COLUMN pushpin_type INTEGER DEFAULT 1";
                db.execSQL(pushpin_type);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 44

        if (oldVersion < 44) {

            // The column, the table and all twelve rows share one try. If any statement fails,
            // every statement after it in this step is skipped. Rows inserted before the failure
            // remain, because the outer transaction still commits.
            try {
                String use_speech_templates = "ALTER TABLE tblSettings ADD COLUMN use_speech_templates INTEGER DEFAULT 1";
                db.execSQL(use_speech_templates);

                String tblspeechTemplate = "create table tblSpeechTemplate (id integer primary key AUTOINCREMENT, "
                        + "detectSpeech text, "
                        + "replaceWith text, "
                        + "detectAtEnd integer DEFAULT 1, "
                        + "detectAnywhere integer DEFAULT 0, "
                        + "enabled integer DEFAULT 1, "
                        + "appDefault integer DEFAULT 0)";

                db.execSQL(tblspeechTemplate);

                // Add the default speech templates

                String row1 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('New Line','New Line',1, 0, 1, 1)";
                db.execSQL(row1);

                String row2 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Full Stop','.',1, 0, 1, 0)";
                db.execSQL(row2);

                String row3 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Question Mark','?',1, 0, 1, 0)";
                db.execSQL(row3);

                String row4 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Exclamation Mark','!',1, 0, 1, 0)";
                db.execSQL(row4);

                String row5 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Comma',',',1, 0, 1, 0)";
                db.execSQL(row5);

                String row6 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Colon',':',1, 0, 1, 0)";
                db.execSQL(row6);

                String row7 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Semicolon',';',1, 0, 1, 0)";
                db.execSQL(row7);

                String row8 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Dash','-',1, 0, 1, 0)";
                db.execSQL(row8);

                // In SQL, '''' is a literal holding one apostrophe; the doubled quote is the
                // escape.
                String row9 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Apostrophe', '''',1, 0, 1, 0)";
                db.execSQL(row9);

                // The Java escape \" puts a bare double quote inside the single-quoted SQL
                // literal, which needs no SQL escaping.
                String row10 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Quotation Mark','\"',1, 0, 1, 0)";
                db.execSQL(row10);

                String row11 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Ellipsis','...',1, 0, 1, 0)";
                db.execSQL(row11);

                String row12 = "Insert INTO tblSpeechTemplate (detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault) "
                        + "VALUES('Slash','/',1, 0, 1, 0)";
                db.execSQL(row12);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // upgrade to version 45

        if (oldVersion < 45) {

            try {
                String multiply_unit_and_cost = "ALTER TABLE tblNotes ADD COLUMN multiply_unit_and_cost INTEGER DEFAULT -1";
                db.execSQL(multiply_unit_and_cost);

                String default_multiply_unit_and_cost = "ALTER TABLE tblSettings ADD COLUMN default_multiply_unit_and_cost INTEGER DEFAULT 0";
                db.execSQL(default_multiply_unit_and_cost);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 46

        if (oldVersion < 46) {

            try {
                String sort_order = "ALTER TABLE tblAttachment ADD COLUMN sort_order INTEGER DEFAULT 0";
                db.execSQL(sort_order);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 47

        if (oldVersion < 47) {

            try {
                String show_editor_toolbar = "ALTER TABLE tblSettings ADD COLUMN show_editor_toolbar INTEGER DEFAULT 1";
                db.execSQL(show_editor_toolbar);

                String sort_folder_names = "ALTER TABLE tblSettings ADD COLUMN sort_folder_names INTEGER DEFAULT 1";
                db.execSQL(sort_folder_names);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 48

        if (oldVersion < 48) {

            // Step 1: Drop category table (it is recreated below)
            try {
                // There is no IF EXISTS. If tblCategory is missing, the DROP fails, the error is
                // handled, and the create below still runs. Existing category rows are discarded,
                // not migrated.
                db.execSQL("DROP TABLE tblCategory");
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // Step 2: recreate table
                String tblCategory = "create table tblCategory (id integer primary key AUTOINCREMENT, " +
                        "category_name text, " +
                        "category_order integer DEFAULT -1, " +
                        "category_parent_id integer DEFAULT -1, " +
                        "category_color integer DEFAULT -69749, " +
                        "category_back_color integer DEFAULT -1)";
                db.execSQL(tblCategory);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Upgrade to version 49

        if (oldVersion < 49) {

            try {
                String tblTag = "create table tblTag (id integer primary key AUTOINCREMENT, " +
                        "tag_name text, " +
                        "tag_order integer DEFAULT -1, " +
                        "tag_parent_id integer DEFAULT -1, " +
                        "tag_color integer DEFAULT -69749, " +
                        "tag_back_color integer DEFAULT -1)";
                db.execSQL(tblTag);

            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                // For a database older than 49, this table lives only until step 50 drops and
                // recreates it with a different layout.
                String tblNoteTag = "create table tblNoteTag (id integer primary key AUTOINCREMENT, " +
                        "note_id integer, " +
                        "tag_id integer)";

                db.execSQL(tblNoteTag);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Upgrade to version 50

        if (oldVersion < 50) {

            // Step 1: drop tblNoteTag and recreate it

            try {
                // This drops tblNoteTag with all its rows, including the table that step 49 has
                // just created when upgrading from below 49. The old note_id/tag_id links are not
                // copied into the new uid-based table.
                db.execSQL("DROP TABLE tblNoteTag");
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                String tblNoteTag = "create table tblNoteTag (id integer primary key AUTOINCREMENT, " +
                        "note_uid text, " +
                        "tag_uid text, " +
                        "deleted INTEGER, " +
                        "updated_utc INTEGER, " +
                        "synced INTEGER DEFAULT 0)";
                db.execSQL(tblNoteTag);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            // Step 2: add new columns for SYNC

            try {
                // Each table gets its own try. A failure on one table does not stop the others,
                // but inside one block a failing ALTER skips the remaining columns for that table.
                // Existing rows get NULL uid and updated_utc, and synced 0.
                String appReviewAdd1 = "ALTER TABLE tblAppReview ADD COLUMN uid TEXT";
                db.execSQL(appReviewAdd1);

                String appReviewAdd2 = "ALTER TABLE tblAppReview ADD COLUMN updated_utc INTEGER";
                db.execSQL(appReviewAdd2);

                String appReviewAdd3 = "ALTER TABLE tblAppReview ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(appReviewAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String attachmentAdd1 = "ALTER TABLE tblAttachment ADD COLUMN uid TEXT";
                db.execSQL(attachmentAdd1);

                String attachmentAdd2 = "ALTER TABLE tblAttachment ADD COLUMN updated_utc INTEGER";
                db.execSQL(attachmentAdd2);

                String attachmentAdd3 = "ALTER TABLE tblAttachment ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(attachmentAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String categoryAdd1 = "ALTER TABLE tblCategory ADD COLUMN uid TEXT";
                db.execSQL(categoryAdd1);

                String categoryAdd2 = "ALTER TABLE tblCategory ADD COLUMN updated_utc INTEGER";
                db.execSQL(categoryAdd2);

                String categoryAdd3 = "ALTER TABLE tblCategory ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(categoryAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String groupsAdd1 = "ALTER TABLE tblGroups ADD COLUMN uid TEXT";
                db.execSQL(groupsAdd1);

                String groupsAdd2 = "ALTER TABLE tblGroups ADD COLUMN updated_utc INTEGER";
                db.execSQL(groupsAdd2);

                String groupsAdd3 = "ALTER TABLE tblGroups ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(groupsAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                // tblNoteCategory gets only updated_utc and synced here. No uid column is added to
                // it.
                String noteCategoryAdd1 = "ALTER TABLE tblNoteCategory ADD COLUMN updated_utc INTEGER";
                db.execSQL(noteCategoryAdd1);

                String noteCategoryAdd2 = "ALTER TABLE tblNoteCategory ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(noteCategoryAdd2);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String notesAdd1 = "ALTER TABLE tblNotes ADD COLUMN uid TEXT";
                db.execSQL(notesAdd1);

                String notesAdd2 = "ALTER TABLE tblNotes ADD COLUMN updated_utc INTEGER";
                db.execSQL(notesAdd2);

                String notesAdd3 = "ALTER TABLE tblNotes ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(notesAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String reminderAdd1 = "ALTER TABLE tblReminders ADD COLUMN uid TEXT";
                db.execSQL(reminderAdd1);

                String reminderAdd2 = "ALTER TABLE tblReminders ADD COLUMN updated_utc INTEGER";
                db.execSQL(reminderAdd2);

                String reminderAdd3 = "ALTER TABLE tblReminders ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(reminderAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                // tblSettings gets no uid column. uids_added, db_version and app_version start at
                // -1 for the existing row.
                String settingsAdd1 = "ALTER TABLE tblSettings ADD COLUMN updated_utc INTEGER";
                db.execSQL(settingsAdd1);

                String settingsAdd2 = "ALTER TABLE tblSettings ADD COLUMN uids_added INTEGER DEFAULT -1";
                db.execSQL(settingsAdd2);

                String settingsAdd3 = "ALTER TABLE tblSettings ADD COLUMN db_version INTEGER DEFAULT -1";
                db.execSQL(settingsAdd3);

                String settingsAdd4 = "ALTER TABLE tblSettings ADD COLUMN app_version INTEGER DEFAULT -1";
                db.execSQL(settingsAdd4);

                String settingsAdd5 = "ALTER TABLE tblSettings ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(settingsAdd5);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                // tblSpeechTemplate exists here only if step 44 got as far as its CREATE.
                // Otherwise these ALTERs fail and are handled like any other error.
                String speechTemplateAdd1 = "ALTER TABLE tblSpeechTemplate ADD COLUMN uid TEXT";
                db.execSQL(speechTemplateAdd1);

                String speechTemplateAdd2 = "ALTER TABLE tblSpeechTemplate ADD COLUMN updated_utc INTEGER";
                db.execSQL(speechTemplateAdd2);

                String speechTemplateAdd3 = "ALTER TABLE tblSpeechTemplate ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(speechTemplateAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String tagAdd1 = "ALTER TABLE tblTag ADD COLUMN uid TEXT";
                db.execSQL(tagAdd1);

                String tagAdd2 = "ALTER TABLE tblTag ADD COLUMN updated_utc INTEGER";
                db.execSQL(tagAdd2);

                String tagAdd3 = "ALTER TABLE tblTag ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(tagAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                String widgetAdd1 = "ALTER TABLE tblWidget ADD COLUMN uid TEXT";
                db.execSQL(widgetAdd1);

                String widgetAdd2 = "ALTER TABLE tblWidget ADD COLUMN updated_utc INTEGER";
                db.execSQL(widgetAdd2);

                String widgetAdd3 = "ALTER TABLE tblWidget ADD COLUMN synced INTEGER DEFAULT 0";
                db.execSQL(widgetAdd3);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Upgrade to version 51

        if (oldVersion < 51) {

            // Add disable_synced_alarms, sync_settings to settings table
            try {
                String showAlertOnSynced = "ALTER TABLE tblSettings ADD COLUMN disable_synced_alarms INTEGER DEFAULT 1";
                db.execSQL(showAlertOnSynced);

                String syncSettings = "ALTER TABLE tblSettings ADD COLUMN sync_settings INTEGER DEFAULT 0";
                db.execSQL(syncSettings);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 52

        if (oldVersion < 52) {

            // Create the deleted rows table
            try {
                String tblDeletedRows = "create table tblDeletedRows (id integer primary key AUTOINCREMENT, " +
                        "tableName TEXT, " +
                        "uid TEXT, " +
                        "synced INTEGER DEFAULT 0)";
                db.execSQL(tblDeletedRows);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Upgrade to version 53

        if (oldVersion < 53) {

            // Add column to tblSettings
            String sync_attachments = "ALTER TABLE tblSettings ADD COLUMN sync_attachments INTEGER DEFAULT 1";
            try {
                db.execSQL(sync_attachments);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 54

        if (oldVersion < 54) {

            // Add column to tblSettings
            String show_tags = "ALTER TABLE tblSettings ADD COLUMN show_tags INTEGER DEFAULT 1";
            try {
                db.execSQL(show_tags);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 55

        if (oldVersion < 55) {

            // Add group and note uid columns
            try {
                // Existing notes and attachments get NULL in these columns. Nothing in this method
                // fills them.
                String upgrade1 = "ALTER TABLE tblNotes ADD COLUMN group_uid TEXT";
                db.execSQL(upgrade1);

                String upgrade2 = "ALTER TABLE tblAttachment ADD COLUMN note_uid TEXT";
                db.execSQL(upgrade2);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 56

        if (oldVersion < 56) {

            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN upload_pending INTEGER DEFAULT 0";
                db.execSQL(upgrade1);

                String upgrade2 = "ALTER TABLE tblAttachment ADD COLUMN download_pending INTEGER DEFAULT 0";
                db.execSQL(upgrade2);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // upgrade to version 58

        if (oldVersion < 58) {

            // No step is keyed to version 57, so a database at 56 or 57 starts here.
            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN attachment_uri_uid TEXT";
                db.execSQL(upgrade1);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 59

        if (oldVersion < 59) {

            // Add column to tblSettings
            String auto_sync = "ALTER TABLE tblSettings ADD COLUMN auto_sync INTEGER DEFAULT 0";
            try {
                db.execSQL(auto_sync);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 60

        if (oldVersion < 60) {

            // Add column to tblDeletedRows
            try {
                // tblDeletedRows is created in step 52.
                String upgrade1 = "ALTER TABLE tblDeletedRows ADD COLUMN updated_utc INTEGER";
                db.execSQL(upgrade1);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 61

        if (oldVersion < 61) {

            try {
                String reminder_tts_enabled = "ALTER TABLE tblReminders ADD COLUMN reminder_tts_enabled INTEGER DEFAULT -1";
                db.execSQL(reminder_tts_enabled);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // upgrade to version 62

        if (oldVersion < 62) {

            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN upload_error_flag INTEGER DEFAULT -1";
                db.execSQL(upgrade1);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 63

        if (oldVersion < 63) {

            // Add column to tblSettings (to indicate empty json columns are removed)
            String auto_sync = "ALTER TABLE tblSettings ADD COLUMN empty_json_removed INTEGER DEFAULT 0";
            try {
                db.execSQL(auto_sync);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 64

        if (oldVersion < 64) {

            // Add column to tblGroups (for nested groups)
            try {
                // Existing groups get an empty parent_group_uid and group_level 0.
                String upgrade1 = "ALTER TABLE tblGroups ADD COLUMN parent_group_uid TEXT DEFAULT ''";
                db.execSQL(upgrade1);
                String upgrade2 = "ALTER TABLE tblGroups ADD COLUMN group_level INTEGER DEFAULT 0";
                db.execSQL(upgrade2);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // upgrade to version 65

        if (oldVersion < 65) {

            // Add column to tblSettings to indicate the group uids generated
            String group_uids_generated = "ALTER TABLE tblSettings ADD COLUMN group_uids_generated INTEGER DEFAULT 0";
            try {
                db.execSQL(group_uids_generated);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 66

        if (oldVersion < 66) {

            // Add column to tblSettings (sync global id)
            try {
                String sync_global_id = "ALTER TABLE tblSettings ADD COLUMN sync_global_id TEXT DEFAULT ''";
                db.execSQL(sync_global_id);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 67

        if (oldVersion < 67) {

            try {
                // Add column to tblGroups
                String upgrade1 = "ALTER TABLE tblGroups ADD COLUMN parent_folder_uid_updated_utc INTEGER";
                db.execSQL(upgrade1);

                // Add column to tblNotes
                String upgrade2 = "ALTER TABLE tblNotes ADD COLUMN parent_folder_uid_updated_utc INTEGER";
                db.execSQL(upgrade2);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 68

        if (oldVersion < 68) {

            try {

                // Existing reminders and widgets get NULL note_uid. Nothing in this method fills
                // them.
                String upgrade1 = "ALTER TABLE tblReminders ADD COLUMN note_uid TEXT";
                db.execSQL(upgrade1);

                String upgrade2 = "ALTER TABLE tblWidget ADD COLUMN note_uid TEXT";
                db.execSQL(upgrade2);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 69

        if (oldVersion < 69) {

            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN file_last_updated_utc INTEGER";
                db.execSQL(upgrade1);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 70

        if (oldVersion < 70) {

            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN created_by_sync_utc INTEGER";
                db.execSQL(upgrade1);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 71

        if (oldVersion < 71) {

            try {
                String upgrade1 = "ALTER TABLE tblAttachment ADD COLUMN file_uri_generated INTEGER DEFAULT 0";
                db.execSQL(upgrade1);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 72

        if (oldVersion < 72) {

            try {
                String upgrade1 = "ALTER TABLE tblNotes ADD COLUMN created_by_sync_utc INTEGER";
                db.execSQL(upgrade1);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 73

        if (oldVersion < 73) {

            // Add columns to tblSettings
            try {
                String upgrade1 = "ALTER TABLE tblSettings ADD COLUMN show_lines_on_list INTEGER DEFAULT 1";
                db.execSQL(upgrade1);

                String upgrade2 = "ALTER TABLE tblSettings ADD COLUMN fixed_header INTEGER DEFAULT 1";
                db.execSQL(upgrade2);

                String upgrade3 = "ALTER TABLE tblSettings ADD COLUMN fixed_footer INTEGER DEFAULT 1";
                db.execSQL(upgrade3);

                String upgrade4 = "ALTER TABLE tblSettings ADD COLUMN input_box_on_top INTEGER DEFAULT 1";
                db.execSQL(upgrade4);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        // Upgrade to version 74

        if (oldVersion < 74) {

            // Add the general settings screen's columns to tblSettings
            for (String column : GENERAL_SETTINGS_COLUMNS) {
                try {
                    db.execSQL("ALTER TABLE tblSettings ADD COLUMN " + column);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }
    }

    /**
     * An inner class, so every database call goes through the enclosing helper instance.
     */
    public class WidgetRecord {

        public Integer id;

        public Integer noteId;

        public String noteUid;

        public Integer widgetId;

        public Integer widgetType;

        public Integer synced;

        public Integer pushpinType;

        public Float transparency;

        public String uid;

        public Date updatedUtc;

        /**
         * The id column is left out, so insert lets SQLite assign it and update never rewrites it.
         * Every key here must match a column name read back in fromCursor.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("note_id", this.noteId);
            values.put("note_uid", this.noteUid);
            values.put("widget_id", this.widgetId);
            values.put("widget_type", this.widgetType);
            values.put("pushpin_type", this.pushpinType);
            values.put("transparency", this.transparency);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;
        }

        /**
         * getInt on a NULL column comes back as 0 rather than null, so a field saved as null reads
         * back as 0. The record is built through the same outer helper instance.
         */
        private WidgetRecord fromCursor(Cursor cursor) {
            WidgetRecord rec = new WidgetRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.noteId = cursor.getInt(cursor.getColumnIndex("note_id"));
            rec.noteUid = cursor.getString(cursor.getColumnIndex("note_uid"));
            rec.widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
            rec.widgetType = cursor.getInt(cursor.getColumnIndex("widget_type"));
            rec.pushpinType = cursor.getInt(cursor.getColumnIndex("pushpin_type"));
            rec.transparency = cursor.getFloat(cursor.getColumnIndex("transparency"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        /**
         * Returns the new row id, or -1 on failure, since SQLiteDatabase.insert also returns -1 on
         * error.
         */
        private long insert5() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblWidget", null, cv);

            }catch (Exception ex) {

                return -1;

            }

        }

        /**
         * Returns true even when no row matched id. A null id fails to unbox, which is caught and
         * returned as false.
         */
        public boolean update6() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblWidget", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;

            }catch (Exception ex) {

                return false;

            }
        }

        /**
         * The argument is matched against the row id column. Returns rows deleted, or -1 after
         * logging the error.
         */
        public Integer delete4(Integer widgetId) {

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblWidget", "id = ? ", new String[]{Integer.toString(widgetId)});
            }catch (Exception ex) {

                Utility.handleException(ex);

                return -1;
            }
        }

        /**
         * On an empty table moveToFirst leaves the cursor after the last row, so the loop is
         * skipped and an empty list is returned. After an exception the rows read so far are
         * returned.
         */
        public ArrayList getAll() {

            ArrayList list = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String query = "select * from tblWidget";

                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return list;

        }

        public ArrayList getByNoteId(int noteId) {

            ArrayList list = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();

                String query = "select * from tblWidget where note_id=" + noteId;

                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return list;

        }

        public WidgetRecord getByWidgetId(int widgetId) {

            WidgetRecord record = null;

            try {
                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblWidget where widget_id=" + widgetId;

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                // If several rows share this widget_id, the last one read wins. With no match the
                // result stays null.
                while (!cursor.isAfterLast()) {
                    record = fromCursor(cursor);
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {

                Utility.handleException(e);

            }

            return record;

        }


        /**
         * Gives the record a fresh uid, marks it unsynced and stamps the current time. The new row
         * id is only returned, not stored in this.id, so the caller must set id before update6 or
         * saveLocalUnsynced can target the row.
         */
        public long createLocal() {

            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insert5();

        }

        /**
         * Refreshes the timestamp and clears synced before writing, so the change is picked up as
         * pending.
         */
        public boolean saveLocalUnsynced() {

            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;

            return update6();

        }

        /**
         * An unsaved record with no id prints as "-1".
         */
        public String toString() {
            if (this.id != null)
                return this.id.toString();
            else
                return "-1";
        }
    }

    public class TagRecord {

        public Integer id;
        public String name;
        public Integer color;
        public Integer backColor;
        public Integer parentId;
        public Integer order;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("tag_name", this.name);
            values.put("tag_order", this.order);
            values.put("tag_color", this.color);
            values.put("tag_back_color", this.backColor);
            values.put("tag_parent_id", this.parentId);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;
        }

        private TagRecord fromCursor(Cursor cursor) {
            TagRecord rec = new TagRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.name = cursor.getString(cursor.getColumnIndex("tag_name"));
            rec.order = cursor.getInt(cursor.getColumnIndex("tag_order"));
            rec.color = cursor.getInt(cursor.getColumnIndex("tag_color"));
            rec.backColor = cursor.getInt(cursor.getColumnIndex("tag_back_color"));
            rec.parentId = cursor.getInt(cursor.getColumnIndex("tag_parent_id"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        /**
         * Copies every field except synced. A null rec throws on the first read, which is caught,
         * so nothing is changed.
         */
        public void copyFrom(TagRecord rec) {
            try {
                this.name = rec.name;
                this.order = rec.order;
                this.parentId = rec.parentId;
                this.color = rec.color;
                this.backColor = rec.backColor;
                this.uid = rec.uid;
                this.updatedUtc = rec.updatedUtc;
                this.id = rec.id;
            } catch (Exception e) {
            }
        }

        private long insert4() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblTag", null, cv);
            } catch (Exception ex) {
                return -1;
            }
        }

        public boolean update5() {

            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblTag", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        /**
         * The uid is read and handed to AttachmentDeleter before the row is removed, because
         * afterwards it could no longer be looked up. A failure while marking is ignored and the
         * row is still deleted.
         */
        public Integer delete3(Integer tagId) {

            try {
                TagRecord existing = this.getById(tagId);
                if (existing != null && existing.uid != null && existing.uid.length() > 0)
                    (new AttachmentDeleter()).markDeleted("tblTag", existing.uid);
            } catch (Exception ignored) {
            }

            // Returns the number of rows removed, or -1 if the delete threw.
            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblTag", "id = ? ", new String[]{Integer.toString(tagId)});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return -1;
            }
        }

        /**
         * Returns 0 on failure, unlike delete3, which returns -1. Callers cannot tell a failure
         * from an empty match.
         */
        public Integer deleteByUids(List<String> uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String str = Utility.toSqlInList(uids);
                return db.delete("tblTag", "uid IN " + str, null);
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        /**
         * With no matching row, fromCursor reads from an empty cursor and throws. That exception
         * is caught, so a missing id gives null rather than a record of zeros.
         */
        public TagRecord getById(int tagId) {

            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblTag where id=" + tagId;
                Cursor cursor = db.rawQuery(query, null);

                TagRecord record;
                try {
                    cursor.moveToFirst();
                    record = fromCursor(cursor);
                } finally {
                    if (!cursor.isClosed())
                        cursor.close();
                }

                return record;
            } catch (Exception e) {
                Utility.handleException(e);
                return null;
            }

        }

        /**
         * Ordered by tag_name, so callers receive tags alphabetically as SQLite compares the text.
         */
        public ArrayList getAll() {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblTag ORDER BY tag_name";
                Cursor cursor = db.rawQuery(query, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        public ArrayList getByUids(ArrayList<String> uids) {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblTag WHERE uid IN " + Utility.toSqlInList(uids) + "ORDER BY tag_name";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * When includeSynced is false, only rows with synced=0 are returned, that is rows changed
         * locally and not yet marked synced.
         */
        public ArrayList getAllFiltered(boolean includeSynced) {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblTag";

                if (!includeSynced) qry += " where synced=0";

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * Same rule as WidgetRecord.createLocal: a new uid, unsynced, the current time, and the
         * row id returned but not stored in id.
         */
        public long createLocal() {
            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return insert4();
        }

        /**
         * The change is recorded in the sync state before the insert, so it is recorded even if
         * the insert fails. uid and updatedUtc are kept as set by the caller. The row is marked
         * synced, so getAllFiltered(false) will not return it.
         */
        public long insertSynced(DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.synced = 1;
            return insert4();
        }

        /**
         * Sets id first so that update5 rewrites that exact row. Marks the row synced without
         * touching uid or updatedUtc.
         */
        public boolean saveSyncedWithId(int id, DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.id = id;
            this.synced = 1;
            return update5();
        }

        public boolean saveSynced(DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.Tag);
            this.synced = 1;
            return update5();
        }


        /**
         * A local edit bumps the timestamp and clears synced, which queues the row for
         * getAllFiltered(false).
         */
        public boolean saveLocal() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return update5();
        }


        /**
         * Returns the tag name, which may be null.
         */
        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Only id feeds the hash. Records that are equal always share an id, so this stays
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            return result;
        }


        /**
         * Compares id and every stored field except synced. A tag saved with a null parentId reads
         * back with 0, so it no longer equals the in-memory copy.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            TagRecord other = (TagRecord) obj;
            if (this.id == null) {
                if (other.id != null) return false;
            } else if (!this.id.equals(other.id)) return false;
            if (this.name == null) {
                if (other.name != null) return false;
            } else if (!this.name.equals(other.name)) return false;
            if (this.color == null) {
                if (other.color != null) return false;
            } else if (!this.color.equals(other.color)) return false;
            if (this.backColor == null) {
                if (other.backColor != null) return false;
            } else if (!this.backColor.equals(other.backColor)) return false;
            if (this.parentId == null) {
                if (other.parentId != null) return false;
            } else if (!this.parentId.equals(other.parentId)) return false;
            if (this.order == null) {
                if (other.order != null) return false;
            } else if (!this.order.equals(other.order)) return false;
            if (this.uid == null) {
                if (other.uid != null) return false;
            } else if (!this.uid.equals(other.uid)) return false;
            if (this.updatedUtc == null) {
                if (other.updatedUtc != null) return false;
            } else if (!this.updatedUtc.equals(other.updatedUtc)) return false;
            return true;
        }
    }

    public class SpeechTemplateRecord {

        public Integer id;
        public String detectSpeech;
        public String replaceWith;
        public Integer detectAtEnd;
        public Integer detectAnywhere;
        public Integer enabled;
        public Integer appDefault;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("detectSpeech", this.detectSpeech);
            values.put("replaceWith", this.replaceWith);
            values.put("detectAtEnd", this.detectAtEnd);
            values.put("detectAnywhere", this.detectAnywhere);
            values.put("enabled", this.enabled);
            values.put("appDefault", this.appDefault);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);
            return values;

        }

        private SpeechTemplateRecord fromCursor(Cursor cursor) {
            SpeechTemplateRecord rec = new SpeechTemplateRecord();
            rec.id = cursor.getInt(cursor.getColumnIndex("id"));
            rec.detectSpeech = cursor.getString(cursor.getColumnIndex("detectSpeech"));
            rec.replaceWith = cursor.getString(cursor.getColumnIndex("replaceWith"));
            rec.detectAtEnd = cursor.getInt(cursor.getColumnIndex("detectAtEnd"));
            rec.detectAnywhere = cursor.getInt(cursor.getColumnIndex("detectAnywhere"));
            rec.enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
            rec.appDefault = cursor.getInt(cursor.getColumnIndex("appDefault"));
            rec.uid = cursor.getString(cursor.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            rec.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return rec;
        }

        public void copyFrom(SpeechTemplateRecord rec) {
            try {
                this.detectSpeech = rec.detectSpeech;
                this.replaceWith = rec.replaceWith;
                this.detectAtEnd = rec.detectAtEnd;
                this.detectAnywhere = rec.detectAnywhere;
                this.enabled = rec.enabled;
                this.appDefault = rec.appDefault;
                this.uid = rec.uid;
                this.updatedUtc = rec.updatedUtc;
                this.id = rec.id;
            } catch (Exception e) {
            }
        }

        private long insert3() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                return db.insert("tblSpeechTemplate", null, cv);
            } catch (Exception ex) {
                return -1;
            }
        }

        public boolean update4() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = toContentValues();
                db.update("tblSpeechTemplate", cv, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        /**
         * Same order as delete3: mark by uid first, then delete by row id. Returns 0 on failure.
         */
        public Integer delete2(Integer recId) {
            try {
                SpeechTemplateRecord existing = this.getById(recId);
                if (existing != null && existing.uid != null && existing.uid.length() > 0)
                    (new AttachmentDeleter()).markDeleted("tblSpeechTemplate", existing.uid);
            } catch (Exception ignored) {
            }

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblSpeechTemplate", "id = ? ", new String[]{Integer.toString(recId)});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        public Integer deleteByUids(List<String> uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                String str = Utility.toSqlInList(uids);
                return db.delete("tblSpeechTemplate", "uid IN " + str, null);
            } catch (Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        /**
         * A missing id throws inside fromCursor and yields null. Unlike delete3's lookup, the
         * exception is not logged.
         */
        public SpeechTemplateRecord getById(int id) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate where id=" + id;
                Cursor cursor = db.rawQuery(qry, null);
                SpeechTemplateRecord record;
                try {
                    cursor.moveToFirst();
                    record = fromCursor(cursor);
                } finally {
                    if (!cursor.isClosed())
                        cursor.close();
                }
                return record;
            } catch (Exception ignored) {
                return null;
            }
        }

        public ArrayList getAll() {
            ArrayList list = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }

        /**
         * Only rows with enabled=1. Other values, including a NULL read as 0 elsewhere, are left
         * out.
         */
        public ArrayList getEnabled() {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();
                String qry = "select * from tblSpeechTemplate where enabled=1";
                Cursor cursor = db.rawQuery(qry, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();

            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;

        }

        public ArrayList getAllFiltered(boolean includeSynced) {
            ArrayList list = new ArrayList();
            try {

                SQLiteDatabase db = getReadableDatabase();

                String qry = "select * from tblSpeechTemplate";

                if (!includeSynced) qry += " where synced=0";

                Cursor cursor = db.rawQuery(qry, null);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(fromCursor(cursor));
                    cursor.moveToNext();
                }

                if (!cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return list;
        }


        /**
         * updatedUtc and synced are excluded, so a template differing only in timestamp or sync
         * state still counts as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SpeechTemplateRecord that = (SpeechTemplateRecord) o;
            return Objects.equals(id, that.id) && Objects.equals(detectSpeech, that.detectSpeech) && Objects.equals(replaceWith, that.replaceWith) && Objects.equals(detectAtEnd, that.detectAtEnd) && Objects.equals(detectAnywhere, that.detectAnywhere) && Objects.equals(enabled, that.enabled) && Objects.equals(appDefault, that.appDefault) && Objects.equals(uid, that.uid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, detectSpeech, replaceWith, detectAtEnd, detectAnywhere, enabled, appDefault, uid);
        }

        public long createLocal() {

            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insert3();
        }

        /**
         * Records the change before writing and marks the row synced. A failed insert still leaves
         * the change recorded.
         */
        public long insertSynced(DataChangeType changeType) {

            TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);

            this.synced = 1;

            return insert3();

        }


        public boolean saveSyncedWithId(int id, DataChangeType changeType) {

            TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);

            this.id = id;

            this.synced = 1;

            return update4();

        }

        public boolean saveSynced(DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);
            this.synced = 1;
            return update4();
        }


        /**
         * Takes uid and timestamp from the caller instead of generating them. id must already be
         * set, or update4 fails and returns false.
         */
        public boolean saveSyncedWithUid(String uid, Date updatedUtc, DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.SpeechTemplate);
            this.uid = uid;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return update4();
        }


        /**
         * A local edit stamps the current time and marks the row unsynced.
         */
        public boolean saveLocal() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return update4();
        }


        /**
         * Returns the detectSpeech text, which may be null.
         */
        @Override
        public String toString() {
            return this.detectSpeech;
        }
    }

    /**
     * One row of tblReminders. All fields are boxed so they can be unset before a row is loaded.
     * The id is the local row key, while uid identifies the reminder across sync.
     */
    public class Reminder {
        public Integer id;
        public Integer noteId;
        public String noteUid;
        public Date dateTime;
        public String repeatOn;
        public Long everyInterval;
        public String everyUnit;
        public String reminderType;
        public String reminderOther;
        public String weekdays;
        public Integer disable;
        public Integer useEndDateTime;
        public Date dateTimeEnd;
        public Integer playAlarm;
        public Integer showNotification;
        public Integer reminderTtsEnabled;
        public Integer directReminder;
        public Integer reminderUniqueId;
        public String reminderUuid;
        public Integer reminderRepeatType;
        public Integer everyUnitType;
        public Integer reminderTypeIndex;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        /**
         * The id is never written, so insert lets SQLite assign it and updateRow locates the row
         * by id in its WHERE clause instead. Dates go through Utility.dateToMillis, so the columns
         * hold long values.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("note_id", noteId);
            values.put("note_uid", noteUid);
            values.put("date_time", Utility.dateToMillis(dateTime));
            values.put("repeat_on", repeatOn);
            values.put("every_interval", everyInterval);
            values.put("every_unit", everyUnit);
            values.put("reminder_type", reminderType);
            values.put("reminder_other", reminderOther);
            values.put("weekdays", weekdays);
            values.put("disable", disable);
            values.put("use_end_date_time", useEndDateTime);
            values.put("date_time_end", Utility.dateToMillis(dateTimeEnd));
            values.put("play_alarm", playAlarm);
            values.put("show_notification", showNotification);
            values.put("reminder_tts_enabled", reminderTtsEnabled);
            values.put("direct_reminder", directReminder);
            values.put("reminder_unique_id", reminderUniqueId);
            values.put("reminder_uuid", reminderUuid);
            values.put("reminder_repeat_type", reminderRepeatType);
            values.put("every_unit_type", everyUnitType);
            values.put("reminder_type_index", reminderTypeIndex);
            values.put("uid", uid);
            values.put("updated_utc", Utility.dateToMillis(updatedUtc));
            values.put("synced", synced);
            return values;
        }

        /**
         * Builds a new Reminder instead of filling this one. The cursor must already sit on a row.
         * Columns are looked up by name, so the column order of "select *" does not matter.
         */
        private Reminder fromCursor(Cursor c) {
            Reminder r = new Reminder();
            r.id = c.getInt(c.getColumnIndex("id"));
            r.noteId = c.getInt(c.getColumnIndex("note_id"));
            r.noteUid = c.getString(c.getColumnIndex("note_uid"));
            r.dateTime = Utility.toDate(c.getLong(c.getColumnIndex("date_time")));
            r.repeatOn = c.getString(c.getColumnIndex("repeat_on"));
            r.everyInterval = c.getLong(c.getColumnIndex("every_interval"));
            r.everyUnit = c.getString(c.getColumnIndex("every_unit"));
            r.reminderType = c.getString(c.getColumnIndex("reminder_type"));
            r.reminderOther = c.getString(c.getColumnIndex("reminder_other"));
            r.weekdays = c.getString(c.getColumnIndex("weekdays"));
            r.disable = c.getInt(c.getColumnIndex("disable"));
            r.useEndDateTime = c.getInt(c.getColumnIndex("use_end_date_time"));
            r.dateTimeEnd = Utility.toDate(c.getLong(c.getColumnIndex("date_time_end")));
            r.playAlarm = c.getInt(c.getColumnIndex("play_alarm"));
            r.showNotification = c.getInt(c.getColumnIndex("show_notification"));
            r.reminderTtsEnabled = c.getInt(c.getColumnIndex("reminder_tts_enabled"));
            r.directReminder = c.getInt(c.getColumnIndex("direct_reminder"));
            r.reminderUniqueId = c.getInt(c.getColumnIndex("reminder_unique_id"));
            r.reminderUuid = c.getString(c.getColumnIndex("reminder_uuid"));
            r.reminderRepeatType = c.getInt(c.getColumnIndex("reminder_repeat_type"));
            r.everyUnitType = c.getInt(c.getColumnIndex("every_unit_type"));
            r.reminderTypeIndex = c.getInt(c.getColumnIndex("reminder_type_index"));
            r.uid = c.getString(c.getColumnIndex("uid"));
            r.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            r.synced = c.getInt(c.getColumnIndex("synced"));
            return r;
        }

        /**
         * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. Exceptions
         * are mapped to -1 as well, so callers only need to check for one failure value.
         */
        private long insertRow() {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblReminders", null, this.toContentValues());
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Copies every field except synced, which keeps this object's value. The id is assigned
         * last. Any exception is swallowed, so a null argument leaves this object unchanged.
         */
        public void copyFrom(Reminder other) {
            try {
                this.noteId = other.noteId;
                this.noteUid = other.noteUid;
                this.dateTime = other.dateTime;
                this.repeatOn = other.repeatOn;
                this.everyInterval = other.everyInterval;
                this.everyUnit = other.everyUnit;
                this.reminderType = other.reminderType;
                this.reminderOther = other.reminderOther;
                this.weekdays = other.weekdays;
                this.disable = other.disable;
                this.useEndDateTime = other.useEndDateTime;
                this.dateTimeEnd = other.dateTimeEnd;
                this.playAlarm = other.playAlarm;
                this.showNotification = other.showNotification;
                this.reminderTtsEnabled = other.reminderTtsEnabled;
                this.directReminder = other.directReminder;
                this.reminderUniqueId = other.reminderUniqueId;
                this.reminderUuid = other.reminderUuid;
                this.reminderRepeatType = other.reminderRepeatType;
                this.everyUnitType = other.everyUnitType;
                this.reminderTypeIndex = other.reminderTypeIndex;
                this.uid = other.uid;
                this.updatedUtc = other.updatedUtc;
                this.id = other.id;
            } catch (Exception ex) {
            }
        }

        /**
         * Attachments are marked deleted before the row is removed, because the uid needed to find
         * them can only be read while the row still exists. A failure in that step is swallowed
         * and does not stop the delete. Returns the number of rows deleted: 0 when no row has that
         * id, -1 on error.
         */
        public Integer deleteById(Integer id) {
            try {
                Reminder reminderToDelete = getById(id);
                if(reminderToDelete != null && reminderToDelete.uid != null && reminderToDelete.uid.length() > 0) {
                    AttachmentDeleter attachDeleter = new AttachmentDeleter();
                    attachDeleter.markDeleted("tblReminders", reminderToDelete.uid);
                }
            }
            catch(Exception ex) {}

            try {
                return TaskNotesDatabase.this
                        .getWritableDatabase()
                        .delete(
                                "tblReminders",
                                "id = ? ",
                                new String[] { Integer.toString(id) }
                        );
            } catch (Exception ex) {
                Utility.handleException(ex);
                return -1;
            }
        }

        /**
         * Hard delete with no attachment marking. On error this returns 0 rather than deleteById's
         * -1, so a failure looks the same as no match.
         */
        public Integer deleteByUids(List<String> uids) {
            try {
                String temp = Utility.toSqlInList(uids);
                return TaskNotesDatabase.this
                        .getWritableDatabase()
                        .delete(
                                "tblReminders",
                                "uid IN " + temp,
                                null
                        );
            } catch(Exception ex) {
                Utility.handleException(ex);
                return 0;
            }
        }

        /**
         * When no row matches, reading the unpositioned cursor throws, the exception is logged,
         * and the method returns null. Callers must handle null.
         */
        public Reminder getById(int id) {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where id=" + id, null);
                Reminder r;
                try {
                    c.moveToFirst();
                    r = fromCursor(c);
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
                return r;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return null;
            }
        }

        /**
         * Returns an empty list both when the table is empty and when the query fails.
         */
        public ArrayList<Reminder> getAll() {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return arr;
        }

        /**
         * Rows come back in id order, which is insertion order for SQLite-assigned ids.
         */
        public ArrayList<Reminder> getByNoteId(int noteId) {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where note_id=" + noteId + " ORDER BY id", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return arr;
        }

        /**
         * Only reminders with disable=0 count as active. Any other value excludes the row.
         */
        public ArrayList<Reminder> getActive() {
            ArrayList<Reminder> arr = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor c = db.rawQuery("select * from tblReminders where disable=0", null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    arr.add(fromCursor(c));
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            return arr;
        }

        /**
         * With true this returns every row, synced or not. With false it returns only rows still
         * pending upload (synced=0).
         */
        public ArrayList<Reminder> getBySyncState(boolean getSynced) {
            ArrayList<Reminder> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblReminders" + (getSynced ? "" : " where synced=0"), null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Reminder data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            return collection;
        }

        /**
         * New local reminder: it gets a fresh uid, a current timestamp, and synced=0 so the next
         * sync uploads it.
         */
        public long insertNew() {
            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return this.insertRow();
        }

        /**
         * Used when storing a row received through sync. The uid and updatedUtc already set on the
         * object are kept, and synced=1 keeps the row from being uploaded again. The change is
         * recorded before the write, even if the insert then fails.
         */
        public long insertForSync(DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.synced = 1;
            return this.insertRow();
        }

        /**
         * Field-by-field comparison that ignores synced. Most fields are compared by calling
         * equals on this object's value, so a null there throws and the catch returns false. Only
         * dateTimeEnd, reminderUuid, uid and updatedUtc treat two nulls as equal.
         */
        public boolean isSameAs(Reminder compareTo) {
            if(compareTo == null) {
                return false;
            }

            try {
                if(!this.id.equals(compareTo.id)) {
                    return false;
                }

                if(!this.noteId.equals(compareTo.noteId)) {
                    return false;
                }

                if(!this.noteUid.equals(compareTo.noteUid)) {
                    return false;
                }

                if(!this.dateTime.equals(compareTo.dateTime)) {
                    return false;
                }

                if(!this.repeatOn.equals(compareTo.repeatOn)) {
                    return false;
                }

                if(!this.everyInterval.equals(compareTo.everyInterval)) {
                    return false;
                }

                if(!this.everyUnit.equals(compareTo.everyUnit)) {
                    return false;
                }

                if(!this.reminderType.equals(compareTo.reminderType)) {
                    return false;
                }

                if(!this.reminderOther.equals(compareTo.reminderOther)) {
                    return false;
                }

                if(!this.weekdays.equals(compareTo.weekdays)) {
                    return false;
                }

                if(!this.disable.equals(compareTo.disable)) {
                    return false;
                }

                if(!this.useEndDateTime.equals(compareTo.useEndDateTime)) {
                    return false;
                }

                // Both null counts as a match, exactly one null as a difference. For example, null
                // vs null passes, while null vs a date returns false.
                if(this.dateTimeEnd != null || compareTo.dateTimeEnd != null) {
                    if (this.dateTimeEnd != null && compareTo.dateTimeEnd != null) {
                        if(!this.dateTimeEnd.equals(compareTo.dateTimeEnd)) {
                            return false;
                        }
                    }
                    else if(this.dateTimeEnd == null || compareTo.dateTimeEnd == null) {
                        return false;
                    }
                }

                if(!this.playAlarm.equals(compareTo.playAlarm)) {
                    return false;
                }

                if(!this.showNotification.equals(compareTo.showNotification)) {
                    return false;
                }

                if(!this.reminderTtsEnabled.equals(compareTo.reminderTtsEnabled)) {
                    return false;
                }

                if(!this.directReminder.equals(compareTo.directReminder)) {
                    return false;
                }

                if(!this.reminderUniqueId.equals(compareTo.reminderUniqueId)) {
                    return false;
                }

                if(this.reminderUuid != null || compareTo.reminderUuid != null) {
                    if(this.reminderUuid != null && compareTo.reminderUuid != null) {
                        if (!this.reminderUuid.equals(compareTo.reminderUuid)) {
                            return false;
                        }
                    }
                    else if(this.reminderUuid == null || compareTo.reminderUuid == null) {
                        return false;
                    }
                }

                if(!this.reminderRepeatType.equals(compareTo.reminderRepeatType)) {
                    return false;
                }

                if(!this.everyUnitType.equals(compareTo.everyUnitType)) {
                    return false;
                }

                if(!this.reminderTypeIndex.equals(compareTo.reminderTypeIndex)) {
                    return false;
                }

                if(this.uid != null || compareTo.uid != null) {
                    if(this.uid != null && compareTo.uid != null) {
                        if (!this.uid.equals(compareTo.uid)) {
                            return false;
                        }
                    }
                    else if(this.uid == null || compareTo.uid == null) {
                        return false;
                    }
                }

                // The same rule as for dateTimeEnd, written as an early return: if either side is
                // null, the other side cannot be null here.
                if(this.updatedUtc != null || compareTo.updatedUtc != null) {
                    if(this.updatedUtc == null || compareTo.updatedUtc == null) {
                        return false;
                    }
                    if(!this.updatedUtc.equals(compareTo.updatedUtc)) {
                        return false;
                    }
                }
                return true;
            }
            catch(Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        /**
         * Records the change, then writes with synced=1. The id is replaced before updateRow, so
         * the WHERE clause uses newId.
         */
        public boolean updateIdForSync(int newId, DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.id = newId;
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Writes the current field values as already synced, so this change is not uploaded again.
         */
        public boolean updateForSync(DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Adopts the uid and timestamp supplied by sync instead of generating new ones, so both
         * sides keep the same identity and time.
         */
        public boolean updateUidForSync(String newUid, Date updatedUtc, DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Reminder);
            this.uid = newUid;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Flags the row for upload and bumps updatedUtc to now, so the local edit carries the
         * newest timestamp.
         */
        public boolean markUnsynced() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return this.updateRow();
        }

        /**
         * Returns true whenever update does not throw, even when no row has this id, because the
         * affected-row count is ignored. A null id fails at Integer.toString, and the method
         * returns false.
         */
        public boolean updateRow() {
            boolean success;
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                db.update("tblReminders", this.toContentValues(), "id = ? ", new String[] { Integer.toString(id) });
                success = true;
            }
            catch(Exception ex) {
                success = false;
            }
            return success;
        }

        /**
         * Returns "-1" for an object that has no row id yet.
         */
        @Override
        public String toString() {
            String res = "-1";
            if(this.id != null) {
                res = this.id.toString();
            }
            return res;
        }

    }

    /**
     * Link row in tblNoteTag joining a note and a tag by their uids. Links are soft-deleted
     * through the deleted flag, so removals can still be synced.
     */
    public class NoteTag {
        public Integer id;
        public String noteUid;
        public String tagUid;
        public Integer deleted;
        public Date updatedUtc;
        public Integer synced;

        /**
         * The id is omitted for the same reason as in Reminder: SQLite assigns it, and updates
         * match on it.
         */
        private ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("note_uid", this.noteUid);
            cv.put("tag_uid", this.tagUid);
            cv.put("deleted", this.deleted);
            cv.put("updated_utc", Utility.dateToMillis(updatedUtc));
            cv.put("synced", this.synced);
            return cv;
        }

        private NoteTag fromCursor(Cursor cursor) {
            NoteTag val = new NoteTag();
            val.id = cursor.getInt(cursor.getColumnIndex("id"));
            val.noteUid = cursor.getString(cursor.getColumnIndex("note_uid"));
            val.tagUid = cursor.getString(cursor.getColumnIndex("tag_uid"));
            val.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            val.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            val.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            return val;
        }

        private long insertRow() {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblNoteTag", null, this.toContentValues());
            }
            catch (Exception e) {
                return -1;
            }
        }

        /**
         * Like Reminder.copyFrom, this leaves synced unchanged and swallows every exception.
         */
        public void copyFrom(NoteTag other) {
            try {
                this.noteUid = other.noteUid;
                this.tagUid = other.tagUid;
                this.deleted = other.deleted;
                this.updatedUtc = other.updatedUtc;
                this.id = other.id;
            }
            catch (Exception ex) {
            }
        }

        /**
         * Soft-deletes every tag link of a note. Setting synced=0 and a fresh timestamp makes the
         * deletion go out on the next sync. Returns the number of rows changed, or -1 on error.
         */
        public Integer markDeletedByNoteUid(String noteUid) {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("deleted", 1);
                contentValues.put("synced", 0);
                contentValues.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                return db.update("tblNoteTag", contentValues,"note_uid = ? ", new String[]{noteUid});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return -1;
            }
        }

        /**
         * Same soft delete, limited to one note and tag pair. Returns 0 when no link exists.
         */
        public Integer markDeletedByNoteAndTag(String noteUid, String tagUid) {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("deleted", 1);
                contentValues.put("synced", 0);
                contentValues.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                return db.update("tblNoteTag", contentValues,"note_uid = ? AND tag_uid = ? ", new String[]{noteUid, tagUid});
            } catch (Exception ex) {
                Utility.handleException(ex);
                return -1;
            }
        }

        /**
         * Deleted links are included, and more than one row per pair can come back.
         */
        public ArrayList<NoteTag> getByNoteAndTag(String noteUid, String tagUid) {
            ArrayList<NoteTag> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where note_uid=? AND tag_uid=?", new String[]{noteUid, tagUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }
            return collection;
        }

        /**
         * Counts link rows per tag, excluding deleted links. A note linked to a tag twice is
         * counted twice. Tags with no live links are absent from the map, not mapped to 0, and
         * rows with a null tag_uid are skipped. The raw HashMap holds String keys and Integer
         * values.
         */
        public HashMap countNotesPerTag() {
            HashMap<String, Integer> hashMap = new HashMap<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select tag_uid, count(note_uid) as notes_count from tblNoteTag where deleted = 0 group by tag_uid", null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String tagUid = cursor.getString(cursor.getColumnIndex("tag_uid"));
                    if (tagUid != null) {
                        int notesCount = cursor.getInt(cursor.getColumnIndex("notes_count"));
                        hashMap.put(tagUid, notesCount);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }
            return hashMap;
        }

        /**
         * Compares id, noteUid, tagUid, deleted and updatedUtc, with null-safe checks on each. The
         * synced flag is ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null) {
                return false;
            }
            if(getClass() != obj.getClass()) {
                return false;
            }
            NoteTag noteTag = (NoteTag) obj;
            if(this.id == null) {
                if(noteTag.id != null) {
                    return false;
                }
            }
            else {
                if(!this.id.equals(noteTag.id)) {
                    return false;
                }
            }
            if(this.noteUid == null) {
                if(noteTag.noteUid != null) {
                    return false;
                }
            }
            else {
                if(!this.noteUid.equals(noteTag.noteUid)) {
                    return false;
                }
            }
            if(this.tagUid == null) {
                if(noteTag.tagUid != null) {
                    return false;
                }
            }
            else {
                if(!this.tagUid.equals(noteTag.tagUid)) {
                    return false;
                }
            }
            if(this.deleted == null) {
                if(noteTag.deleted != null) {
                    return false;
                }
            }
            else {
                if(!this.deleted.equals(noteTag.deleted)) {
                    return false;
                }
            }
            if(this.updatedUtc == null) {
                if(noteTag.updatedUtc != null) {
                    return false;
                }
            }
            else {
                if(!this.updatedUtc.equals(noteTag.updatedUtc)) {
                    return false;
                }
            }
            return true;
        }

        public ArrayList<NoteTag> getBySyncState(boolean getSynced) {
            ArrayList<NoteTag> collection = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag" + (getSynced ? "" : " where synced=0"), null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag data = fromCursor(cursor);
                    collection.add(data);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.handleException(ex);
            }
            return collection;
        }

        /**
         * Only id feeds the hash. This matches equals, because equal objects always share an id.
         * For example, id 5 gives 31*1+5 = 36, and a null id gives 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            return result;
        }

        /**
         * A note qualifies only if its live links cover every requested tag. For example, with
         * tags [a, b] a note linked to a and b has a distinct count of 2 and matches, while a note
         * linked only to a does not. Duplicate uids in the list raise size() above any possible
         * distinct count, so nothing matches. Deleted, locked and archived notes are excluded.
         */
        public ArrayList<Integer> getNoteIdsWithAllTags(ArrayList<String> tagUids) {
            ArrayList<Integer> notesList = new ArrayList<>();
            try {
                String sql = "SELECT tblNotes.id FROM tblNotes JOIN tblNoteTag ON tblNotes.uid = tblNoteTag.note_uid WHERE tblNoteTag.tag_uid IN "
                        + Utility.toSqlInList(tagUids)
                        + " AND tblNoteTag.deleted = 0 AND tblNotes.deleted = 0 AND tblNotes.locked = 0 AND tblNotes.archived = 0 GROUP BY tblNotes.id HAVING COUNT(DISTINCT tblNoteTag.tag_uid) = "
                        + tagUids.size();
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int noteIdIndex = cursor.getColumnIndex("id");
                    int noteId =cursor.getInt(noteIdIndex);
                    if (!notesList.contains(noteId)) {
                        notesList.add(noteId);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }
            return notesList;
        }

        /**
         * Each note appears in the join once per matching tag. The contains check collapses those
         * repeats and keeps the order in which notes were first seen.
         */
        public ArrayList<Integer> getNoteIdsWithAnyTag(ArrayList<String> tagUids) {
            ArrayList<Integer> notesList = new ArrayList<>();
            try {
                // Build SQL query to get note IDs with any of the selected tags
                String sql = "SELECT tblNotes.id FROM tblNotes JOIN tblNoteTag ON tblNotes.uid = tblNoteTag.note_uid WHERE tblNoteTag.tag_uid IN "
                        + Utility.toSqlInList(tagUids)
                        + " AND tblNoteTag.deleted = 0 AND tblNotes.deleted = 0 AND tblNotes.locked = 0 AND tblNotes.archived = 0";

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(sql, null);

                // Iterate over the result set
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Get the note id from the current row
                    int noteIdIndex = cursor.getColumnIndex("id");
                    int noteId = cursor.getInt(noteIdIndex);

                    // Check if the note id is already in the list
                    if (!notesList.contains(noteId)) {
                        notesList.add(noteId);
                    }

                    cursor.moveToNext();
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            return notesList;
        }

        /**
         * Only live links are returned. A note linked more than once is listed once, in first-seen
         * order.
         */
        public ArrayList<String> getNoteUidsByTag(String tagUid) {
            ArrayList<String> uids = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where tag_uid=? AND deleted = 0", new String[]{tagUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag val = fromCursor(cursor);
                    if(!uids.contains(val.noteUid)) {
                        uids.add(val.noteUid);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.handleException(ex);
            }
            return uids;
        }

        /**
         * Only live links are returned. A tag linked more than once is listed once, in first-seen
         * order.
         */
        public ArrayList<String> getTagUidsByNote(String noteUid) {
            ArrayList<String> uids = new ArrayList<>();
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery("select * from tblNoteTag where note_uid=? AND deleted = 0", new String[]{noteUid});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    NoteTag val = fromCursor(cursor);
                    if(!uids.contains(val.tagUid)) {
                        uids.add(val.tagUid);
                    }
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Utility.handleException(ex);
            }
            return uids;
        }

        /**
         * Unlike Reminder.insertNew, no uid is generated here. The link is identified by its
         * note_uid and tag_uid, which must already be set.
         */
        public long insertNew() {
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();
            return this.insertRow();
        }

        /**
         * Stores a link received through sync as already synced, after recording the change.
         */
        public long insertForSync(DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.synced = 1;
            return this.insertRow();
        }

        public boolean updateIdForSync(int newId, DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.id = newId;
            this.synced = 1;
            return this.updateRow();
        }

        public boolean updateForSync(DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.NoteTag);
            this.synced = 1;
            return this.updateRow();
        }

        /**
         * Flags the link for upload with the current time as its updatedUtc.
         */
        public boolean markUnsynced() {
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;
            return this.updateRow();
        }

        /**
         * Like Reminder.updateRow, this returns true even when zero rows match the id. Unlike it,
         * exceptions are logged before returning false.
         */
        public boolean updateRow() {
            boolean success;
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                db.update("tblNoteTag", this.toContentValues(), "id = ? ", new String[] { Integer.toString(id) });
                success = true;
            }
            catch(Exception ex) {
                Utility.handleException(ex);
                success = false;
            }
            return success;
        }

        @Override
        public String toString() {
           return this.id.toString() + ": " + noteUid.toString() + "-" + tagUid.toString();
        }
    }

    // A row of tblNotes together with the operations on that table.

	/**
	 * Inner class, so each Note belongs to an enclosing TaskNotesDatabase. It serves both as a
	 * tblNotes row and as the accessor for that table, and the query methods do not read this
	 * object's fields. The field names are not the column names: deleted2, folderId and
	 * archived2 hold the deleted, locked and archived flags the queries filter on, groupUid holds
	 * the note's uid and groupUid2 its folder's uid (toContentValues and readFromCursor map each
	 * field to its column).
	 */
	public class Note {
        public Integer id;
        public String title;
        public String content;
        public Date createdOn;
        public Date modifiedOn;
        public Integer deleted;
        public Integer locked;
        public String font;
        public Integer fontSize;
        public Integer fontColor;
        public Integer archived;
        public Integer noteLength;
        public Integer noteIcon;
        public Integer groupId;
        public Integer groupId2;
        public Integer checkedList;
        public Integer displayMode;
        public Integer deleted2;
        public Integer archived2;
        public Integer rating;
        public Integer folderId;
        public Integer favorite;
        public String lockPassword;
        public String attachmentUid;
        public String lastEditor;
        public Integer attachmentsShowMax;
        public Integer alarmId;
        public Date pinnedDateTime;
        public Integer attachmentsOnTop;
        public Integer attachmentsLinear;
        public Integer collapsed;
        public String tags;
        public String location;
        public String imagePath;
        public Integer hasFormatSpans;
        public Integer color;
        public Integer customSortOrder;
        public Integer revision;
        public String attachmentName;
        public Long reminderTime;
        public Integer attachmentCount;
        public Integer categoryId;
        public Integer pinnedOrder;
        public String groupUid;
        public String groupUid2;
        public Date createdBySyncUtc;
        public Date syncedUtc;
        public Date parentFolderUpdatedUtc;
        public Integer synced;

        /**
         * The id column is left out, so an insert lets the database assign the row id and an
         * update never changes it. Date fields are stored as millisecond values through
         * Utility.dateToMillis.
         */
        private android.content.ContentValues toContentValues() {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("title", title);
            values.put("note", content);
            values.put("createdOn", Utility.dateToMillis(createdOn));
            values.put("updatedOn", Utility.dateToMillis(modifiedOn));
            values.put("note_color", deleted);
            values.put("word_count", locked);
            values.put("font", font);
            values.put("font_size", archived);
            values.put("font_color", fontColor);
            values.put("note_length", noteLength);
            values.put("note_icon", noteIcon);
            values.put("line_count", groupId);
            values.put("group_id", groupId2);
            values.put("group_uid", groupUid2);
            values.put("checked_list", checkedList);
            values.put("reminder_state", displayMode);
            values.put("deleted", deleted2);
            values.put("archived", archived2);
            values.put("shopping_list", rating);
            values.put("locked", folderId);
            values.put("locked_with_common_password", favorite);
            values.put("lock_password", lockPassword);
            values.put("lock_password_salt", attachmentUid);
            values.put("note_spans_json", lastEditor);
            values.put("title_locked", fontSize);
            values.put("pinned", alarmId);
            values.put("pinned_date_time", Utility.dateToMillis(pinnedDateTime));
            values.put("attachments_on_top", attachmentsOnTop);
            values.put("attachments_show_max", attachmentsShowMax);
            values.put("attachments_linear", attachmentsLinear);
            values.put("collapsed", collapsed);
            values.put("title_short", tags);
            values.put("note_short", location);
            values.put("note_spans_json_short", imagePath);
            values.put("has_format_spans", hasFormatSpans);
            values.put("has_short_format_spans", color);
            values.put("custom_sort_order", customSortOrder);
            values.put("show_thumbnail", revision);
            values.put("thumbnail_uri_full", attachmentName);
            values.put("thumbnail_date_modified", reminderTime);
            values.put("attachment_count", attachmentCount);
            values.put("thumbnail_attachment_id", categoryId);
            values.put("multiply_unit_and_cost", pinnedOrder);
            values.put("uid", groupUid);
            values.put("created_by_sync_utc", Utility.dateToMillis(createdBySyncUtc));
            values.put("updated_utc", Utility.dateToMillis(syncedUtc));
            values.put("parent_folder_uid_updated_utc", Utility.dateToMillis(parentFolderUpdatedUtc));
            values.put("synced", synced);
            return values;
        }

        /**
        * Builds a Note from the current row of the cursor.
        */
        private Note readFromCursor(final Cursor res) {
            final Note n = new Note();
            n.id = res.getInt(res.getColumnIndex("id"));
            n.title = res.getString(res.getColumnIndex("title"));
            n.content = res.getString(res.getColumnIndex("note"));
            n.createdOn = Utility.toDate(res.getLong(res.getColumnIndex("createdOn")));
            n.modifiedOn = Utility.toDate(res.getLong(res.getColumnIndex("updatedOn")));
            n.deleted = res.getInt(res.getColumnIndex("note_color"));
            n.locked = res.getInt(res.getColumnIndex("word_count"));
            n.font = res.getString(res.getColumnIndex("font"));
            n.archived = res.getInt(res.getColumnIndex("font_size"));
            n.fontColor = res.getInt(res.getColumnIndex("font_color"));
            n.noteLength = res.getInt(res.getColumnIndex("note_length"));
            n.noteIcon = res.getInt(res.getColumnIndex("note_icon"));
            n.groupId = res.getInt(res.getColumnIndex("line_count"));
            n.groupId2 = res.getInt(res.getColumnIndex("group_id"));
            n.groupUid2 = res.getString(res.getColumnIndex("group_uid"));
            n.checkedList = res.getInt(res.getColumnIndex("checked_list"));
            n.displayMode = res.getInt(res.getColumnIndex("reminder_state"));
            n.deleted2 = res.getInt(res.getColumnIndex("deleted"));
            n.archived2 = res.getInt(res.getColumnIndex("archived"));
            n.rating = res.getInt(res.getColumnIndex("shopping_list"));
            n.folderId = res.getInt(res.getColumnIndex("locked"));
            n.favorite = res.getInt(res.getColumnIndex("locked_with_common_password"));
            n.lockPassword = res.getString(res.getColumnIndex("lock_password"));
            n.attachmentUid = res.getString(res.getColumnIndex("lock_password_salt"));
            n.lastEditor = res.getString(res.getColumnIndex("note_spans_json"));
            n.fontSize = res.getInt(res.getColumnIndex("title_locked"));
            n.alarmId = res.getInt(res.getColumnIndex("pinned"));
            n.pinnedDateTime = Utility.toDate(res.getLong(res.getColumnIndex("pinned_date_time")));

            n.attachmentsOnTop = res.getInt(res.getColumnIndex("attachments_on_top"));
            n.attachmentsShowMax = res.getInt(res.getColumnIndex("attachments_show_max"));
            n.attachmentsLinear = res.getInt(res.getColumnIndex("attachments_linear"));
            n.collapsed = res.getInt(res.getColumnIndex("collapsed"));

            n.tags = res.getString(res.getColumnIndex("title_short"));
            n.location = res.getString(res.getColumnIndex("note_short"));
            n.imagePath = res.getString(res.getColumnIndex("note_spans_json_short"));
            n.hasFormatSpans = res.getInt(res.getColumnIndex("has_format_spans"));
            n.color = res.getInt(res.getColumnIndex("has_short_format_spans"));
            n.customSortOrder = res.getInt(res.getColumnIndex("custom_sort_order"));
            n.revision = res.getInt(res.getColumnIndex("show_thumbnail"));
            n.attachmentName = res.getString(res.getColumnIndex("thumbnail_uri_full"));
            n.reminderTime = res.getLong(res.getColumnIndex("thumbnail_date_modified"));
            n.attachmentCount = res.getInt(res.getColumnIndex("attachment_count"));
            n.categoryId = res.getInt(res.getColumnIndex("thumbnail_attachment_id"));
            n.pinnedOrder = res.getInt(res.getColumnIndex("multiply_unit_and_cost"));
            n.groupUid = res.getString(res.getColumnIndex("uid"));

            n.createdBySyncUtc = Utility.toDate(res.getLong(res.getColumnIndex("created_by_sync_utc")));
            n.syncedUtc = Utility.toDate(res.getLong(res.getColumnIndex("updated_utc")));
            n.parentFolderUpdatedUtc = Utility.toDate(res.getLong(res.getColumnIndex("parent_folder_uid_updated_utc")));
            n.synced = res.getInt(res.getColumnIndex("synced"));
            return n;
        }

        /**
         * The result is -1 both when insert reports a failure and when an exception is thrown.
         * Otherwise it is the new row id.
         */
        private long insertRow() {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                long id = db.insert("tblNotes", null, toContentValues());
                return id;
            } catch(Exception uncaughtException) {
                return -1;
            }
        }

        // Builds the WHERE prefix that limits results to the kinds of notes that are shown
        private java.lang.String buildFilterPrefix(){
            java.lang.String updateStatement = "";
            try {
                if (Utility.showNotes && Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "";
                }
                if (Utility.showNotes && !Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "checked_list=0 AND ";
                }
                if (Utility.showNotes && Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "shopping_list=0 AND ";
                }
                if (Utility.showNotes && !Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "checked_list=0 AND shopping_list=0 AND ";
                }
                if (!Utility.showNotes && Utility.showCheckedLists && !Utility.showShoppingLists) {
                    return "checked_list=1 AND ";
                }
                if (!Utility.showNotes && !Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "shopping_list=1 AND ";
                }
                if (!Utility.showNotes && Utility.showCheckedLists && Utility.showShoppingLists) {
                    return "(checked_list=1 OR shopping_list=1) AND ";
                }
                if (!Utility.showNotes && !Utility.showCheckedLists && !Utility.showShoppingLists) {
                    updateStatement = "False AND ";
                }
            } catch(Exception uncaughtException) {

            }
            return updateStatement;
        }
        public java.util.ArrayList loadLockedNotes(java.lang.String sortColumn, boolean descending) {
            java.util.ArrayList locked = new java.util.ArrayList();
            final String LOCKED_SHOWN = "select * from tblNotes WHERE deleted=0 AND locked=1";
            // Pinned notes come first, the most recently pinned leading, and only then does the
            // caller's column decide the order. That column is pasted into the SQL, so it must
            // name a real column.
            final String PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            try {
                java.lang.String query = LOCKED_SHOWN + PINNED_SORT_PREFIX + sortColumn;
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery(descending? query + " DESC" : query, null);
                res.moveToFirst();
                while (!res.isAfterLast()){
                    final Note n = readFromCursor(res);
                    locked.add(n);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch (Exception ex){
                Utility.handleException(ex);
            }
            return locked;
        }
        /**
         * tagList holds the id of each note in taskList, in the same order. If reading fails
         * partway, the rows read so far are still returned.
         */
        public ImportedData loadDeletedNotes(final java.lang.String sortColumn, final boolean descending) {
            final String DELETED_SHOWN = "select * from tblNotes WHERE deleted=1";
            final String DELETED_PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            final ImportedData noteData = new ImportedData();
            final java.util.ArrayList<java.lang.Integer> ids = new java.util.ArrayList<>();
            final java.util.ArrayList<Note> notes = new java.util.ArrayList<>();
            try {
                java.lang.String query = DELETED_SHOWN + DELETED_PINNED_SORT_PREFIX + sortColumn;
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery(descending ? query + " DESC" : query, null);
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    ids.add(n.id);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception ex){
                Utility.handleException(ex);
            }
            noteData.taskList = notes;
            noteData.tagList = ids;
            return noteData;
        }

        /**
         * The result is 0 when the query fails, the same as when nothing is archived. The finally
         * block closes the cursor on both paths.
         */
        public int countArchived() {
            final String noteCount = "SELECT COUNT(*) FROM tblNotes WHERE deleted=0 AND archived=1";
            Cursor cursor = null;
            int rowCount = 0;
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                cursor = db.rawQuery(noteCount, null);
                if (cursor.moveToFirst()) {
                    rowCount += cursor.getInt(0);
                }
            } catch (Exception ex){
                Utility.handleException(ex);
            } finally {
                if (cursor != null) {
                    if(!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            return rowCount;
        }

        public java.util.ArrayList loadAllNotes() {
            java.util.ArrayList notes = new java.util.ArrayList();
            try {
                // Rows whose deleted value is NULL, or anything other than 0 or 1, are left out.
                java.lang.String query = "select * from tblNotes where deleted=0 OR deleted=1";
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                final Cursor res = db.rawQuery( query, null);
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception uncaughtException) {
                Utility.handleException(uncaughtException);
            }
            return notes;
        }

        /**
         * A new note gets a fresh uid, synced=0 and the current UTC time before it is written. Any
         * id already set is ignored because the insert does not carry it.
         */
        public long create() {
            groupUid = Utility.randomUuid();
            synced = 0;
            syncedUtc = Utility.getUtcNow();
            return insertRow();
        }

        public long insertPending(final DataChangeType dataChangeType) {
            // The change is recorded before the row is written, so it stays recorded even if the
            // insert fails.
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Note);
            synced = 1;
            return insertRow();
        }

        /**
         * The id is set before updateRow, because updateRow uses it to pick the row.
         */
        public boolean setIdAndSave(final int id, final DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Note);
            this.id = id;
            synced = 1;
            return updateRow();
        }
        
        public boolean save(final DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Note);
            synced = 1;
            return updateRow();
        }

        public boolean setUidAndSave(java.lang.String uid, java.util.Date updatedUtc, DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Note);
            this.groupUid = uid;
            this.syncedUtc = updatedUtc;
            synced = 1;
            return updateRow();
        }

        /**
         * The pin time is returned so the caller can keep its in-memory copy in step with the row.
         * pinned_date_time is taken from the local clock, while updated_utc comes from
         * Utility.getUtcNow. The result is null on any failure, including a null noteId.
         */
        public java.util.Date pinNote(final java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                final java.util.Date now = new java.util.Date();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("pinned", 1);
                values.put("pinned_date_time", Utility.dateToMillis(now));
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return now;
            } catch(Exception uncaughtException){
                return null;
            }
        }

        /**
         * Setting synced=0 and a new updated_utc goes along with every direct state change made
         * here; pinNote and unarchiveNote do the same. The result is true even when no row
         * matched.
         */
        public boolean restoreNote(final java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("deleted", 0);
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch(Exception ex){
                Utility.handleException(ex);
                return false;
            }
        }

        public ImportedData searchNotes(final java.lang.String column, boolean descending, java.lang.String text){
            if(text != null){
                // The text is upper-cased so it can be compared against UPPER(note) and
                // UPPER(title), which makes the match ignore case.
                text = text.toUpperCase();
            }
            final java.lang.String SEARCH_OPTION1 = "SELECT * FROM tblNotes WHERE ";
            final java.lang.String SEARCH_OPTION2 = "(UPPER(note) LIKE ";
            final java.lang.String SEARCH_OPTION3 = " OR UPPER(title) LIKE ";
            final java.lang.String SEARCH_OPTION4 = ") AND deleted=0 AND locked=0 AND archived=0";
            final java.lang.String DELETED_PINNED_SORT_PREFIX = " ORDER BY pinned DESC, pinned_date_time DESC, ";
            final ImportedData noteData = new ImportedData();
            final java.util.ArrayList<java.lang.Integer> ids = new java.util.ArrayList<>();
            final java.util.ArrayList<Note> notes = new java.util.ArrayList<>();
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                // The search text is bound as an argument instead of being written into the SQL
                // \ is the escape character, so a % or _ typed in the search text matches itself.
                java.lang.String pattern1 = "? ESCAPE '\\'";
                // A null text fails here, and the empty catch below turns that into an empty
                // result rather than an error.
                final java.lang.String escapedText = text.replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_");
                // Wrapping the text in % makes LIKE match it anywhere in the field, so searching
                // "milk" finds "Buy MILK today".
                final java.lang.String likeArgument = "%" + escapedText + "%";
                java.lang.String sql = SEARCH_OPTION1 +
                        buildFilterPrefix() +
                        SEARCH_OPTION2 + pattern1
                        + SEARCH_OPTION3 + pattern1
                        + SEARCH_OPTION4;
                // The cached id list takes precedence; the selected and excluded filters are only
                // applied when no cached list is set.
                if(Utility.cachedItems != null){
                    sql +=" AND id IN " + Utility.toSqlInList(Utility.cachedItems)
                    ;
                } else if(Utility.selectedFilters !=null || Utility.excludedFilters !=null){
                    sql +=" AND id IN " + Utility.toSqlInList(
                            Utility.unionDistinct(
                                    Utility.selectedFilters,
                                    Utility.excludedFilters));
                }
                // The column name is pasted into the SQL text and cannot be bound, so it must be a
                // real tblNotes column. DESC applies only to this column, never to the pinned
                // ordering before it.
                java.lang.String query = sql + DELETED_PINNED_SORT_PREFIX + column;
                // The same pattern is bound twice, once for the note body and once for the title,
                // matching the two placeholders built above.
                final Cursor res = db.rawQuery( descending ? query + " DESC" : query,
                        new java.lang.String[]{likeArgument, likeArgument} );
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    final Note n = readFromCursor(res);
                    notes.add(n);
                    ids.add(n.id);
                    res.moveToNext();
                }
                if(!res.isClosed()) {
                    res.close();
                }
            } catch(Exception ex){

            }
            noteData.taskList = notes;
            noteData.tagList = ids;
            return noteData;
        }

        public boolean unarchiveNote(java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("archived", 0);
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch(Exception uncaughtException){
                Utility.handleException(uncaughtException);
                return false;
            }
        }

        /**
         * Failure returns false without being reported, unlike restoreNote and unarchiveNote.
         */
        public boolean unpinNote(java.lang.Integer noteId) {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                final android.content.ContentValues values = new android.content.ContentValues();
                values.put("pinned", 0);
                values.put("pinned_date_time", Utility.dateToMillis(null));
                values.put("synced", 0);
                values.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", values, "id = ? ",
                        new java.lang.String[]{Integer.toString(noteId)});
                return true;
            } catch (Exception uncaughtException) {

            }
            return false;
        }

        /**
         * This only touches the in-memory fields before a full-row update; it records no change,
         * unlike save.
         */
        public boolean updateSyncedTimestamp() {
            syncedUtc = Utility.getUtcNow();
            synced = 0;
            return updateRow();
        }

        /**
         * The row is matched by id. A null id fails to unbox and ends in the catch, so this
         * returns false. The method returns true even when no row has that id, because the update
         * count is ignored.
         */
        public boolean updateRow() {
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                db.update("tblNotes", toContentValues(), "id = ? ",
                        new java.lang.String[]{Integer.toString(id)});
                return true;
            } catch (Exception uncaughtException) {
                Utility.handleException(uncaughtException);
                return false;
            }
        }

        /**
         * Unlike the other save methods, this one leaves synced at whatever value the object
         * already holds.
         */
        public boolean setGroupAndSave(int groupId, java.lang.String uid, java.util.Date parentFolderUidUpdatedUtc,
                                       DataChangeType dataChangeType) {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Note);
            this.groupId2 = groupId;
            groupUid2 = uid;
            this.parentFolderUpdatedUtc = parentFolderUidUpdatedUtc;
            return updateRow();
        }

        public java.lang.Integer purgeReminderRows() {
            try {
                // This value must match the literal in countReminderRows, because the count
                // decides whether the delete runs at all.
                final int REMOVED_FROM_ALARM_STATE = -10;
                int current = countReminderRows();
                if(current > 0) {
                    try {
                        final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                        // The result is the number of rows deleted. When nothing matches, or
                        // anything fails, the method returns 0.
                        return db.delete("tblNotes", "reminder_state = ? ",
                                new java.lang.String[]{Integer.toString(REMOVED_FROM_ALARM_STATE)});
                    } catch (Exception uncaughtException) {

                    }
                }
            } catch (Exception uncaughtException) {

            }
            return 0;
        }

        public java.lang.Integer purgeInvalidRows() {
            try {
                int current = countInvalidRows();
                if(current > 0) {
                    try {
                        final SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                        // This condition must stay identical to the one in countInvalidRows. A
                        // NULL in any of these three flags makes the row invisible to the listing
                        // queries, which test for exact values.
                        return db.delete("tblNotes", "deleted is NULL OR locked is NULL OR archived is NULL",
                                null);
                    } catch (Exception uncaughtException) {

                    }
                }
            } catch (Exception uncaughtException) {

            }
            return 0;
        }

        public int countAll() {
            final java.lang.String COUNT_ALL_NOTES = "select count(*) from tblNotes";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                // An empty table still yields one row holding 0, so moveToFirst always finds a row
                // here.
                Cursor cursor = db.rawQuery(COUNT_ALL_NOTES, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
                Utility.handleException(uncaughtException);
            }
            return rowCount;
        }

        public int countReminderRows() {
            final java.lang.String COUNT_REMINDER_ROWS = "select count(*) from tblNotes where reminder_state = -10";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(COUNT_REMINDER_ROWS, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
            }
            return rowCount;
        }

        public int countInvalidRows() {
            final java.lang.String COUNT_INVALID_ROWS = "select count(*) from tblNotes where deleted is NULL OR locked is NULL OR archived is NULL";
            int rowCount = 0;
            try {
                final SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                Cursor cursor = db.rawQuery(COUNT_INVALID_ROWS, null);
                cursor.moveToFirst();
                rowCount = cursor.getInt(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception uncaughtException) {
            }
            return rowCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Note note = (Note) o;
            // All stored fields are compared except synced, so two notes that differ only in sync
            // state are equal.
            return Objects.equals(id, note.id)&&
                    Objects.equals(title, note.title)&&
                    Objects.equals(this.content, note.content)&&
                    Objects.equals(createdOn, note.createdOn)&&
                    Objects.equals(modifiedOn, note.modifiedOn)&&
                    Objects.equals(deleted, note.deleted)&&
                    Objects.equals(locked, note.locked)&&
                    Objects.equals(font, note.font)&&
                    Objects.equals(archived, note.archived)&&
                    Objects.equals(fontColor, note.fontColor)&&
                    Objects.equals(noteLength, note.noteLength)&&
                    Objects.equals(noteIcon, note.noteIcon)&&
                    Objects.equals(groupId, note.groupId)&&
                    Objects.equals(groupId2, note.groupId2)&&
                    Objects.equals(groupUid2, note.groupUid2)&&
                    Objects.equals(checkedList, note.checkedList)&&
                    Objects.equals(displayMode, note.displayMode)&&
                    Objects.equals(deleted2, note.deleted2)&&
                    Objects.equals(archived2, note.archived2)&&
                    Objects.equals(rating, note.rating)&&
                    Objects.equals(folderId, note.folderId)&&
                    Objects.equals(favorite, note.favorite)&&
                    Objects.equals(lockPassword, note.lockPassword)&&
                    Objects.equals(attachmentUid, note.attachmentUid)&&
                    Objects.equals(lastEditor, note.lastEditor)&&
                    Objects.equals(fontSize, note.fontSize)&&
                    Objects.equals(alarmId, note.alarmId)&&
                    Objects.equals(pinnedDateTime, note.pinnedDateTime)&&
                    Objects.equals(attachmentsOnTop, note.attachmentsOnTop)&&
                    Objects.equals(attachmentsShowMax, note.attachmentsShowMax)&&
                    Objects.equals(attachmentsLinear, note.attachmentsLinear)&&
                    Objects.equals(collapsed, note.collapsed)&&
                    Objects.equals(tags, note.tags)&&
                    Objects.equals(location, note.location)&&
                    Objects.equals(imagePath, note.imagePath)&&
                    Objects.equals(hasFormatSpans, note.hasFormatSpans)&&
                    Objects.equals(color, note.color)&&
                    Objects.equals(customSortOrder, note.customSortOrder)&&
                    Objects.equals(revision, note.revision)&&
                    Objects.equals(attachmentName, note.attachmentName)&&
                    Objects.equals(reminderTime, note.reminderTime)&&
                    Objects.equals(attachmentCount, note.attachmentCount)&&
                    Objects.equals(categoryId, note.categoryId)&&
                    Objects.equals(pinnedOrder, note.pinnedOrder)&&
                    Objects.equals(groupUid, note.groupUid)&&
                    Objects.equals(syncedUtc, note.syncedUtc)&&
                    Objects.equals(createdBySyncUtc, note.createdBySyncUtc)&&
                    Objects.equals(parentFolderUpdatedUtc, note.parentFolderUpdatedUtc);
        }

        /**
         * id is an int, so concatenating it into the SQL can only insert a number. Any exception
         * yields null, and the cursor is closed either way.
         */
        public Note getById(int id) {
            Cursor c = null;
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                c = db.rawQuery("select * from tblNotes where id=" + id, null);
                c.moveToFirst();
                return readFromCursor(c);
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        /**
         * Soft archive. synced=0 together with a fresh updated_utc in milliseconds makes the row
         * show up again in getNotes(false). Returns true even when no row has that id; a null id
         * fails on unboxing and returns false.
         */
        public boolean archive(Integer id) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues objects = new ContentValues();
                objects.put("archived", 1);
                objects.put("synced", 0);
                objects.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", objects, "id = ? ", new String[]{Integer.toString(id)});
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Same as archive but for the deleted flag, so the row stays in the table. A null noteId
         * returns false.
         */
        public boolean markDeleted(Integer noteId) {
            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues objects = new ContentValues();
                objects.put("deleted", 1);
                objects.put("synced", 0);
                objects.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", objects, "id = ? ", new String[]{Integer.toString(noteId)});
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Hard delete, unlike markDeleted. The note is read first because its uid (groupUid, the
         * uid column) can no longer be fetched once the row is gone. A failure while handling attachments is
         * swallowed so the row delete still runs. Returns the number of rows removed, or 0 on
         * failure.
         */
        public Integer deleteNote(Integer noteId) {
            try {
                Note n = this.getById(noteId);
                if (n != null) {
                    if (n.groupUid != null && n.groupUid.length() > 0) {
                        TaskNotesDatabase.AttachmentDeleter ad = new TaskNotesDatabase.AttachmentDeleter();
                        ad.markDeleted("tblNotes", n.groupUid);
                    }
                }
            } catch (Exception ignored) {

            }

            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblNotes", "id = ? ", new String[]{Integer.toString(noteId)});
            } catch (Exception e) {
                Utility.handleException(e);
                return 0;
            }
        }

        /**
         * The IN list is built from uids by Utility.toSqlInList. Returns the number of rows
         * removed, or 0 on failure.
         */
        public Integer deleteByUids(List uids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                return db.delete("tblNotes", "uid IN " + Utility.toSqlInList(uids), null);
            } catch (Exception e) {
                Utility.handleException(e);
                return 0;
            }
        }


        public void copyFrom(Note note) {

            // Copies every field including id, except createdBySyncUtc and synced, which keep
            // this object's values. A null note copies nothing, since the first read throws and is
            // swallowed.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.revision = note.revision;
                this.attachmentName = note.attachmentName;
                this.reminderTime = note.reminderTime;
                this.attachmentCount = note.attachmentCount;
                this.categoryId = note.categoryId;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
                this.id = note.id;

            } catch (Exception ex) {

            }
        }


        public void copyFromWithUpdate(Note note, DateRecord dr) {

            // If dr is null, the fields up to groupUid are already copied when the exception is
            // swallowed. createdBySyncUtc, syncedUtc, parentFolderUpdatedUtc and id then keep
            // their old values.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.revision = note.revision;
                this.attachmentName = note.attachmentName;
                this.reminderTime = note.reminderTime;
                this.attachmentCount = note.attachmentCount;
                this.categoryId = note.categoryId;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.createdBySyncUtc = dr.date;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
                this.id = note.id;

            } catch (Exception ex) {

            }
        }

        // Copy only locally modifiable fields from note, keep the rest as it is.
        public void copyFromPartial(Note note) {

            // Leaves id, revision, attachmentName, reminderTime, attachmentCount, categoryId,
            // createdBySyncUtc and synced as they are. A null note copies nothing.
            try {
                this.title = note.title;
                this.content = note.content;
                this.createdOn = note.createdOn;
                this.modifiedOn = note.modifiedOn;
                this.deleted = note.deleted;
                this.locked = note.locked;
                this.font = note.font;
                this.archived = note.archived;
                this.fontColor = note.fontColor;
                this.noteLength = note.noteLength;
                this.noteIcon = note.noteIcon;
                this.groupId = note.groupId;
                this.groupId2 = note.groupId2;
                this.groupUid2 = note.groupUid2;
                this.checkedList = note.checkedList;
                this.displayMode = note.displayMode;
                this.deleted2 = note.deleted2;
                this.archived2 = note.archived2;
                this.rating = note.rating;
                this.folderId = note.folderId;
                this.favorite = note.favorite;
                this.lockPassword = note.lockPassword;
                this.attachmentUid = note.attachmentUid;
                this.lastEditor = note.lastEditor;
                this.fontSize = note.fontSize;
                this.alarmId = note.alarmId;
                this.pinnedDateTime = note.pinnedDateTime;
                this.attachmentsOnTop = note.attachmentsOnTop;
                this.attachmentsShowMax = note.attachmentsShowMax;
                this.attachmentsLinear = note.attachmentsLinear;
                this.collapsed = note.collapsed;
                this.tags = note.tags;
                this.location = note.location;
                this.imagePath = note.imagePath;
                this.hasFormatSpans = note.hasFormatSpans;
                this.color = note.color;
                this.customSortOrder = note.customSortOrder;
                this.pinnedOrder = note.pinnedOrder;
                this.groupUid = note.groupUid;
                this.syncedUtc = note.syncedUtc;
                this.parentFolderUpdatedUtc = note.parentFolderUpdatedUtc;
            } catch (Exception ex) {

            }
        }


        /**
         * Clears synced just as archive does, so the change appears in getNotes(false). Failures
         * go to Utility.handleException and are not reported to the caller.
         */
        public void setReminderState(Integer id, Integer reminderState) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                // 1. Create ContentValues to add key "column"/value
                ContentValues args = new ContentValues();
                args.put("reminder_state", reminderState);
                args.put("synced", 0);
                args.put("updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", args, "id = ? ", new String[]{Integer.toString(id)});

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        /**
         * Matches rows by group_id and leaves synced and updated_utc untouched. Only
         * parent_folder_uid_updated_utc is refreshed.
         */
        public void setGroupUid(Integer groupId, String uid) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                // 1. Create ContentValues to add key "column"/value
                ContentValues cv = new ContentValues();
                cv.put("group_uid", uid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                db.update("tblNotes", cv, "group_id = ?", new String[]{Integer.toString(groupId)});

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        // Moves notes to another group and records the change when any row was updated.
        public void updateGroup(String parentName, String groupUid, int groupId, DataChangeType changeType) {

            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues cv = new ContentValues();
                cv.put("group_id", groupId);
                cv.put("group_uid", groupUid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));
                // Rows are matched by their current group_uid equal to parentName. group_id and
                // group_uid are rewritten together so the two columns stay in step.
                int c = db.update("tblNotes", cv, "group_uid = ?", new String[]{parentName});
                if (c > 0) {
                    TaskSyncState.recordChangeWithId(changeType, c, SyncTableType.Note);
                }

            } catch (Exception e) {
                Utility.handleException(e);
            }
        }

        public ArrayList getNotes(boolean includeSynced) {
            ArrayList ret = new ArrayList();

            Cursor cursor = null;

            try {

                SQLiteDatabase db = getReadableDatabase();

                // With includeSynced false, only rows whose synced flag is 0 are returned, which
                // is the state the setters here leave behind.
                cursor = db.rawQuery("select * from tblNotes" + (includeSynced ? "" : " where " + "synced=0"), null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note task = readFromCursor(cursor);
                        ret.add(task);

                    }
                }

            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return ret;
        }

        //pinned at top according to pinned date.
        public ImportedData getActiveNotes(String sortCol, boolean sortOrder) {
            ImportedData retData = new ImportedData();

            ArrayList<Note> activeNotes = new ArrayList<Note>();
            ArrayList<Integer> noteIds = new ArrayList<Integer>();

            try {

                // buildFilterPrefix() is pasted directly in front of "deleted = 0", so it must
                // return either nothing or a condition ending in "AND ".
                String base = "SELECT * FROM tblNotes WHERE " + buildFilterPrefix() + "deleted = 0 AND locked = 0 AND archived = 0";

                String sortQuery = " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                // sortCol goes into ORDER BY as raw SQL text, and DESC applies to it alone, so the
                // pinned ordering always stays descending. With sortCol "title" and sortOrder true
                // the tail reads " ORDER BY pinned DESC, pinned_date_time DESC, title DESC".
                if (sortOrder) {
                    sortQuery = sortQuery + " DESC";
                }

                String sel = base + sortQuery;

                // Utility.cachedItems takes precedence, and the filter lists are consulted only
                // when it is null. When all three are null, the result is not narrowed by id.
                if (Utility.cachedItems != null) {

                    String ids = Utility.toSqlInList(Utility.cachedItems);

                    sel = base + " " +
                            "AND id IN " + ids + sortQuery;

                } else if (Utility.selectedFilters != null || Utility.excludedFilters != null) {
                    List<Integer> ft = Utility.unionDistinct(Utility.selectedFilters, Utility.excludedFilters);

                    String ids = Utility.toSqlInList(ft);

                    sel = base + " " +
                            "AND id IN " + ids + sortQuery;
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        activeNotes.add(note);
                        noteIds.add(note.id);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            // taskList and tagList are filled in the same loop, so position i of each refers to
            // the same note. Exceptions are swallowed above, leaving whatever rows were read
            // before the failure.
            retData.taskList = activeNotes;
            retData.tagList = noteIds;

            return retData;
        }

        //pinned at top according to pinned date.
        public ArrayList<Note> getShoppingList(String sortCol, boolean sortOrder) {
            ArrayList<Note> ret = new ArrayList<Note>();

            try {

                // Only rows with shopping_list=1 that are not deleted, locked or archived, ordered
                // as in getActiveNotes. Errors are swallowed, leaving the rows read so far.
                String sel = "select * from tblNotes WHERE shopping_list=" + 1 + " AND " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0 + " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        ret.add(note);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            return ret;

        }

        //pinned at top according to pinned date.
        public ImportedData getArchivedNotes(String sortCol, boolean sortOrder) {

            ImportedData retData = new ImportedData();

            ArrayList activeNotes = new ArrayList();
            ArrayList noteIds = new ArrayList();

            try {

                // Archived rows only, without the filter prefix or id restriction used for active
                // notes.
                String sel = "select * from tblNotes WHERE " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 1 +
                        " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    {

                        Note note = readFromCursor(cursor);
                        activeNotes.add(note);
                        noteIds.add(note.id);
                    }
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {
                Utility.handleException(e);
            }

            retData.taskList = activeNotes;
            retData.tagList = noteIds;

            return retData;
        }

        public ArrayList getActiveIds(String sortCol, boolean sortOrder) {

            ArrayList ret = new ArrayList();

            try {

                // Same filter and ordering as getActiveNotes, but never narrowed by
                // Utility.cachedItems or the filter lists, so the id set can be larger than the
                // notes shown there.
                String sel = "select id from tblNotes WHERE " + buildFilterPrefix() + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0 +
                        " ORDER BY pinned DESC, pinned_date_time DESC, " + sortCol;

                if (sortOrder) {
                    sel += " DESC";
                }

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();

                Cursor cursor = db.rawQuery(sel, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    ret.add(id);
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }

            } catch (Exception e) {

            }

            return ret;

        }

        public ArrayList getAllIds() {
            ArrayList noteIds = new ArrayList();

            Cursor cursor = null;

            try {
                SQLiteDatabase db = getReadableDatabase();
                // Locked notes are included here, unlike in the other active-note queries.
                cursor = db.rawQuery("select id from tblNotes where " + "deleted=" + 0 + " AND " + "archived=" + 0, null);

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    noteIds.add(id);
                }

            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return noteIds;
        }

        public List<Integer> getIdsByGroupUid(String groupUid) {

            Cursor cursor = null;

            List noteIds = new ArrayList();

            try {

                // groupUid is bound as a parameter. Only notes that are not deleted, locked or
                // archived are returned.
                String sel = "select id from tblNotes WHERE deleted=" + 0 + " AND " +
                        "locked=" + 0 + " AND archived=" + 0 + " AND group_uid=?";

                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                cursor = db.rawQuery(sel, new String[]{groupUid});

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    noteIds.add(id);
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return noteIds;
        }

        public LinkedHashMap groupByCreatedDate() {
            try {

                LinkedHashMap eventsMap = new LinkedHashMap();

                Cursor cursor = null;

                try {
                    SQLiteDatabase db = getReadableDatabase();
                    cursor = db.rawQuery("select id, createdOn from tblNotes WHERE " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 0, null);

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                        try {

                            int id = cursor.getInt(cursor.getColumnIndex("id"));

                            long date = cursor.getLong(cursor.getColumnIndex("createdOn"));

                            Date d = Utility.toDate(date);

                            d = Utility.truncateToDay(d);

                            Instant instant = d.toInstant();
                            ZoneId zone = ZoneId.systemDefault();
                            LocalDate ld = instant.atZone(zone).toLocalDate();

                            // Notes are grouped by calendar day in the device's default zone. Map
                            // order is the order in which each day is first met in the cursor, and
                            // that query has no ORDER BY. Example: three notes created on the same
                            // local day give one entry holding three ids, with position raised
                            // three times.
                            DayEvents de = (DayEvents) eventsMap.get(ld);
                            if (de == null) {

                                de = new DayEvents(d, ld);

                            }

                            de.events.add(id);
                            de.position++;

                            eventsMap.put(ld, de);

                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }

                    }

                } catch (Exception e) {
                    Utility.handleException(e);
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                return eventsMap;

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return null;
        }

        public NoteCounts getCounts(String groupUid){

            String gi;
            String[] args;
            // A null groupUid counts across all groups. Otherwise the same one-element args is
            // bound to each of the three queries.
            if (groupUid != null) {
                gi = " AND group_uid=?";
                args = new String[]{groupUid};
            } else {
                gi = "";
                args = null;
            }

            NoteCounts ret = new NoteCounts();

            try {

                SQLiteDatabase db = getReadableDatabase();
                {
                    // The three counts are disjoint. Archived excludes deleted and locked rows,
                    // deleted counts every deleted row, and locked excludes deleted rows but
                    // includes archived ones. If a query fails, the later counts keep NoteCounts'
                    // initial values.
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 0 + " AND " + "locked=" + 0 + " AND archived=" + 1 + gi, args);

                    cursor.moveToFirst();
                    int c = cursor.getInt(0);
                    ret.archivedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                {
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 1 + gi, args);

                    cursor.moveToFirst();
                    int c = cursor.getInt(0);
                    ret.deletedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }


                {
                    Cursor cursor = db.rawQuery("select count(*) from tblNotes where " + "deleted=" + 0 + " AND " + "locked=" + 1 + gi, args);

                    cursor.moveToFirst();

                    int c = cursor.getInt(0);
                    ret.lockedCount = c;

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return ret;

        }

        @Override
        public int hashCode() {
            // Covers every field except synced, the same fields equals compares. The hash
            // changes whenever a field does, so a Note must not be mutated while it sits in a
            // hash-based collection.
            return Objects.hash(id, title, content, createdOn, modifiedOn, deleted, locked, font, archived,
                    fontColor, noteLength, noteIcon, groupId, groupId2, groupUid2, checkedList, displayMode,
                    deleted2, archived2, rating, folderId, favorite, lockPassword, attachmentUid, lastEditor,
                    attachmentsShowMax, alarmId, pinnedDateTime, attachmentsOnTop, attachmentsLinear, collapsed, fontSize,
                    tags, location, imagePath, hasFormatSpans, color, customSortOrder, revision, attachmentName, reminderTime, attachmentCount, categoryId, pinnedOrder, groupUid,
                    createdBySyncUtc, syncedUtc, parentFolderUpdatedUtc);
        }


        public String toString() {
            // Returns null when title is null.
            return this.title;
        }

    }

    /**
     * One row of tblNoteCategory linking a note to a category. As an inner class it reaches the
     * database through the enclosing helper.
     */
    public class NoteCategoryLink {

        public Integer linkId;

        public Integer noteId;

        public Integer categoryId;

        public Date updatedUtc;

        public Integer synced;

        private ContentValues toContentValues() {

            // id is left out, so an update through these values cannot change the key. updatedUtc
            // is stored as milliseconds.
            ContentValues val = new ContentValues();
            val.put("note_id", this.noteId);
            val.put("category_id", this.categoryId);
            val.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            val.put("synced", this.synced);
            return val;
        }

        private NoteCategoryLink fromCursor(Cursor c) {

            // Builds a new link bound to the same enclosing database. The column names must match
            // tblNoteCategory.
            NoteCategoryLink link = new NoteCategoryLink();

            link.linkId = c.getInt(c.getColumnIndex("id"));
            link.noteId = c.getInt(c.getColumnIndex("note_id"));
            link.categoryId = c.getInt(c.getColumnIndex("category_id"));

            link.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));

            link.synced = c.getInt(c.getColumnIndex("synced"));

            return link;

        }

        public ArrayList getAll(boolean includeSynced) {

            ArrayList<NoteCategoryLink> ret = new ArrayList<NoteCategoryLink>();

            Cursor c = null;

            try {

                // With includeSynced false, only links still marked synced=0 are returned.
                String q = "select * from tblNoteCategory" + (includeSynced ? "" : " where " + "synced=0");

                SQLiteDatabase db = getReadableDatabase();

                c = db.rawQuery(q, null);

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    {

                        NoteCategoryLink link = this.fromCursor(c);

                        ret.add(link);
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            } finally {
                if (c != null && !c.isClosed()) c.close();
            }

            return ret;
        }


        public boolean update3() {
            // Writes all four columns, including synced, to the row with linkId exactly as this
            // object holds them. Returns true even when no row matched; a null linkId fails on
            // unboxing and returns false.
            try {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues contentValues = this.toContentValues();

                db.update("tblNoteCategory", contentValues, "id = ? ", new String[]{Integer.toString(this.linkId)});

                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses linkId only. That stays consistent with equals, which also requires equal
            // linkIds.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((linkId == null) ? 0 : linkId.hashCode());

            return result;
        }

        public String toString() {

            // linkId must be set, since it is dereferenced here.
            return this.linkId.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing getClass means a subclass instance is never equal to a base instance.
            // synced is not compared.
            if (getClass() != obj.getClass())
                return false;
            NoteCategoryLink other = (NoteCategoryLink) obj;
            if (linkId == null) {
                if (other.linkId != null)
                    return false;
            } else if (!linkId.equals(other.linkId))
                return false;

            if (noteId == null) {
                if (other.noteId != null)
                    return false;
            } else if (!noteId.equals(other.noteId))
                return false;

            if (categoryId == null) {
                if (other.categoryId != null)
                    return false;
            } else if (!categoryId.equals(other.categoryId))
                return false;

            if (updatedUtc == null) {
                if (other.updatedUtc != null)
                    return false;
            } else if (!updatedUtc.equals(other.updatedUtc))
                return false;

            return true;
        }

    }

    /**
     * Inner, non-static class: every query goes through the enclosing TaskNotesDatabase helper, so a
     * record can only be created from a TaskNotesDatabase instance.
     */
    public class AttachmentRecord {
        public Integer attachmentId;
        public Integer noteId;
        public String noteUid;
        public Long fileDeviceId;
        public Date attachedOn;
        public String attachmentUri;
        public String attachmentName;
        public String attachmentLocation;
        public String remarks;
        public Integer attachmentType;
        public Long attachmentSize;
        public Integer attachmentAvailable;
        public Double latitude;
        public Double longitude;
        public Integer hasAltitude;
        public Double altitude;
        public Integer hasAccuracy;
        public Float accuracy;
        public Integer hasSpeed;
        public Float speed;
        public String locationAddress;
        public Long duration;
        public String mimetype;
        public Integer sortOrder;
        public Integer uploadPending;
        public Integer downloadPending;
        public Integer fileUriGenerated;
        public Integer uploadErrorFlag;
        public String uid;
        public String attachmentUriUid;
        public String attachmentUriFull;
        public Date updatedUtc;
        public Date fileLastUpdatedUtc;
        public Date createdBySyncUtc;
        public Integer synced;

        /**
         * Builds a new record from the cursor's current row and leaves this record unchanged. The
         * cursor must be positioned on a row and every column read here must exist in the query,
         * or getColumnIndex gives -1 and the read throws.
         */
        private AttachmentRecord readFromCursor(Cursor c) {
            AttachmentRecord item = new TaskNotesDatabase.AttachmentRecord();
            item.attachmentId=c.getInt(c.getColumnIndex("id"));
            item.noteId=c.getInt(c.getColumnIndex("note_id"));
            item.noteUid=c.getString(c.getColumnIndex("note_uid"));
            item.fileDeviceId=c.getLong(c.getColumnIndex("file_device_id"));
            item.attachedOn=Utility.toDate(c.getLong(c.getColumnIndex("attached_on")));
            item.attachmentSize=c.getLong(c.getColumnIndex("attachment_size"));
            item.attachmentUri=c.getString(c.getColumnIndex("attachment_uri"));
            item.attachmentUriFull=c.getString(c.getColumnIndex("attachment_uri_full"));
            item.attachmentName=c.getString(c.getColumnIndex("attachment_name"));
            item.attachmentLocation=c.getString(c.getColumnIndex("attachment_location"));
            item.remarks=c.getString(c.getColumnIndex("remarks"));
            item.attachmentType=c.getInt(c.getColumnIndex("attachment_type"));
            item.attachmentAvailable=c.getInt(c.getColumnIndex("attachment_available"));
            item.latitude=c.getDouble(c.getColumnIndex("latitude"));
            item.longitude=c.getDouble(c.getColumnIndex("longitude"));
            item.hasAltitude=c.getInt(c.getColumnIndex("has_altitude"));
            item.altitude=c.getDouble(c.getColumnIndex("altitude"));
            item.hasAccuracy=c.getInt(c.getColumnIndex("has_accuracy"));
            item.accuracy=c.getFloat(c.getColumnIndex("accuracy"));
            item.hasSpeed=c.getInt(c.getColumnIndex("has_speed"));
            item.speed=c.getFloat(c.getColumnIndex("speed"));
            item.locationAddress=c.getString(c.getColumnIndex("location_address"));
            item.duration=c.getLong(c.getColumnIndex("duration"));
            item.mimetype=c.getString(c.getColumnIndex("mimetype"));
            item.sortOrder=c.getInt(c.getColumnIndex("sort_order"));
            item.uploadPending=c.getInt(c.getColumnIndex("upload_pending"));
            item.downloadPending=c.getInt(c.getColumnIndex("download_pending"));
            item.fileUriGenerated=c.getInt(c.getColumnIndex("file_uri_generated"));
            item.uploadErrorFlag=c.getInt(c.getColumnIndex("upload_error_flag"));
            item.uid=c.getString(c.getColumnIndex("uid"));
            item.attachmentUriUid=c.getString(c.getColumnIndex("attachment_uri_uid"));
            item.updatedUtc= Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            item.fileLastUpdatedUtc=Utility.toDate(c.getLong(c.getColumnIndex("file_last_updated_utc")));
            item.createdBySyncUtc=Utility.toDate(c.getLong(c.getColumnIndex("created_by_sync_utc")));
            item.synced=c.getInt(c.getColumnIndex("synced"));
            return item;
        }

        public ArrayList listByNoteLimit(int note_id, int limit)
        {
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only attachment types 1, 2, 6, 7 and 8 that have a full uri are returned, oldest
                // attached_on first, at most limit rows.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id="+ note_id +" and attachment_type in (1, 2, 6, 7, 8) and attachment_uri_full IS NOT NULL  order by attached_on LIMIT " + limit, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        public AttachmentRecord findById(int id)
        {
            TaskNotesDatabase.AttachmentRecord item = null;
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where id=" + id, null);
                try {
                    rs.moveToFirst();
                    // When no row has this id, reading from the empty cursor throws and the catch
                    // returns null.
                    item = readFromCursor(rs);
                } finally {
                    if (!rs.isClosed())
                        rs.close();
                }
            }catch(Exception e){
                Utility.handleException(e);
                return null;
            }
            return item;
        }
        public ArrayList listAll()
        {
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public ArrayList listByNote(int note_id)
        {
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        public List findNoteIdsByUids (List uids){
            ArrayList<Integer> list = new ArrayList<Integer>();
            try {
                String uidsAsSql = Utility.toSqlInList(uids);
                // One id is returned per matching attachment, so a note with several matching
                // attachments appears more than once.
                Cursor rs = getReadableDatabase().rawQuery("select note_id from tblAttachment WHERE uid IN " + uidsAsSql, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(rs.getInt(rs.getColumnIndex("note_id")));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }


        /**
         * Returns 0 when the query fails or yields no row. The cursor is closed in finally, so it
         * is also closed when reading throws.
         */
        public int countDownloadPending() {
            int count = 0;
            Cursor c = null;
            try {
                c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblAttachment WHERE download_pending = 1", null);
                if (c != null)
                    if (c.moveToFirst())
                        count = c.getInt(0);
            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
            return count;
        }


        public ArrayList listUploadPending(){
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where upload_pending=1", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public int countUploadPending(){
            int count = 0;
            Cursor c = null;
            try {
                c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblAttachment WHERE upload_pending = 1", null);
                if (c != null)
                    if (c.moveToFirst())
                        count = c.getInt(0);
            } catch (Exception e) {
                Utility.handleException(e);
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
            return count;
        }
        /**
         * A new row gets a fresh uid and synced = 0, so listForSync returns it on the next sync
         * that is not an initial one.
         */
        public long insertNew()
        {
            uid = Utility.randomUuid();
            synced = 0;
            updatedUtc =Utility.getUtcNow();
            return insertRow();
        }
        /**
         * The change is recorded before the insert and the row is stored as synced = 1, so a later
         * non-initial sync does not return it as pending.
         */
        public long saveChange(DataChangeType dataChangeType){
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            synced = 1;
            return insertRow();
        }
        /**
         * The record is written over the row with currentId, replacing its own attachmentId first.
         */
        public boolean saveWithId(int currentId,DataChangeType dataChangeType){
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            attachmentId = currentId;
            synced = 1;
            return persist();
        }
        public boolean markChanged(DataChangeType dataChangeType)
        {
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            synced = 1;
            return persist();
        }
        /**
         * The local uid and the server-side uid are both replaced, and updatedUtc takes the given
         * value, not the current time.
         */
        public boolean updateUid(String updatedUid, String updatedUidFromServer, Date updatedUtc, DataChangeType dataChangeType){
            TaskSyncState.recordChange(dataChangeType, SyncTableType.Attachment);
            this.uid = updatedUid;
            this.attachmentUriUid = updatedUidFromServer;
            this.updatedUtc = updatedUtc;
            this.synced = 1;
            return persist();
        }
        /**
         * Clearing synced here puts the row back in the set that listForSync picks up when the
         * sync is not initial.
         */
        public boolean touch()
        {
            this.updatedUtc = Utility.getUtcNow();
            synced = 0;
            return persist();
        }
        public boolean persist()
        {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Returns true even when no row has this id and nothing is updated. A null
                // attachmentId fails when unboxed for Integer.toString and returns false.
                db.update("tblAttachment", toContentValues(), "id = ? ", new String[]{ Integer.toString(attachmentId) });
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        public int countAttachments(boolean ignoreSystemAttachments)
        {
            int tot=0;
            try {
                String sql="select count(*) from tblAttachment";
                // Type 5 is the type this count treats as a system attachment and leaves out.
                if (ignoreSystemAttachments)
                    sql+=" where attachment_type != 5";
                Cursor rs = getReadableDatabase().rawQuery(sql, null);
                rs.moveToFirst();
                // A failed query leaves tot at 0, so 0 also means the count could not be read.
                tot = rs.getInt(0);
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return tot;
        }
        public int countForNote(int note_id)
        {
            int tot=0;
            try {
                String sql="select count(*) from tblAttachment where note_id="+note_id;
                Cursor rs = getReadableDatabase().rawQuery(sql, null);
                rs.moveToFirst();
                tot = rs.getInt(0);
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return tot;
        }
        public String formatCoordinates()
        {
            try{
                // A null coordinate is written as the text null, since string concatenation does
                // not throw on null.
                return latitude + "," + longitude;
            }catch(Exception e){
                return "";
            }
        }
        public void deleteOrphans()
        {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Removes every attachment whose note_id matches no row in tblNotes. No deletion
                // mark is recorded for these rows.
                db.execSQL("DELETE FROM tblAttachment WHERE NOT EXISTS (SELECT 1 FROM tblNotes WHERE tblAttachment.note_id = tblNotes.id)");
            }catch(Exception e){
                Utility.handleException(e);
            }
        }
        /**
         * Clears both pending flags on every row. Returns the number of rows changed, or -1 on
         * failure.
         */
        public int clearPendingFlags() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("upload_pending",0);
                cv.put("download_pending",0);
                return db.update("tblAttachment", cv ,null, null);
            }catch(Exception e){
                return -1;
            }
        }
        public void copyFrom(AttachmentRecord source)
        {
            try{
                this.noteId = source.noteId;
                this.noteUid = source.noteUid;
                this.fileDeviceId = source.fileDeviceId;
                this.attachedOn = source.attachedOn;
                this.attachmentSize = source.attachmentSize;
                this.attachmentUri = source.attachmentUri;
                this.attachmentName = source.attachmentName;
                this.attachmentLocation = source.attachmentLocation;
                this.remarks = source.remarks;
                this.attachmentType = source.attachmentType;
                this.attachmentAvailable = source.attachmentAvailable;
                this.latitude = source.latitude;
                this.longitude = source.longitude;
                this.hasAltitude = source.hasAltitude;
                this.altitude = source.altitude;
                this.hasAccuracy = source.hasAccuracy;
                this.accuracy = source.accuracy;
                this.hasSpeed = source.hasSpeed;
                this.speed = source.speed;
                this.locationAddress = source.locationAddress;
                this.duration = source.duration;
                this.mimetype = source.mimetype;
                this.sortOrder = source.sortOrder;
                this.uploadErrorFlag = source.uploadErrorFlag;
                this.uid = source.uid;
                this.attachmentUriUid = source.attachmentUriUid;
                this.updatedUtc = source.updatedUtc;
                this.fileLastUpdatedUtc = source.fileLastUpdatedUtc;
                this.attachmentUriFull = source.attachmentUriFull;
                // The transfer flags are reset, not copied, so the copy starts with no pending
                // upload or download. synced and createdBySyncUtc are left as they were on this
                // record.
                this.uploadPending = 0;
                this.downloadPending = 0;
                this.fileUriGenerated = 0;
                // attachmentId is copied too, so a later persist writes to the source's row.
                this.attachmentId = source.attachmentId;
            }catch(Exception e){
            }
        }
        public void copyFromSyncResult(AttachmentRecord source,NoteRecord record)
        {
            try{
                this.noteId = source.noteId;
                this.noteUid = source.noteUid;
                this.fileDeviceId = source.fileDeviceId;
                this.attachedOn = source.attachedOn;
                this.attachmentUri = source.attachmentUri;
                this.attachmentName = source.attachmentName;
                this.attachmentLocation = source.attachmentLocation;
                this.remarks = source.remarks;
                this.attachmentType = source.attachmentType;
                this.latitude = source.latitude;
                this.longitude = source.longitude;
                this.hasAltitude = source.hasAltitude;
                this.altitude = source.altitude;
                this.hasAccuracy = source.hasAccuracy;
                this.accuracy = source.accuracy;
                this.hasSpeed = source.hasSpeed;
                this.speed = source.speed;
                this.locationAddress = source.locationAddress;
                this.duration = source.duration;
                this.mimetype = source.mimetype;
                this.sortOrder = source.sortOrder;
                this.uid = source.uid;
                this.attachmentUriUid = source.attachmentUriUid;
                this.updatedUtc = source.updatedUtc;
                this.attachmentAvailable = source.attachmentAvailable;
                this.attachmentSize = source.attachmentSize;
                this.uploadErrorFlag = source.uploadErrorFlag;


                // Type, location, uid and the other descriptive fields come from source. The file
                // timestamps, pending flags, file-uri flag and full uri come from the sync record
                // instead. synced is not set here.
                this.fileLastUpdatedUtc =record.dueDate;
                this.uploadPending =record.flags;
                this.downloadPending =record.colorIndex;
                this.fileUriGenerated =record.sortIndex;
                this.attachmentUriFull =record.name;
                this.createdBySyncUtc =record.completedDate;
                this.attachmentId = source.attachmentId;
            }catch(Exception e){
            }
        }

        public Integer deleteById(Integer id) {
            try{
                // The uid is read before the row is deleted, because the deletion mark needs it
                // and it cannot be read afterwards. Any failure while marking is swallowed so the
                // row delete below still runs. Rows with a null or empty uid are deleted without a
                // mark.
                TaskNotesDatabase.AttachmentRecord a = findById(id);
                if (a!=null)
                    if (a.uid!=null)
                        if (a.uid.length()>0){
                            AttachmentDeleter ad = new AttachmentDeleter();
                            ad.markDeleted("tblAttachment",a.uid);
                        }
            }catch(Exception e){

            }

            try{
                SQLiteDatabase db = getWritableDatabase();
                // Returns the number of rows deleted, 0 when the id is absent, or -1 on failure.
                return db.delete("tblAttachment","id = ? ",new String[]{ Integer.toString(id) });
            }catch(Exception e){
                Utility.handleException(e);
                return -1;
            }
        }
        /**
         * Returns 0 on failure, while deleteById returns -1.
         */
        public Integer deleteByUids(List uids) {
            int rows = 0;
            try {
                String uidsAsSql = Utility.toSqlInList(uids);
                SQLiteDatabase db = getWritableDatabase();
                rows =  db.delete("tblAttachment", "uid IN " + uidsAsSql, null);
                return rows;
            }catch(Exception e){
                Utility.handleException(e);
                return rows;
            }
        }


        public ArrayList listByNoteType5(int note_id)
        {
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only type 5 attachments of the note, oldest attached_on first.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " and attachment_type IN (5) order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public ArrayList findNoteIdsByTypesAndRemarks(List attachmentTypes, String remarksFilter) {
            ArrayList<Integer> matchingNoteIds = new ArrayList<Integer>();
            try {
                SQLiteDatabase db = getReadableDatabase();

                // Step 1: Find notes that have ALL specified attachment types
                ArrayList<Integer> notesWithAllTypes = new ArrayList<>();
                String typesAsSql = Utility.toSqlInList(attachmentTypes);
                String typesQuery = "SELECT note_id FROM tblAttachment WHERE attachment_type IN " + typesAsSql +
                        " GROUP BY note_id " +
                        "HAVING COUNT(DISTINCT attachment_type) = " + attachmentTypes.size();

                Cursor rs = db.rawQuery(typesQuery, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    int noteId = rs.getInt(rs.getColumnIndex("note_id"));
                    if (!notesWithAllTypes.contains(noteId)) {
                        notesWithAllTypes.add(noteId);
                    }
                    rs.moveToNext();
                }
                if (!rs.isClosed()) {
                    rs.close();
                }

                // Step 2: Find notes that have ANY attachment with matching remarks
                ArrayList<Integer> notesWithMatchingRemarks = new ArrayList<>();
                if (remarksFilter != null && !remarksFilter.isEmpty()) {
                    String remarksQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE LOWER(remarks) LIKE LOWER(?)";
                    // The filter is placed inside the LIKE pattern as given, so a % or _ in it
                    // acts as a wildcard. LOWER on both sides makes the match ignore case, but
                    // SQLite's built-in lower() only folds ASCII letters.
                    String searchPattern = "%" + remarksFilter + "%";
                    Cursor rs2 = db.rawQuery(remarksQuery, new String[]{searchPattern});
                    rs2.moveToFirst();
                    while (!rs2.isAfterLast()) {
                        int noteId = rs2.getInt(rs2.getColumnIndex("note_id"));
                        if (!notesWithMatchingRemarks.contains(noteId)) {
                            notesWithMatchingRemarks.add(noteId);
                        }
                        rs2.moveToNext();
                    }
                    if (!rs2.isClosed()) {
                        rs2.close();
                    }
                }

                // Step 3: Keep only the notes found in both result sets; with no remarks filter the
                // type matches stand alone.
                matchingNoteIds = new ArrayList<>(notesWithAllTypes);
                if (remarksFilter != null && !remarksFilter.isEmpty()) {
                    matchingNoteIds.retainAll(notesWithMatchingRemarks);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return matchingNoteIds;
        }
        public ArrayList findNoteIdsByTypesOrRemarks(List attachmentTypes, String remarksFilter) {
            ArrayList<Integer> matchingNoteIds = new ArrayList<Integer>();
            try {
                SQLiteDatabase db = getReadableDatabase();

                // Step 1: Find notes that have ANY of the specified attachment types
                String typesAsSql = Utility.toSqlInList(attachmentTypes);
                String typesQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE attachment_type IN " + typesAsSql;

                Cursor rs = db.rawQuery(typesQuery, null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    int noteId = rs.getInt(rs.getColumnIndex("note_id"));
                    if (!matchingNoteIds.contains(noteId)) {
                        matchingNoteIds.add(noteId);  // Direct add, no union needed
                    }
                    rs.moveToNext();
                }
                if (!rs.isClosed()) {
                    rs.close();
                }

                // Step 2: Find notes that have ANY attachment with matching remarks
                if (remarksFilter != null && !remarksFilter.isEmpty()) {
                    String remarksQuery = "SELECT DISTINCT note_id FROM tblAttachment WHERE LOWER(remarks) LIKE LOWER(?)";
                    String searchPattern = "%" + remarksFilter + "%";
                    Cursor rs2 = db.rawQuery(remarksQuery, new String[]{searchPattern});
                    rs2.moveToFirst();
                    while (!rs2.isAfterLast()) {
                        int noteId = rs2.getInt(rs2.getColumnIndex("note_id"));
                        if (!matchingNoteIds.contains(noteId)) {
                            matchingNoteIds.add(noteId);  // Direct add to same list
                        }
                        rs2.moveToNext();
                    }
                    if (!rs2.isClosed()) {
                        rs2.close();
                    }
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            return matchingNoteIds;
        }

        /**
         * An initial sync takes every row. Later syncs take only rows with synced = 0.
         */
        public ArrayList listForSync(boolean isInitialSync){
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment" + (isInitialSync?"":" where synced=0"), null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }
        public int[] listNoteIds()
        {
            // If the query throws before the array is rebuilt, the caller gets the one-element
            // array {0} instead of an empty array.
            int[] ids={0};
            try {
                Cursor rs = getReadableDatabase().rawQuery("SELECT DISTINCT note_id FROM tblAttachment", null);
                rs.moveToFirst();
                ids = new int[rs.getCount()];
                int index = 0;
                while (!rs.isAfterLast()) {
                    ids[index] = rs.getInt(0);
                    index++;
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return ids;
        }
        public void cacheNoteDetails(Settings2 dat)
        {
            try {
                // cache3 is created on first use and kept afterwards. Entries for ids already
                // present are replaced, not duplicated.
                if (Utility.cache3==null)
                    Utility.cache3 = new HashMap<>();
                ArrayList<Integer> activeIds = new Note().getActiveIds(dat.sortSetting, dat.sortDesc==1);
                List noteSubIds = Ints.asList(listNoteIds());
                // Only active notes that have at least one attachment are cached, in the order
                // getActiveIds returned. Ints.asList gives boxed Integers, so retainAll compares
                // by value.
                activeIds.retainAll(noteSubIds);
                for(int c=0;c<activeIds.size();c++) {
                    int id = activeIds.get(c);
                    Utility.cache3.put(id, Utility.loadNoteData(id));
                }
            }catch(Exception e){
                Utility.handleException(e);
            }
        }
        @Override
        public String toString(){
            // An unsaved record with no id prints as -1.
            if (attachmentId!=null)
                return attachmentId.toString();
            else
                return "-1";
        }
        public ArrayList listPrimaryByNote(int note_id)
        {
            ArrayList<TaskNotesDatabase.AttachmentRecord> list = new ArrayList<>();
            try {
                // Only types 1, 2 and 8 of the note, oldest attached_on first.
                Cursor rs = getReadableDatabase().rawQuery("select * from tblAttachment where note_id=" + note_id + " and attachment_type IN (1,2,8) order by attached_on", null);
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    list.add(readFromCursor(rs));
                    rs.moveToNext();
                }
                if (!rs.isClosed())
                    rs.close();
            }catch(Exception e){
                Utility.handleException(e);
            }
            return list;
        }

        // Collects attachments waiting for download and groups them by attachmentUriUid
        public ArrayList groupPendingDownloads(SyncTracker fileTracker) {

            ArrayList pendingDownloads = new ArrayList<>();
            // Used only as a set of distinct uri uids. The stored value is never read.
            HashMap checkList = new HashMap<>();

            Cursor c;
            try {
                String query = "select * from tblAttachment " +
                        "where download_pending=1";
                c = getReadableDatabase().rawQuery(query, null);

                AttachmentRecord rec;
                c.moveToFirst();

                while (!c.isAfterLast()) {

                    rec = readFromCursor(c);
                    pendingDownloads.add(rec);

                    if (checkList.get(rec.attachmentUriUid) == null) {
                        checkList.put(rec.attachmentUriUid, true);
                    }

                    // A tracking failure for one record is logged, and reading continues with the
                    // next row.
                    try {
                        fileTracker.track(
                                rec.noteId,
                                rec.attachmentId,
                                rec.uid,
                                rec.attachmentUriUid
                        );
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    c.moveToNext();
                }

                if (!c.isClosed()) {
                    c.close();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            ArrayList<SyncRecord> groupedDownloads = new ArrayList();
            try {
                SyncRecord sr;
                // Groups come out in HashMap key order, not in the order the rows were read.
                for (Object urlUid : checkList.keySet()) {
                    sr = new SyncRecord();

                    // Within a group, each field takes the first usable value in cursor order, and
                    // later records never overwrite it.
                    for (Object objRec : pendingDownloads) {
                        AttachmentRecord rRec = (AttachmentRecord) objRec;
                        if (rRec.attachmentUriUid.equals(urlUid)) {

                            if (sr.remoteId == null && rRec.attachmentName != null && !rRec.attachmentName.isEmpty()) {
                                sr.remoteId = rRec.attachmentName;
                            }

                            if (sr.title == null && rRec.attachmentUriUid != null && !rRec.attachmentUriUid.isEmpty()) {
                                sr.title = rRec.attachmentUriUid;
                            }

                            if (sr.version == null && rRec.attachmentType != null) {
                                sr.version = rRec.attachmentType;
                            }

                            if (sr.checksum == null && rRec.mimetype != null) {
                                sr.checksum = rRec.mimetype;
                            }

                            // Stays unset until some record yields a positive millisecond value.
                            if (sr.modifiedTime <= 0) {
                                sr.modifiedTime = Utility.dateToMillis(rRec.fileLastUpdatedUtc);
                            }
                            sr.children.add(rRec);
                        }
                    }

                    // Groups where no record had a non-empty attachmentName end up with an empty
                    // remoteId instead of null.
                    if (sr.remoteId == null) {
                        sr.remoteId = "";//make sure it will not be null
                    }

                    if (sr.title == null) {
                        sr.title = "";
                    }

                    groupedDownloads.add(sr);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            return groupedDownloads;
        }

        /**
         * toContentValues leaves out id, so SQLite assigns it on insert.
         */
        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("note_id", this.noteId);
            c.put("note_uid", this.noteUid);
            c.put("file_device_id", this.fileDeviceId);
            c.put("attached_on", Utility.dateToMillis(this.attachedOn));
            c.put("attachment_size", this.attachmentSize);
            c.put("attachment_uri", this.attachmentUri);
            c.put("attachment_uri_full", this.attachmentUriFull);
            c.put("attachment_name", this.attachmentName);

            c.put("attachment_location", this.attachmentLocation);
            c.put("remarks", this.remarks);
            c.put("attachment_type", this.attachmentType);
            c.put("attachment_available", this.attachmentAvailable);

            c.put("latitude", this.latitude);
            c.put("longitude", this.longitude);
            c.put("has_altitude", this.hasAltitude);
            c.put("altitude", this.altitude);
            c.put("has_accuracy", this.hasAccuracy);
            c.put("accuracy", this.accuracy);
            c.put("has_speed", this.hasSpeed);
            c.put("speed", this.speed);
            c.put("location_address", this.locationAddress);

            c.put("duration", this.duration);
            c.put("mimetype", this.mimetype);
            c.put("sort_order", this.sortOrder);
            c.put("upload_pending", this.uploadPending);
            c.put("download_pending", this.downloadPending);
            c.put("file_uri_generated", this.fileUriGenerated);
            c.put("upload_error_flag", this.uploadErrorFlag);

            c.put("uid", this.uid);
            c.put("attachment_uri_uid", this.attachmentUriUid);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("file_last_updated_utc", Utility.dateToMillis(this.fileLastUpdatedUtc));
            c.put("created_by_sync_utc", Utility.dateToMillis(this.createdBySyncUtc));
            c.put("synced", this.synced);

            return c;
        }

        /**
         * insertOrThrow turns a failed insert into an exception, which is caught here and returned
         * as -1, the same result the other inserts give.
         */
        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insertOrThrow("tblAttachment", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }
    }

    /**
     * Inner, not static, so it reads and writes through the enclosing TaskNotesDatabase.
     */
    public class AppReviewRecord {

        public Integer reviewId;
        public Date installDate;
        public Date lastUsedDate;
        public Integer usedDaysCount;
        public Integer openCount;
        public Integer notesCount;
        public Integer appMajorActs;
        public Integer appMinorActs;
        public Date lastBackupPromptDate;
        public Date lastReviewPromptDate;
        public Integer reviewPromptCount;
        public Integer userGaveFeedback;
        public Integer promptLaterRequested;
        public Integer neverPromptRequested;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        /**
         * Deletes only when more than one review row exists. If keepReviewId matches no row, every
         * row is deleted.
         */
        public void deleteExtraReviews(Integer keepReviewId) {
            try {
                Cursor c = getReadableDatabase().rawQuery("select count(*) from tblAppReview", null);

                c.moveToFirst();
                int count = c.getInt(0);

                if (!c.isClosed()) {
                    c.close();
                }

                if (count > 1) {
                    deleteOtherReviews(keepReviewId);
                }

            } catch (Exception exc) {
                Utility.handleException(exc);
            }
        }

        public ArrayList loadReviews() {
            ArrayList data = new ArrayList();
            try {
                // LIMIT 1 means the list holds at most the lowest-id review, and is empty when the
                // table is empty.
                String qry = "select * from tblAppReview " +
                        "ORDER BY id LIMIT 1";
                Cursor c = getReadableDatabase().rawQuery(qry, null);

                c.moveToFirst();

                while (!c.isAfterLast()) {
                    data.add(fromCursor(c));
                    c.moveToNext();
                }

                if (!c.isClosed()) {
                    c.close();
                }

            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return data;
        }

        /**
         * A fresh uid and synced=0 mark the row as not yet synced. Returns the new row id, or -1
         * on failure.
         */
        public long create() {
            uid = Utility.randomUuid();
            synced = 0;
            updatedUtc = Utility.getUtcNow();
            return insert2();
        }

        /**
         * Any local change resets synced to 0 so the row is synced again.
         */
        public boolean touch() {
            updatedUtc = Utility.getUtcNow();
            synced = 0;
            return update2();
        }

        /**
         * True only means no exception was thrown, not that a row matched reviewId. A null
         * reviewId ends in false.
         */
        public boolean update2() {
            boolean result = false;
            try {
                getWritableDatabase().update("tblAppReview",
                        toContentValues(),
                        "id = ? ",
                        new String[]{Integer.toString(reviewId)});
                result = true;
            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return result;
        }

        private Integer deleteOtherReviews(Integer keepReviewId) {
            // Stays -1 when the delete throws.
            int affectedRows = -1;
            try {
                affectedRows = getWritableDatabase().delete("tblAppReview",
                        "id != ? ",
                        new String[]{Integer.toString(keepReviewId)});
            } catch (Exception exc) {
                Utility.handleException(exc);
            }
            return affectedRows;
        }

        @Override
        public String toString() {
            // -1 marks a record that has no id yet.
            return (reviewId != null) ? reviewId.toString() : "-1";
        }

        /**
         * id is left out, so an update never changes it and an insert gets it from the database.
         * Dates are stored as milliseconds.
         */
        private ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("install_date_time", Utility.dateToMillis(this.installDate));
            values.put("last_used_date_time", Utility.dateToMillis(this.lastUsedDate));
            values.put("used_days_count", this.usedDaysCount);
            values.put("open_count", this.openCount);
            values.put("notes_count", this.notesCount);
            values.put("app_major_act", this.appMajorActs);
            values.put("app_minor_act", this.appMinorActs);
            values.put("last_backup_promt_shown_on_date", Utility.dateToMillis(this.lastBackupPromptDate));
            values.put("last_review_promt_shown_on_date", Utility.dateToMillis(this.lastReviewPromptDate));
            values.put("review_promt_shown_count", this.reviewPromptCount);
            values.put("user_given_feedback", this.userGaveFeedback);
            values.put("prompt_later_requested", this.promptLaterRequested);
            values.put("never_prompt_requested", this.neverPromptRequested);
            values.put("uid", this.uid);
            values.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            values.put("synced", this.synced);

            return values;
        }

        /**
         * Fills a new record from the current cursor row and leaves this one unchanged.
         */
        private AppReviewRecord fromCursor(Cursor c) {
            AppReviewRecord rec = new AppReviewRecord();
            rec.reviewId = c.getInt(c.getColumnIndex("id"));
            rec.installDate = Utility.toDate(c.getLong(c.getColumnIndex("install_date_time")));
            rec.lastUsedDate = Utility.toDate(c.getLong(c.getColumnIndex("last_used_date_time")));
            rec.usedDaysCount = c.getInt(c.getColumnIndex("used_days_count"));
            rec.openCount = c.getInt(c.getColumnIndex("open_count"));
            rec.notesCount = c.getInt(c.getColumnIndex("notes_count"));
            rec.appMajorActs = c.getInt(c.getColumnIndex("app_major_act"));
            rec.appMinorActs = c.getInt(c.getColumnIndex("app_minor_act"));
            rec.lastBackupPromptDate = Utility.toDate(c.getLong(c.getColumnIndex("last_backup_promt_shown_on_date")));
            rec.lastReviewPromptDate = Utility.toDate(c.getLong(c.getColumnIndex("last_review_promt_shown_on_date")));
            rec.reviewPromptCount = c.getInt(c.getColumnIndex("review_promt_shown_count"));
            rec.userGaveFeedback = c.getInt(c.getColumnIndex("user_given_feedback"));
            rec.promptLaterRequested = c.getInt(c.getColumnIndex("prompt_later_requested"));
            rec.neverPromptRequested = c.getInt(c.getColumnIndex("never_prompt_requested"));
            rec.uid = c.getString(c.getColumnIndex("uid"));
            rec.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            rec.synced = c.getInt(c.getColumnIndex("synced"));
            return rec;
        }

        private long insert2() {
            long newId = -1;
            try {
                SQLiteDatabase db = getWritableDatabase();

                // Insert the new row and get its ID
                newId = db.insert("tblAppReview", null, toContentValues());

            } catch (Exception exc) {
            }
            return newId;
        }
    }

    /**
     * One row of tblSettings. Numeric fields are boxed Integer, so an unset field is null and
     * toContentValues writes it as NULL. Calling both copy methods transfers every field from one
     * instance to another.
     */
    public class Settings2 {

        public Integer rowId,
                alarmTimeoutSeconds,
                alarmTtsEnabled,
                alarmTtsRepeatCount,
                alarmSnoozeMinutes,
                sortDesc,
                defaultNoteColor,
                defaultFontSize,
                defaultFontColor,
                defaultNoteIcon,
                hideKeyboardOnScroll,
                showLinesOnNotepad,
                useGradientBackground,
                themeId,
                usePin,
                usePassword,
                usePatternLock,
                addListItemsToTop,
                useFingerprintLock,
                useSpeechTemplates,
                defaultAttachmentsOnTop,
                defaultAttachmentsShowMax,
                defaultAttachmentsLinear,
                showSpectrumVisualizers,
                showWidgetIcon,
                showWidgetTitle,
                showWidgetUpdateTime,
                showWidgetAppLogoAndName,
                showWidgetSettingsIcon,
                showWidgetPin,
                showWidgetBorder,
                showBigIcons,
                multilingualShown,
                hideNoteIcon,
                showDateOnTitle,
                pushpinType,
                defaultMultiplyUnitAndCost,
                showEditorToolbar,
                autoBackupOnExit,
                autoBackupDoNotAskAgain,
                appUpdateCheckOnStart,
                appUpdateDoNotAskAgain,
                latestAppVersion,
                notificationVibrate,
                encryptBackupFiles,
                showLinesOnList,
                commonLockPasswordSet,
                randomNoteBackgroundColor,
                hideAttachmentsOnKeyboardShown,
                sortFolderNames,
                randomBackgroundIndex,
                uidsAdded,
                dbVersion,
                appVersion,
                synced,
                disableSyncedAlarms,
                syncSettings,
                syncAttachments,
                autoSync,
                showTags,
                fixedHeader,
                fixedFooter,
                inputBoxOnTop,
                groupUidsGenerated,
                emptyJsonRemoved,
                speechPromptDoNotAskAgain,
                confirmPinToTop,
                confirmUnpinToTop,
                dontRearrangeListItems,
                remindersUpgraded,
                use24HoursFormat,
                themeMode;
        // Options of the general settings screen (columns added in version 74).
        public Integer showWordCount, autoLink, spellCheck, autoCapitalize, richText, colorWidgets, confirmDelete, widgetShowDate, widgetShowButtons, widgetShowCount, widgetTransparent, notifyEnabled, notifyMuted, backupReminder, manualSave, sortPinnedFirst, showDate, showTime, showPreview, showCategory, expandedView, swipeActions, sound, showOnLockScreen;
        public String displayName;
        /**
         * ttsRate is the only Float field; fromCursor reads it with getFloat and toContentValues
         * writes it back as a Float.
         */
        public Float ttsRate;
        public String sortSetting,
                viewSetting,
                themeColor,
                editorBackgroundImageUrl,
                defaultFont,
                password,
                passwordSalt,
                resetQuestion,
                resetAnswer,
                pin,
                pinSalt,
                lockPattern,
                lockPatternSalt,
                speechRecognitionLanguage,
                speechRecognitionLanguageDisplay,
                speechRecognitionLanguageCode,
                alarmSound,
                notificationSound,
                commonLockPassword,
                commonLockPasswordSalt,
                currencySymbol,
                recentColorsCsv,
                syncGlobalId;
        /**
         * Kept as a Date in memory and as a long in the table; toContentValues and fromCursor
         * convert between the two.
         */
        public Date updatedUtc;

        /**
         * Writes every column except id, so save() replaces the whole row. A field left null is
         * stored as SQL NULL rather than skipped. Column names here must match the ones fromCursor
         * reads, or a value saved under one name will not come back under the other.
         */
        private ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("sort_setting", sortSetting);
            cv.put("sort_desc", sortDesc);
            cv.put("view_setting", viewSetting);
            cv.put("theme_color", themeColor);
            cv.put("password", password);
            cv.put("password_salt", passwordSalt);
            cv.put("reset_question", resetQuestion);
            cv.put("reset_answer", resetAnswer);
            cv.put("use_password", usePassword);
            cv.put("use_pattern_lock", usePatternLock);
            cv.put("lock_pattern", lockPattern);
            cv.put("lock_pattern_salt", lockPatternSalt);
            cv.put("default_font", defaultFont);
            cv.put("default_note_color", defaultNoteColor);
            cv.put("default_font_size", defaultFontSize);
            cv.put("default_font_color", defaultFontColor);
            cv.put("default_note_icon", defaultNoteIcon);
            cv.put("auto_backup_on_exit", autoBackupOnExit);
            cv.put("auto_backup_do_not_ask_again", autoBackupDoNotAskAgain);
            cv.put("app_update_check_on_start", appUpdateCheckOnStart);
            cv.put("app_update_do_not_ask_again", appUpdateDoNotAskAgain);
            cv.put("speech_recognition_language", speechRecognitionLanguage);
            cv.put("speech_recognition_language_display", speechRecognitionLanguageDisplay);
            cv.put("alarm_sound", alarmSound);
            cv.put("notification_sound", notificationSound);
            cv.put("notification_vibrate", notificationVibrate);
            cv.put("hide_keyboard_on_scroll", hideKeyboardOnScroll);
            cv.put("encrypt_backup_files", encryptBackupFiles);
            cv.put("show_lines_on_notepad", showLinesOnNotepad);
            cv.put("speech_prompt_do_not_ask_again", speechPromptDoNotAskAgain);
            cv.put("use_gradient_background", useGradientBackground);
            cv.put("theme_id", themeId);
            cv.put("alarm_timeout_seconds", alarmTimeoutSeconds);
            cv.put("alarm_tts_enabled", alarmTtsEnabled);
            cv.put("alarm_tts_repeat_count", alarmTtsRepeatCount);
            cv.put("alarm_snooze_minutes", alarmSnoozeMinutes);
            cv.put("currency_symbol", currencySymbol);
            cv.put("dont_rearrange_list_items", dontRearrangeListItems);
            cv.put("common_lock_password_set", commonLockPasswordSet);
            cv.put("common_lock_password", commonLockPassword);
            cv.put("common_lock_password_salt", commonLockPasswordSalt);
            cv.put("latest_app_version", latestAppVersion);
            cv.put("theme_mode", themeMode);
            cv.put("add_list_items_to_top", addListItemsToTop);
            cv.put("use_fingerprint_lock", useFingerprintLock);
            cv.put("use_pin", usePin);
            cv.put("pin", pin);
            cv.put("pin_salt", pinSalt);
            cv.put("confirm_pin_to_top", confirmPinToTop);
            cv.put("confirm_unpin_to_top", confirmUnpinToTop);
            cv.put("default_attachments_on_top", defaultAttachmentsOnTop);
            cv.put("default_attachments_show_max", defaultAttachmentsShowMax);
            cv.put("default_attachments_linear", defaultAttachmentsLinear);
            cv.put("hide_attachments_on_keyboard_shown", hideAttachmentsOnKeyboardShown);
            cv.put("use_24_hours_format", use24HoursFormat);
            cv.put("recent_colors_csv", recentColorsCsv);
            cv.put("random_note_background_color", randomNoteBackgroundColor);
            cv.put("random_background_index", randomBackgroundIndex);
            cv.put("hide_note_icon", hideNoteIcon);
            cv.put("show_date_on_title", showDateOnTitle);
            cv.put("show_lines_on_list", showLinesOnList);
            cv.put("fixed_header", fixedHeader);
            cv.put("fixed_footer", fixedFooter);
            cv.put("input_box_on_top", inputBoxOnTop);
            cv.put("default_multiply_unit_and_cost", defaultMultiplyUnitAndCost);
            cv.put("sync_global_id", syncGlobalId);

            cv.put("speech_recognition_language_code", speechRecognitionLanguageCode);
            cv.put("editor_background_image_url", editorBackgroundImageUrl);
            cv.put("uids_added", uidsAdded);
            cv.put("db_version", dbVersion);
            cv.put("app_version", appVersion);
            cv.put("updated_utc", Utility.dateToMillis(updatedUtc));
            cv.put("synced", synced);
            cv.put("disable_synced_alarms", disableSyncedAlarms);
            cv.put("sync_settings", syncSettings);
            cv.put("sync_attachments", syncAttachments);
            cv.put("auto_sync", autoSync);
            cv.put("show_tags", showTags);
            cv.put("group_uids_generated", groupUidsGenerated);
            cv.put("empty_json_removed", emptyJsonRemoved);
            cv.put("reminders_upgraded", remindersUpgraded);
            cv.put("pushpin_type", pushpinType);
            cv.put("use_speech_templates", useSpeechTemplates);
            cv.put("show_editor_toolbar", showEditorToolbar);
            cv.put("multilingual_shown", multilingualShown);
            cv.put("show_big_icons", showBigIcons);
            cv.put("sort_folder_names", sortFolderNames);
            cv.put("show_spectrum_visualizers", showSpectrumVisualizers);
            cv.put("show_widget_icon", showWidgetIcon);
            cv.put("show_widget_title", showWidgetTitle);
            cv.put("show_widget_update_time", showWidgetUpdateTime);
            cv.put("show_widget_app_logo_and_name", showWidgetAppLogoAndName);
            cv.put("show_widget_settings_icon", showWidgetSettingsIcon);
            cv.put("show_widget_pin", showWidgetPin);
            cv.put("show_widget_border", showWidgetBorder);
            cv.put("tts_rate", ttsRate);
            cv.put("show_word_count", showWordCount);
            cv.put("auto_link", autoLink);
            cv.put("spell_check", spellCheck);
            cv.put("auto_capitalize", autoCapitalize);
            cv.put("rich_text", richText);
            cv.put("color_widgets", colorWidgets);
            cv.put("confirm_delete", confirmDelete);
            cv.put("widget_show_date", widgetShowDate);
            cv.put("widget_show_buttons", widgetShowButtons);
            cv.put("widget_show_count", widgetShowCount);
            cv.put("widget_transparent", widgetTransparent);
            cv.put("notify_enabled", notifyEnabled);
            cv.put("notify_muted", notifyMuted);
            cv.put("backup_reminder", backupReminder);
            cv.put("manual_save", manualSave);
            cv.put("sort_pinned_first", sortPinnedFirst);
            cv.put("show_date", showDate);
            cv.put("show_time", showTime);
            cv.put("show_preview", showPreview);
            cv.put("show_category", showCategory);
            cv.put("expanded_view", expandedView);
            cv.put("swipe_actions", swipeActions);
            cv.put("sound", sound);
            cv.put("show_on_lock_screen", showOnLockScreen);
            cv.put("display_name", displayName);

            return cv;
        }

        /**
         * Builds and returns a new instance instead of filling this one; the receiver only
         * supplies the enclosing helper. Expects the cursor to sit on a row of a select * from
         * tblSettings, so every column named below is present in the result.
         */
        private Settings2 fromCursor(Cursor cursor) {
            Settings2 d = new Settings2();
            // id is read here but never written by toContentValues; it only selects the row in
            // save().
            d.rowId = cursor.getInt(cursor.getColumnIndex("id"));
            d.sortSetting = cursor.getString(cursor.getColumnIndex("sort_setting"));
            d.sortDesc = cursor.getInt(cursor.getColumnIndex("sort_desc"));
            d.viewSetting = cursor.getString(cursor.getColumnIndex("view_setting"));
            d.themeColor = cursor.getString(cursor.getColumnIndex("theme_color"));
            d.password = cursor.getString(cursor.getColumnIndex("password"));
            d.passwordSalt = cursor.getString(cursor.getColumnIndex("password_salt"));
            d.resetQuestion = cursor.getString(cursor.getColumnIndex("reset_question"));
            d.resetAnswer = cursor.getString(cursor.getColumnIndex("reset_answer"));
            d.usePassword = cursor.getInt(cursor.getColumnIndex("use_password"));
            d.usePatternLock = cursor.getInt(cursor.getColumnIndex("use_pattern_lock"));
            d.lockPattern = cursor.getString(cursor.getColumnIndex("lock_pattern"));
            d.lockPatternSalt = cursor.getString(cursor.getColumnIndex("lock_pattern_salt"));
            d.defaultFont = cursor.getString(cursor.getColumnIndex("default_font"));
            d.defaultNoteColor = cursor.getInt(cursor.getColumnIndex("default_note_color"));
            d.defaultFontSize = cursor.getInt(cursor.getColumnIndex("default_font_size"));
            d.defaultFontColor = cursor.getInt(cursor.getColumnIndex("default_font_color"));
            d.defaultNoteIcon = cursor.getInt(cursor.getColumnIndex("default_note_icon"));
            d.autoBackupOnExit = cursor.getInt(cursor.getColumnIndex("auto_backup_on_exit"));
            d.autoBackupDoNotAskAgain = cursor.getInt(cursor.getColumnIndex("auto_backup_do_not_ask_again"));
            d.appUpdateCheckOnStart = cursor.getInt(cursor.getColumnIndex("app_update_check_on_start"));
            d.appUpdateDoNotAskAgain = cursor.getInt(cursor.getColumnIndex("app_update_do_not_ask_again"));
            d.speechRecognitionLanguage = cursor.getString(cursor.getColumnIndex("speech_recognition_language"));
            d.speechRecognitionLanguageDisplay = cursor.getString(cursor.getColumnIndex("speech_recognition_language_display"));
            d.alarmSound = cursor.getString(cursor.getColumnIndex("alarm_sound"));
            d.notificationSound = cursor.getString(cursor.getColumnIndex("notification_sound"));
            d.notificationVibrate = cursor.getInt(cursor.getColumnIndex("notification_vibrate"));
            d.hideKeyboardOnScroll = cursor.getInt(cursor.getColumnIndex("hide_keyboard_on_scroll"));
            d.encryptBackupFiles = cursor.getInt(cursor.getColumnIndex("encrypt_backup_files"));
            d.showLinesOnNotepad = cursor.getInt(cursor.getColumnIndex("show_lines_on_notepad"));
            d.speechPromptDoNotAskAgain = cursor.getInt(cursor.getColumnIndex("speech_prompt_do_not_ask_again"));
            d.useGradientBackground = cursor.getInt(cursor.getColumnIndex("use_gradient_background"));
            d.themeId = cursor.getInt(cursor.getColumnIndex("theme_id"));
            d.alarmTimeoutSeconds = cursor.getInt(cursor.getColumnIndex("alarm_timeout_seconds"));
            d.alarmTtsEnabled = cursor.getInt(cursor.getColumnIndex("alarm_tts_enabled"));
            d.alarmTtsRepeatCount = cursor.getInt(cursor.getColumnIndex("alarm_tts_repeat_count"));
            d.alarmSnoozeMinutes = cursor.getInt(cursor.getColumnIndex("alarm_snooze_minutes"));
            d.currencySymbol = cursor.getString(cursor.getColumnIndex("currency_symbol"));
            d.dontRearrangeListItems = cursor.getInt(cursor.getColumnIndex("dont_rearrange_list_items"));
            d.commonLockPasswordSet = cursor.getInt(cursor.getColumnIndex("common_lock_password_set"));
            d.commonLockPassword = cursor.getString(cursor.getColumnIndex("common_lock_password"));
            d.commonLockPasswordSalt = cursor.getString(cursor.getColumnIndex("common_lock_password_salt"));
            d.latestAppVersion = cursor.getInt(cursor.getColumnIndex("latest_app_version"));
            d.themeMode = cursor.getInt(cursor.getColumnIndex("theme_mode"));
            d.addListItemsToTop = cursor.getInt(cursor.getColumnIndex("add_list_items_to_top"));
            d.useFingerprintLock = cursor.getInt(cursor.getColumnIndex("use_fingerprint_lock"));
            d.usePin = cursor.getInt(cursor.getColumnIndex("use_pin"));
            d.pin = cursor.getString(cursor.getColumnIndex("pin"));
            d.pinSalt = cursor.getString(cursor.getColumnIndex("pin_salt"));
            d.confirmPinToTop = cursor.getInt(cursor.getColumnIndex("confirm_pin_to_top"));
            d.confirmUnpinToTop = cursor.getInt(cursor.getColumnIndex("confirm_unpin_to_top"));
            d.defaultAttachmentsOnTop = cursor.getInt(cursor.getColumnIndex("default_attachments_on_top"));
            d.defaultAttachmentsShowMax = cursor.getInt(cursor.getColumnIndex("default_attachments_show_max"));
            d.defaultAttachmentsLinear = cursor.getInt(cursor.getColumnIndex("default_attachments_linear"));
            d.hideAttachmentsOnKeyboardShown = cursor.getInt(cursor.getColumnIndex("hide_attachments_on_keyboard_shown"));
            d.use24HoursFormat = cursor.getInt(cursor.getColumnIndex("use_24_hours_format"));
            d.recentColorsCsv = cursor.getString(cursor.getColumnIndex("recent_colors_csv"));
            d.randomNoteBackgroundColor = cursor.getInt(cursor.getColumnIndex("random_note_background_color"));
            d.randomBackgroundIndex = cursor.getInt(cursor.getColumnIndex("random_background_index"));
            d.hideNoteIcon = cursor.getInt(cursor.getColumnIndex("hide_note_icon"));
            d.showDateOnTitle = cursor.getInt(cursor.getColumnIndex("show_date_on_title"));
            d.showLinesOnList = cursor.getInt(cursor.getColumnIndex("show_lines_on_list"));
            d.fixedHeader = cursor.getInt(cursor.getColumnIndex("fixed_header"));
            d.fixedFooter = cursor.getInt(cursor.getColumnIndex("fixed_footer"));
            d.inputBoxOnTop = cursor.getInt(cursor.getColumnIndex("input_box_on_top"));
            d.defaultMultiplyUnitAndCost = cursor.getInt(cursor.getColumnIndex("default_multiply_unit_and_cost"));
            d.syncGlobalId = cursor.getString(cursor.getColumnIndex("sync_global_id"));

            d.speechRecognitionLanguageCode = cursor.getString(cursor.getColumnIndex("speech_recognition_language_code"));
            d.editorBackgroundImageUrl = cursor.getString(cursor.getColumnIndex("editor_background_image_url"));
            d.uidsAdded = cursor.getInt(cursor.getColumnIndex("uids_added"));
            d.dbVersion = cursor.getInt(cursor.getColumnIndex("db_version"));
            d.appVersion = cursor.getInt(cursor.getColumnIndex("app_version"));
            // updated_utc is stored as a long produced by Utility.dateToMillis in toContentValues
            // and turned back into a Date here.
            d.updatedUtc = Utility.toDate(cursor.getLong(cursor.getColumnIndex("updated_utc")));
            d.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            d.disableSyncedAlarms = cursor.getInt(cursor.getColumnIndex("disable_synced_alarms"));
            d.syncSettings = cursor.getInt(cursor.getColumnIndex("sync_settings"));
            d.syncAttachments = cursor.getInt(cursor.getColumnIndex("sync_attachments"));
            d.autoSync = cursor.getInt(cursor.getColumnIndex("auto_sync"));
            d.showTags = cursor.getInt(cursor.getColumnIndex("show_tags"));
            d.groupUidsGenerated = cursor.getInt(cursor.getColumnIndex("group_uids_generated"));
            d.emptyJsonRemoved = cursor.getInt(cursor.getColumnIndex("empty_json_removed"));
            d.remindersUpgraded = cursor.getInt(cursor.getColumnIndex("reminders_upgraded"));
            d.pushpinType = cursor.getInt(cursor.getColumnIndex("pushpin_type"));
            d.useSpeechTemplates = cursor.getInt(cursor.getColumnIndex("use_speech_templates"));
            d.showEditorToolbar = cursor.getInt(cursor.getColumnIndex("show_editor_toolbar"));
            d.multilingualShown = cursor.getInt(cursor.getColumnIndex("multilingual_shown"));
            d.showBigIcons = cursor.getInt(cursor.getColumnIndex("show_big_icons"));
            d.sortFolderNames = cursor.getInt(cursor.getColumnIndex("sort_folder_names"));
            d.showSpectrumVisualizers = cursor.getInt(cursor.getColumnIndex("show_spectrum_visualizers"));
            d.showWidgetIcon = cursor.getInt(cursor.getColumnIndex("show_widget_icon"));
            d.showWidgetTitle = cursor.getInt(cursor.getColumnIndex("show_widget_title"));
            d.showWidgetUpdateTime = cursor.getInt(cursor.getColumnIndex("show_widget_update_time"));
            d.showWidgetAppLogoAndName = cursor.getInt(cursor.getColumnIndex("show_widget_app_logo_and_name"));
            d.showWidgetSettingsIcon = cursor.getInt(cursor.getColumnIndex("show_widget_settings_icon"));
            d.showWidgetPin = cursor.getInt(cursor.getColumnIndex("show_widget_pin"));
            d.showWidgetBorder = cursor.getInt(cursor.getColumnIndex("show_widget_border"));
            d.ttsRate = cursor.getFloat(cursor.getColumnIndex("tts_rate"));
            d.showWordCount = cursor.getInt(cursor.getColumnIndex("show_word_count"));
            d.autoLink = cursor.getInt(cursor.getColumnIndex("auto_link"));
            d.spellCheck = cursor.getInt(cursor.getColumnIndex("spell_check"));
            d.autoCapitalize = cursor.getInt(cursor.getColumnIndex("auto_capitalize"));
            d.richText = cursor.getInt(cursor.getColumnIndex("rich_text"));
            d.colorWidgets = cursor.getInt(cursor.getColumnIndex("color_widgets"));
            d.confirmDelete = cursor.getInt(cursor.getColumnIndex("confirm_delete"));
            d.widgetShowDate = cursor.getInt(cursor.getColumnIndex("widget_show_date"));
            d.widgetShowButtons = cursor.getInt(cursor.getColumnIndex("widget_show_buttons"));
            d.widgetShowCount = cursor.getInt(cursor.getColumnIndex("widget_show_count"));
            d.widgetTransparent = cursor.getInt(cursor.getColumnIndex("widget_transparent"));
            d.notifyEnabled = cursor.getInt(cursor.getColumnIndex("notify_enabled"));
            d.notifyMuted = cursor.getInt(cursor.getColumnIndex("notify_muted"));
            d.backupReminder = cursor.getInt(cursor.getColumnIndex("backup_reminder"));
            d.manualSave = cursor.getInt(cursor.getColumnIndex("manual_save"));
            d.sortPinnedFirst = cursor.getInt(cursor.getColumnIndex("sort_pinned_first"));
            d.showDate = cursor.getInt(cursor.getColumnIndex("show_date"));
            d.showTime = cursor.getInt(cursor.getColumnIndex("show_time"));
            d.showPreview = cursor.getInt(cursor.getColumnIndex("show_preview"));
            d.showCategory = cursor.getInt(cursor.getColumnIndex("show_category"));
            d.expandedView = cursor.getInt(cursor.getColumnIndex("expanded_view"));
            d.swipeActions = cursor.getInt(cursor.getColumnIndex("swipe_actions"));
            d.sound = cursor.getInt(cursor.getColumnIndex("sound"));
            d.showOnLockScreen = cursor.getInt(cursor.getColumnIndex("show_on_lock_screen"));
            d.displayName = cursor.getString(cursor.getColumnIndex("display_name"));

            return d;
        }

        // Copies the display and layout settings from another settings row.
        public void copyDisplayFields(Settings2 other, boolean copyVersions) {
            // Together with copyOtherFields, this covers every field of the class exactly once.
            // This method takes updatedUtc and the other takes rowId. A field added to the class
            // has to go into one of the two, or it will not be copied. If other is null, the first
            // assignment throws into the empty catch and this object is left unchanged. updatedUtc
            // ends up referring to the same Date object as other's.
            try {
                alarmTimeoutSeconds = other.alarmTimeoutSeconds;
                alarmTtsEnabled = other.alarmTtsEnabled;
                alarmTtsRepeatCount = other.alarmTtsRepeatCount;
                alarmSnoozeMinutes = other.alarmSnoozeMinutes;
                sortSetting = other.sortSetting;
                sortDesc = other.sortDesc;
                viewSetting = other.viewSetting;
                defaultFont = other.defaultFont;
                defaultNoteColor = other.defaultNoteColor;
                defaultFontSize = other.defaultFontSize;
                defaultFontColor = other.defaultFontColor;
                defaultNoteIcon = other.defaultNoteIcon;
                hideKeyboardOnScroll = other.hideKeyboardOnScroll;
                showLinesOnNotepad = other.showLinesOnNotepad;
                useGradientBackground = other.useGradientBackground;
                themeId = other.themeId;
                currencySymbol = other.currencySymbol;
                dontRearrangeListItems = other.dontRearrangeListItems;
                themeMode = other.themeMode;
                addListItemsToTop = other.addListItemsToTop;
                confirmPinToTop = other.confirmPinToTop;
                confirmUnpinToTop = other.confirmUnpinToTop;
                defaultAttachmentsOnTop = other.defaultAttachmentsOnTop;
                defaultAttachmentsShowMax = other.defaultAttachmentsShowMax;
                defaultAttachmentsLinear = other.defaultAttachmentsLinear;
                hideAttachmentsOnKeyboardShown = other.hideAttachmentsOnKeyboardShown;
                use24HoursFormat = other.use24HoursFormat;
                recentColorsCsv = other.recentColorsCsv;
                randomNoteBackgroundColor = other.randomNoteBackgroundColor;
                randomBackgroundIndex = other.randomBackgroundIndex;
                hideNoteIcon = other.hideNoteIcon;
                showDateOnTitle = other.showDateOnTitle;
                showTags = other.showTags;
                showLinesOnList = other.showLinesOnList;
                fixedHeader = other.fixedHeader;
                fixedFooter = other.fixedFooter;
                inputBoxOnTop = other.inputBoxOnTop;
                defaultMultiplyUnitAndCost = other.defaultMultiplyUnitAndCost;
                showWordCount = other.showWordCount;
                autoLink = other.autoLink;
                spellCheck = other.spellCheck;
                autoCapitalize = other.autoCapitalize;
                richText = other.richText;
                colorWidgets = other.colorWidgets;
                confirmDelete = other.confirmDelete;
                widgetShowDate = other.widgetShowDate;
                widgetShowButtons = other.widgetShowButtons;
                widgetShowCount = other.widgetShowCount;
                widgetTransparent = other.widgetTransparent;
                notifyEnabled = other.notifyEnabled;
                notifyMuted = other.notifyMuted;
                backupReminder = other.backupReminder;
                manualSave = other.manualSave;
                sortPinnedFirst = other.sortPinnedFirst;
                showDate = other.showDate;
                showTime = other.showTime;
                showPreview = other.showPreview;
                showCategory = other.showCategory;
                expandedView = other.expandedView;
                swipeActions = other.swipeActions;
                sound = other.sound;
                showOnLockScreen = other.showOnLockScreen;
                displayName = other.displayName;
                updatedUtc = other.updatedUtc;
            } catch (Exception ex) {
            }
        }

        // Copies the remaining settings (security, backup, sync state and row id) from another settings row.
        public void copyOtherFields(Settings2 other, boolean copyVersions) {
            // Because rowId is copied too, a later save() on this object updates the row other
            // came from, not the one this object was loaded from. If other is null, the first
            // assignment throws into the empty catch and nothing is copied.
            try {
                encryptBackupFiles = other.encryptBackupFiles;
                themeColor = other.themeColor;
                notificationVibrate = other.notificationVibrate;
                speechPromptDoNotAskAgain = other.speechPromptDoNotAskAgain;
                sortFolderNames = other.sortFolderNames;
                showSpectrumVisualizers = other.showSpectrumVisualizers;
                showWidgetIcon = other.showWidgetIcon;
                showWidgetTitle = other.showWidgetTitle;
                showWidgetUpdateTime = other.showWidgetUpdateTime;
                showWidgetAppLogoAndName = other.showWidgetAppLogoAndName;
                showWidgetSettingsIcon = other.showWidgetSettingsIcon;
                showWidgetPin = other.showWidgetPin;
                showWidgetBorder = other.showWidgetBorder;
                ttsRate = other.ttsRate;
                pushpinType = other.pushpinType;
                useSpeechTemplates = other.useSpeechTemplates;
                showEditorToolbar = other.showEditorToolbar;
                password = other.password;
                passwordSalt = other.passwordSalt;
                resetQuestion = other.resetQuestion;
                resetAnswer = other.resetAnswer;
                usePassword = other.usePassword;
                usePatternLock = other.usePatternLock;
                lockPattern = other.lockPattern;
                lockPatternSalt = other.lockPatternSalt;
                commonLockPasswordSet = other.commonLockPasswordSet;
                commonLockPassword = other.commonLockPassword;
                commonLockPasswordSalt = other.commonLockPasswordSalt;
                useFingerprintLock = other.useFingerprintLock;
                usePin = other.usePin;
                pin = other.pin;
                pinSalt = other.pinSalt;
                autoBackupOnExit = other.autoBackupOnExit;
                autoBackupDoNotAskAgain = other.autoBackupDoNotAskAgain;
                appUpdateCheckOnStart = other.appUpdateCheckOnStart;
                appUpdateDoNotAskAgain = other.appUpdateDoNotAskAgain;
                speechRecognitionLanguage = other.speechRecognitionLanguage;
                speechRecognitionLanguageDisplay = other.speechRecognitionLanguageDisplay;
                alarmSound = other.alarmSound;
                notificationSound = other.notificationSound;
                latestAppVersion = other.latestAppVersion;
                remindersUpgraded = other.remindersUpgraded;
                showBigIcons = other.showBigIcons;
                multilingualShown = other.multilingualShown;
                speechRecognitionLanguageCode = other.speechRecognitionLanguageCode;
                editorBackgroundImageUrl = other.editorBackgroundImageUrl;
                uidsAdded = other.uidsAdded;
                dbVersion = other.dbVersion;
                appVersion = other.appVersion;
                synced = other.synced;
                disableSyncedAlarms = other.disableSyncedAlarms;
                syncSettings = other.syncSettings;
                syncAttachments = other.syncAttachments;
                autoSync = other.autoSync;
                emptyJsonRemoved = other.emptyJsonRemoved;
                groupUidsGenerated = other.groupUidsGenerated;
                syncGlobalId = other.syncGlobalId;
                rowId = other.rowId;
            } catch (Exception ex) {
            }
        }

        /**
         * Returns one Settings2 per row of tblSettings, in whatever order the query yields them,
         * since there is no order by. An empty table gives an empty list. If reading throws, the
         * exception goes to Utility.handleException and the list returned holds only the rows
         * built before the error.
         */
        public ArrayList<Settings2> loadAll() {
            ArrayList<Settings2> settingsList = new ArrayList<>();
            try {
                // Settings2 is an inner class, so it reaches the database through its enclosing
                // TaskNotesDatabase instance; every Settings2 has to be created from one.
                SQLiteDatabase db = TaskNotesDatabase.this.getReadableDatabase();
                String sql = "select * from tblSettings";
                Cursor cursor = db.rawQuery(sql, null);
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // body never runs.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Settings2 c = fromCursor(cursor);
                    settingsList.add(c);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            return settingsList;
        }

        /**
         * Updates an existing row and never inserts one, so a row whose id equals rowId must
         * already exist in tblSettings.
         */
        public boolean save() {
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                // The row is chosen only by rowId, which toContentValues never writes, so the id
                // column itself never changes. A null rowId throws while unboxing here; the catch
                // below handles it and save() returns false. A true result only means this call
                // did not throw.
                db.update("tblSettings", this.toContentValues(), "id = ? ", new String[]{Integer.toString(this.rowId)});
                // The shared settings now refer to this same object, so later field changes on it
                // are seen through Utility.currentSettings even before the next save.
                Utility.currentSettings = (this); // refresh static settings info
                return true;
            } catch (Exception ex) {
                Utility.handleException(ex);
                return false;
            }
        }

        public boolean saveWithId(int id, DataChangeType changeType) {
            // The change is recorded before the write and stays recorded whether or not save()
            // then succeeds.
            TaskSyncState.recordChange(changeType, SyncTableType.Setting);
            // rowId is replaced first so the update targets row id instead of the row this object
            // was read from.
            rowId = id;
            // synced is set to 1 on this path, while saveUpdated sets it to 0. Either value is
            // written with the rest of the row.
            synced = 1;
            return save();
        }

        /**
         * Records the change and sets synced to 1 without touching updatedUtc, so the stored
         * timestamp keeps whatever value this object already holds.
         */
        public boolean saveChange(DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.Setting);
            synced = 1;
            return save();
        }

        /**
         * Stamps updatedUtc with the current UTC time and sets synced to 0 before saving. Unlike
         * saveChange and saveWithId, it records nothing with TaskSyncState.
         */
        public boolean saveUpdated() {
            updatedUtc = Utility.getUtcNow();
            synced = 0;
            return save();
        }

        @Override
        public String toString() {
            // Falls back to "-1" for an object whose rowId was never set, such as one built with
            // new and not yet given an id.
            return rowId != null ? rowId.toString() : "-1";
        }
    }

    /**
     * Inner class, so every row is bound to this helper and uses its database; it serves both as a
     * row of tblGroups and as the object that queries and writes that table.
     */
    public class GroupRow {
        public Integer id;

        public String groupName;
        public Integer isExpanded;
        public Integer isVisible;
        public Integer groupOrder;
        public Integer groupId;
        public Integer groupColor;
        public String uid;
        public String parentGroupUid;
        public Integer groupLevel;
        public Date parentFolderUpdatedUtc;
        public Date updatedUtc;
        public Integer synced;

        /**
         * id is left out, so an update never rewrites the key and an insert lets SQLite assign a
         * new one.
         */
        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("group_name", this.groupName);
            c.put("is_expanded", this.isExpanded);
            c.put("is_visible", this.isVisible);
            c.put("group_order", this.groupOrder);
            c.put("group_id", this.groupId);
            c.put("group_color", this.groupColor);
            c.put("uid", this.uid);
            c.put("parent_group_uid", this.parentGroupUid);
            c.put("group_level", this.groupLevel);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("parent_folder_uid_updated_utc", Utility.dateToMillis(this.parentFolderUpdatedUtc));
            c.put("synced", this.synced);

            return c;
        }

        /**
         * Reads the cursor's current row, which must be a valid position. Every column named here
         * has to be in the result, which is why the callers select *.
         */
        private GroupRow fromCursor(Cursor c) {
            GroupRow gr = new GroupRow();
            gr.id = c.getInt(c.getColumnIndex("id"));
            gr.groupName = c.getString(c.getColumnIndex("group_name"));
            gr.isExpanded = c.getInt(c.getColumnIndex("is_expanded"));
            gr.isVisible = c.getInt(c.getColumnIndex("is_visible"));
            gr.groupOrder = c.getInt(c.getColumnIndex("group_order"));
            gr.groupId = c.getInt(c.getColumnIndex("group_id"));
            gr.groupColor = c.getInt(c.getColumnIndex("group_color"));
            gr.uid = c.getString(c.getColumnIndex("uid"));
            gr.parentGroupUid = c.getString(c.getColumnIndex("parent_group_uid"));
            gr.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            gr.parentFolderUpdatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("parent_folder_uid_updated_utc")));
            gr.groupLevel = c.getInt(c.getColumnIndex("group_level"));
            gr.synced = c.getInt(c.getColumnIndex("synced"));
            return gr;
        }

        /**
         * Copies content but not id, groupId or synced, so the target keeps its own row identity
         * and sync state. A null source throws on the first read and leaves the target unchanged.
         */
        public void copyFields(GroupRow source){
            try {
                this.groupName = source.groupName;
                this.isExpanded = source.isExpanded;
                this.isVisible = source.isVisible;
                this.groupOrder = source.groupOrder;
                this.groupColor = source.groupColor;
                this.uid = source.uid;
                this.parentGroupUid = source.parentGroupUid;
                this.groupLevel = source.groupLevel;
                this.updatedUtc = source.updatedUtc;
                this.parentFolderUpdatedUtc = source.parentFolderUpdatedUtc;
            }
            catch (Exception ignore){}
        }

        /**
         * Also copies id and groupId, but still not synced.
         */
        public void copyAllFields(GroupRow source){
            try {
                this.groupName = source.groupName;
                this.isExpanded = source.isExpanded;
                this.isVisible = source.isVisible;
                this.groupOrder = source.groupOrder;
                this.groupId = source.groupId;
                this.groupColor = source.groupColor;
                this.uid = source.uid;
                this.parentGroupUid = source.parentGroupUid;
                this.groupLevel = source.groupLevel;
                this.updatedUtc = source.updatedUtc;
                this.parentFolderUpdatedUtc = source.parentFolderUpdatedUtc;
                this.id = source.id;
            }
            catch (Exception ignore){}
        }

        /**
         * Moves every group under oldParentUid to newParentUid, and all moved rows share one
         * timestamp. updated_utc and synced are left as they are. Nothing is recorded when no row
         * matched. A null oldParentUid cannot be bound as an argument and throws, which ends in
         * handleException.
         */
        public void reparentGroups(String oldParentUid, String newParentUid, DataChangeType changeType){
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("parent_group_uid", newParentUid);
                cv.put("parent_folder_uid_updated_utc", Utility.dateToMillis(Utility.getUtcNow()));

                String whereClause = "parent_group_uid = ?";
                String[] whereArgs = new String[]{ oldParentUid };

                int count = db.update("tblGroups", cv, whereClause, whereArgs);
                if (count > 0)
                    TaskSyncState.recordChangeWithId(changeType, count, SyncTableType.Group);
            }
            catch (Exception e) {
                Utility.handleException(e);
            }
        }

        /**
         * A parent move carries its own timestamp, separate from updatedUtc, and synced is not
         * changed. The change is recorded before the write, even if the write then fails.
         */
        public boolean saveParentFolder(String parentFolderUid, Date utcNow, DataChangeType changeType){
            TaskSyncState.recordChange(changeType, SyncTableType.Group);

            this.parentGroupUid = parentFolderUid;
            this.parentFolderUpdatedUtc = utcNow;

            return updateRow();
        }

        /**
         * Setting synced=0 puts the row back into the results of the includeSynced=false queries.
         */
        public boolean markLocallyChanged(){
            this.updatedUtc = Utility.getUtcNow();
            this.synced = 0;

            return updateRow();
        }

        /**
         * Keeps the uid and timestamps the caller set; only synced is forced to 1. The change is
         * recorded before the insert.
         */
        public long insertAsSynced(DataChangeType changeType){
            TaskSyncState.recordChange(changeType, SyncTableType.Group);
            this.synced = 1;

            return insertRow();
        }

        /**
         * A new local row gets a fresh uid and synced=0, so it appears in the includeSynced=false
         * queries. Returns the new row id or -1.
         */
        public long insertNew() {
            this.uid = Utility.randomUuid();
            this.synced = 0;
            this.updatedUtc = Utility.getUtcNow();

            return insertRow();
        }

        /**
         * The tombstone in tblDeletedRows is written first, while the row's uid can still be read.
         * A failure there is swallowed so the delete still runs. Rows with a null or empty uid get
         * no tombstone. Returns the number of rows deleted, 0 when no row has the id, and -1 on
         * error.
         */
        public Integer deleteById(Integer id) {
            try {
                GroupRow gr = getById(id);
                if (gr != null && gr.uid != null && gr.uid.length() > 0) {
                    new AttachmentDeleter().markDeleted("tblGroups", gr.uid);
                }
            }
            catch (Exception ex){

            }
            try {
                SQLiteDatabase db = getWritableDatabase();
                int deletedCount = db.delete("tblGroups", "id = ? ", new String[]{ Integer.toString(id) });
                return deletedCount;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return -1;
        }

        /**
         * Unlike deleteById, this writes no tombstones. It returns 0 both when nothing matched and
         * on error.
         */
        public Integer deleteByUids(List uids) {
            try {
                String uidsInStatement = Utility.toSqlInList(uids);

                SQLiteDatabase db = getWritableDatabase();
                int deletedCount = db.delete("tblGroups", "uid IN " + uidsInStatement, null);
                return deletedCount;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return 0;
        }

        /**
         * Keyed by id, which must be set. A null id throws on unboxing and yields false. Returns
         * true even when no row has that id.
         */
        public boolean updateRow() {
            try {
                SQLiteDatabase db = getWritableDatabase();
                db.update("tblGroups", toContentValues(), "id = ? ",
                        new String[]{Integer.toString(this.id)});

                return true;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return false;
        }

        /**
         * Returns the new row id, or -1 when the insert fails or throws. Failures here are not
         * passed to handleException.
         */
        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblGroups", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }

        /**
         * Returns null when the query or read fails, which includes the case where no row has the
         * id.
         */
        public GroupRow getById(int id){
            try {
                GroupRow row = null;
                String query = "select * from tblGroups where id=" + id;
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                try {
                    c.moveToFirst();
                    row = fromCursor(c);
                } finally {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }

                return row;
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return null;
        }

        /**
         * Returns an empty list on error, not null.
         */
        public ArrayList getAllSortedByName(){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups ORDER BY group_name COLLATE NOCASE ASC";

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and an empty list is returned. The same holds for every loop of this
                // shape below.
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * With includeSynced false, only rows with synced=0 are returned. No order is set.
         */
        public ArrayList getAllGroups(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups";
                if (includeSynced == false) {
                    query += " where synced=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Root groups are those at group_level 0. No order is set.
         */
        public ArrayList getRootGroups(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblGroups";
                if (includeSynced == false) {
                    query += " where group_level=0 AND synced=0" ;
                }
                else {
                    query += " where group_level=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Buckets rows by lower-cased groupName and, below the root level, by parent uid, and
         * returns every unordered pair inside each bucket. A bucket
         * of n rows yields n(n-1)/2 pairs: 3 rows give (0,1), (0,2) and (1,2), and 4 rows give 6.
         * Buckets keep cursor order, so with the callers' ORDER BY uid the first element of each
         * pair has the lower uid.
         */
        private List queryDuplicates(String query){
            List items = new ArrayList();

            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);

                // groups with same name
                Map groupsByName = new HashMap();
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    GroupRow gr = fromCursor(c);
                    String key = (gr.groupName == null ? "" : gr.groupName.toLowerCase(Locale.ROOT))
                            + "\n" + (gr.groupLevel == 0 ? "" : String.valueOf(gr.parentGroupUid));
                    if (groupsByName.containsKey(key) == false) {
                        groupsByName.put(key, new ArrayList<>());
                    }

                    List list = (List)groupsByName.get(key);
                    list.add(gr);

                    c.moveToNext();
                }
                if (c.isClosed() == false) {
                    c.close();
                }

                Collection collection = groupsByName.values();
                for (Object obj : collection) {
                    List gl = (List)obj;
                    if (gl.size() > 1) {
                        // Compute un-ordered pairs
                        for(int i=0; i<gl.size(); i++){
                            for(int j=i+1; j<gl.size(); j++){
                                Pair pair = new Pair(gl.get(i), gl.get(j));
                                items.add(pair);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * SQLite's built-in LOWER folds only ASCII letters, so names that differ only in the case
         * of non-ASCII letters are not matched.
         */
        public List getDuplicateRootGroups(){
            // Returns pairs of root groups that share the same name
            String query =
                "SELECT * FROM tblGroups WHERE group_level = 0 AND LOWER(group_name) IN " +
                "(SELECT LOWER(group_name) FROM tblGroups WHERE group_level = 0 " +
                "GROUP BY LOWER(group_name) HAVING COUNT(*) > 1) ORDER BY uid;";

            return queryDuplicates(query);
        }

        /**
         * A child whose parent_group_uid is NULL never satisfies the row-value IN, so it is never
         * reported.
         */
        public List getDuplicateChildGroups(){
            // Returns pairs of child groups that share the same name under the same parent
            String query =
                    "SELECT * FROM tblGroups WHERE group_level = 1 AND " +
                    "(LOWER(group_name), parent_group_uid) IN " +
                    "(SELECT LOWER(group_name), parent_group_uid FROM tblGroups WHERE group_level = 1 " +
                    "GROUP BY LOWER(group_name), parent_group_uid HAVING COUNT(*) > 1) ORDER BY uid;";

            return queryDuplicates(query);
        }

        /**
         * Flattens the tree depth first. Each root is followed directly by its level-1 children,
         * and both are sorted by name ignoring case. Deeper levels are never read. With sub-groups
         * on, this runs one query plus one per root, so 3 roots mean 4 queries.
         */
        public ArrayList getHierarchy(){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c;

                // fetch parent items first
                String rootGroupQuery = "SELECT * FROM tblGroups WHERE group_level=0 ORDER BY group_name COLLATE NOCASE ASC";
                c = db.rawQuery(rootGroupQuery, null);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow rootGroup = fromCursor(c);
                    items.add(rootGroup);

                    if (Utility.includeSubGroups()) {
                        String childQuery = "SELECT * FROM tblGroups WHERE group_level=1 AND parent_group_uid = ? ORDER BY group_name COLLATE NOCASE ASC";
                        Cursor c2 = db.rawQuery(childQuery, new String[]{ rootGroup.uid });
                        c2.moveToFirst();
                        while (!c2.isAfterLast()) {
                            items.add(fromCursor(c2));
                            c2.moveToNext();
                        }
                        if (!c2.isClosed()) {
                            c2.close();
                        }
                    }

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Level-1 groups under one parent, in no set order.
         */
        public ArrayList getChildGroups(String parentGroupId, boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query1 = " where group_level=1 AND parent_group_uid = ? AND synced=0";
                String query = "select * from tblGroups";
                if (includeSynced) {
                    query += " where group_level=1 AND parent_group_uid = ?";
                }
                else {
                    query += query1;
                }

                // a null uid is bound as the text "null"
                Cursor c = db.rawQuery(query, new String[]{ String.valueOf(parentGroupId) });
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        // parentGroupUid value of null or empty, gets all groups regardless of parent group, does not filter on parent group
        public ArrayList getGroupsByLevel(int level, String parentGroupUid){
            ArrayList items = new ArrayList();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String query = "select * from tblGroups where group_level = " + level + " ORDER BY group_name COLLATE NOCASE ASC";
                String[] args = null;
                if (parentGroupUid != null && !parentGroupUid.isEmpty()) {
                    query =  "select * from tblGroups where parent_group_uid = ? and group_level = " + level + " ORDER BY group_name COLLATE NOCASE ASC";
                    args = new String[]{ parentGroupUid };
                }
                Cursor c = db.rawQuery(query, args);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    GroupRow gr = fromCursor(c);
                    items.add(gr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }

            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * Stores a uid and timestamp supplied by the caller and marks the row synced. The change
         * is recorded before the write.
         */
        public boolean saveUid(String uid, Date updatedUTC, DataChangeType changeType) {
            TaskSyncState.recordChange(changeType, SyncTableType.Group);
            this.uid = uid;
            this.updatedUtc = updatedUTC;
            this.synced = 1;

            return updateRow();
        }

        /**
         * Marks the row synced (1) and leaves updatedUtc untouched.
         */
        public boolean saveAsModified(DataChangeType changeType){
            TaskSyncState.recordChange(changeType, SyncTableType.Group);
            this.synced = 1;

            return this.updateRow();
        }

        /**
         * The update is keyed by the new id, so this object's fields overwrite whatever row
         * already has dataId, not the row it was read from. The change is recorded before the
         * write and stays recorded if the write fails.
         */
        public boolean setIdAndSave(int dataId, DataChangeType changeType){
            TaskSyncState.recordChange(changeType, SyncTableType.Group);

            this.id = dataId;
            this.synced = 1;

            return this.updateRow();
        }

        @Override
        public String toString() {
            return this.groupName;
        }

        /**
         * Compares every field except synced, so two rows that differ only in sync state count as
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GroupRow other = (GroupRow) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (groupId == null) {
                if (other.groupId != null)
                    return false;
            } else if (!groupId.equals(other.groupId))
                return false;
            if (groupName == null) {
                if (other.groupName != null)
                    return false;
            } else if (!groupName.equals(other.groupName))
                return false;
            if (groupColor == null) {
                if (other.groupColor != null)
                    return false;
            } else if (!groupColor.equals(other.groupColor))
                return false;
            if (isExpanded == null) {
                if (other.isExpanded != null)
                    return false;
            } else if (!isExpanded.equals(other.isExpanded))
                return false;
            if (isVisible == null) {
                if (other.isVisible != null)
                    return false;
            } else if (!isVisible.equals(other.isVisible))
                return false;
            if (groupOrder == null) {
                if (other.groupOrder != null)
                    return false;
            } else if (!groupOrder.equals(other.groupOrder))
                return false;
            if (uid == null) {
                if (other.uid != null)
                    return false;
            } else if (!uid.equals(other.uid))
                return false;
            if (parentGroupUid == null) {
                if (other.parentGroupUid != null)
                    return false;
            } else if (!parentGroupUid.equals(other.parentGroupUid))
                return false;
            if (groupLevel == null) {
                if (other.groupLevel != null)
                    return false;
            } else if (!groupLevel.equals(other.groupLevel))
                return false;
            if (updatedUtc == null) {
                if (other.updatedUtc != null)
                    return false;
            } else if (!updatedUtc.equals(other.updatedUtc))
                return false;
            if (parentFolderUpdatedUtc == null) {
                if (other.parentFolderUpdatedUtc != null)
                    return false;
            } else if (!parentFolderUpdatedUtc.equals(other.parentFolderUpdatedUtc))
                return false;

            return true;
        }

        /**
         * Only id is hashed. This stays consistent with equals, because rows that are equal there
         * always share an id.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());

            return result;
        }

    }

    /**
     * Rows of tblDeletedRows: each one records a deleted row by its table name and uid.
     */
    public class AttachmentDeleter {

        public Integer id;
        public String tableName;
        public String uid;
        public Date updatedUtc;
        public Integer synced;

        private ContentValues toContentValues() {
            ContentValues c = new ContentValues();
            c.put("tableName", this.tableName);
            c.put("uid", this.uid);
            c.put("updated_utc", Utility.dateToMillis(this.updatedUtc));
            c.put("synced", this.synced);

            return c;
        }

        private AttachmentDeleter fromCursor(Cursor c) {
            AttachmentDeleter dr = new AttachmentDeleter();
            dr.id = c.getInt(c.getColumnIndex("id"));
            dr.tableName = c.getString(c.getColumnIndex("tableName"));
            dr.uid = c.getString(c.getColumnIndex("uid"));
            dr.updatedUtc = Utility.toDate(c.getLong(c.getColumnIndex("updated_utc")));
            dr.synced = c.getInt(c.getColumnIndex("synced"));
            return dr;
        }

        private long insertRow(){
            try {
                SQLiteDatabase db = TaskNotesDatabase.this.getWritableDatabase();
                return db.insert("tblDeletedRows", null, toContentValues());
            }
            catch (Exception ex){
                return -1;
            }
        }

        /**
         * Writes a local tombstone with synced=0. updatedUtc is not set here and keeps whatever
         * the object already holds.
         */
        public long markDeleted(String tableName, String uid) {
            this.tableName = tableName;
            this.uid = uid;
            this.synced = 0;

            return insertRow();
        }

        /**
         * The change is recorded before the insert and stays recorded if the insert fails.
         */
        public long insertAsSynced(DataChangeType changeType){
            TaskSyncState.recordChange(changeType, SyncTableType.DeletedRow);

            this.synced = 1;
            return insertRow();
        }

        /**
         * synced is not copied. A null source leaves the target unchanged.
         */
        public void copyFrom(AttachmentDeleter src){
            try {
                this.tableName = src.tableName;
                this.uid = src.uid;
                this.updatedUtc = src.updatedUtc;
                this.id = src.id;
            }
            catch (Exception ignore){}
        }

        /**
         * Returns each uid once, in cursor order. The contains check is linear, so n rows cost up
         * to about n²/2 comparisons.
         */
        public List getUidsForTable(String syncTableType){
            List items = new ArrayList();

            try {
                String query = "select uid from tblDeletedRows where tableName=?";

                SQLiteDatabase db = getReadableDatabase();
                // a null table name is bound as the text "null"
                Cursor c = db.rawQuery(query, new String[]{ String.valueOf(syncTableType) });

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String uid = c.getString(c.getColumnIndex("uid"));
                    if (!items.contains(uid)) {
                        items.add(uid);
                    }

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }

            return items;
        }

        /**
         * With includeSynced false, only tombstones with synced=0 are returned. Returns an empty
         * list on error.
         */
        public ArrayList getAllRows(boolean includeSynced){
            ArrayList items = new ArrayList();
            try {
                String query = "select * from tblDeletedRows";
                if (includeSynced == false) {
                    query += " where synced=0";
                }

                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery(query, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    AttachmentDeleter dr = fromCursor(c);
                    items.add(dr);

                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
            catch (Exception ex){
                Utility.handleException(ex);
            }

            return items;
        }

        @Override
        public String toString() {
            return this.tableName;
        }

        /**
         * updatedUtc is compared in equals but not hashed. That still keeps equal objects at equal
         * hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.id, this.tableName, this.uid);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            AttachmentDeleter other = (AttachmentDeleter) obj;
            return Objects.equals(id, other.id)
                    && Objects.equals(tableName, other.tableName)
                    && Objects.equals(updatedUtc, other.updatedUtc)
                    && Objects.equals(uid, other.uid);
        }

    }
}
