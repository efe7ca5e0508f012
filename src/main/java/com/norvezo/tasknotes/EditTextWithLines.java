/*
 * An EditText that draws horizontal ruled lines across the text area like notepaper when the
 * current settings ask for it, and can also paint the current selection with a translucent fill
 * and a red outline. All drawing happens in onDraw, in a fixed order: the base class draws the
 * text, then the rules are drawn over it, then the selection highlight. The rule geometry fields
 * are recomputed on every draw from the view's size, padding and line height, so they carry
 * nothing from one frame to the next. Highlighting stays off until setLineHighlightEnabled(true)
 * is called, and setLineHighlightColor changes its fill colour.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithLines extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Layout values refreshed at the start of each ruled-line pass; between draws they hold
     * whatever the last pass computed.
     */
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

    /**
     * Baseline y of the most recent text line ruled, as returned by getLineBounds.
     */
    int lastLineBound;

    private boolean lineHighlightEnabled = false;

    Path selectionPath;
    private Rect lineBounds = new Rect();
    private Paint linePaint = new Paint();

    Rect lineBoundsRect = new Rect();

    private Paint highlightPaint;
    private Paint highlightBorderPaint;

    private Rect scratchRect;

    public EditTextWithLines(Context context, AttributeSet attrs) {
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
            // The fill colour has alpha 0x88, so the text stays visible through the highlight.
            highlightPaint.setColor(0x88F3F315);

            highlightBorderPaint = new Paint();
            // A 4-pixel stroke that outlines the selection shape.
            highlightBorderPaint.setStrokeWidth(4.0f);
            highlightBorderPaint.setStyle(Paint.Style.STROKE);
            highlightBorderPaint.setColor(0xFFFF0000);
        }
        catch(Exception e){
            Utility.handleException(e);
        }
    }

    public int getLineHighlightColor() {
        return highlightPaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try{
            // Text is drawn first so that the rules and the highlight paint over it; a failure
            // here is ignored and drawing goes on.
            super.onDraw(canvas);
        }
        catch(Exception e){

        }

        try{
            // Rules appear only when the settings are loaded and showLinesOnNotepad is exactly 1.
            if (Utility.currentSettings!=null && Utility.currentSettings.showLinesOnNotepad==1){
                try{
                    //Prepare to paint the lines
                    if(Utility.darkMode) {
                        linePaint.setColor(Color.GRAY);
                    }
                    else{
                        linePaint.setColor(Color.BLACK);
                    }
                    viewLeft=0;
                    viewRight=getWidth();
                    paddingTop=getPaddingTop();
                    paddingBottom=getPaddingBottom();
                    paddingLeft=getPaddingLeft();
                    paddingRight=getPaddingRight();
                    viewHeight=getHeight();
                    lineHeight=getLineHeight();
                    // This is the number of rows that fit between the paddings. For example,
                    // height 500, paddings 10 and 10 and line height 40 give 480/40 = 12 rows; a
                    // line height of zero throws here and is caught below.
                    visibleLineCount=(viewHeight-paddingTop-paddingBottom)/lineHeight;
                    lineCount= getLineCount();
                    // When the text is longer than the view, every text line still gets a rule.
                    if(lineCount>visibleLineCount) visibleLineCount=lineCount;

                    // getLineBounds returns the baseline y of the line, so this seeds the position
                    // for the extra rows.
                    int nextLineTop= getLineBounds(0, lineBounds);

                    //To paint the lines:
                    for(int i=0;i<visibleLineCount;i++) {
                        // Rows backed by text are ruled at their real baseline, and rows past the
                        // text continue from the last baseline in steps of lineHeight. With 3 text
                        // lines at baselines 40, 80 and 120 and 12 rows, the extra rules fall at
                        // 160, 200, and so on up to 480.
                        if(i<lineCount) {
                            lastLineBound = getLineBounds(i, lineBoundsRect);
                            nextLineTop = lastLineBound + lineHeight;

                            canvas.drawLine(viewLeft+paddingLeft, lastLineBound, viewRight-paddingRight, lastLineBound, linePaint);
                        }
                        else{
                            canvas.drawLine(viewLeft+paddingLeft, nextLineTop, viewRight-paddingRight, nextLineTop, linePaint);

                            nextLineTop = nextLineTop + lineHeight;
                        }
                    }

                }
                catch(Exception e){
                    Utility.handleException(e);
                }
            }}
        catch(Exception e){
            Utility.handleException(e);
        }

        //To highlight the selection:
        try{
            if (!lineHighlightEnabled) return;

            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();

            if (selectionStart == selectionEnd) return;

            // Refills the reused path with the selection outline in layout coordinates; a null
            // layout throws and is caught below.
            getLayout().getSelectionPath(selectionStart, selectionEnd, selectionPath);

            if (selectionPath == null) return;

            // Layout coordinates start inside the padding, so the path is shifted into view
            // coordinates.
            selectionPath.offset(getPaddingStart(), getPaddingTop());

            // The fill is drawn first and the border second, so the red outline stays on top.
            canvas.drawPath(selectionPath, highlightPaint);
            canvas.drawPath(selectionPath, highlightBorderPaint);
        }catch(Exception e){
            Utility.handleException(e);
        }
    }

    public void setLineHighlightColor(int opaqueColor) {
        try{
            highlightPaint.setColor(opaqueColor);
            // Redraws only when highlighting is on, because otherwise the colour is not drawn.
            if (lineHighlightEnabled) invalidate();
        }catch(Exception e){
            Utility.handleException(e);
        }
    }

    public void setLineHighlightEnabled(boolean enable) {
        try{
            lineHighlightEnabled = enable;
            invalidate();
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
}
