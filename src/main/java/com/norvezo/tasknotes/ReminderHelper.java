/*
 * Reminder alarms are keyed by requestCode, which is the PendingIntent request code. Registering
 * again under the same code replaces the earlier alarm, and cancelAlarm only finds an alarm when
 * it is given that same code. scheduleReminder decides the next fire time through repeatType,
 * onRepeatDay and nextTime, and setAlarm registers it. When an alarm fires, applyReminderOptions
 * shows it, and toTextRecord, findReminder and typeLabel word reminders for the cards. A wake lock
 * held by the receiver is released either by stopAlarmSound or by the delayed check that
 * scheduleWakeLockCheck posts.
 */
package com.norvezo.tasknotes;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Schedules reminders with AlarmManager (AlarmManagerBroadcastReceiver fires them), shows a fired
 * reminder as a notification or the full-screen AlarmActivity, and describes reminders for the
 * note cards.
 * A reminder repeats by reminderRepeatType: 0 once, 1 every everyInterval units (everyUnitType,
 * the units of CustomDurationPicker: 1 minutes, 2 hours, 3 days, 4 weeks), 2 on the weekdays
 * listed in weekdays (Calendar day numbers, comma separated). Rows from before these columns
 * (-1) repeat by repeatOn: REPEAT_ON_DEFAULT once, else weekdays when listed, else every interval.
 * dateTime holds the next time it fires; an alarm is registered under reminderUniqueId, or the
 * row id when that is -1.
 */
public class ReminderHelper {

    /**
     * Old rows whose repeatOn equals this text repeat once (see repeatType).
     */
    public static final String REPEAT_ON_DEFAULT = "None";
    /**
     * Keep this id stable: a different id makes a new channel, and the user's settings for the old
     * channel no longer apply.
     */
    public static final String CHANNEL_ID = "tasknotes_reminders";

    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only on the first call, so calling this before every notify
            // costs little.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.Alerts), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    /**
     * From Android 12 on, the user can withhold exact alarms. The check uses the application
     * context, so callers need no Context.
     */
    public static boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) TaskNotesApplication.appContext.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    // Registers the alarm for the reminder's next time. A repeating reminder whose time has
    // passed (or that just fired) moves on to its next time, which is saved. A one-time reminder
    // in the past is not registered.
    public static void scheduleReminder(Context context, TaskNotesDatabase.Reminder reminder, boolean fromFiring) {
        try {
            long now = System.currentTimeMillis();
            if (reminder.dateTime == null) return;
            // A one-time reminder keeps its stored time; if that time has passed, it returns
            // without registering anything.
            if (repeatType(reminder) == 0) {
                if (reminder.dateTime.getTime() <= now) return;
            } else if (fromFiring || reminder.dateTime.getTime() <= now || !onRepeatDay(reminder)) {
                Date next = nextTime(reminder, now);
                // Null comes from nextTime when the interval is not positive or no weekdays are
                // listed; no alarm is set then.
                if (next == null) return;
                reminder.dateTime = next;
                reminder.markUnsynced();
            }
            setAlarm(context, requestCode(reminder), reminder.id, reminder.dateTime.getTime(), false);
        } catch (Exception ex) {
            // Any failure, such as a non-numeric weekday entry, is logged and leaves the reminder
            // without a new alarm.
            Utility.handleException(ex);
        }
    }

    public static void scheduleSnooze(Context context, TaskNotesDatabase.Reminder reminder, int minutes) {
        // The long multiplication keeps large snoozes from overflowing int; 10 minutes gives now +
        // 600000 ms. Using the same request code replaces the reminder's regular alarm.
        setAlarm(context, requestCode(reminder), reminder.id, System.currentTimeMillis() + minutes * 60000L, true);
    }

    private static void setAlarm(Context context, int requestCode, int reminderId, long time, boolean snooze) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("reminderID", reminderId);
        // The receiver reads IsSnooze 1 for a snooze and 0 for a scheduled firing.
        intent.putExtra("IsSnooze", snooze ? 1 : 0);
        // Extras do not count when Android matches PendingIntents, so the request code alone tells
        // reminders apart. FLAG_UPDATE_CURRENT puts the new extras into the matched intent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else {
            // Without exact-alarm permission the system may deliver the alarm somewhat later than
            // time.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }

    public static void cancelAlarm(Context context, int requestCode) {
        try {
            Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
            // With FLAG_NO_CREATE the result is null when nothing is registered under requestCode,
            // so cancelling a reminder that never had an alarm does nothing. The missing extras do
            // not affect the match.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarmIntent != null) {
                ((AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return
                // null.
                alarmIntent.cancel();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    // Registers every enabled reminder again.
    public static void refreshReminders(Context context) {
        for (TaskNotesDatabase.Reminder reminder : TaskNotesDatabase.getInstance().new Reminder().getActive()) {
            scheduleReminder(context, reminder, false);
        }
    }

    public static void cancelAlarms(Context context) {
        // Every row, enabled or not, so no stale alarm is left behind.
        for (TaskNotesDatabase.Reminder reminder : TaskNotesDatabase.getInstance().new Reminder().getAll()) {
            cancelAlarm(context, requestCode(reminder));
        }
    }

    // After the reminder list's switch: the row is saved, then scheduled when enabled, else
    // cancelled.
    public static void updateAlarm(TaskNotesDatabase database, TaskNotesDatabase.Reminder reminder, int noteId, Context context) {
        reminder.noteId = noteId;
        // The row is written before scheduling, so the saved disable flag and note link are in
        // place when the alarm later fires.
        reminder.updateRow();
        if (reminder.disable == 0) {
            scheduleReminder(context, reminder, false);
        } else {
            cancelAlarm(context, requestCode(reminder));
        }
    }

    // The alarm sound of a fired reminder has ended: the wake lock taken for it goes.
    public static void stopAlarmSound() {
        releaseWakeLock();
    }

    // Releases the fired reminder's wake lock once its alarm has had time to end on its own.
    public static void scheduleWakeLockCheck(Context context, int noteId, int reminderId) {
        int timeoutSeconds = 60;
        try {
            // The timeout comes from the first settings row. If that read fails, the default of 60
            // seconds stays.
            timeoutSeconds = TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0).alarmTimeoutSeconds;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Five seconds are added past the alarm timeout, e.g. 60 s gives 65000 ms. The release
        // runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(ReminderHelper::releaseWakeLock, (timeoutSeconds + 5) * 1000L);
    }

    // A fired reminder: the alarm screen when it plays an alarm, else a notification that opens
    // the note and offers turn off, remove and dismiss.
    public static void applyReminderOptions(Context context, TaskNotesDatabase.Reminder reminder, TaskNotesDatabase.Note note, TaskNotesDatabase.Settings2 settings) {
        try {
            if (reminder.playAlarm == 1) {
                Intent alarm = new Intent(context, AlarmActivity.class);
                alarm.putExtra("tblReminder_id", reminder.id);
                alarm.putExtra("tblNote_id", note.id);
                alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(alarm);
                return;
            }
            initChannels(context);
            // Using the reminder id means a later firing of the same reminder replaces its
            // notification instead of adding another.
            int notificationId = reminder.id;
            Bundle bundle = new Bundle();
            bundle.putInt("id", reminder.noteId);
            bundle.putString("OpenNote", "ShortCut");
            Intent main = new Intent(context.getApplicationContext(), TaskNotesActivity.class);
            main.setAction(Intent.ACTION_MAIN);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            main.putExtras(bundle);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(IconEntry.getDrawableRes(note.noteIcon))
                    .setContentTitle(note.title != null && note.title.length() > 0 ? note.title : context.getString(R.string.app_name))
                    .setContentText(String.format("%s%s", typeLabel(context, reminder), note.content == null ? "" : note.content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(note.content))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, main, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_day, context.getString(R.string.Day), action(context, "ACTION_DISABLE_REMINDER", reminder.id, notificationId))
                    .addAction(R.drawable.ic_turnoff, context.getString(R.string.TurnOff), action(context, "ACTION_REMOVE_REMINDER", reminder.id, notificationId))
                    .addAction(R.drawable.ic_nodismiss, context.getString(R.string.NoDismiss), action(context, "ACTION_CLOSE_REMINDER", reminder.id, notificationId));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private static PendingIntent action(Context context, String action, int reminderId, int notificationId) {
        Intent intent = new Intent(context, DisableReminderBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra("reminderID", reminderId);
        intent.putExtra("notification_id", notificationId);
        // All three actions share reminderId as request code. They stay distinct PendingIntents
        // because their intent actions differ, and actions do count in matching.
        return PendingIntent.getBroadcast(context, reminderId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // The reminder a card shows: the enabled one that fires first, else the latest one.
    public static TaskNotesDatabase.Reminder findReminder(Context context, ArrayList reminders) {
        TaskNotesDatabase.Reminder next = null, latest = null;
        for (Object item : reminders) {
            TaskNotesDatabase.Reminder reminder = (TaskNotesDatabase.Reminder) item;
            // Rows without a time are skipped. An empty list, or one where no row has a time,
            // returns null.
            if (reminder.dateTime == null) continue;
            // Example: enabled reminders at 10:00 and 09:00 and a disabled one at 12:00 give
            // 09:00. If all were disabled, 12:00 would be returned.
            if (reminder.disable == 0 && (next == null || reminder.dateTime.before(next.dateTime))) next = reminder;
            if (latest == null || reminder.dateTime.after(latest.dateTime)) latest = reminder;
        }
        return next != null ? next : latest;
    }

    // Content: when it fires; label: how it repeats; key: its type.
    public static TextRecord toTextRecord(TaskNotesDatabase.Reminder reminder, Context context) {
        TextRecord record = new TextRecord();
        Date when = reminder.dateTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(when);
        // The year is shown only when it is not the current one.
        boolean currentYear = calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        record.setContent(String.format("%s %s", Utility.createDayMonthFormat(currentYear, true).format(when), Utility.getTimeFormat().format(when)));
        String label;
        int type = repeatType(reminder);
        if (type == 1) {
            String[] units = context.getResources().getStringArray(R.array.duration_units);
            // The duration_units array is indexed directly by the unit number 1 to 4.
            label = context.getString(R.string.repeat_every, String.valueOf(reminder.everyInterval), units[unitType(reminder)]);
        } else if (type == 2) {
            StringBuilder days = new StringBuilder();
            // getShortWeekdays is indexed by the Calendar day constants 1 to 7, the same numbers
            // stored in weekdays.
            String[] names = new DateFormatSymbols(Utility.getAppLocale()).getShortWeekdays();
            for (int day : weekdays(reminder)) {
                if (days.length() > 0) days.append(", ");
                days.append(names[day]);
            }
            label = context.getString(R.string.repeat_on_days, days.toString());
        } else {
            label = context.getString(R.string.repeat_once);
        }
        if (reminder.useEndDateTime == 1 && reminder.dateTimeEnd != null) {
            // The end date wraps the repeat label that was already built, e.g. the every-2-hours
            // text inside repeat_until.
            label = context.getString(R.string.repeat_until, label, Utility.createDayMonthFormat(false, false).format(reminder.dateTimeEnd));
        }
        record.setLabel(label);
        // Trimmed so the key has no trailing space; an empty key means no type.
        record.setKey(typeLabel(context, reminder).trim());
        return record;
    }

    // The reminder's type as its header ("Call "), as the alarm screen words it; "" for none.
    private static String typeLabel(Context context, TaskNotesDatabase.Reminder reminder) {
        // Newer rows store an index into getMenuLabels; -1 marks an old row that stored the label
        // text itself.
        if (reminder.reminderTypeIndex != -1) {
            if (reminder.reminderTypeIndex == 0) return "";
            if (reminder.reminderTypeIndex == 15) return String.format("%s ", reminder.reminderOther);
            return String.format("%s ", Utility.getMenuLabels(context).get(reminder.reminderTypeIndex));
        }
        // Old rows are compared with the localized selectOne and others strings, so they only
        // match in the language they were saved in.
        if (reminder.reminderType == null || reminder.reminderType.equals(context.getString(R.string.selectOne))) return "";
        if (reminder.reminderType.equals(context.getString(R.string.others))) return String.format("%s ", reminder.reminderOther);
        return String.format("%s ", reminder.reminderType);
    }

    private static int requestCode(TaskNotesDatabase.Reminder reminder) {
        // Example: reminderUniqueId 5021 gives 5021, while null or -1 gives the row id. Every
        // register and cancel must use this same value.
        return reminder.reminderUniqueId == null || reminder.reminderUniqueId == -1 ? reminder.id : reminder.reminderUniqueId;
    }

    private static int repeatType(TaskNotesDatabase.Reminder reminder) {
        if (reminder.reminderRepeatType != null && reminder.reminderRepeatType != -1) return reminder.reminderRepeatType;
        if (reminder.repeatOn == null || REPEAT_ON_DEFAULT.equals(reminder.repeatOn)) return 0;
        // For old rows, repeatOn "None" or null gives 0. Otherwise, weekdays "2,6" gives 2 and no
        // listed weekdays gives 1.
        return weekdays(reminder).isEmpty() ? 1 : 2;
    }

    // 1 minutes, 2 hours, 3 days, 4 weeks; an old row's unit is read from its name.
    private static int unitType(TaskNotesDatabase.Reminder reminder) {
        if (reminder.everyUnitType != null && reminder.everyUnitType > 0) return reminder.everyUnitType;
        String unit = reminder.everyUnit == null ? "" : reminder.everyUnit.toLowerCase();
        if (unit.startsWith("min")) return 1;
        if (unit.startsWith("hour")) return 2;
        // Matched by prefix of the lowercased name, e.g. "Hours" gives 2. Null or any other unit
        // falls back to 3, days.
        if (unit.startsWith("week")) return 4;
        return 3;
    }

    private static ArrayList<Integer> weekdays(TaskNotesDatabase.Reminder reminder) {
        ArrayList<Integer> days = new ArrayList<>();
        if (reminder.weekdays == null) return days;
        for (String day : reminder.weekdays.split(",")) {
            // Blank entries are skipped, so " 2, ,4," gives [2, 4]. A non-numeric entry throws
            // NumberFormatException.
            if (day.trim().length() > 0) days.add(Integer.parseInt(day.trim()));
        }
        return days;
    }

    // The first time after now on the reminder's repeat, from its current time.
    private static Date nextTime(TaskNotesDatabase.Reminder reminder, long now) {
        Calendar next = Calendar.getInstance();
        next.setTime(reminder.dateTime);
        if (repeatType(reminder) == 1) {
            int interval = reminder.everyInterval == null ? 0 : reminder.everyInterval.intValue();
            // A zero or negative interval would keep the loop below from ever passing now, so it
            // returns null instead.
            if (interval <= 0) return null;
            int[] fields = {Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR};
            // Example: 09:00 every 2 hours (unit 2, HOUR_OF_DAY) with now at 12:30 steps to 11:00
            // and then to 13:00, which is returned.
            int field = fields[unitType(reminder) - 1];
            while (next.getTimeInMillis() <= now) next.add(field, interval);
            return next.getTime();
        }
        ArrayList<Integer> days = weekdays(reminder);
        if (days.isEmpty()) return null;
        // The do-while always moves at least one day and keeps the time of day. Example: a Monday
        // 08:00 reminder with weekdays "2,4" that just fired skips Tuesday (3) and lands on
        // Wednesday 08:00.
        do {
            next.add(Calendar.DAY_OF_YEAR, 1);
        } while (next.getTimeInMillis() <= now || !days.contains(next.get(Calendar.DAY_OF_WEEK)));
        return next.getTime();
    }

    // A weekday repeat's time must fall on one of its days.
    private static boolean onRepeatDay(TaskNotesDatabase.Reminder reminder) {
        // Once and interval repeats have no day rule, so they always pass.
        if (repeatType(reminder) != 2) return true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reminder.dateTime);
        return weekdays(reminder).contains(calendar.get(Calendar.DAY_OF_WEEK));
    }

    // The wake lock AlarmManagerBroadcastReceiver takes while an alarm plays.
    private static void releaseWakeLock() {
        // The isHeld check stops a second release from stopAlarmSound or the delayed check,
        // because releasing a lock that is not held throws.
        if (AlarmManagerBroadcastReceiver.wakeLock != null && AlarmManagerBroadcastReceiver.wakeLock.isHeld()) {
            AlarmManagerBroadcastReceiver.wakeLock.release();
        }
    }
}
