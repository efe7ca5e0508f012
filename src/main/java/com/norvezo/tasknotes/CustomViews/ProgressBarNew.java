/*
 * A custom View that draws a rounded bar in four layers: background, a fill sized by progress
 * divided by maximum, a border, and a centered label. The constructor sets default paints, bounds
 * and label, then overrides them with any XML attributes. Every setter changes a value or a paint
 * and calls invalidate to redraw. setLabel and setTextSize also call requestLayout, because
 * onMeasure sizes the view from the label's text metrics.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norvezo.tasknotes.R;

public class ProgressBarNew extends View {

    private final Paint backgroundPaint;
    private final Paint progressPaint;
    private final Paint borderPaint;
    private final Paint textPaint;

    /**
     * Neither value is clamped. The fill width is simply progress divided by maximum, times the
     * inner width.
     */
    private float maximum = 100;
    private float progress = 0;
    private final float cornerRadius;
    /**
     * Both values are scaled by screen density. For example, at density 2 the padding is 2 px and
     * the corner radius is 10 px.
     */
    private final float padding;
    Context context;
    private String label;

    public ProgressBarNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The default label comes from a string resource and is used when neither XML nor setLabel
        // supplies one.
        this.label = context.getString(2131952351);

        float density = getResources().getDisplayMetrics().density;
        padding = 1 * density;
        cornerRadius = 5 * density;

        // Default values
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.GRAY);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.DKGRAY);
        // The stroke width is in pixels and is not scaled by density.
        borderPaint.setStrokeWidth(1.5f);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.BLUE);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Override with XML attributes
        if (attrs != null) {
            // The current values are passed as defaults, so any attribute left out keeps the value
            // set above.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarNew);
            maximum = a.getFloat(3, maximum);
            progress = a.getFloat(4, progress);

            this.label = a.getString(2) != null ? a.getString(2) : this.label;

            backgroundPaint.setColor(a.getColor(0, backgroundPaint.getColor()));
            borderPaint.setColor(a.getColor(1, borderPaint.getColor()));
            progressPaint.setColor(a.getColor(5, progressPaint.getColor()));
            textPaint.setColor(a.getColor(6, textPaint.getColor()));
            // getDimension returns pixels, so the XML size replaces the density-scaled default
            // directly.
            textPaint.setTextSize(a.getDimension(7, textPaint.getTextSize()));
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // Inset by padding on every side. The background and border share this rectangle.
        RectF rect = new RectF(padding, padding, w - padding, h - padding);

        // Draws background
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);

        // Draw progress fill
        if (maximum > 0) {
            // Example: progress 30 of 120 on a bar 202 px wide with 1 px padding gives 200 × 0.25
            // = 50 px of fill. A maximum of 0 or less skips the fill, which avoids dividing by
            // zero.
            float ratio = progress / maximum;
            float filledWidth = (w - 2 * padding) * ratio;
            RectF filledRect = new RectF(padding, padding, padding + filledWidth, h - padding);
            canvas.drawRoundRect(filledRect, cornerRadius, cornerRadius, progressPaint);
        }

        // Draw border
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);

        // Draw text
        float textY = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // The baseline is shifted by half of (descent + ascent) to center the text vertically. For
        // example, ascent -30 and descent 8 put it 11 px below the middle.
        canvas.drawText(label, w / 2f, textY, textPaint);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setLabel(String label) {
        // Null restores the default label. A relayout is requested because the measured width
        // depends on the label.
        this.label = label == null ? context.getString(2131952351) : label;
        requestLayout();
        invalidate();
    }

    public void setMaximum(float maximum) {
        this.maximum = maximum;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Converts sp to pixels using the display metrics. For example, with a scale factor of 2, a
     * size of 14 becomes 28 px.
     */
    public void setTextSize(float textSizeSp) {
        float textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()
        );
        textPaint.setTextSize(textSizePx);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            float density = getResources().getDisplayMetrics().density;

            // Label width plus horizontal padding
            int desiredWidth = (int) (textPaint.measureText(label) + 48 * density);

            // Calculate text height from font metrics
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top; // total line height
            // The height is the full font line, from top to bottom metric, plus 12dp.
            int desiredHeight = (int) (textHeight + 12 * density);

            // Respect parent-imposed constraints
            int width = resolveSize(desiredWidth, widthMeasureSpec);
            int height = resolveSize(desiredHeight, heightMeasureSpec);

            setMeasuredDimension(width, height);
        } catch (Exception ignored) {
        }
    }
}
