/*
 * Opens a date picker preset to the currently selected day and hands a confirmed choice to
 * DatePickerPositiveListener, which updates the shared DateTimePicker and the date label. Any
 * failure while building or showing the picker goes to Utility.handleException.
 */
package datetime;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.norvezo.tasknotes.Utility;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.Calendar;
import java.util.TimeZone;

class DatePickerClickListener implements OnClickListener
{
    final DateTimePicker dateTimePicker;
    final TextView txtOtherDate;

    DatePickerClickListener(DateTimePicker dateTimePicker, TextView txtOtherDate)
    {
        this.dateTimePicker = dateTimePicker;
        this.txtOtherDate = txtOtherDate;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            final MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();

            // With no selected date, the picker opens without a preset selection.
            if (dateTimePicker.selectedDate != null)
            {
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(dateTimePicker.selectedDate.getTime());

                // The picker's selection is UTC millis, so the local year, month and day are
                // copied into a UTC calendar; passing the local instant directly could land on the
                // neighbouring day near midnight.
                Calendar selectedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                selectedCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                builder.setSelection(selectedCalendar.getTimeInMillis());
            }

            final MaterialDatePicker<? super Long> materialDatePicker = builder.build();

            materialDatePicker.addOnPositiveButtonClickListener(new DatePickerPositiveListener(this));
            materialDatePicker.show(dateTimePicker.activity.getSupportFragmentManager(), "DATE_PICKER");

        } catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }
}
