/*
 * A compound view for picking a date and a time, backed by one Calendar that holds the chosen
 * moment. Tapping the date or time field opens the Material date or time picker, provided an
 * activity was set and restricted is false. A confirmed selection overwrites only its own fields
 * of the calendar, then calls updateViews. updateViews formats both texts and reports getDateTime
 * to the change listener. reset swaps in a cleared calendar, shows the placeholder texts and
 * reports null. A cleared calendar reads as 1970-01-01 local midnight: getDateTime returns null
 * for it, and both pickers substitute today's date for it.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CustomDateTimePicker extends LinearLayout {
    private ImageView dateIcon, timeIcon;
    private ImageView clearIcon;
    private TextView dateText, timeText, label;

    private String labelText = "";

    /**
     * The date shows as two-digit day/month and a four-digit year. The time uses a 12-hour clock
     * with an AM/PM marker.
     */
    private SimpleDateFormat dateFormat, timeFormat;
    /**
     * Holds the whole selected moment. Both pickers edit it in place rather than building a new
     * Calendar.
     */
    private Calendar calendar;
    public boolean restricted = false;
    private AppCompatActivity activity = null;

    OnClickListener restrictedClickListener = null;
    OnDateTimeChangedListener dateTimeChangedListener = null;

    public void setRestrictedOnClickListener(OnClickListener listener) {
        this.restrictedClickListener = listener;
    }

    public CustomDateTimePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        try {
            // The layout is inflated into this view, and the children are looked up before the
            // label and reset need them.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(2131558496, this, true);

            dateIcon = findViewById(R.id.date_icon);
            dateText = findViewById(R.id.date);
            timeIcon = findViewById(R.id.time_icon);
            timeText = findViewById(R.id.time);
            clearIcon = findViewById(R.id.clear_icon);
            label = findViewById(R.id.label);

            if (attrs != null) {
                TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.CustomPicker,
                        0, 0
                );
                try {
                    String text = a.getString(0);
                    if (text != null) {
                        labelText = text;
                        label.setText(text);
                    }
                } finally {
                    a.recycle();
                }
            } else{
                label.setText(labelText);
            }

            dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            calendar = Calendar.getInstance();
            // No change listener can be set yet during construction, so this first reset notifies
            // nobody.
            reset();

            dateIcon.setOnClickListener(this::onDateIconClicked);
            dateText.setOnClickListener(this::onDateTextClicked);

            timeIcon.setOnClickListener(this::onTimeIconClicked);
            timeText.setOnClickListener(this::onTimeTextClicked);

            clearIcon.setOnClickListener(this::onClearClicked);

        } catch (Exception e) {
        }
    }

    /**
     * The calendar is replaced rather than cleared in place. A Calendar handed in through
     * setDateTime is therefore left untouched by a clear.
     */
    private void reset() {
        calendar = Calendar.getInstance();
        // clear() unsets every field, so the time reads as local midnight on the epoch date. With
        // the default zone at UTC+2, getTimeInMillis gives -7200000, which equals -getOffset(0)
        // and makes getDateTime return null.
        calendar.clear();

        dateText.setText(getContext().getText(2131951857));
        timeText.setText(getContext().getText(2131952574));

        clearIcon.setVisibility(GONE);
        // Every reset reports null, including one triggered by the clear icon or by
        // setDate/setDateTime with an empty value.
        if (dateTimeChangedListener != null) dateTimeChangedListener.onDateTimeChanged(null);
    }

    private void onDateIconClicked(View view) {
        showDatePicker(view);
    }

    private void onDateTextClicked(View view) {
        showDatePicker(view);
    }

    private void onTimeIconClicked(View view) {
        showTimePicker(view);
    }

    private void onTimeTextClicked(View view) {
        showTimePicker(view);
    }

    private void onClearClicked(View view) {
        reset();
    }

    /**
     * Always shows the clear icon and reports the value. It is reached only when a value was set
     * or picked.
     */
    private void updateViews() {
        clearIcon.setVisibility(VISIBLE);

        dateText.setText(dateFormat.format(calendar.getTime()));
        timeText.setText(timeFormat.format(calendar.getTime()));

        dateText.setVisibility(VISIBLE);
        timeText.setVisibility(VISIBLE);
        if (dateTimeChangedListener != null) dateTimeChangedListener.onDateTimeChanged(getDateTime());
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }
    /**
     * Returns null for a null calendar and for any of the listed epoch-based values; otherwise it
     * returns the calendar's time as a Date. The last check follows the device zone, so a cleared
     * calendar counts as empty in any zone.
     */
    public Date getDateTime() {
        // A cleared calendar sits at local midnight of 1970-01-01
        if (calendar == null || calendar.getTimeInMillis() == 0 || calendar.getTimeInMillis() == -19800000
                || calendar.getTimeInMillis() == -TimeZone.getDefault().getOffset(0L)) {
            return null;
        }
        return calendar.getTime();
    }

    /**
     * Utility.toCalendar's result replaces the current calendar. Only a null result or exactly 0
     * millis is treated as empty here.
     */
    public void setDate(Date date) {
        calendar = Utility.toCalendar(date);
        if (calendar == null || calendar.getTimeInMillis() == 0) {
            reset();
        } else {
            updateViews();
        }
    }

    /**
     * Keeps the caller's Calendar object itself, so later picks change that object. A null
     * argument ends in reset, which installs a fresh instance, so the field never stays null.
     */
    public void setDateTime(Calendar calendar) {
        this.calendar = calendar;
        if (calendar == null || calendar.getTimeInMillis() == 0) {
            reset();
        } else {
            updateViews();
        }
    }

    private void showDatePicker(View view) {
        try {
            // Nothing happens until setActivity is called, because the dialog needs the activity's
            // fragment manager.
            if (activity == null) {
                return;
            }

            if (restricted) {
                if (restrictedClickListener != null) {
                    restrictedClickListener.onClick(view);
                }
                return;
            }
            int year, month, day;

            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            // A cleared calendar reads as 1 January 1970, so the dialog opens on today instead. A
            // real pick of that day is treated the same way.
            if (year == 1970 && month == 0 && day == 1) {
                // 1970 Jan 01
                Calendar x = Calendar.getInstance();
                day = x.get(Calendar.DAY_OF_MONTH);
                month = x.get(Calendar.MONTH);
                year = x.get(Calendar.YEAR);
            }

            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
            // The selection is built in a UTC calendar, matching how the result is decoded in
            // onDateSelected.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.set(year, month, day);
            builder.setSelection(c.getTimeInMillis());

            // Create the MaterialDatePicker
            MaterialDatePicker<Long> datePicker = builder.build();

            // Add callback to retrieve selected date
            datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                @Override
                public void onPositiveButtonClick(Long selection) {
                    onDateSelected(selection);
                }

                public void onDateSelected(Long selection) {
                    try {
                        // The selection is read in UTC, and only year, month and day are copied
                        // into the local calendar. Any hour and minute already chosen are kept; a
                        // cleared calendar stays at 00:00.
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.setTimeInMillis(selection);
                        calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
                        calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
                        calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
                        updateViews();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });

            // Show the date picker
            datePicker.show(activity.getSupportFragmentManager(), "DATE_PICKER");

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void showTimePicker(View view) {
        try {
            if (activity == null) {
                return;
            }

            if (restricted) {
                if (restrictedClickListener != null) {
                    restrictedClickListener.onClick(view);
                }
                return;
            }


            int hour, minute;
            // On a cleared calendar these read 0 and 0, so the dialog opens at midnight.
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();

            // A value of 1 in use24HoursFormat gives the 24-hour dial; any other value gives the
            // 12-hour dial.
            builder.setTimeFormat(Utility.currentSettings.use24HoursFormat == 1 ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                    .setHour(hour).setMinute(minute);

            // Create the MaterialTimePicker
            MaterialTimePicker timePicker = builder.build();

            // Add callback to retrieve selected time
            timePicker.addOnPositiveButtonClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        int selectedHour = timePicker.getHour();
                        int selectedMinute = timePicker.getMinute();
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        // Seconds are zeroed; milliseconds are left as they were.
                        calendar.set(Calendar.SECOND, 0);

                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int month = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);

                        // A time picked before any date gets today's date, so the value no longer
                        // sits on the cleared epoch day.
                        if (year == 1970 && month == 0 && day == 1) {
                            // 1970 Jan 01
                            Calendar x = Calendar.getInstance();
                            int d = x.get(Calendar.DAY_OF_MONTH);
                            int m = x.get(Calendar.MONTH);
                            int y = x.get(Calendar.YEAR);

                            calendar.set(Calendar.DAY_OF_MONTH, d);
                            calendar.set(Calendar.MONTH, m);
                            calendar.set(Calendar.YEAR, y);
                        }

                        updateViews();
                    } catch (Exception e) {
                    }
                }
            });

            // Show the time picker
            timePicker.show(activity.getSupportFragmentManager(), "TIME_PICKER");

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null removes it.
     */
    public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
        this.dateTimeChangedListener = listener;
    }

    // Told the date and time after each change; null once cleared.
    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(Date dateTime);
    }
}
