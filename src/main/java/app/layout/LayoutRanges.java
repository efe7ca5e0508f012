package app.layout;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LayoutRanges {

    // Range of item positions, starting at 0 and bounded by the item count.
    public static final IntRange indices( RecyclerView.LayoutManager $receiver ) {
        // The item count is read on each call, so the range tracks the current adapter.
        return computeIndices($receiver);
    }

    private static final IntRange computeIndices( RecyclerView.LayoutManager $receiver ) {
        return RangesKt.until( 0, $receiver.getItemCount() );
    }
}
