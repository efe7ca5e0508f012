/*
 * Edits the one reminder of a note that ReminderHelper.findReminder picks from the note's rows, or
 * prepares a new one when the note has none. onCreate binds the views, builds seven weekday boxes,
 * fills the controls through showReminder and then wires the controls to updateSummary.
 * updateSummary renders a throwaway row that readInto fills from the screen. saveReminder and
 * deleteReminder run on the real row, cancel its old alarm and return a result intent. For a
 * direct reminder, going back with no reminder rows left also deletes the note.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.norvezo.tasknotes.CustomViews.CustomDateTimePicker;
import com.norvezo.tasknotes.CustomViews.CustomDurationPicker;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The reminder of a note (extras "id", "note_uid", "direct_reminder"): the one its card shows, or
 * a new one. Saving stores the row and schedules it; the result carries "reminderChanged", and
 * "directReminderDeleted" when a direct reminder's note went with it.
 */
public class reminderActivity extends LocalizationAppCompatActivity {

    private TaskNotesDatabase database;
    private TaskNotesDatabase.Note note;
    private TaskNotesDatabase.Reminder reminder;
    private boolean directReminder;

    Spinner typeSpinner;
    EditText otherText;
    CustomDateTimePicker dateTimePicker, endDateTimePicker;
    RadioGroup repeatGroup;
    CustomDurationPicker intervalPicker;
    CheckBox[] dayBoxes = new CheckBox[7];
    SwitchMaterial playAlarm, showNotification, speakText;
    TextView summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.Reminder);
            Utility.applyActionBarStyle(actionBar, this);
        }
        database = TaskNotesDatabase.getInstance();
        // Missing extras become an empty Bundle, so getInt returns 0 for "id" and
        // "direct_reminder" instead of failing.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        note = database.new Note().getById(extras.getInt("id"));
        directReminder = extras.getInt("direct_reminder", 0) == 1;
        ArrayList<TaskNotesDatabase.Reminder> reminders = database.new Reminder().getByNoteId(extras.getInt("id"));
        // With no rows, reminder stays null. showReminder, the delete button and saveReminder all
        // read null as "create a new reminder".
        if (reminders.size() > 0) reminder = ReminderHelper.findReminder(this, reminders);

        typeSpinner = findViewById(R.id.reminderTypeSpinner);
        otherText = findViewById(R.id.reminderOtherText);
        dateTimePicker = findViewById(R.id.reminderDateTime);
        endDateTimePicker = findViewById(R.id.reminderEndDateTime);
        repeatGroup = findViewById(R.id.repeatGroup);
        intervalPicker = findViewById(R.id.repeatInterval);
        playAlarm = findViewById(R.id.switchPlayAlarm);
        showNotification = findViewById(R.id.switchShowNotification);
        speakText = findViewById(R.id.switchSpeakText);
        summary = findViewById(R.id.reminderSummary);
        dateTimePicker.setActivity(this);
        endDateTimePicker.setActivity(this);

        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Utility.getMenuLabels(this)));
        LinearLayout weekdaysRow = findViewById(R.id.weekdaysRow);
        // getShortWeekdays is indexed by Calendar day numbers 1 (Sunday) to 7 and leaves index 0
        // empty, so box i stands for day number i + 1.
        String[] dayNames = new DateFormatSymbols(Utility.getAppLocale()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = new CheckBox(this);
            dayBoxes[i].setText(dayNames[i + 1]);
            dayBoxes[i].setOnCheckedChangeListener((button, checked) -> updateSummary());
            weekdaysRow.addView(dayBoxes[i]);
        }

        // The picker, repeat-group and spinner listeners are attached only after this call, so
        // filling them triggers no summary or auto-selection. The weekday boxes already have
        // listeners, so checking them does.
        showReminder();

        dateTimePicker.setOnDateTimeChangedListener(dateTime -> updateSummary());
        endDateTimePicker.setOnDateTimeChangedListener(dateTime -> updateSummary());
        intervalPicker.setOnDataChangedListener((duration, unit) -> {
            // A positive interval switches the repeat mode to "every"; a null or zero interval
            // leaves the current choice.
            if (duration != null && duration > 0) repeatGroup.check(R.id.repeatEvery);
            updateSummary();
        });
        repeatGroup.setOnCheckedChangeListener((group, checkedId) -> updateSummary());
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only position 15 of the menu labels shows the free-text field.
                otherText.setVisibility(position == 15 ? View.VISIBLE : View.GONE);
                updateSummary();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button save = findViewById(R.id.btnSaveReminder);
        save.setOnClickListener(v -> saveReminder());
        Button delete = findViewById(R.id.btnDeleteReminder);
        // Delete is offered only when a stored reminder was found.
        delete.setVisibility(reminder == null ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(v -> deleteReminder());
        updateSummary();
    }

    // The stored reminder, or a new one in an hour that notifies.
    private void showReminder() {
        // A new reminder starts one hour ahead with minutes and seconds cut off: at 14:37 it
        // becomes 15:37, then 15:00.
        if (reminder == null) {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.HOUR_OF_DAY, 1);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            dateTimePicker.setDateTime(start);
            repeatGroup.check(R.id.repeatNone);
            showNotification.setChecked(true);
            speakText.setChecked(true);
            return;
        }
        // A negative stored index falls back to the first entry.
        typeSpinner.setSelection(Math.max(reminder.reminderTypeIndex, 0));
        otherText.setText(reminder.reminderOther);
        dateTimePicker.setDateTime(Utility.toCalendar(reminder.dateTime));
        // Repeat codes are 1 for every interval, 2 for weekdays and anything else for none, the
        // same mapping readInto writes.
        if (reminder.reminderRepeatType == 1) {
            repeatGroup.check(R.id.repeatEvery);
            intervalPicker.setDuration(reminder.everyInterval == null ? null : reminder.everyInterval.floatValue());
            intervalPicker.setDurationUnit(reminder.everyUnitType);
        } else if (reminder.reminderRepeatType == 2) {
            repeatGroup.check(R.id.repeatWeekdays);
            // Weekdays are stored as comma-separated day numbers that must lie in 1..7: "2,6"
            // checks boxes 1 and 5. Blank pieces are skipped, so an empty string checks nothing.
            for (String day : reminder.weekdays.split(",")) {
                if (day.trim().length() > 0) dayBoxes[Integer.parseInt(day.trim()) - 1].setChecked(true);
            }
        } else {
            repeatGroup.check(R.id.repeatNone);
        }
        // The end picker is filled only when useEndDateTime is 1.
        if (reminder.useEndDateTime == 1) endDateTimePicker.setDateTime(Utility.toCalendar(reminder.dateTimeEnd));
        playAlarm.setChecked(reminder.playAlarm == 1);
        showNotification.setChecked(reminder.showNotification == 1);
        // Speech counts any nonzero value as on, while alarm and notification need exactly 1.
        speakText.setChecked(reminder.reminderTtsEnabled != 0);
    }

    // The screen's choices written into the reminder row (not saved).
    private void readInto(TaskNotesDatabase.Reminder r) {
        // Fills every field from the screen. Both the summary draft and the saved row go through
        // here, so the summary shows what Save would store.
        r.noteId = note.id;
        r.noteUid = note.groupUid;
        r.dateTime = dateTimePicker.getDateTime();
        r.reminderTypeIndex = typeSpinner.getSelectedItemPosition();
        r.reminderType = String.valueOf(typeSpinner.getSelectedItem());
        r.reminderOther = otherText.getText().toString();
        int checked = repeatGroup.getCheckedRadioButtonId();
        r.reminderRepeatType = checked == R.id.repeatEvery ? 1 : checked == R.id.repeatWeekdays ? 2 : 0;
        // For a repeating mode, repeatOn takes the visible text of the checked radio button.
        r.repeatOn = r.reminderRepeatType == 0 ? ReminderHelper.REPEAT_ON_DEFAULT : ((TextView) findViewById(checked)).getText().toString();
        Float interval = intervalPicker.getDuration();
        // The interval is rounded to a whole number, so 2.6 becomes 3; with no duration it becomes
        // 0.
        r.everyInterval = interval == null ? 0L : (long) Math.round(interval);
        r.everyUnitType = intervalPicker.getDurationUnit() == null ? 0 : intervalPicker.getDurationUnit();
        // The unit index picks its label from duration_units, and no unit means index 0.
        r.everyUnit = getResources().getStringArray(R.array.duration_units)[r.everyUnitType];
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Writes the "2,6" form that showReminder reads back, with box i written as i + 1.
            if (dayBoxes[i].isChecked()) days.append(days.length() > 0 ? "," : "").append(i + 1);
        }
        r.weekdays = days.toString();
        Date end = endDateTimePicker.getDateTime();
        // The end time is used exactly when the end picker holds a value.
        r.useEndDateTime = end == null ? 0 : 1;
        r.dateTimeEnd = end;
        r.playAlarm = playAlarm.isChecked() ? 1 : 0;
        r.showNotification = showNotification.isChecked() ? 1 : 0;
        r.reminderTtsEnabled = speakText.isChecked() ? 1 : 0;
        // The intent's direct flag forces 1. Otherwise the row keeps its earlier value, or 0 for a
        // new row, so editing without the extra does not clear it.
        r.directReminder = directReminder ? 1 : (r.directReminder == null ? 0 : r.directReminder);
        // Every save enables the reminder again.
        r.disable = 0;
    }

    private void updateSummary() {
        try {
            // The draft is never inserted, so refreshing the summary writes nothing.
            TaskNotesDatabase.Reminder draft = database.new Reminder();
            readInto(draft);
            if (draft.dateTime == null) {
                summary.setText(R.string.date_not_set);
                return;
            }
            TextRecord record = ReminderHelper.toTextRecord(draft, this);
            // trim drops the spaces and newline that are left when the key, content or label is
            // empty.
            summary.setText(String.format("%s %s\n%s", record.getKey(), record.getContent(), record.getLabel()).trim());
        } catch (Exception ex) {
            // Errors are only reported, so a half-set picker cannot crash a change listener.
            Utility.handleException(ex);
        }
    }

    private void saveReminder() {
        // An existing reminder is edited in place.
        TaskNotesDatabase.Reminder saved = reminder == null ? database.new Reminder() : reminder;
        readInto(saved);
        // Without a date the screen stays open and nothing is written.
        if (saved.dateTime == null) {
            Toast.makeText(this, R.string.date_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        if (reminder == null) {
            // A unique id of -1 makes the cancel calls fall back to the row id as the alarm key.
            saved.reminderUniqueId = -1;
            saved.reminderUuid = Utility.randomUuid();
            // The new row's id is set before scheduling, so later cancels can key on it.
            saved.id = (int) saved.insertNew();
        } else {
            // The previous alarm is cancelled before scheduling again, so an edit does not leave
            // the old time armed.
            ReminderHelper.cancelAlarm(this, saved.reminderUniqueId == -1 ? saved.id : saved.reminderUniqueId);
            saved.markUnsynced();
        }
        ReminderHelper.scheduleReminder(this, saved, false);
        // deleteReminder sets this back to 0 once no reminder rows are left.
        note.displayMode = 1;
        note.updateSyncedTimestamp();
        setResult(RESULT_OK, new Intent().putExtra("reminderChanged", true));
        finish();
    }

    private void deleteReminder() {
        Intent result = new Intent().putExtra("reminderChanged", true);
        // Uses the same alarm key rule as saveReminder.
        ReminderHelper.cancelAlarm(this, reminder.reminderUniqueId == -1 ? reminder.id : reminder.reminderUniqueId);
        reminder.deleteById(reminder.id);
        // A direct reminder's note goes with it, and the caller is told through
        // "directReminderDeleted".
        if (reminder.directReminder == 1) {
            database.new Note().deleteNote(note.id);
            result.putExtra("directReminderDeleted", true);
        } else {
            // Display mode falls back to 0 only when no other reminder rows remain for the note.
            note.displayMode = database.new Reminder().getByNoteId(note.id).isEmpty() ? 0 : note.displayMode;
            note.updateSyncedTimestamp();
        }
        setResult(RESULT_OK, result);
        finish();
    }

    // A direct reminder's note was made for it: leaving without a reminder takes the note away.
    @Override
    public void onBackPressed() {
        // The note is removed only when no reminder row was ever kept for it.
        if (directReminder && database.new Reminder().getByNoteId(note.id).isEmpty()) {
            database.new Note().deleteNote(note.id);
            setResult(RESULT_OK, new Intent().putExtra("directReminderDeleted", true));
        }
        super.onBackPressed();
    }
}
