package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizerView extends View {

    private List amplitudes;
    private int viewWidth;
    private int viewHeight;
    private Paint paint = new Paint();

    public RecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize paint

        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2f);
    }

    /**
     * Does not invalidate the view, so new values appear only on the next redraw. With a width of
     * 200, adding the 100th value makes size*2 reach 200 and removes the oldest, leaving 99.
     */
    public void addAmplitude(float amplitude) {

        if (amplitudes != null) {
            amplitudes.add(amplitude);

            if (amplitudes.size()*2 >=viewWidth) {
                amplitudes.remove(0); // Keep the list size within view width
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(amplitudes!=null) {

            int centerY = viewHeight / 2;
            float prevX = 0;

            for (int i = 0; i < amplitudes.size(); i++) {
                float amplitudeValue = (float) amplitudes.get(i);
                int gradientColor = Utility.getGradientColor(i, amplitudes.size());
                paint.setColor(gradientColor);

                // Draw a vertical line based on the amplitude
                float x = prevX + 2;
                // The line length is amplitude/100, split evenly above and below the centre; an
                // amplitude of 3000 draws from centerY+15 to centerY-15.
                canvas.drawLine(x, centerY + amplitudeValue / 100 / 2, x, centerY - amplitudeValue / 100 / 2, paint);
                prevX = x;

            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        amplitudes = new ArrayList<>(viewWidth/2); // One entry per two pixels of width
    }
}
