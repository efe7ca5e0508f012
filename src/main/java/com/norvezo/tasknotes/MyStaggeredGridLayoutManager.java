/*
 * A StaggeredGridLayoutManager that turns off predictive item animations. Its two constructors
 * pass straight to the superclass.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public MyStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    /**
     * With false, RecyclerView skips the predictive pass of item animations for this layout.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
