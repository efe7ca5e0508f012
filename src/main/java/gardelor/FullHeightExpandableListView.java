package gardelor;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that reports its height to be the max possible height.
 */
public class FullHeightExpandableListView extends ExpandableListView {
    public FullHeightExpandableListView(Context context) {
        super(context);
    }

    /**
     * Measures with a fixed huge AT_MOST height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The very large AT_MOST height lets the list measure all its rows, so it can sit inside
        // another list at full height.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(999999, MeasureSpec.AT_MOST));
    }
}
