package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewCenterBottom extends AppCompatImageView {

    public ImageViewCenterBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureScaleType();
    }

    private void configureScaleType() {
        // The image matrix set in setFrame only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() == null) return super.setFrame(l, t, r, b);

        float frameWidth = r - l;
        float frameHeight = b - t;
        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        float scale = 1;
        // The scale only grows, never shrinks. A 500x300 frame with a 200x100 image gives max(2.5,
        // 3) = 3, width 600 and shift (500 - 600) / 2 = -50, so the image is centered
        // horizontally, pinned to the bottom and cropped.
        if (frameWidth > intrinsicWidth || frameHeight > intrinsicHeight) {
            // Either or both dimensions of the view are bigger than the image;
            // use a scale > 1.
            scale = Math.max(frameWidth / intrinsicWidth, frameHeight / intrinsicHeight);
        }

        float width = intrinsicWidth * scale;
        float height = intrinsicHeight * scale;

        Matrix matrix = getImageMatrix();
        matrix.setScale(scale, scale, 0, 0);
        matrix.postTranslate((frameWidth - width) / 2, frameHeight - height); // align bottom

        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }

}
