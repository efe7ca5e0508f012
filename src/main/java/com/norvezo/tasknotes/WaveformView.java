/*
 * Draws a row of vertical bars across a black background, each coloured from a gradient by its
 * position, with a thin baseline mark at mid-height. Once setWaveData supplies bytes, each bar
 * also draws a pair of slanted strokes whose height grows with its byte value. The number of bars
 * is set by density, and the data array must hold at least that many entries.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class WaveformView extends View {

    protected Paint wavePaint;
    Paint backgroundPaint;
    /**
     * Pixels taken off each bar's width so that neighbouring bars keep a gap.
     */
    private int barGap = 6;
    private float baseWidth = 10.0f;
    private float offset = 0.0f;
    private float density;
    protected int color = Color.RED;
    /**
     * Null until setWaveData runs; while it is null only the baseline marks are drawn.
     */
    private byte[] waveData;
    private Rect bounds = new Rect();
    private Paint guidePaint = new Paint();
    private Paint barPaint;

    public WaveformView(Context context) {
        super(context);

        initPaints();
    }

    /**
     * Zeroes negative samples in place and returns the same array, so the caller's array is
     * changed.
     */
    private byte[] clampNegative(byte[] waveRollMD) {
        for (int idx = 0; idx < waveRollMD.length; idx++) {
            if (waveRollMD[idx] < 0)
                waveRollMD[idx] = 0;
        }

        return waveRollMD;
    }

    private void initPaints() {
        waveData = null;

        guidePaint.setStrokeWidth(1.0f);
        guidePaint.setAntiAlias(true);
        guidePaint.setColor(Color.GREEN);

        wavePaint = new Paint();
        // 220 bars across the view unless setDensity changes it.
        density = 220;
        setColor(Color.RED);
        setDensity(220);

        barPaint = new Paint();
        barPaint.setColor(Color.RED);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(0, 0, 0));
    }

    /**
     * Keeps a reference to the caller's array, which has already been clamped in place, and
     * redraws.
     */
    public void setWaveData(byte[] waveRollMD) {
        try {

            waveRollMD = clampNegative(waveRollMD);

            waveData = waveRollMD;

            invalidate();

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {

            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

            // Example: with a width of 2200 and a density of 220 the bars are 10 px wide, strokes
            // are 4 px and bar centres fall at 5, 15, 25 and so on.
            float barSize = getWidth() / density;

            barPaint.setStrokeWidth(barSize - barGap);
            wavePaint.setStrokeWidth(barSize - barGap);

            for (int barIdx = 0; barIdx < density; barIdx++) {
                final float offset = barIdx * barSize + barSize / 2;

                final int curColor = Utility.getGradientColor(barIdx, density);

                barPaint.setColor(curColor);

                // A 2 px tall tick at mid-height marks each bar even when there is no data.
                canvas.drawLine(offset, getHeight() / 2 - 1, offset, getHeight() / 2 + 1, barPaint);

                if (waveData != null) {

                    wavePaint.setColor(curColor);

                    wavePaint.setStrokeWidth(barSize - barGap + 6.0f);

                    // Example: a byte of 30 on a 400 px view gives 260 and 140. Each stroke slants
                    // from 3 px left of the centre at that height to 3 px right at mid-height.
                    int maxY = getHeight() / 2 + waveData[barIdx] * 2;
                    int minY = getHeight() / 2 - waveData[barIdx] * 2;

                    canvas.drawLine(offset - 3.0f, minY, offset + 3.0f, getHeight() / 2, wavePaint);

                    canvas.drawLine(offset - 3.0f, maxY, offset + 3.0f, getHeight() / 2, wavePaint);
                }
            }

            if (waveData != null)
                super.onDraw(canvas);

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    public void setColor(int color) {
        this.color = color;
        wavePaint.setColor(color);
    }

    public void setDensity(float density) {
        this.density = density;
    }
}
