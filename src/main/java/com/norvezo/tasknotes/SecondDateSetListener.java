/*
 * Stores the date picked for the range's upper bound into the activity's end fields and shows it
 * in the click listener's text view. The builders later pass those fields to
 * Utility.createEndOfDay to get the upper limit of an inclusive range test.
 */
package com.norvezo.tasknotes;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class SecondDateSetListener implements DatePickerDialog.OnDateSetListener
{
    final SecondDateClickListener clickListener;

    SecondDateSetListener(SecondDateClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        this.clickListener.activity.endYear = year;
        this.clickListener.activity.endMonth = monthOfYear;
        this.clickListener.activity.endDay = dayOfMonth;

        Date date = Utility.createDate(year, monthOfYear, dayOfMonth);
        this.clickListener.textView.setText(this.clickListener.format.format(date.getTime()));
    }
}
