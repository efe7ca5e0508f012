package com.norvezo.tasknotes.CustomViews.MonthYearPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.HashMap;

/**
 * The twelve months as a grid of 3 columns and 4 rows, drawn with their short names. The selected
 * month sits on a filled circle; months outside the min to max range are drawn faded. A tap
 * reports the month under the finger to the click listener.
 */
public class MonthYearView extends View {
    static final String COLOR_SELECTED_BACKGROUND = "selectedBackground";
    static final String COLOR_SELECTED_TEXT = "selectedText";
    static final String COLOR_TEXT = "text";
    static final String COLOR_DISABLED_TEXT = "disabledText";
    private static final int COLUMNS = 3;
    private static final int ROWS = 4;

    private final String[] monthNames = new DateFormatSymbols().getShortMonths();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HashMap colors;
    private OnMonthClickListener monthClickListener;
    private int selectedMonth;
    private int minMonth = 0;
    private int maxMonth = 11;

    public MonthYearView(Context context) {
        super(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        setMinimumHeight((int) (ROWS * 56 * getResources().getDisplayMetrics().density));
    }

    public void setColors(HashMap colors) {
        this.colors = colors;
    }

    public void setOnMonthClickListener(OnMonthClickListener listener) {
        this.monthClickListener = listener;
    }

    public void setMonthParams(int selectedMonth, int minMonth, int maxMonth) {
        this.selectedMonth = selectedMonth;
        this.minMonth = minMonth;
        this.maxMonth = maxMonth;
    }

    /**
     * Re-reads the colours, so a changed map shows on the next draw.
     */
    public void refresh() {
        selectedPaint.setColor(color(COLOR_SELECTED_BACKGROUND, Color.rgb(0x1E, 0x88, 0xE5)));
    }

    private int color(String key, int fallback) {
        Object value = colors == null ? null : colors.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, getSuggestedMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        for (int month = 0; month < 12; month++) {
            float x = (month % COLUMNS + 0.5f) * cellWidth;
            float y = (month / COLUMNS + 0.5f) * cellHeight;
            if (month == selectedMonth) {
                canvas.drawCircle(x, y, radius, selectedPaint);
                textPaint.setColor(color(COLOR_SELECTED_TEXT, Color.WHITE));
            } else if (month < minMonth || month > maxMonth) {
                textPaint.setColor(color(COLOR_DISABLED_TEXT, Color.LTGRAY));
            } else {
                textPaint.setColor(color(COLOR_TEXT, Color.DKGRAY));
            }
            canvas.drawText(monthNames[month], x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int column = Math.min(COLUMNS - 1, (int) (event.getX() * COLUMNS / getWidth()));
            int row = Math.min(ROWS - 1, (int) (event.getY() * ROWS / getHeight()));
            if (monthClickListener != null) {
                monthClickListener.onMonthClick(this, row * COLUMNS + column);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnMonthClickListener {
        void onMonthClick(MonthYearView view, int month);
    }
}
