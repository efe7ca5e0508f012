/*
 * Wraps a header view and binds the weekday-label row found under the id included. That child must
 * be a LinearLayout, because DayTitlesBinding.bind casts it.
 */
package viewbinding;

import android.view.View;

import com.norvezo.tasknotes.R;

/**
 * layout/nested: a calendar header holding the weekday labels.
 */
public final class NestedBinding {
    private final View rootView;
    public final DayTitlesBinding included;

    private NestedBinding(View rootView) {
        this.rootView = rootView;
        this.included = DayTitlesBinding.bind(rootView.findViewById(R.id.included));
    }

    public View getRoot() {
        return rootView;
    }

    public static NestedBinding bind(View rootView) {
        return new NestedBinding(rootView);
    }
}
