/*
 * Handles three notification actions, told apart by the intent's action string. Disable marks the
 * reminder disabled and unsynced, sets the note's displayMode and cancels the alarm. Remove
 * deletes the reminder, resets the note and cancels the alarm, and when the reminder was direct it
 * also deletes the note and its recurring instances. Close only clears the notification, and
 * disable and remove also clear it even when no reminder is found. The reminderID and
 * notification_id extras default to 0 when absent.
 */
package com.norvezo.tasknotes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DisableReminderBroadcastReceiver extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Only these three action strings are handled; any other action, or a null one, does
            // nothing.
            if (intent.getAction() != null && intent.getAction().equals("ACTION_DISABLE_REMINDER")) {
                int reminderId = intent.getIntExtra("reminderID", 0);
                int notificationId = intent.getIntExtra("notification_id", 0);
                TaskNotesDatabase repository = TaskNotesDatabase.getInstance();
                TaskNotesDatabase.Reminder reminder = repository.new Reminder().getById(reminderId);
                // A record with a null id counts as not found, so nothing is changed or cancelled,
                // though the notification below is still cleared.
                if (reminder != null && reminder.id != null) {
                    reminder.disable = 1;
                    reminder.markUnsynced();

                    TaskNotesDatabase.Note note = repository.new Note().getById(reminder.noteId);
                    // displayMode is set to 2 on disable and 0 on remove. If the note is null,
                    // it is skipped, and the alarm cancel and the notification clear still run.
                    if (note != null) {
                        note.displayMode = 2;
                        note.updateSyncedTimestamp();
                    }

                    cancelAlarm(context, reminderId);

                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Clear the notification
                    notificationManager.cancel(notificationId);
                }

            }
            else  if (intent.getAction() != null && intent.getAction().equals("ACTION_REMOVE_REMINDER")) {
                int reminderId = intent.getIntExtra("reminderID", 0);
                int notificationId = intent.getIntExtra("notification_id", 0);
                TaskNotesDatabase repository = TaskNotesDatabase.getInstance();
                // The direct flag is read before deleteById, and the in-memory record keeps its
                // noteId for the note lookup after the delete.
                boolean isDirectReminder = false;

                TaskNotesDatabase.Reminder reminder = repository.new Reminder().getById(reminderId);
                if (reminder != null && reminder.id != null) {
                    if (reminder.directReminder == 1)
                        isDirectReminder = true;

                    reminder.deleteById(reminderId);
                    TaskNotesDatabase.Note note = repository.new Note().getById(reminder.noteId);
                    if (note != null) {
                        note.displayMode = 0;
                        note.updateSyncedTimestamp();
                    }

                    cancelAlarm(context, reminderId);


                    // Only a direct reminder leads to deleting its note, after that note's
                    // displayMode was already set to 0 above.
                    if (isDirectReminder && note != null) {
                        rescheduleRecurring(context, repository, isDirectReminder, note.id, note);
                    }

                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Clear the notification
                    notificationManager.cancel(notificationId);
                }

            } else if (intent.getAction() != null && intent.getAction().equals("ACTION_CLOSE_REMINDER")) {
                int notificationId = intent.getIntExtra("notification_id", 0);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Clear the notification
                    notificationManager.cancel(notificationId);
                }

            }


        }
        catch (Exception ex) {
        }
    }

    /**
     * The PendingIntent is rebuilt with the reminder id as request code and the same target
     * receiver; PendingIntent matching ignores extras, so it matches an alarm set with an equal
     * intent and request code, and cancelling one that was never set has no effect.
     */
    public void cancelAlarm(Context context, int reminderId) {
        try {
            // Retrieve the previously scheduled alarm PendingIntent
            Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context,
                    reminderId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Cancel the alarm
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes the note by id and then its recurring instances through Utility; a false flag or a
     * noteId of 0 or less leaves everything in place.
     */
    private void rescheduleRecurring(Context context, TaskNotesDatabase repository, boolean isDirectReminderRemoved, int noteId, TaskNotesDatabase.Note note) {

        try {
            if (isDirectReminderRemoved && noteId > 0) {
                repository.new Note().deleteNote(noteId);
                if (note !=null) {
                    Utility.deleteRecurringInstances(repository, context, note, Boolean.TRUE);
                }
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

}
