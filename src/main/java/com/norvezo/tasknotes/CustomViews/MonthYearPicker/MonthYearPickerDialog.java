package com.norvezo.tasknotes.CustomViews.MonthYearPicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A month and year picker: a year row with previous and next buttons over the month grid of
 * MonthYearPickerAdapter. Each change is reported at once to the month and year listeners; OK
 * reports both to the set listener and closes.
 */
public class MonthYearPickerDialog extends Dialog {
    private final MonthYearPickerAdapter adapter;
    private final TextView yearText;
    private int year;
    private int month;
    private int minYear;
    private int maxYear;
    private OnMonthChangedListener monthChangedListener;
    private OnYearChangedListener yearChangedListener;

    private MonthYearPickerDialog(final MonthYearPickerBuilder builder) {
        super(builder.activity);
        this.year = builder.activatedYear;
        this.month = builder.activatedMonth;
        this.minYear = builder.minYear;
        this.maxYear = builder.maxYear;
        this.monthChangedListener = builder.monthChangedListener;
        this.yearChangedListener = builder.yearChangedListener;

        LinearLayout root = new LinearLayout(builder.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        if (builder.title != null && builder.title.length() > 0) {
            TextView titleText = new TextView(builder.activity);
            titleText.setText(builder.title);
            titleText.setGravity(Gravity.CENTER);
            root.addView(titleText);
        }

        LinearLayout yearRow = new LinearLayout(builder.activity);
        yearRow.setGravity(Gravity.CENTER);
        Button previousYear = new Button(builder.activity);
        previousYear.setText("<");
        previousYear.setOnClickListener(v -> changeYear(-1));
        yearText = new TextView(builder.activity);
        yearText.setTextSize(20);
        yearText.setGravity(Gravity.CENTER);
        yearText.setMinWidth(200);
        Button nextYear = new Button(builder.activity);
        nextYear.setText(">");
        nextYear.setOnClickListener(v -> changeYear(1));
        yearRow.addView(previousYear);
        yearRow.addView(yearText);
        yearRow.addView(nextYear);
        root.addView(yearRow);

        adapter = new MonthYearPickerAdapter(builder.activity);
        adapter.setColors(new HashMap());
        adapter.setMinMonth(builder.minMonth);
        adapter.setMaxMonth(builder.maxMonth);
        adapter.setSelectedMonth(month);
        adapter.setOnMonthSelectedListener((monthAdapter, value) -> {
            month = value;
            if (monthChangedListener != null) {
                monthChangedListener.onMonthChanged(value);
            }
        });
        ListView monthList = new ListView(builder.activity);
        monthList.setAdapter(adapter);
        root.addView(monthList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(builder.activity);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            if (builder.setListener != null) {
                builder.setListener.onMonthYearSet(month, year);
            }
            dismiss();
        });
        root.addView(okButton);

        showYear();
        setContentView(root);
    }

    /**
     * Moves the year by step within min to max; a step past a bound does nothing.
     */
    private void changeYear(int step) {
        int next = year + step;
        if (next < minYear || next > maxYear) {
            return;
        }
        year = next;
        showYear();
        if (yearChangedListener != null) {
            yearChangedListener.onYearChanged(year);
        }
    }

    private void showYear() {
        yearText.setText(String.valueOf(year));
    }

    public interface OnMonthYearSetListener {
        void onMonthYearSet(int month, int year);
    }

    public interface OnMonthChangedListener {
        void onMonthChanged(int month);
    }

    public interface OnYearChangedListener {
        void onYearChanged(int year);
    }

    /**
     * Months are zero-based (Calendar.JANUARY to Calendar.DECEMBER).
     */
    public static class MonthYearPickerBuilder {
        private final Activity activity;
        private final OnMonthYearSetListener setListener;
        private int activatedYear;
        private int activatedMonth;
        private int minYear;
        private int maxYear;
        private int minMonth = 0;
        private int maxMonth = 11;
        private String title;
        private OnMonthChangedListener monthChangedListener;
        private OnYearChangedListener yearChangedListener;

        public MonthYearPickerBuilder(Activity activity, OnMonthYearSetListener listener, int year, int month) {
            this.activity = activity;
            this.setListener = listener;
            this.activatedYear = year;
            this.activatedMonth = month;
            this.minYear = year;
            this.maxYear = year;
        }

        public MonthYearPickerBuilder setActivatedMonth(int month) {
            this.activatedMonth = month;
            return this;
        }

        public MonthYearPickerBuilder setActivatedYear(int year) {
            this.activatedYear = year;
            return this;
        }

        public MonthYearPickerBuilder setMinYear(int year) {
            this.minYear = year;
            return this;
        }

        public MonthYearPickerBuilder setMaxYear(int year) {
            this.maxYear = year;
            return this;
        }

        public MonthYearPickerBuilder setMinMonth(int month) {
            this.minMonth = month;
            return this;
        }

        public MonthYearPickerBuilder setMonthRange(int minMonth, int maxMonth) {
            this.minMonth = minMonth;
            this.maxMonth = maxMonth;
            return this;
        }

        public MonthYearPickerBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MonthYearPickerBuilder setOnMonthChangedListener(OnMonthChangedListener listener) {
            this.monthChangedListener = listener;
            return this;
        }

        public MonthYearPickerBuilder setOnYearChangedListener(OnYearChangedListener listener) {
            this.yearChangedListener = listener;
            return this;
        }

        public MonthYearPickerDialog build() {
            return new MonthYearPickerDialog(this);
        }
    }
}
