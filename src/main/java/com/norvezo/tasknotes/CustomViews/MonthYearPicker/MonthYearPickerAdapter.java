/*
 * Backs a month grid with a single item: one MonthYearView that shows the selected month and the
 * allowed minimum and maximum months (0 to 11, as the error messages name Calendar.JANUARY to
 * Calendar.DECEMBER). The setters store state in fields, and getView pushes those fields into the
 * view on each call. A tap in the view reaches clickListener, which ignores months outside the
 * range. For a month inside it, clickListener stores the new selection, calls notifyDataSetChanged
 * so that getView redraws the view, and then tells the outer OnMonthSelectedListener.
 */
package com.norvezo.tasknotes.CustomViews.MonthYearPicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class MonthYearPickerAdapter extends BaseAdapter {
    private HashMap colors;
    private Context context;
    private OnMonthSelectedListener monthSelectedListener;
    private int minMonth;
    private int maxMonth;
    private int selectedMonth;

    public MonthYearPickerAdapter(final Context context) {
        this.context = context;
        reset();
    }

    @Override
    public int getCount() {
        // The whole month grid is drawn by one view, so the adapter holds exactly one item.
        return 1;
    }

    @Override
    public Object getItem(final int arg0) {
        return null;
    }

    @Override
    public long getItemId(final int arg0) {
        return arg0;
    }

    /**
     * Both bounds are inclusive: with min 3 and max 8, months 3 and 8 pass and months 2 and 9
     * fail.
     */
    boolean isInRange(int month) {
        if ((month < minMonth) || (month > maxMonth)) {
            return false;
        }
        return true;
    }

    void setSelectedMonth(final int month) {
        if ((month < 0) || (month > 11)) {
            throw new IllegalArgumentException("Month out of range please send months between Calendar.JANUARY, Calendar.DECEMBER");
        }
        selectedMonth = month;
    }

    void setColors(final HashMap colors) {
        this.colors = colors;
    }

    void setMaxMonth(final int month) {
        if ((month > 11) || (month < 0)) {
            throw new IllegalArgumentException("Month out of range please send months between Calendar.JANUARY, Calendar.DECEMBER");
        }
        maxMonth = month;
    }

    void setMinMonth(final int month) {
        if ((month < 0) || (month > 11)) {
            throw new IllegalArgumentException("Month out of range please send months between Calendar.JANUARY, Calendar.DECEMBER");
        }
        minMonth = month;
    }

    public void setOnMonthSelectedListener(final OnMonthSelectedListener listener) {
        monthSelectedListener = listener;
    }

    @Override
    public View getView(final int resourceId, final View convertView, final ViewGroup parent) {
        MonthYearView v;
        if (convertView == null) {
            v = new MonthYearView(context);
            v.setColors(colors);
            final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
            v.setClickable(true);
            v.setOnMonthClickListener(clickListener);
        } else {
            v = (MonthYearView) convertView;
        }
        v.setMonthParams(selectedMonth, minMonth, maxMonth);
        v.refresh();
        v.invalidate();
        return v;
    }

    /**
     * Restores the full range 0 to 11 and the default selection, then notifies observers that the
     * current data is invalid.
     */
    public void reset() {
        minMonth = 0;
        maxMonth = 11;
        selectedMonth = 7;
        notifyDataSetInvalidated();
    }

    public void updateSelectedMonth(final int month) {
        selectedMonth = month;
        notifyDataSetChanged();
    }

    private final MonthYearView.OnMonthClickListener clickListener = new MonthYearView.OnMonthClickListener() {
        @Override
        public void onMonthClick(final MonthYearView view, final int month) {
            if (isInRange(month)) {
                updateSelectedMonth(month);
                if (monthSelectedListener != null) {
                    monthSelectedListener.onMonthSelected(MonthYearPickerAdapter.this, month);
                }
            }
        }
    };

    public interface OnMonthSelectedListener {
        void onMonthSelected(MonthYearPickerAdapter adapter, int value);
    }
}
