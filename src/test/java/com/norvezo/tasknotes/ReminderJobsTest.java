/*
 * Robolectric tests that follow a reminder from the reminder screen to a fired alarm and what
 * comes after it. A note is saved and reminderActivity saves a reminder for it. The
 * ShadowAlarmManager alarm is then matched to the reminder by its reminderID extra, and fire sends
 * the alarm's PendingIntent and runs the main looper. Time is fixed, so a reminder is made due by
 * rewriting its stored time into the past before its alarm fires. The tests check the next repeat
 * time, snoozing and turning off from AlarmActivity, the notification's remove action, and
 * reminders whose note was deleted.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private Application app;
    private TaskNotesDatabase db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The background work runs at once, so none of it outlives its test; its results still
        // arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        // The shadow records every alarm set through AlarmManager, so the tests can look them up
        // and send them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm sound: any sound plays for a second here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        db.close();
        // Puts back the default schedulers, so the trampoline never reaches other test classes.
        RxJavaPlugins.reset();
    }

    /**
     * Returns the row read back by id rather than the object built here, so callers see what was
     * stored, groupUid included.
     */
    private TaskNotesDatabase.Note newNote(String title, String content) {
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        note.createdOn = note.modifiedOn = new Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        note.noteIcon = 0;
        note.id = (int) note.create();
        return db.new Note().getById(note.id);
    }

    /**
     * A moment at hour:minute, `days` days from today, with seconds and milliseconds zeroed so
     * trigger times compare exactly. inDays(2, 9, 30) gives 09:30:00.000 two days ahead, and
     * DAY_OF_YEAR rolls over into the next month or year.
     */
    private static Calendar inDays(int days, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    // The reminder screen as the main screen opens it (request code 5), filled and saved.
    private reminderActivity openReminderScreen(TaskNotesDatabase.Note note) {
        // The note's id and groupUid go in as "id" and "note_uid"; setup() takes the screen
        // through create, start and resume.
        Intent intent = new Intent(app, reminderActivity.class).putExtra("id", note.id).putExtra("note_uid", note.groupUid);
        return Robolectric.buildActivity(reminderActivity.class, intent).setup().get();
    }

    private TaskNotesDatabase.Reminder onlyReminder(TaskNotesDatabase.Note note) {
        // Throws when the note has no reminder, which fails the test.
        return db.new Reminder().getByNoteId(note.id).get(0);
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(TaskNotesDatabase.Reminder reminder) {
        // Reads the intent saved in each scheduled PendingIntent. The result is null when no alarm
        // carries this reminder's id, which the tests use to show an alarm was cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getIntExtra("reminderID", -1) == reminder.id) return alarm;
        }
        return null;
    }

    // What AlarmManager does when the alarm is due: it sends the alarm's intent.
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        try {
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot be sent, and it fails the test here.
            throw new AssertionError(e);
        }
        // Runs the broadcast and any work it posted before the test reads the results.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneTimeReminderIsSavedAndScheduled() {
        TaskNotesDatabase.Note note = newNote("Dentist", "Call to confirm");
        reminderActivity screen = openReminderScreen(note);
        Calendar when = inDays(2, 9, 30);
        screen.dateTimePicker.setDateTime(when);
        // The summary shows the time in 24-hour form, 09:30.
        assertTrue(screen.summary.getText().toString().contains("09:30"));
        screen.findViewById(R.id.btnSaveReminder).performClick();

        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("reminderChanged"));
        TaskNotesDatabase.Reminder reminder = onlyReminder(note);
        assertEquals(when.getTime(), reminder.dateTime);
        assertEquals(1, (int) db.new Note().getById(note.id).displayMode);
        assertEquals(when.getTimeInMillis(), alarmFor(reminder).triggerAtTime);
    }

    @Test
    public void repeatingReminderMovesOnWhenFired() {
        TaskNotesDatabase.Note note = newNote("Plants", "Water them");
        reminderActivity screen = openReminderScreen(note);
        Calendar when = inDays(1, 8, 0);
        screen.dateTimePicker.setDateTime(when);
        screen.intervalPicker.durationInput.setText("2");
        screen.intervalPicker.setDurationUnit(3);
        assertEquals(R.id.repeatEvery, screen.repeatGroup.getCheckedRadioButtonId());
        screen.findViewById(R.id.btnSaveReminder).performClick();
        TaskNotesDatabase.Reminder reminder = onlyReminder(note);
        assertEquals(when.getTimeInMillis(), alarmFor(reminder).triggerAtTime);

        // Its time comes: the clock cannot move here, so the row's time is moved to a minute ago.
        long due = System.currentTimeMillis() - 60000L;
        reminder.dateTime = new Date(due);
        reminder.markUnsynced();
        fire(alarmFor(reminder));

        TaskNotesDatabase.Reminder after = onlyReminder(note);
        assertEquals(0, (int) after.disable);
        // Expected is due + 2 × 86,400,000 = due + 172,800,000 ms, within a one-hour margin of
        // 3,600,000 ms.
        assertEquals(due + 2 * 86400000L, after.dateTime.getTime(), 3600000L);
        assertEquals(after.dateTime.getTime(), alarmFor(after).triggerAtTime);
    }

    // A saved reminder whose time has come (the clock cannot move here, so its time is a minute ago).
    private TaskNotesDatabase.Reminder dueReminder(TaskNotesDatabase.Note note, boolean playAlarm, boolean everyDay) {
        // The reminder is saved for tomorrow at 10:00, so its alarm is set in the future; everyDay
        // adds an interval of "1" with unit 3. Only the stored time is then rewritten, so the
        // alarm already set still carries this reminder's id.
        reminderActivity screen = openReminderScreen(note);
        screen.dateTimePicker.setDateTime(inDays(1, 10, 0));
        screen.playAlarm.setChecked(playAlarm);
        if (everyDay) {
            screen.intervalPicker.durationInput.setText("1");
            screen.intervalPicker.setDurationUnit(3);
        }
        screen.findViewById(R.id.btnSaveReminder).performClick();
        TaskNotesDatabase.Reminder reminder = onlyReminder(note);
        reminder.dateTime = new Date(System.currentTimeMillis() - 60000L);
        reminder.markUnsynced();
        return reminder;
    }

    private AlarmActivity alarmScreen() {
        // Robolectric records a started activity without launching it, so the screen is built from
        // the same intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
    }

    @Test
    public void firedAlarmShowsTheNoteAndSnoozes() {
        TaskNotesDatabase.Note note = newNote("Meeting", "Room 4");
        TaskNotesDatabase.Reminder reminder = dueReminder(note, true, false);
        fire(alarmFor(reminder));
        assertEquals(1, (int) onlyReminder(note).disable);

        AlarmActivity alarm = alarmScreen();
        assertEquals("Meeting", ((TextView) alarm.findViewById(R.id.textTitle)).getText().toString());
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener is called by hand with SUCCESS; only after that is the spoken text checked.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(speech).getLastSpokenText().contains("Meeting"));
        // Taken before the click, so the snooze time is measured from here, with a 5 s margin.
        long before = System.currentTimeMillis();
        alarm.findViewById(R.id.btnSnooze).performClick();
        assertTrue(alarm.isFinishing());

        ShadowAlarmManager.ScheduledAlarm snooze = alarmFor(reminder);
        int minutes = db.new Settings2().loadAll().get(0).alarmSnoozeMinutes;
        // A 5-minute setting, for example, expects before + 300,000 ms.
        assertEquals(before + minutes * 60000L, snooze.triggerAtTime, 5000L);
        // The snooze alarm's intent carries IsSnooze as 1.
        assertEquals(1, shadowOf(snooze.operation).getSavedIntent().getIntExtra("IsSnooze", 0));
        fire(snooze);
        assertEquals("Meeting", ((TextView) alarmScreen().findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void turnOffDisablesTheReminder() {
        TaskNotesDatabase.Note note = newNote("Pills", "Two after lunch");
        TaskNotesDatabase.Reminder reminder = dueReminder(note, true, true);
        fire(alarmFor(reminder));
        assertNotNull(alarmFor(reminder));

        alarmScreen().findViewById(R.id.buttonTurnOff).performClick();
        assertEquals(1, (int) onlyReminder(note).disable);
        assertEquals(2, (int) db.new Note().getById(note.id).displayMode);
        assertNull(alarmFor(reminder));
    }

    @Test
    public void firedReminderNotifiesWithTheNoteText() throws Exception {
        TaskNotesDatabase.Note note = newNote("Bills", "Pay the rent");
        TaskNotesDatabase.Reminder reminder = dueReminder(note, false, true);
        fire(alarmFor(reminder));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(reminder.id);
        assertEquals("Bills", shadowOf(shown).getContentTitle().toString());
        assertTrue(shadowOf(shown).getContentText().toString().contains("Pay the rent"));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals((int) note.id, open.getIntExtra("id", 0));

        // Its remove action: the reminder goes, its next alarm and the notification with it.
        assertNotNull(alarmFor(reminder));
        // actions[1] is the remove action; sending it deletes the reminder, cancels its next alarm
        // and clears the notification.
        shown.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(db.new Reminder().getByNoteId(note.id).isEmpty());
        assertNull(alarmFor(reminder));
        assertNull(shadowOf(manager).getNotification(reminder.id));
    }

    @Test
    public void removingTheReminderOfADeletedNoteStopsItsAlarm() throws Exception {
        TaskNotesDatabase.Note note = newNote("Taxes", "File them");
        TaskNotesDatabase.Reminder reminder = dueReminder(note, false, true);
        fire(alarmFor(reminder));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(reminder.id);
        db.new Note().deleteNote(note.id);

        shown.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(alarmFor(reminder));
        assertNull(shadowOf(manager).getNotification(reminder.id));
    }

    @Test
    public void reminderOfADeletedNoteIsDropped() {
        TaskNotesDatabase.Note note = newNote("Gone", "soon");
        TaskNotesDatabase.Reminder reminder = dueReminder(note, true, false);
        // The alarm is taken before the note is deleted, so it can still be sent afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(reminder);
        db.new Note().deleteNote(note.id);
        fire(alarm);

        assertNull(db.new Reminder().getById(reminder.id));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
