/*
 * Wraps an inflated calendar layout whose root is a LinearLayout. It finds the month and week
 * calendar views, three icons, the year and month texts and the weekday header once, so callers
 * can use them as fields. bind casts the root, so a view of any other type throws
 * ClassCastException.
 */
package viewbinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kizitonwose.calendar.view.CalendarView;
import com.kizitonwose.calendar.view.WeekCalendarView;
import com.norvezo.tasknotes.R;

/**
 * The views of layout/calendar, looked up once.
 */
public final class CalendarBinding {
    private final LinearLayout rootView;
    public final CalendarView calendarView;
    public final WeekCalendarView weekCalendarView;
    public final ImageView firstIcon;
    public final ImageView secondIcon;
    public final ImageView thirdIcon;
    public final TextView yearText;
    public final TextView monthText;
    /**
     * Built by passing the header view to DayTitlesBinding.bind, which casts it, so that view must
     * be a LinearLayout.
     */
    public final DayTitlesBinding headerBinding;

    private CalendarBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.calendarView = rootView.findViewById(R.id.calendarView);
        this.weekCalendarView = rootView.findViewById(R.id.weekCalendarView);
        this.firstIcon = rootView.findViewById(R.id.firstIcon);
        this.secondIcon = rootView.findViewById(R.id.secondIcon);
        this.thirdIcon = rootView.findViewById(R.id.thirdIcon);
        this.yearText = rootView.findViewById(R.id.yearText);
        this.monthText = rootView.findViewById(R.id.monthText);
        // A layout without this id gives a binding whose root is null rather than an exception.
        this.headerBinding = DayTitlesBinding.bind(rootView.findViewById(R.id.headerBinding));
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static CalendarBinding bind(View rootView) {
        return new CalendarBinding((LinearLayout) rootView);
    }
}
