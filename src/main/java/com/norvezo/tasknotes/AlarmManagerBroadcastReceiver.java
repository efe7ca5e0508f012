/*
 * Handles a fired reminder alarm: it loads the settings, the reminder named by the "reminderID"
 * extra and that reminder's note, then cancels the alarm registration. It returns early when the
 * reminder or note is gone, when a non-snooze reminder is disabled, or when the end time has
 * passed. Otherwise it disables a one-shot reminder or schedules its next occurrence, takes a
 * partial wake lock if the reminder plays an alarm, and passes the notification work to
 * ReminderHelper.applyReminderOptions.
 */
package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.Date;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Public and static, so it can be reached outside this receiver; each alarm with playAlarm ==
     * 1 replaces the reference.
     */
    public static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            app.tasknotes.rx.TaskRunner.prepareNotesAsync(context);

            // Ensure notification channel exists before showing any notification
            ReminderHelper.initChannels(context);

            // Missing extras read as 0; a nonzero IsSnooze skips the disabled check further down.
            int reminderId      = intent.getIntExtra("reminderID", 0);
            int isSnoozeReminder = intent.getIntExtra("IsSnooze", 0);

            TaskNotesDatabase dbHelper = TaskNotesDatabase.getInstance();
            TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) dbHelper.new Settings2().loadAll().get(0);
            TaskNotesDatabase.Reminder tblNotificationEntry = dbHelper.new Reminder().getById(reminderId);

            // Guard: entry may have been deleted before alarm fires
            try {
                // A deleted reminder only has its registration cancelled under the requested id;
                // nothing is shown.
                if (tblNotificationEntry == null || tblNotificationEntry.id == null) {
                    ReminderHelper.cancelAlarm(context, reminderId);
                    return;
                }
            } catch (Exception ex) { Utility.handleException(ex); }

            // Cancel the alarm registration
            try {
                if (tblNotificationEntry != null) {
                    // reminderUniqueId == -1 means the alarm was registered under the row id;
                    // otherwise it was registered under the unique id.
                    if (tblNotificationEntry.reminderUniqueId == -1)
                        ReminderHelper.cancelAlarm(context, tblNotificationEntry.id);
                    else
                        ReminderHelper.cancelAlarm(context, tblNotificationEntry.reminderUniqueId);
                }
            } catch (Exception ex) { Utility.handleException(ex); }

            try { app.tasknotes.rx.RepoActions.reportOpenAsync(); }
            catch (Exception ex) { Utility.handleException(ex); }

            // Load note associated with this reminder
            TaskNotesDatabase.Note tblNote = dbHelper.new Note().getById(tblNotificationEntry.noteId);
            // A reminder whose note is missing is deleted, and no alarm or notification follows.
            if (tblNote == null || tblNote.id == null) {
                tblNotificationEntry.deleteById(reminderId);
                return;
            }

            // Normal alarms: don't fire if the reminder is disabled
            if (isSnoozeReminder == 0) {
                if (tblNotificationEntry.disable == 1)
                    return;
            }

            Calendar currentDateTime = Calendar.getInstance();
            currentDateTime.setTime(new Date());

            // Disable reminder if its end datetime has passed
            if (tblNotificationEntry.useEndDateTime == 1) {
                Calendar endDateTime = Calendar.getInstance();
                endDateTime.setTime(tblNotificationEntry.dateTimeEnd);
                if (currentDateTime.getTimeInMillis() >= endDateTime.getTimeInMillis()) {
                    try {
                        tblNotificationEntry.disable = 1;
                        tblNotificationEntry.markUnsynced();
                        tblNote.displayMode = 2;
                        tblNote.updateSyncedTimestamp();
                        return;
                    } catch (Exception ex) { Utility.handleException(ex); }
                }
            }

            Calendar tblReminderDateTime = Calendar.getInstance();
            tblReminderDateTime.setTime(tblNotificationEntry.dateTime);

            // Re-schedule (or disable) depending on repeat configuration
            if (tblNotificationEntry.reminderRepeatType != -1) {
                if (tblNotificationEntry.reminderRepeatType == 0) {
                    // Repeat type 0: disable after firing
                    try {
                        tblNotificationEntry.disable = 1;
                        tblNotificationEntry.markUnsynced();
                        tblNote.displayMode = 2;
                        tblNote.updateSyncedTimestamp();
                    } catch (Exception ex) { Utility.handleException(ex); }
                } else {
                    ReminderHelper.scheduleReminder(context, tblNotificationEntry, true);
                }
            } else {
                if (tblNotificationEntry.repeatOn.equals(ReminderHelper.REPEAT_ON_DEFAULT)) {
                    try {
                        tblNotificationEntry.disable = 1;
                        tblNotificationEntry.markUnsynced();
                        tblNote.displayMode = 2;
                        tblNote.updateSyncedTimestamp();
                    } catch (Exception ex) { Utility.handleException(ex); }
                } else {
                    ReminderHelper.scheduleReminder(context, tblNotificationEntry, true);
                }
            }

            // Hold a wake lock while the alarm plays
            if (tblNotificationEntry.playAlarm == 1) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "tasknotes:tasknotesreminderwakelock");
                // The timeout releases the lock on its own after at most 10 minutes.
                wakeLock.acquire(10 * 60 * 1000L);   // 10 minutes maximum

                ReminderHelper.scheduleWakeLockCheck(context, tblNote.id, tblNotificationEntry.id);
            }

            // Show notification
            if (tblNotificationEntry.showNotification == 1) {
                ReminderHelper.applyReminderOptions(
                        context, tblNotificationEntry, tblNote, settings);
            }

            app.tasknotes.rx.RepoActions.exportOpenAsync();

        } catch (Exception ex) { Utility.handleException(ex); }
    }
}
