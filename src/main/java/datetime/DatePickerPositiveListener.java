/*
 * Applies a confirmed date-picker selection. It splits the UTC millis into year, month and day on
 * the shared DateTimePicker, rebuilds its date calendar and selected date, and rewrites the date
 * label. The dateCalendar set here is what the dialog's OK button later passes to onDateChanged.
 */
package datetime;

import com.norvezo.tasknotes.Utility;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;
import java.util.TimeZone;

class DatePickerPositiveListener implements MaterialPickerOnPositiveButtonClickListener
{
    final DatePickerClickListener clickListener;

    DatePickerPositiveListener(DatePickerClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void onDateSelected(Long selection)
    {
        try
        {

            // Reading in UTC gives the day the user tapped whatever the device zone is. A null
            // selection fails on unboxing and goes to handleException.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            calendar.setTimeInMillis(selection);

            clickListener.dateTimePicker.year = calendar.get(Calendar.YEAR);
            clickListener.dateTimePicker.month = calendar.get(Calendar.MONTH);
            clickListener.dateTimePicker.day = calendar.get(Calendar.DAY_OF_MONTH);

            clickListener.dateTimePicker.dateCalendar = Utility.createDateCalendar(clickListener.dateTimePicker.year,
                    clickListener.dateTimePicker.month, clickListener.dateTimePicker.day);

            clickListener.dateTimePicker.selectedDate = Utility.createSelectedDate(clickListener.dateTimePicker.year,
                    clickListener.dateTimePicker.month, clickListener.dateTimePicker.day);

            // The buildDate call inside this line overwrites selectedDate with the new day plus
            // the stored hour, minute, second and millisecond.
            clickListener.txtOtherDate.setText(Utility.createDayMonthFormat(clickListener.dateTimePicker.isCurrentYear(), true)
                    .format(clickListener.dateTimePicker.buildDate()));

        } catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onPositiveButtonClick(Object selection)
    {
        onDateSelected((Long) selection);
    }
}
