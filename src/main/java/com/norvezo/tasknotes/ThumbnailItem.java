/*
 * Holds a thumbnail bitmap, its position and whether it is selected. The bitmap and selection
 * state have getters.
 */
package com.norvezo.tasknotes;

import android.graphics.Bitmap;

public class ThumbnailItem {
    private Bitmap bitmap;
    private int position;
    private boolean selected;

    public ThumbnailItem(Bitmap bitmap, int position, boolean selected) {
        this.bitmap = bitmap;
        this.position = position;
        this.selected = selected;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isSelected() {
        return selected;
    }
}
