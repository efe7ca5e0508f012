package com.norvezo.tasknotes.CollapseOnScroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helps detect scrolling in RecyclerView and provides scrolling direction information
 * Internally, this keeps track of touching gestures to calculate scrolling direction
 */
public class RecyclerViewScrollDetectHelper implements View.OnTouchListener {
    // Define some constants to make methods and APIs more readable
    enum MoveDirection {
        Up,
        Down,
        None
    }

    // Told when the list reaches its top, when a gesture ends and when the scroll direction turns.
    public interface ScrollListener {
        void onAtTop();
        void onGestureReset();
        void onDirectionChanged(MoveDirection direction);
    }

    /**
     * Sentinel for no previous Y; the first event after a reset only records Y and computes no
     * delta.
     */
    final float unsetY = -100000;
    float lastY = unsetY;
    float deltaY = unsetY;
    MoveDirection direction = MoveDirection.None, lastDirection = MoveDirection.None;

    private ScrollListener listener;
    private RecyclerView recyclerView;
    boolean suspended = false;

    // Constructor: Initialize and set an OnTouchListener to the RecyclerView
    public RecyclerViewScrollDetectHelper(Context context, RecyclerView rv, ScrollListener l) {
        recyclerView = rv;
        this.listener = l;
        // Replaces any touch listener already set on the RecyclerView; detach() clears it again.
        recyclerView.setOnTouchListener(this);
    }

    private void notifyAtTop() {
        try {
            // Offset 0 means the list is fully at the top; any exception from the view is
            // swallowed so touch handling goes on.
            if (recyclerView.computeVerticalScrollOffset() == 0)
                if (listener != null) {
                    listener.onAtTop();
                }
        } catch (Exception e) {
        }
    }

    // Reset Gesture
    private void resetGesture() {
        lastY = unsetY;
        deltaY = unsetY;
        if (listener != null)
            listener.onGestureReset();
    }

    // Suspend the detection of gestures directions
    public void setSuspended(boolean isSuspended) {
        suspended = isSuspended;
    }

    public void detach() {
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(null);
        }
        recyclerView = null;
        listener = null;
    }

    // Entry point, which detects touch motion
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float y = event.getY();

        // While suspended, Y is still recorded below, so resuming measures from the latest
        // position.
        if (lastY != unsetY && !suspended) {
            deltaY = y - lastY;

            // A positive delta is the finger moving down, which scrolls content toward the top, so
            // only then is the top checked.
            if (deltaY > 0) {
                direction = MoveDirection.Down;
                notifyAtTop();
            } else if (deltaY < 0) {
                direction = MoveDirection.Up;
            } else{
                direction = MoveDirection.None;
            }

            // listen for changes in direction
            if (lastDirection != MoveDirection.None && lastDirection != direction) {
                if (direction == MoveDirection.Up) {
                    if (listener != null)
                        listener.onDirectionChanged(direction);
                } else if (direction == MoveDirection.Down) {
                    if (listener != null)
                        listener.onDirectionChanged(direction);
                }
            }

            if (direction != MoveDirection.None)
                lastDirection = direction;
        }

        lastY = y;

        // Reset when a gesture starts, the finger is lifted or the gesture is cancelled
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                resetGesture();
                break;
            case MotionEvent.ACTION_DOWN:
                resetGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetGesture();
                break;
        }
        // Returning false lets the RecyclerView still handle the touch and scroll.
        return false;
    }
}
