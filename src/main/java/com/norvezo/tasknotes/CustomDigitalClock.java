/*
 * A text view that shows the current time and redraws it once a second while it is attached to a
 * window. The format follows the system 24-hour setting, and a ContentObserver recomputes it
 * whenever any system setting changes. onAttachedToWindow registers the observer if needed and
 * starts a self-rescheduling ticker on a new Handler. onDetachedFromWindow sets the stopped flag,
 * which ends the ticker on its next run, and unregisters the observer. The observing flag keeps
 * registration and unregistration paired across repeated attach and detach cycles.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

public class CustomDigitalClock extends AppCompatTextView {

    Calendar calendar;
    private SettingsObserver observer;

    private Runnable ticker;
    private Handler handler;
    private boolean stopped = false;
    /**
     * This is set true in init, so the first attach does not register the observer a second time.
     */
    private boolean observing = false;

    String format;

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    private void init(Context context) {
        context.getResources();
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        observer = new SettingsObserver();
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, observer);
        observing = true;

        updateFormat();
    }

    private void updateFormat() {
        if (get24HourMode()) {
            // "k" is the hour from 1 to 24, so midnight shows as 24:00:00; "aa" in the other
            // format adds the AM/PM marker.
            format = "k:mm:ss";
        } else {
            format = "h:mm:ss aa";
        }
    }

    @Override
    protected void onAttachedToWindow() {
        stopped = false;
        super.onAttachedToWindow();
        if (!observing) {
            getContext().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, observer);
            observing = true;
            updateFormat();
        }
        handler = new Handler();

        ticker = new Runnable() {
            public void run() {
                try {
                    // A tick already posted before detach still runs once; this check makes it
                    // return without rescheduling, which ends the loop.
                    if (stopped) {
                        return;
                    }
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    setText(DateFormat.format(format, calendar));
                    invalidate();
                    // schedule the next tick on the next full second
                    long now = SystemClock.uptimeMillis();
                    // This aligns ticks to whole seconds of uptime. For example, now = 12345 gives
                    // 12345 % 1000 = 345, so next = 12345 + 655 = 13000. An exact multiple such as
                    // 13000 waits a full 1000 ms.
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(ticker, next);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        };
        // The first run is synchronous, so the time is visible as soon as the view attaches.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopped = true;
        if (observing) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            // The Handler binds to the constructing thread's looper, so onChange and updateFormat
            // run on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
        }
    }
}
