/*
 * Holds a date and time as separate fields from year down to millisecond and shows a dialog for
 * editing them. setDate or getCurrentDate fills the fields, and buildDate turns them back into a
 * Date that it also keeps in selectedDate. showDialog wires four date views to one
 * DatePickerClickListener and four time views to one time listener. The two pickers record their
 * choices in dateCalendar and timeCalendar, and OK reports only the ones set during that dialog.
 * The date listener classes in this package read and write the package-private fields directly.
 */
package datetime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker
{
    /**
     * month is zero-based as in Calendar, and day 0 marks fields that were never filled, which
     * getCurrentDate relies on.
     */
    public int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0, millisecond = 0;
    private Calendar timeCalendar = null;
    Calendar dateCalendar = null;
    Date selectedDate = null;
    AppCompatActivity activity;

    public DateTimePicker(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public Date getCurrentDate()
    {
        try
        {
            // Only a call made before any fill loads the current time. Later calls return the
            // stored fields, however old they are.
            if (day == 0)
            {
                Date current = Utility.getCurrentDate();

                Calendar calendar = Calendar.getInstance();

                calendar.setTime(current);

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                second = calendar.get(Calendar.SECOND);
                millisecond = calendar.get(Calendar.MILLISECOND);
            }
            return buildDate();
        } catch (Exception ex)
        {
            // A failure gives null rather than a partial date, so callers have to handle null.
            return null;
        }
    }

    public Date buildDate()
    {
        // Starting from now and overwriting every field from year to millisecond keeps no part of
        // the current time. Calendar is lenient, so out-of-range values roll over instead of
        // failing, and fields left at zero do not give today.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);

        // Each build replaces selectedDate, which DatePickerClickListener uses to preset the date
        // picker.
        selectedDate = calendar.getTime();

        return selectedDate;
    }

    public boolean isCurrentYear()
    {
        // Compares against the device's current year; the result chooses the format passed to
        // createDayMonthFormat.
        Calendar scheduledCalendar = Calendar.getInstance();

        return (year == scheduledCalendar.get(Calendar.YEAR));
    }

    public Date setDate(Date date)
    {
        try
        {
            Calendar calendar = Calendar.getInstance();

            // A null date throws here before any field changes, so the old fields stay and null is
            // returned.
            calendar.setTime(date);

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            millisecond = calendar.get(Calendar.MILLISECOND);

            selectedDate = buildDate();

            return selectedDate;
        } catch (Exception ex)
        {
            return null;
        }
    }

    public void showDialog(Context context, DateTimeCallback callback)
    {
        try
        {
            // Clearing both calendars means OK reports only picks made in this dialog, not ones
            // left from an earlier one.
            dateCalendar = null;
            timeCalendar = null;

            Dialog dialog = new Dialog(context);

            try
            {
                // A layout failure is reported and the method continues. The view lookups below
                // would then fail and reach the outer handler.
                dialog.setContentView(R.layout.date_time_picker);
            } catch (Exception ex)
            {
                Utility.handleException(ex);
            }
            Utility.makeDialogTransparent(dialog);

            //date

            ImageView imgDate = dialog.findViewById(R.id.imgDate);

            TextView txtLblDate = dialog.findViewById(R.id.txtDateLabel);
            TextView txtOtherDate = dialog.findViewById(R.id.txtOtherDate);

            ImageView imgOtherDate2 = dialog.findViewById(R.id.imgOtherDate);

            // The label is built from the stored fields, so set them through setDate or
            // getCurrentDate before opening the dialog.
            txtOtherDate.setText(Utility.createDayMonthFormat(isCurrentYear(), true).format(buildDate()));

            final DatePickerClickListener clickListener = new DatePickerClickListener(this, txtOtherDate);

            txtLblDate.setOnClickListener(clickListener);
            imgDate.setOnClickListener(clickListener);

            txtOtherDate.setOnClickListener(clickListener);

            imgOtherDate2.setOnClickListener(clickListener);

            //time

            ImageView imgTime = dialog.findViewById(R.id.imgTime);
            ImageView imgOtherTime = dialog.findViewById(R.id.imgOtherTime);

            TextView txtLblTime = dialog.findViewById(R.id.txtTimeLabel);
            TextView txtOtherTime = dialog.findViewById(R.id.txtOtherTime);

            txtOtherTime.setText(Utility.getTimeFormat().format(buildDate()));

            OnClickListener timeClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Any setting other than 1 switches to 12-hour. A null setting throws in
                        // intValue, and the empty catch swallows that exception, so no picker
                        // opens.
                        int formatType = TimeFormat.CLOCK_24H;

                        // a time format setting of 1 selects the 24-hour clock
                        if (Utility.currentSettings.use24HoursFormat.intValue() != 1)
                        {
                            formatType = TimeFormat.CLOCK_12H;
                        }

                        // The picker opens at the stored hour and minute, not at a time picked
                        // earlier in this dialog.
                        MaterialTimePicker materialTimePicker = new MaterialTimePicker.Builder()

                                .setTimeFormat(formatType)

                                .setHour(hour)

                                .setMinute(minute)

                                .setTitleText(activity.getString(R.string.select_a_time_text))

                                .build();

                        materialTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                try
                                {
                                    int selectedHour = materialTimePicker.getHour();

                                    int selectedMinute = materialTimePicker.getMinute();

                                    // The chosen time goes only to timeCalendar and the label. The
                                    // hour and minute fields stay as they were, so buildDate still
                                    // uses the old time.
                                    Date selectedTime = Utility.createSelectedTime(selectedHour, selectedMinute);

                                    timeCalendar = Utility.createTimeCalendar(selectedHour, selectedMinute);

                                    txtOtherTime.setText(Utility.getTimeFormat().format(selectedTime.getTime()));

                                } catch (Exception ex)
                                {
                                }
                            }
                        });
                        materialTimePicker.show(activity.getSupportFragmentManager(), "TIME_PICKER");

                    } catch (Exception ex)
                    {
                    }
                }
            };
            imgTime.setOnClickListener(timeClickListener);
            txtLblTime.setOnClickListener(timeClickListener);
            txtOtherTime.setOnClickListener(timeClickListener);
            imgOtherTime.setOnClickListener(timeClickListener);

            TextView btnCancel = dialog.findViewById(R.id.btnCancel);

            btnCancel.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Cancel dismisses without callbacks, but a date already confirmed in the date
                    // picker has changed year, month and day.
                    dialog.dismiss();
                }
            });

            TextView btnOK = dialog.findViewById(R.id.btnOK);

            btnOK.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (callback != null)
                    {
                        // Date is reported before time, each only when picked in this dialog; with
                        // a null callback, OK just dismisses.
                        if (dateCalendar != null)
                        {
                            callback.onDateChanged(dateCalendar);
                        }
                        if (timeCalendar != null)
                        {
                            callback.onTimeChanged(timeCalendar);
                        }
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }
}
