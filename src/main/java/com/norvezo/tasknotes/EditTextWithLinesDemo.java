/*
 * A ruled EditText whose rules are switched on by a boolean XML attribute or by setShowLines,
 * instead of by app settings. It draws the rules before calling the base onDraw, so the text is
 * painted over them. The row geometry matches EditTextWithLines: each text line is ruled at its
 * baseline, and the remaining height is filled at lineHeight steps.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithLinesDemo extends androidx.appcompat.widget.AppCompatEditText {
    int viewLeft;
    int viewRight;
    int paddingTop;
    int paddingBottom;

    int paddingLeft;
    int paddingRight;
    int viewHeight;
    int lineHeight;
    int visibleLineCount;
    int lineCount;

    int lastLineBound;

    private boolean lineHighlightEnabled = false;

    Path selectionPath;
    private Rect lineBounds = new Rect();
    private Paint linePaint = new Paint();

    Rect lineBoundsRect = new Rect();

    private Paint highlightPaint;
    private Paint highlightBorderPaint;

    /**
     * Stays false until the layout attribute or setShowLines turns it on.
     */
    private boolean showLines = false;

    private Rect scratchRect;

    public EditTextWithLinesDemo(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Paint the lines
        try{
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if(Utility.darkMode){
                linePaint.setColor(Color.WHITE);
            }
            else{
                linePaint.setColor(Color.BLACK);
            }
        }
        catch(Exception e){
            Utility.handleException(e);
        }

        //Paint for highlighting
        try{
            selectionPath = new Path();
            scratchRect = new Rect();

            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightPaint.setColor(0x88F3F315);

            highlightBorderPaint = new Paint();
            highlightBorderPaint.setStrokeWidth(4.0f);
            highlightBorderPaint.setStyle(Paint.Style.STROKE);
            highlightBorderPaint.setColor(0xFFFF0000);
        }
        catch(Exception e){
            Utility.handleException(e);
        }

        // Applies the layout's show-lines flag; when the attribute is absent the flag stays false.
        readAttributes(context, attrs);

    }

    private void readAttributes(Context context, AttributeSet set) {

        TypedArray attributes = null;

        try {
            // Resolves the view's attributes against the theme using the EditTextWithLinesDemo
            // styleable, with no default style attribute or resource.
            attributes = context.getTheme().obtainStyledAttributes(
                    set,
                    R.styleable.EditTextWithLinesDemo,
                    0, 0);

            // Index 0 is the first attribute in that styleable; a missing attribute reads as
            // false.
            setShowLines(attributes.getBoolean(0, false));
            invalidate();
            requestLayout();
        } catch (Exception e){
            Utility.handleException(e);
        } finally {
            if (attributes != null) {
                // A TypedArray must be recycled after use. The finally block does this even when
                // reading throws, and the null check covers a failure inside
                // obtainStyledAttributes itself.
                attributes.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            if (showLines) {
                try {
                    //Prepare to paint the lines
                    if (Utility.darkMode) {
                        // Gray in dark mode and black otherwise, chosen again on every draw so
                        // that a theme change shows on the next redraw.
                        linePaint.setColor(Color.GRAY);
                    } else {
                        linePaint.setColor(Color.BLACK);
                    }
                    viewLeft = 0;
                    viewRight = getWidth();
                    paddingTop = getPaddingTop();
                    paddingBottom = getPaddingBottom();
                    paddingLeft = getPaddingLeft();
                    paddingRight = getPaddingRight();
                    viewHeight = getHeight();
                    lineHeight = getLineHeight();
                    // This is the number of rows that fit inside the vertical padding. For
                    // example, height 300, paddings 20 and 20 and line height 26 give 260/26 = 10
                    // rows.
                    visibleLineCount = (viewHeight - paddingTop - paddingBottom) / lineHeight;
                    lineCount = getLineCount();
                    // Long text raises the row count so that every text line is ruled.
                    if (lineCount > visibleLineCount) visibleLineCount = lineCount;

                    int nextLineTop = getLineBounds(0, lineBounds);

                    //To paint the lines:
                    for (int i = 0; i < visibleLineCount; i++) {
                        // Text rows use their own baseline, and later rows step down by lineHeight
                        // from the last one. With 2 text lines at baselines 30 and 56 and 10 rows,
                        // the extra rules fall at 82, 108, and so on.
                        if (i < lineCount) {
                            lastLineBound = getLineBounds(i, lineBoundsRect);
                            nextLineTop = lastLineBound + lineHeight;

                            canvas.drawLine(viewLeft + paddingLeft, lastLineBound, viewRight - paddingRight, lastLineBound, linePaint);
                        } else {
                            canvas.drawLine(viewLeft + paddingLeft, nextLineTop, viewRight - paddingRight, nextLineTop, linePaint);

                            nextLineTop = nextLineTop + lineHeight;
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // Called after the rules so the text draws over them; unlike the rule drawing, an
        // exception here is not caught.
        super.onDraw(canvas);
    }

    public void setShowLines(boolean show){
        showLines = show;
        // invalidate redraws the view with the new flag, and requestLayout asks for a new layout
        // pass.
        invalidate();
        requestLayout();
    }


}
