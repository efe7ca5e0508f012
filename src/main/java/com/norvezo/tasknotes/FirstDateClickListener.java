/*
 * Opens a date picker for the lower bound of the summary range, starting from the activity's
 * startYear, startMonth and startDay. The paired FirstDateSetListener writes the chosen date back
 * into those fields and into the clicked text view.
 */
package com.norvezo.tasknotes;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

class FirstDateClickListener implements View.OnClickListener
{
    final TextView textView;
    final SimpleDateFormat format;
    final ShoppingSummaryActivity activity;

    FirstDateClickListener(ShoppingSummaryActivity activity, TextView textView, SimpleDateFormat format)
    {
        this.activity = activity;
        this.textView = textView;
        this.format = format;
    }

    public void onClick(View v)
    {
        Context context = Utility.getThemedContext(this.activity);
        // The month passed here is zero-based, as Calendar.MONTH gives it in onCreate and as
        // DatePickerDialog expects.
        DatePickerDialog datePicker = new DatePickerDialog(context, new FirstDateSetListener(this), activity.startYear, activity.startMonth, activity.startDay);
        datePicker.show();
    }
}
