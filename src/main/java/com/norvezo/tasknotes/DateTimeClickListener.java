/*
 * Handles a click that inserts a date and time into the note. It stops voice input first, seeds a
 * date picker with the current date and time, and chains through DateSetListener and
 * TimeSetListener, which write into one-element arrays created here.
 */
package com.norvezo.tasknotes;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

class DateTimeClickListener implements View.OnClickListener {

    final NoteEditor noteEditor;

    DateTimeClickListener(NoteEditor noteEditor0) {
        noteEditor = noteEditor0;
    }

    @Override
    public void onClick(View v) {
        try {
            // Voice input is stopped only when dictation is enabled, so it does not keep running
            // while the dialogs are open.
            if (!noteEditor.dictationDisabled)
                noteEditor.stopVoiceInput();

            final Date date = new Date();
            // A one-element array lets the later picker callbacks overwrite the value in place.
            final int[] minute = new int[1];
            final int[] hour = new int[1];
            final int[] day = new int[1];
            final int[] month = new int[1];
            final int[] year = new int[1];

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year[0] = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
            month[0] = calendar.get(Calendar.MONTH);
            day[0] = calendar.get(Calendar.DAY_OF_MONTH);
            hour[0] = calendar.get(Calendar.HOUR_OF_DAY);
            minute[0] = calendar.get(Calendar.MINUTE);

            final Context context = Utility.getThemedContext(noteEditor);
            final DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DateSetListener(this, year,
                    month, day, hour, minute), year[0], month[0], day[0]);
            datePickerDialog.show();
        } catch (Exception ignored) {

        }
    }

}
