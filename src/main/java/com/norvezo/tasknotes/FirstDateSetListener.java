/*
 * Takes the date chosen in the start-date picker and stores it in the activity's start fields,
 * which both summary builders read when they run. It then shows that date in the text view, using
 * the click listener's format.
 */
package com.norvezo.tasknotes;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FirstDateSetListener implements DatePickerDialog.OnDateSetListener 
{
	final FirstDateClickListener clickListener;

	FirstDateSetListener(FirstDateClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		this.clickListener.activity.startYear = year;
		this.clickListener.activity.startMonth = monthOfYear;
		this.clickListener.activity.startDay = dayOfMonth;

		Date date = Utility.createDate(year, monthOfYear, dayOfMonth);
		this.clickListener.textView.setText(this.clickListener.format.format(date.getTime()));
	}
}
