/*
 * Turns a tap on an empty area of a RecyclerView, where no child lies under the finger, into
 * performClick on the RecyclerView. The down position is stored and compared with the up position;
 * onTouch returns true only in that case, so every other touch passes on to normal handling.
 */
package com.norvezo.tasknotes;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTapListener implements View.OnTouchListener {

    private float downX, downY;
    private RecyclerView recyclerView;

    public RecyclerTapListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Both axes must move strictly less than 30 px: a move of 29 still counts as a tap, 30 does
     * not.
     */
    private static boolean isTapWithinSlop(float downX, float downY, float upX, float upY) {
        float tapSlop = 30; // Adjust this threshold as necessary
        return Math.abs(downX - upX) < tapSlop && Math.abs(downY - upY) < tapSlop;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        try {
            // getAction is compared without masking, so multi-touch actions that carry a pointer
            // index do not match either case and are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float upX = event.getX();
                    float upY = event.getY();

                    if (isTapWithinSlop(downX, downY, upX, upY)) {
                        if (recyclerView.findChildViewUnder(upX, upY) == null) {
                            recyclerView.performClick();
                            handled = true;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        return handled;
    }
}
