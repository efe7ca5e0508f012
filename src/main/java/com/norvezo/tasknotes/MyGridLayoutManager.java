/*
 * A GridLayoutManager that reports no support for predictive item animations. Both constructors
 * pass straight to the superclass.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning false stops RecyclerView from running predictive animations for items that move on
     * or off the screen.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
