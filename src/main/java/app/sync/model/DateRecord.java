/*
 * Wraps one Date; fromSettings builds it from the given record's createdBySyncUtc field.
 */
package app.sync.model;

import com.norvezo.tasknotes.TaskNotesDatabase;

import java.util.Date;

public class DateRecord {
    public Date date;

    public DateRecord(Date date) {
        this.date = date;
    }

    public static DateRecord fromSettings(TaskNotesDatabase.Note settings) {
        return new DateRecord(
                settings.createdBySyncUtc);
    }
}
