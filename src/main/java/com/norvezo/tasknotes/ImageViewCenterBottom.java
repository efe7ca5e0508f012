package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewCenterBottom extends AppCompatImageView {

    public ImageViewCenterBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }

    private void initScaleType() {
        // MATRIX scale type is needed so the matrix built in setFrame is used as is and not
        // replaced by a built-in scaling mode.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        float f_width = r - l;
        float f_height = b - t;
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        float scale = 1.0f;

        // Scale up only when the frame is larger than the drawable, keeping the bottom anchored
        if (f_width > width || f_height > height) {
            scale = Math.max(f_width / width, f_height / height);
        }

        // Centers horizontally and aligns the bottom. For example, a 200x300 frame and a 100x100
        // drawable give scale 3, a scaled width of 300 and dx -50, trimming 50 from each side.
        float dx = (f_width - width * scale) / 2;
        float dy = f_height - height * scale;

        Matrix matrix = getImageMatrix();
        matrix.setScale(scale, scale, 0, 0);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}
