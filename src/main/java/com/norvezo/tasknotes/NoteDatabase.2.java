package com.norvezo.tasknotes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

// Handles database schema upgrades, applying each version step in order from the old version
// up to the current one.
public class NoteDatabase extends SQLiteOpenHelper {

    // Currency symbol used as the default of the currency_symbol column
    private static String separator = "$";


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
    }
}
