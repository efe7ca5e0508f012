/*
 * Stand-in for the smarteist Android Image Slider's SliderView (the library is not served here).
 * A ViewPager that shows the adapter's pages, with a row of indicator dots under them (a tapped dot
 * is reported and its page shown) and auto cycling through the pages in the set direction and time.
 * Indicator and transition animation settings are accepted; pages slide plainly.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;

public class SliderView extends FrameLayout {

    public static final int AUTO_CYCLE_DIRECTION_RIGHT = 0;
    public static final int AUTO_CYCLE_DIRECTION_LEFT = 1;
    public static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final ViewPager pager;
    private final Indicator indicator;
    private SliderViewAdapter adapter;
    private DrawController.ClickListener indicatorClickListener;
    private IndicatorAnimationType indicatorAnimation;
    private SliderAnimations transformAnimation;
    private int autoCycleDirection = AUTO_CYCLE_DIRECTION_RIGHT;
    private int scrollTimeInMillis = 2000;
    private boolean autoCycle;
    private boolean cycling;
    private boolean cyclingForward = true;

    private final Runnable cycleStep = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            postDelayed(this, scrollTimeInMillis);
        }
    };

    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            indicator.invalidate();
        }
    };

    /**
     * The layout's slider attributes, such as auto cycle and scroll time, are not read in this
     * stub, unlike the library's SliderView, which takes them from XML; here only the setters
     * change them.
     */
    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new Indicator(context);
        int height = Math.round(24 * getResources().getDisplayMetrics().density);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.invalidate();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(pagesObserver);
        }
        this.adapter = adapter;
        pager.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(pagesObserver);
        }
        indicator.invalidate();
    }

    public void setIndicatorAnimation(IndicatorAnimationType animation) {
        this.indicatorAnimation = animation;
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        this.transformAnimation = animation;
    }

    public void setAutoCycleDirection(int direction) {
        this.autoCycleDirection = direction;
    }

    public void setScrollTimeInMillis(int millis) {
        this.scrollTimeInMillis = millis;
    }

    /** Whether auto cycling may run; turning it off stops a running cycle. */
    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (!autoCycle) {
            stopAutoCycle();
        }
    }

    public void startAutoCycle() {
        if (!autoCycle || cycling) {
            return;
        }
        cycling = true;
        postDelayed(cycleStep, scrollTimeInMillis);
    }

    public void stopAutoCycle() {
        cycling = false;
        removeCallbacks(cycleStep);
    }

    public void setOnIndicatorClickListener(DrawController.ClickListener listener) {
        this.indicatorClickListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoCycle();
        super.onDetachedFromWindow();
    }

    private void showNextPage() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count < 2) {
            return;
        }
        int current = pager.getCurrentItem();
        int next;
        if (autoCycleDirection == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
            if (current == count - 1) {
                cyclingForward = false;
            } else if (current == 0) {
                cyclingForward = true;
            }
            next = cyclingForward ? current + 1 : current - 1;
        } else if (autoCycleDirection == AUTO_CYCLE_DIRECTION_LEFT) {
            next = current == 0 ? count - 1 : current - 1;
        } else {
            next = (current + 1) % count;
        }
        pager.setCurrentItem(next, true);
    }

    /** One dot per page, the current page's dot filled; a tapped dot shows its page. */
    private class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius = 3 * getResources().getDisplayMetrics().density;

        Indicator(Context context) {
            super(context);
        }

        private int count() {
            return adapter == null ? 0 : adapter.getCount();
        }

        private float dotX(int index) {
            float spacing = radius * 4;
            return getWidth() / 2f + (index - (count() - 1) / 2f) * spacing;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = count();
            for (int i = 0; i < count; i++) {
                // Dot colours, radius and spacing are fixed in this stub, whereas the library's
                // SliderView lets the selected and unselected colours and the radius be set.
                paint.setColor(i == pager.getCurrentItem() ? 0xFFFFFFFF : 0x80FFFFFF);
                canvas.drawCircle(dotX(i), getHeight() / 2f, radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return count() > 0;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return false;
            }
            for (int i = 0; i < count(); i++) {
                if (Math.abs(event.getX() - dotX(i)) <= radius * 2) {
                    pager.setCurrentItem(i, true);
                    if (indicatorClickListener != null) {
                        indicatorClickListener.onIndicatorClicked(i);
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
