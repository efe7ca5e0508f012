/*
 * Holds the root LinearLayout of the weekday-label row. bind casts the given view, so it must be a
 * LinearLayout or null.
 */
package viewbinding;

import android.view.View;
import android.widget.LinearLayout;

/**
 * layout/calendar_day_titles: the row of seven weekday labels.
 */
public final class DayTitlesBinding {
    private final LinearLayout rootView;

    private DayTitlesBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DayTitlesBinding bind(View rootView) {
        return new DayTitlesBinding((LinearLayout) rootView);
    }
}
