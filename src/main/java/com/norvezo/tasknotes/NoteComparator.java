/*
 * Orders notes by their reminders, reading each note's reminders from the database on every
 * comparison. Notes whose reminder is found come first. Among those, enabled reminders (disable 0)
 * come before disabled ones (disable 1). Enabled reminders run from earliest to latest time, and
 * disabled ones from latest to earliest.
 */
package com.norvezo.tasknotes;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Comparator;

public class NoteComparator implements Comparator<TaskNotesDatabase.Note> {

    Activity activity = null;

    public NoteComparator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the reminder that ReminderHelper.findReminder picks from the note's reminders, or
     * null when the note has none. On any failure it reports the exception and also returns null.
     */
    private TaskNotesDatabase.Reminder loadNote(int id) {

        TaskNotesDatabase.Reminder rem = null;
        ArrayList<TaskNotesDatabase.Reminder> reminders = null;

        try {
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();
            reminders = db.new Reminder().getByNoteId(id);
            if (reminders != null && reminders.size() > 0) {
                rem = ReminderHelper.findReminder(activity, reminders);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return rem;
    }

    public int compareNotes(TaskNotesDatabase.Note note1, TaskNotesDatabase.Note note2) {

        try {
            TaskNotesDatabase.Reminder n1 = loadNote(note1.id);
            TaskNotesDatabase.Reminder n2 = loadNote(note2.id);
            // A note without a reminder gives null here; such notes sort after all others.
            if (n1 == null || n2 == null) {
                // For example, if only note1 lacks a reminder the result is 1, so note1 is placed
                // after note2.
                return n1 == null ? (n2 == null ? 0 : 1) : -1;
            }
            if (n1.disable == 1 && n2.disable == 0) {
                return 1;
            }
            if (n1.disable == 0 && n2.disable == 1) {
                return -1;
            }

            long n1Date = n1.dateTime.getTime();
            long n2Date = n2.dateTime.getTime();

            // If both are disabled the later time sorts first: a time of 10:00 gets -1 against
            // 09:00.
            if (n1.disable == 1 && n2.disable == 1) {
                //both elements are disabled
                if (n1Date == n2Date)
                    return 0;
                else if (n1Date > n2Date)
                    return -1;
                else
                    return 1;
            }
            //both elements are enabled
            else if (n1.disable == 0 && n2.disable == 0) {
                // If both are enabled the earlier time sorts first, so a reminder at 09:00
                // precedes one at 10:00.
                if (n1Date == n2Date)
                    return 0;
                else if (n1Date > n2Date)
                    return 1;
                else
                    return -1;
            }
        } catch (Exception ex) {
        }

        // Reached when an exception was swallowed, or when a disable value is neither 0 nor 1.
        // Either way the two notes count as equal.
        return 0;
    }

    @Override
    public int compare(TaskNotesDatabase.Note a, TaskNotesDatabase.Note b) {
        return compareNotes(a, b);
    }
}
