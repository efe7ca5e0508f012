/*
 * Draws a bar meter that is mirrored above and below the vertical centre. Each call to setRms
 * turns one level into a fixed rise-and-fall height pattern, stored in barHeights and barStyles.
 * onDraw then paints every bar as a pair of gradient strokes over a black background, with a small
 * tick on the centre line. setDensity sets how many bars the next setRms builds, clamped to
 * 45–180. After each rebuild, a random walk shifts scrollOffset between -2 and 2, so successive
 * levels move the pattern sideways by up to two bars.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Random;

public class AudioVisualizer extends View {

    /**
     * Pixels taken off each bar's stroke width so that neighbouring bars leave a gap.
     */
    private int barSpacing=6;
    /**
     * Bounds for setRms; maxRms also sets the scale, since a level equal to maxRms makes a full
     * bar reach half the view height.
     */
    private float maxRms=10;
    private float minRms=0;
    /**
     * Stored by setColor, but onDraw resets barPaint's colour to the gradient before every bar it
     * draws, so the gradient decides what is painted.
     */
    protected int barColor=Color.RED;
    protected Paint barPaint;
    private Paint linePaint;
    /**
     * Float because onDraw divides the view width by it; kept within 45–180 by setDensity.
     */
    private float barCount;
    /**
     * Half-height in pixels of each bar, measured up and down from the centre line; null until the
     * first setRms, and until then no bars are drawn.
     */
    protected int[] barHeights;
    /**
     * Style 0–4 per bar; onDraw halves it with integer division to get a slant offset and widens
     * the stroke by twice that offset.
     */
    protected int[] barStyles;

    Paint backgroundPaint;

    public AudioVisualizer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Sideways shift, in bars, applied when setRms writes the pattern.
     */
    int scrollOffset=0;
    /**
     * False walks scrollOffset upward and true walks it downward.
     */
    boolean reverseDirection=false;
    /**
     * Half of the calls return without change; of the rest, half flip the direction first, and
     * then the offset moves one step. For example, offset 1 moving up becomes 2 and turns the
     * direction down, and -1 moving down becomes -2 and turns it up. All ten offset/direction
     * pairs have a branch, so the offset stays within -2..2.
     */
    private void advanceState(){
        Random rnd=new Random();
        if (rnd.nextBoolean())
            return;
        if (rnd.nextBoolean())
            reverseDirection=!reverseDirection;

        if (scrollOffset==0 && !reverseDirection){
            scrollOffset=1;
        }
        else if (scrollOffset==1 && !reverseDirection){
            scrollOffset=2;
            reverseDirection=true;
        }
        else if (scrollOffset==2 && reverseDirection){
            scrollOffset=1;
        }
        else if (scrollOffset==1 && reverseDirection){
            scrollOffset=0;
        }
        else if (scrollOffset==0 && reverseDirection){
            scrollOffset=-1;
        }
        else if (scrollOffset==-1 && reverseDirection){
            scrollOffset=-2;
            reverseDirection=false;
        }
        else if (scrollOffset==-2 && !reverseDirection){
            scrollOffset=-1;
        }
        else if (scrollOffset==-1 && !reverseDirection){
            scrollOffset=0;
        }
        else if (scrollOffset==2 && !reverseDirection){
            scrollOffset=1;
        }
        else if (scrollOffset==-2 && reverseDirection){
            scrollOffset=-1;
        }

    }

    /**
     * Heights stay null here, so until setRms runs, onDraw paints only the background and the
     * centre ticks.
     */
    private void initPaints() {
        barPaint = new Paint();
        barCount =90;
        setColor(0xFFFF0000);
        setDensity(barCount);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(0,0,0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0,0,getWidth(),getHeight(), backgroundPaint);

        // Example: a view 900 pixels wide with 90 bars gives 10 pixels per bar, and a stroke of 4
        // after the 6-pixel spacing.
        float barWidth = getWidth() / barCount;

        linePaint.setStrokeWidth(barWidth - barSpacing);
        barPaint.setStrokeWidth(barWidth-barSpacing);
        for (int i = 0; i < barCount; i++) {
            float cx=(barWidth * i + barWidth / 2);
            // The colour depends on the bar's position among barCount bars, and both the tick and
            // the bar use it.
            int color=Utility.getGradientColor(i,barCount);
            linePaint.setColor(color);
            // A two-pixel tick across the centre, so bars of height 0 still show as a dotted
            // baseline.
            canvas.drawLine(
                    cx,
                    getHeight() / 2 - 1,
                    cx,
                    getHeight() / 2 + 1,
                    linePaint
            );

            if (barHeights!=null && i < barHeights.length) {
                barPaint.setColor(color);
                // Example: style 4 gives offset 2, so the stroke grows by 4 pixels and each half
                // slants from cx-2 at its tip to cx+2 at the centre; styles 0 and 1 give offset 0
                // and a straight stroke.
                int offset = (int) (barStyles[i] / 2);
                barPaint.setStrokeWidth(barWidth - barSpacing + offset * 2);
                // barHeights was sized from barCount at the last setRms, and this loop reads it only
                // up to its length.
                int barBottom = getHeight() / 2 + barHeights[i];
                int barTop = getHeight() / 2 - barHeights[i];

                int cy=(getHeight()/2);
                // Upper half runs from the tip down to the centre line, and the next call mirrors
                // it below.
                canvas.drawLine(cx - offset, barTop, cx + offset,
                        cy, barPaint);

                canvas.drawLine(cx - offset, barBottom, cx + offset,
                        getHeight() / 2, barPaint);
            }
        }

        if (barHeights!=null) {
            super.onDraw(canvas);
        }
    }

    public void setColor(int color) {
        barColor=color;
        barPaint.setColor(barColor);
    }

    /**
     * Takes effect at the next setRms, which reallocates the arrays. Until then onDraw spreads the
     * new count across the width but draws heights only for as many bars as the old arrays hold.
     */
    public void setDensity(float density) {
        barCount=density;
        if (barCount>180)
            barCount=180;
        else if (barCount<45)
            barCount=45;
    }

    //clamps the rms to [minRms, maxRms] and rebuilds the bar heights from it
    public void setRms(float rms){

        if (rms<minRms)
            rms=minRms;
        else if (rms>maxRms)
            rms=maxRms;

        // Levels of 4 or less drop to minRms, which is 0, so quiet input gives every bar height 0.
        if (rms<=4) {
            rms =minRms;
        }

        // base is the full-bar half-height. Example: a view 400 pixels tall at rms 8 gives base
        // 160, then 120, 80 and 40 for the three-quarter, half and quarter heights.
        float base=(getHeight()/(float)(maxRms*2))*(rms);
        float fullBase=(base*1);
        float threeQuarterBase=(float)(base*.75);
        float halfBase=(float)(base*.5);
        float quarterBase=(float)(base*.25);

        // New arrays are made on every call; bars that the shifted pattern never reaches keep the
        // zero fill.
        barHeights=new int[(int)barCount];
        barStyles=new int[(int)barCount];

        Arrays.fill(barHeights,0);
        Arrays.fill(barStyles,0);

        // With 90 bars there are three groups of 30 and runs of 2, so each group holds 15 runs,
        // one for each pattern step 0–14. Any multiple of 45 gives exactly 15 runs. Other counts
        // leave a fourth group at scale 1, or extra runs that fall to the default height of 0. The
        // floor of 45 keeps both sizes at 1 or more, so the loops always advance.
        int quartersGroupSize=(int)barCount/3;
        int itemGroupSize=(int)barCount/45;

        // The left third is drawn at half size, the middle at full size and the right third at
        // three quarters.
        int scale=0;
        float sc=1;
        for (int i=0;i<barCount;i+=quartersGroupSize){
            scale++;
            if (scale==1)
                sc=(float).5;
            else if (scale==2)
                sc=1;
            else if (scale==3)
                sc=(float).75;
            else
                sc=1;

            //each run of itemGroupSize bars inside the group gets the next step of the pattern
            for (int s=0, start=i; start<i+quartersGroupSize; s++, start+=itemGroupSize){
                for (int j=start;j<start+itemGroupSize;j++){
                    // With offset 2, the bars at indices 0 and 1 are never written, and the bounds
                    // check drops writes past the end.
                    int k=j+scrollOffset;
                    if (k >= 0 && k < barHeights.length) {
                        // The steps rise from 0 through quarter, half and three quarters, peak at
                        // full height on steps 7 and 9, and fall back to 0 at step 14.
                        switch (s) {
                            case 0:
                                barHeights[k] = 0;
                                barStyles[k] = 0;
                                break;
                            case 1:
                                barHeights[k] = (int) (quarterBase * sc);
                                barStyles[k] = 1;
                                break;
                            case 2:
                                barHeights[k] = (int) (halfBase * sc);
                                barStyles[k] = 2;
                                break;
                            case 3:
                                barHeights[k] = (int) (threeQuarterBase * sc);
                                barStyles[k] = 3;
                                break;
                            case 4:
                                barHeights[k] = (int) (halfBase * sc);
                                barStyles[k] = 2;
                                break;
                            case 5:
                                barHeights[k] = (int) (threeQuarterBase * sc);
                                barStyles[k] = 3;
                                break;
                            case 6:
                                barHeights[k] = (int) (halfBase * sc);
                                barStyles[k] = 2;
                                break;
                            case 7:
                                barHeights[k] = (int) (fullBase * sc);
                                barStyles[k] = 4;
                                break;
                            case 8:
                                barHeights[k] = (int) (threeQuarterBase * sc);
                                barStyles[k] = 3;
                                break;
                            case 9:
                                barHeights[k] = (int) (fullBase * sc);
                                barStyles[k] = 4;
                                break;
                            case 10:
                                barHeights[k] = (int) (halfBase * sc);
                                barStyles[k] = 2;
                                break;
                            case 11:
                                barHeights[k] = (int) (quarterBase * sc);
                                barStyles[k] = 1;
                                break;
                            case 12:
                                barHeights[k] = (int) (halfBase * sc);
                                barStyles[k] = 2;
                                break;
                            case 13:
                                barHeights[k] = (int) (quarterBase * sc);
                                barStyles[k] = 1;
                                break;
                            case 14:
                                barHeights[k] = 0;
                                barStyles[k] = 0;
                                break;
                            default:
                                barHeights[k] = 0;
                                barStyles[k] = 0;
                                break;
                        }
                    }
                }
            }
        }

        // Runs after the heights are built, so the new offset shows only at the next call.
        advanceState();

        invalidate();//redraw view
    }
}
