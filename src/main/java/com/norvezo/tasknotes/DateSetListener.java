/*
 * Receives the chosen date from the date picker, stores it in arrays shared with
 * DateTimeClickListener, then opens a 12-hour time picker whose result TimeSetListener applies.
 */
package com.norvezo.tasknotes;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final DateTimeClickListener dateTimeClickListener;

    /**
     * These are one-element arrays created by DateTimeClickListener. They are shared so that
     * TimeSetListener reads the date written here.
     */
    final int[] year;
    final int[] month;
    final int[] day;
    final int[] hour;
    final int[] minute;

    DateSetListener(DateTimeClickListener dateTimeClickListener0, int[] year0, int[] month0, int[] day0,
                           int[] hour0, int[] minute0) {
        dateTimeClickListener = dateTimeClickListener0;
        year = year0;
        month = month0;
        day = day0;
        hour = hour0;
        minute = minute0;
    }

    @Override
    public void onDateSet(DatePicker view, int year0, int month0, int day0) {
        // The month is zero-based, as DatePicker reports it, and is stored unchanged.
        year[0] = year0;
        month[0] = month0;
        day[0] = day0;

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                dateTimeClickListener.noteEditor,
                new TimeSetListener(this),
                hour[0], minute[0], false);
        timePickerDialog.show();
    }
}
