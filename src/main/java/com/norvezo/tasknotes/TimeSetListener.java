/*
 * Completes the date-time insert. It stores the picked time, formats the shared date and time, and
 * puts the text in place of the current selection in the note's content field, or at the caret.
 */
package com.norvezo.tasknotes;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final DateSetListener dateSetListener;

    TimeSetListener(DateSetListener listener) {
        dateSetListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        dateSetListener.hour[0] = hour;
        dateSetListener.minute[0] = minute;

        final String dateTimeString = Utility.formatDateTime(
                Utility.createDateTime(dateSetListener.year[0], dateSetListener.month[0], dateSetListener.day[0],
                        hour, minute),
                dateSetListener.dateTimeClickListener.noteEditor);

        // getSelectionStart and getSelectionEnd return -1 when the field has no selection, so both
        // are clamped to 0.
        final int selectionStart = Math.max(dateSetListener.dateTimeClickListener.noteEditor.contentEdit.getSelectionStart(), 0);
        final int selectionEnd = Math.max(dateSetListener.dateTimeClickListener.noteEditor.contentEdit.getSelectionEnd(), 0);

        // min and max order the bounds, so start 10 and end 4 replace the range 4 to 10. Equal
        // bounds, such as a caret at 7, insert at 7 without removing text.
        dateSetListener.dateTimeClickListener.noteEditor.contentEdit.getText().replace(
                Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
                dateTimeString, 0, dateTimeString.length());
    }
}
