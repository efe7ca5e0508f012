package com.norvezo.tasknotes;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the notes database through SQLiteOpenHelper at schema version 73. The static fields are
 * shared by every instance, so the currency symbol and the downgrade flag outlive any single
 * helper object.
 */
public class NoteDatabase extends SQLiteOpenHelper {
    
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
     * Backs getInstance and createInstance.
     */
    private static NoteDatabase cachedInstance;
    /**
     * Written only by createSyncInstance. getInstance never returns it.
     */
    private static NoteDatabase instance;
    
    // Creating Instance
    public synchronized static NoteDatabase createInstance() {
        // Always builds a new helper and replaces the cached one, so later getInstance calls
        // return this object. The previous helper is not closed here. This locks on the class like
        // getInstance, so the swap cannot interleave with a lazy creation.
        NoteDatabase obj = null;
        // Relies on TaskNotesApplication.appContext being set before the first call.
        obj = new NoteDatabase(TaskNotesApplication.appContext);
        NoteDatabase.cachedInstance = obj;
        return obj;
    }
    
    /**
     * Builds a new helper on the sync database file on every call. The result goes into instance,
     * not cachedInstance, so getInstance is unaffected.
     */
    public static synchronized NoteDatabase createSyncInstance() {
        NoteDatabase obj = null;
        obj = new NoteDatabase(TaskNotesApplication.appContext, true);
        instance = obj;
        return obj;
    }
    
    // Getting Instance
    public synchronized static NoteDatabase getInstance() {
        // Creates lazily under the class lock, so concurrent first callers share one helper
        // instead of getting two.
        NoteDatabase obj = NoteDatabase.cachedInstance;
        
        if (obj == null) {
            obj = new NoteDatabase(TaskNotesApplication.appContext);
            cachedInstance = obj;
        }
        
        return obj;
    }
    
    /**
     * The boolean only selects this overload. Its value is ignored, and the file is always the
     * sync database.
     */
    private NoteDatabase(Context context, boolean x) {
        // Version 73 must match the db_version value that onCreate writes into tblSettings.
        // Opening a file whose stored version is above 73 goes to onDowngrade.
        super(context, NoteDatabase.getSyncDatabaseName(), null, 73);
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
        // skips all that follow it. SQLiteOpenHelper still records version 73 and commits, so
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
                    "sync_global_id TEXT DEFAULT '')";
            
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
                // Integer.toString cannot throw, so db_version is always "73", the same version
                // passed to super. Change both together.
                strDBVersion = Integer.toString(73);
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
                    
                    + "'9c38be61-c3b8-4879-8067-df3bcaf420e3',"//uids_added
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
    
}
