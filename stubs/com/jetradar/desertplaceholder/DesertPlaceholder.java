/*
 * Stand-in for the jetradar DesertPlaceholder empty-state view (the library is not served here).
 * A view usable in layouts that shows its message centred; the layout gives the message as
 * android:text. The app only shows and hides it.
 */
package com.jetradar.desertplaceholder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DesertPlaceholder extends FrameLayout {

    public DesertPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        message.setText(values.getText(0));
        values.recycle();
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
