/*
 * Scrolls a RecyclerView that uses a LinearLayoutManager while a drag hovers near its start or end
 * edge. onDrag receives the drag events; each location event is mapped into the list's
 * coordinates, tested against two edge bands, and passed to startAutoScroll, which keeps at most
 * one Timer ticking every 25 ms. Each tick runs scrollStep on the timer thread, which either posts
 * scrollBy through the Handler or stops the timer. Both methods synchronize on the helper and
 * share scrollDirection and scrollTimer. A copy of the drag-started event is also kept so that
 * postDragToHolder can replay it to a holder's parent.
 */
package com.norvezo.tasknotes.scrollAuto_Recyclerview;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class RecyclerViewDragScrollHelper {
    /**
     * When null, updateAutoScroll finds the list by walking up from the view receiving the drag;
     * when set, drags from views outside it are ignored.
     */
    public RecyclerView recyclerView;
    Timer scrollTimer;
    DragEvent lastDragEvent = null;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the helper;
     * scroll calls and replays run there, not on the timer thread.
     */
    Handler handler = new Handler();

    enum ScrollDirection {
        None,
        Foward,
        Back
    }

    /**
     * A timer tick whose own direction no longer matches this value stops scrolling.
     */
    volatile ScrollDirection scrollDirection = ScrollDirection.None;

    public enum UnitType {
        Pixels,
        Percent // fraction of the RecyclerView's height
    }

    /**
     * With Percent, edgeThreshold must be a fraction. For example, 0.1 on an 800 px tall view
     * gives an 80 px edge. The width is used for horizontal lists.
     */
    public UnitType unitType = UnitType.Pixels;

    //edgeThreshold in px or as a fraction of the RecyclerView's height
    public float edgeThreshold = 100;

    /**
     * Pixels per tick; at one tick per 25 ms, 5 gives about 200 px a second.
     */
    public int scrollSpeed = 5;

    /**
     * Leaves the timer running; its next tick sees None and cancels it.
     */
    private void resetScrollState() {
        scrollDirection = ScrollDirection.None;
        setLastDragEvent(null);
    }

    // The framework recycles its drag event once dispatched, so a copy is kept for the replay.
    private void setLastDragEvent(DragEvent e) {
        if (e != null) {
            Parcel copy = Parcel.obtain();
            e.writeToParcel(copy, 0);
            // Rewinds so that createFromParcel reads from the first byte written.
            copy.setDataPosition(0);
            e = DragEvent.CREATOR.createFromParcel(copy);
            copy.recycle();
        }
        lastDragEvent = e;
    }


    public void onDrag(View v, DragEvent e) {
        try {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    setLastDragEvent(e);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    resetScrollState();
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    updateAutoScroll(v, new Point(Math.round(e.getX()), Math.round(e.getY())));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Does not cancel the timer itself; the next scrollStep tick stops it.
                    scrollDirection = ScrollDirection.None;
                    break;
                case DragEvent.ACTION_DROP:
                    break;
            }
        } catch (Exception cat) {
            Utility.handleException(cat);
        }
    }

    //dragEnterPoint = x and y relative to the view that is receiving events
    private void updateAutoScroll(View v, Point dragEnterPoint) {
        try {
            boolean recyclerFromView = false;
            RecyclerView rc = recyclerView;
            if (rc == null) {
                // if recyclerView is null, find it from the view that received the drag
                rc = findRecyclerView(v);
                recyclerFromView = true;
            } else {
                // check that the view is a child of the recycler view.
                recyclerFromView = v == rc || isDescendantOf(v, rc);
            }

            // if we don't have a recyclerView or the view is not inside it
            if (rc == null || !recyclerFromView) return;


            if (!(rc.getLayoutManager() instanceof LinearLayoutManager))
                return;

            LinearLayoutManager llm = ((LinearLayoutManager) rc.getLayoutManager());
            // A null point counts as position 0 below, which falls in the start band whenever edge
            // is positive.
            Point rcPoint = getRelativePoint(v, rc, dragEnterPoint);

            float edge = unitType == UnitType.Pixels ? edgeThreshold : (edgeThreshold * (llm.getOrientation() == LinearLayoutManager.HORIZONTAL ? rc.getWidth() : rc.getHeight()));
            int scrollXIncrement = 0;
            int scrollYIncrement = 0;
            float axisPosition = 0;
            float axisRange = 0;
            switch (llm.getOrientation()) {
                case LinearLayoutManager.VERTICAL:
                    // End band begins at size minus edge: with height 800 and edge 100, y above
                    // 700 scrolls forward, y below 100 scrolls back, anything else stops
                    // scrolling.
                    axisRange = rc.getHeight() - edge;
                    axisPosition = rcPoint == null ? 0 : rcPoint.y;
                    scrollYIncrement = scrollSpeed;
                    break;
                case LinearLayoutManager.HORIZONTAL:
                    axisRange = rc.getWidth() - edge;
                    axisPosition = rcPoint == null ? 0 : rcPoint.x;
                    scrollXIncrement = scrollSpeed;
                    break;
            }


            if (axisPosition < edge) {
                // near the start edge: scroll back
                startAutoScroll(ScrollDirection.Back, rc, scrollXIncrement, scrollYIncrement);
            } else if (axisPosition > axisRange) {
                // near the end edge: scroll forward
                startAutoScroll(ScrollDirection.Foward, rc, scrollXIncrement, scrollYIncrement);
            } else {
                startAutoScroll(ScrollDirection.None, rc, 0, 0);
            }
        } catch (Exception cat) {
            Utility.handleException(cat);
        }
    }

    /**
     * Synchronized with scrollStep, which runs on the timer thread, so the two never change
     * scrollDirection and scrollTimer at the same time.
     */
    private synchronized void startAutoScroll(ScrollDirection direction, RecyclerView rv, int xIncrement, int yIncrement) {
        try {
            // Repeated location events in the same band keep the running timer instead of
            // restarting it.
            if (scrollDirection != direction && direction != ScrollDirection.None) {
                // direction changed: restart the scroll timer
                scrollDirection = direction;

                // Back negates the step: scrollSpeed 5 on a vertical list gives yMoveBy -5 and
                // xMoveBy 0.
                final int sign = scrollDirection == ScrollDirection.Foward ? 1 : -1;
                final int xMoveBy = xIncrement * sign;
                final int yMoveBy = yIncrement * sign;

                if (scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer.purge();
                }
                scrollTimer = new Timer();
                Runnable callback = () -> scrollStep(direction, rv, sign, xMoveBy, yMoveBy);
                // First tick runs at once, then every 25 ms at a fixed rate.
                scrollTimer.scheduleAtFixedRate(new ScrollTask(callback), 0, 25);

            } else if (direction == ScrollDirection.None) {
                scrollDirection = ScrollDirection.None;
                if (scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer.purge();
                }
                scrollTimer = null;
            }
        } catch (Exception cat) {
            Utility.handleException(cat);
        }

    }


    private synchronized void scrollStep(ScrollDirection direction, RecyclerView rv, int sign, int xMoveBy, int yMoveBy) {
        try {
            // sign picks the direction checked: -1 asks whether the list can still move toward its
            // start.
            boolean canScroll = rv.canScrollVertically(sign) || rv.canScrollHorizontally(sign);

            // direction is the one this timer was created for; posting moves scrollBy onto the
            // Handler's thread.
            if (scrollDirection == direction && canScroll) {
                handler.post(() -> scrollViewBy(rv, xMoveBy, yMoveBy));
            } else if (scrollDirection == direction || scrollDirection == ScrollDirection.None) {
                scrollDirection = ScrollDirection.None;
                if (scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer.purge();
                }
                scrollTimer = null;
            }
        } catch (Exception cat) {
            Utility.handleException(cat);
        }
    }


    /**
     * Returns v itself when it is a RecyclerView, otherwise the nearest RecyclerView ancestor.
     */
    private static RecyclerView findRecyclerView(View v) {
        if (v == null) return null;
        try {
            if (v instanceof RecyclerView) return (RecyclerView) v;
            return findRecyclerView((View) v.getParent());

        } catch (Exception cat) {
            Utility.handleException(cat);
        }
        return null;
    }

    /**
     * Right and bottom are left and top plus the view's size; returns null if the lookup throws.
     */
    public static Rect getScreenRect(View view) {
        try {
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            int x = pos[0];
            int y = pos[1];
            int w = view.getWidth();
            int h = view.getHeight();
            return new Rect(x, y, x + w, y + h);

        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    /**
     * Converts a point (relativePoint) given relative to parentView into coordinates relative to relativeView.
     */
    public static Point getRelativePoint(View parentView, View relativeView, Point relativePoint) {
        try {
            // parentRect holds relativeView's screen rect and relativeRect holds parentView's.
            // Example: parentView at screen y 300, relativeView at y 200 and point y 50 give y
            // 150.
            Rect parentRect = getScreenRect(relativeView);
            Rect relativeRect = getScreenRect(parentView);

            if (relativeRect != null && parentRect != null)
                return new Point(relativeRect.left - parentRect.left + relativePoint.x, relativeRect.top - parentRect.top + relativePoint.y);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }


    private static boolean isDescendantOf(View v, View viewGroup) {
        if (v == null || viewGroup == null) {
            return false;
        }
        try {
            if (v.getParent() instanceof View && v.getParent() == viewGroup) {
                return true;
            }

            return isDescendantOf((View) v.getParent(), viewGroup);
        } catch (Exception cat) {
            Utility.handleException(cat);
        }

        return false;
    }

    private static void scrollViewBy(RecyclerView v, int x, int y) {
        v.scrollBy(x, y);
    }

    /**
     * Catching Throwable in run keeps a failing tick from ending the Timer's thread and its later
     * ticks.
     */
    private static class ScrollTask extends TimerTask {
        Runnable callback;

        public ScrollTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback != null)
                try {
                    callback.run();
                } catch (Throwable cat) {
                    Utility.handleException(cat);
                }
        }
    }


    private void dispatchDragToParent(RecyclerView.ViewHolder holder) {
        try {
            // Nothing is replayed before a drag starts or after it ends, since both leave
            // lastDragEvent null.
            if (lastDragEvent == null) return;

            // The stored drag-started copy goes to the holder's parent, not to the holder's own
            // view.
            ViewParent parent = holder.itemView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).dispatchDragEvent(lastDragEvent);
            }
        } catch (Exception cat) {
            Utility.handleException(cat);
        }
    }

    public void postDragToHolder(RecyclerView.ViewHolder holder) {
        try {
            // Posting defers the replay to the Handler's thread until after the current work; any
            // exception from posting is dropped.
            handler.post(() -> dispatchDragToParent(holder));
        } catch (Exception cat) {
        }
    }

}
