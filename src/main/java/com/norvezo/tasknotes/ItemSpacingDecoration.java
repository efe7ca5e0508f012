/*
 * Gives every RecyclerView item the same fixed gap on all four sides, set once through the
 * constructor.
 */
package com.norvezo.tasknotes;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This replaces any offsets the superclass set, so two neighbouring items sit two gaps
        // apart: a spacing of 8 leaves 16 between them.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
