/*
 * Span that draws and measures text in a given Typeface, so width and rendering agree, and fakes
 * any bold or italic that the paint's previous typeface had but the new one lacks.
 */
package com.norvezo.tasknotes;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {
    public final Typeface typeface;
    public final String fontFamily;

    public CustomTypefaceSpan(Typeface typeface, String fontFamily) {
        this.typeface = typeface;
        this.fontFamily = fontFamily;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        try {
            Typeface currentTypeface = paint.getTypeface();
            int currentStyle = currentTypeface != null ? currentTypeface.getStyle() : 0;
            // Keeps only the style bits the old typeface had that the new one lacks: old
            // BOLD_ITALIC (3) over new BOLD (1) gives 3 & ~1 = 2, so only italic is faked with a
            // skew.
            int style = currentStyle & ~typeface.getStyle();

            if ((style & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }

        // Outside the try, so the typeface is still set after a handled exception.
        paint.setTypeface(this.typeface);
    }
}
