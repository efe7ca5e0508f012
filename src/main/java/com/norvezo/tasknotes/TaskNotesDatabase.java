package com.norvezo.tasknotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;

import java.util.ArrayList;
import java.util.Date;

/**
 * SQLiteOpenHelper subclass. Settings2 below is a non-static inner class, so its load and save
 * methods use the helper instance that created it.
 */
public class TaskNotesDatabase extends SQLiteOpenHelper {
    private static TaskNotesDatabase instance = null;
    private static boolean initialized = false;

    private static TaskNotesDatabase cachedInstance;
    private static String separator = "$";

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
        public ArrayList loadAll() {
            ArrayList settingsList = new ArrayList();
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
            SyncManager.ChangeRecorder.recordChange(changeType, SyncTableType.Setting);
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
            SyncManager.ChangeRecorder.recordChange(changeType, SyncTableType.Setting);
            synced = 1;
            return save();
        }

        /**
         * Stamps updatedUtc with the current UTC time and sets synced to 0 before saving. Unlike
         * saveChange and saveWithId, it records nothing with SyncManager.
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
}
