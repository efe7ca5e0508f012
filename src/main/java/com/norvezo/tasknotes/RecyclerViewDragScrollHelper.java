/*
 * Auto-scrolls a RecyclerView with a LinearLayoutManager while a drag hovers near its leading or
 * trailing edge. onDrag receives drag events, keeps a copy of the start event, and on each
 * location works out the point relative to the list and a direction. startAutoScroll then runs a
 * Timer every 25 ms whose scrollTick posts scrollBy through the handler while the direction holds
 * and the list can still scroll, and stops the timer otherwise. scrollDirection is shared between
 * the calling thread and the timer thread; it is volatile, and starting and stopping synchronize
 * on this helper.
 */
package com.norvezo.tasknotes;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

public class RecyclerViewDragScrollHelper {

    /**
     * Copy of the ACTION_DRAG_STARTED event, replayed by dispatchDragToHolder; cleared when the
     * drag ends.
     */
    DragEvent lastDragEvent = null;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the helper; that thread runs the scrollBy calls.
     */
    Handler handler;
    volatile ScrollDirection scrollDirection;
    /**
     * When null, the list is found by walking up from the view that receives the drag.
     */
    public RecyclerView recyclerView;
    public UnitType unitType = UnitType.Pixels;
    /**
     * The threshold by which the developer want auto scroll to trigger
     */
    public float scrollThreshold = 100;

    /**
     * The incremental step by which the recyclerview should be scroll
     */
    public int scrollStep = 5;
    /**
     * Null while idle; replaced on every change of direction and cancelled when scrolling stops.
     */
    Timer scrollTimer;
    public RecyclerViewDragScrollHelper() {
        handler = new Handler();
        scrollDirection = ScrollDirection.None;
    }

    private void resetDragState() {
        scrollDirection = ScrollDirection.None;
        lastDragEvent = null;
    }

    // The framework recycles its drag event once dispatched, so a copy is kept for the replay.
    private void setLastDragEvent(DragEvent event) {
        if (event != null) {
            Parcel copy = Parcel.obtain();
            event.writeToParcel(copy, 0);
            copy.setDataPosition(0);
            event = DragEvent.CREATOR.createFromParcel(copy);
            copy.recycle();
        }
        lastDragEvent = event;
    }

    /**
     * Walks up the parents until a RecyclerView is found. The parent at the top of the hierarchy
     * is not a View, so the cast throws, and that case ends in handleException and null.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view == null) return null;

        try {
            if (view instanceof RecyclerView) return (RecyclerView) view;
            return findRecyclerView((View) view.getParent());
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    /**
     * Converts a point in source coordinates to dest coordinates through their screen positions.
     * With source at (100,300), dest at (100,200) and point (10,20), the result is (10,120).
     */
    public static Point toRelativePoint(View source, View dest, Point point) {

        try {
            Rect destRect = getScreenBounds(dest);
            Rect srcRect = getScreenBounds(source);
            if (srcRect == null || destRect == null) return null;
            return new Point(srcRect.left - destRect.left + point.x, srcRect.top - destRect.top + point.y);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    public static Rect getScreenBounds(View view) {
        try {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0], y = location[1];
            return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        } catch (Exception e){
            Utility.handleException(e);
        }
        return null;
    }

    /**
     * A request for the direction already running returns and leaves its timer going; None stops
     * and clears the timer. A new direction cancels any old timer and starts one that ticks
     * immediately and then every 25 ms, so a scrollStep of 5 moves about 200 px per second.
     */
    private synchronized void startAutoScroll(ScrollDirection direction, RecyclerView recyclerView, int amount, int verticalAmount) {
        try {
            if (scrollDirection == direction || direction == ScrollDirection.None) {

                if(direction==ScrollDirection.None)
                {
                    scrollDirection = ScrollDirection.None;

                    if(scrollTimer!=null) {
                        scrollTimer.cancel();
                        scrollTimer.purge();
                    }

                    scrollTimer = null;
                }

                return;
            }
            scrollDirection = direction;

            // Forward scrolls by positive amounts, meaning down or right, and Back by negative
            // ones.
            int multiplier = direction == ScrollDirection.Foward ? 1 : -1;
            int drag = amount * multiplier;
            int dragVertical = verticalAmount * multiplier;
            if(scrollTimer!=null) {
                scrollTimer.cancel();
                scrollTimer.purge();
            }

            scrollTimer = new Timer();
            scrollTimer.scheduleAtFixedRate(new ScrollTask(() -> scrollTick(direction, recyclerView, multiplier, drag, dragVertical)), 0, 25);

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * True only when ancestor lies somewhere above view; a view is not counted as its own
     * descendant.
     */
    private static boolean isDescendantOf(View view, View ancestor) {
        if (view == null || ancestor == null) return false;
        try {
            if (view.getParent() instanceof View && view.getParent() == ancestor) return true;
            return isDescendantOf((View) view.getParent(), ancestor);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return false;
    }

    private static void scrollRecyclerBy(RecyclerView recyclerView, int amount, int verticalAmount) {
        recyclerView.scrollBy(amount, verticalAmount);
    }

    /**
     * Runs on the timer thread. If the direction changed to another active one, that direction's
     * timer owns the state, so this tick returns. If the direction is None, for example after
     * ACTION_DRAG_EXITED, or the list cannot scroll further, the tick stops its own timer.
     */
    private void scrollTick(ScrollDirection direction, RecyclerView recyclerView, int multiplier, int drag, int dragVertical) {

        try {
            // The multiplier doubles as the canScroll direction, -1 for up or left and 1 for down
            // or right; either axis being scrollable keeps the timer going.
            if (scrollDirection == direction && (recyclerView.canScrollVertically(multiplier)  || recyclerView.canScrollHorizontally(multiplier)))
                handler.post(() -> scrollRecyclerBy(recyclerView, drag, dragVertical));
            else synchronized (this)
            {
                if (scrollDirection != direction && scrollDirection != ScrollDirection.None) return;
                scrollDirection = ScrollDirection.None;
                if(scrollTimer!=null) {
                    scrollTimer.cancel();
                    scrollTimer.purge();
                }
                scrollTimer = null;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Nothing is dispatched before a drag has started or when the item view has no ViewGroup
     * parent.
     */
    private void dispatchDragToHolder(RecyclerView.ViewHolder holder) {
        try {
            if (lastDragEvent == null) return;
            if (holder.itemView.getParent() instanceof ViewGroup)
                ((ViewGroup) holder.itemView.getParent()).dispatchDragEvent(lastDragEvent);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Meant to be forwarded from a drag listener; actions other than the four below are ignored.
     */
    public void onDrag(View v, DragEvent event) {
        try {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    setLastDragEvent(event);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Only the direction is cleared; the running timer notices it on its next tick
                    // and stops itself.
                    scrollDirection = ScrollDirection.None;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
                    updateAutoScroll(v, point);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    resetDragState();
                    break;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Posted, so the replay runs later on the handler's thread rather than during the current
     * call.
     */
    public void dispatchDragEventLater(RecyclerView.ViewHolder holder) {
        try {
            handler.post(() -> dispatchDragToHolder(holder));
        } catch (Exception ignored) {
        }
    }

    /**
     * With recyclerView set, the helper acts only when the target is that list or one of its
     * descendants; otherwise it uses the nearest RecyclerView above the target. editMode records
     * which of these holds.
     */
    private void updateAutoScroll(View target, Point point) {
        try {
            boolean editMode;

            RecyclerView targetRecyclerView = this.recyclerView;

            if (targetRecyclerView == null) {
                targetRecyclerView = findRecyclerView(target);
                editMode = true;
            } else editMode = target == targetRecyclerView || isDescendantOf(target, targetRecyclerView);

            if (targetRecyclerView == null || !editMode) return;

            // Orientation is read from LinearLayoutManager, which GridLayoutManager extends; any
            // other layout manager gets no auto-scroll.
            if (!(targetRecyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;

            LinearLayoutManager layoutManager = (LinearLayoutManager) targetRecyclerView.getLayoutManager();
            Point relativePoint = toRelativePoint(target, targetRecyclerView, point);

            int orientation = layoutManager.getOrientation();

            float mainAxis = 0.0f, mainLimit = 0.0f;

            int horizontalAmount = 0, verticalAmount = 0;

            float scrollUnit;
            // In Percent mode the threshold is a fraction multiplied by the height, or by the
            // width for horizontal lists.
            if (unitType == UnitType.Pixels)
                scrollUnit = scrollThreshold;
            else
                scrollUnit = scrollThreshold* (orientation == RecyclerView.HORIZONTAL ? targetRecyclerView.getWidth() : targetRecyclerView.getHeight());



            if (orientation == RecyclerView.VERTICAL) {
                // If the conversion failed, mainAxis stays 0, which is below any positive
                // scrollUnit and so selects Back.
                if (relativePoint != null) mainAxis = relativePoint.y;
                mainLimit = targetRecyclerView.getHeight() - scrollUnit;
                verticalAmount = scrollStep;
            } else if (orientation == RecyclerView.HORIZONTAL) {
                if (relativePoint != null) mainAxis = relativePoint.x;
                mainLimit = targetRecyclerView.getWidth() - scrollUnit;
                horizontalAmount = scrollStep;
            }

            ScrollDirection direction;

            if (mainAxis < scrollUnit) direction = ScrollDirection.Back;
            else if (mainAxis > mainLimit) direction = ScrollDirection.Foward;
            else
                direction = ScrollDirection.None;

            this.startAutoScroll(direction, targetRecyclerView, horizontalAmount, verticalAmount);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Direction of the running scroll; None means no timer should be scrolling.
     */
    enum ScrollDirection {
        None,
        Foward,
        Back
    }

    public enum UnitType {
        Pixels,
        Percent
    }

    /**
     * Catches Throwable so an exception from the action does not escape run, which would end the
     * Timer's thread and stop all later ticks.
     */
    private static class ScrollTask extends TimerTask {
        Runnable action;

        public ScrollTask(Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            if (action != null) {
                try {
                    action.run();
                } catch (Throwable e) {
                    Utility.handleException(e);
                }
            }
        }
    }
}
