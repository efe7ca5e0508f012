/*
 * Shows a chip with a label and an optional close button inside an inflated layout. The XML
 * attributes give the text, the text and icon color, the background color and whether the close
 * button shows. A tap on the close button passes this chip to the CloseClickListener, and
 * setTagColor and setTagBackColor change the colors later.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

public class SmallChipView extends ConstraintLayout {

    float cornerRadius = 5;
    private TextView textView;
    private ImageView closeButton;
    private CloseClickListener closeListener;
    private ConstraintLayout tagLayout;
    public SmallChipView(Context context) {
        this(context, null);
    }

    /**
     * Replaces the chip's layout params with new wrap-content ConstraintLayout params. Any
     * constraints and margins set before are dropped, and only the end margin remains.
     */
    public static void setEndMargin(SmallChipView view, int endMarginInPx) {
        try{
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );
            params.setMargins(0, 0, endMarginInPx, 0);
            view.setLayoutParams(params);
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }

    }

    public String getText() {
        return textView.getText().toString();
    }

    /**
     * Loads a fresh background, so a color set earlier with setTagBackColor is lost; call
     * setTagBackColor after this.
     */
    public void applyTagBackground() {
        tagLayout.setBackgroundResource(2131231645);
    }

    public void setCloseButtonVisible(boolean showClose) {
        if (showClose) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    public void setOnCloseClickListener(CloseClickListener listener) {
        this.closeListener = listener;
    }


    /**
     * Styleable indexes: 0 is close-button visibility (shown by default), 1 is the background
     * color (white by default), 2 is the text color (black by default) and 3 is the text.
     */
    public SmallChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, 2131558722, this);

        tagLayout = findViewById(R.id.tagLayout);
        closeButton = findViewById(R.id.closeButton);
        textView = findViewById(R.id.textView);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SmallChipView);
        textView.setText(ta.getString(3));
        try {
            setTagColor(ta.getColor(2, Color.BLACK));
            setTagBackColor(ta.getColor(1, Color.WHITE));
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }

        if (ta.getBoolean(0, true)) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        ta.recycle();

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (closeListener != null) {
                    closeListener.onCloseClick(SmallChipView.this);
                }
            }
        });
    }

    public interface CloseClickListener {
        void onCloseClick(SmallChipView view);
    }

    /**
     * Recolors in place only shape, gradient and plain color backgrounds. The gradient is mutated
     * first so the new color does not spread to other views that share that drawable's state.
     * Other background types are left unchanged, and errors are ignored.
     */
    public void setTagBackColor(int cardColor) {
        try {
            Drawable background = tagLayout.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(cardColor);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setColor(cardColor);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(cardColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One color drives both the label text and the close icon tint.
     */
    public void setTagColor(int color){
        textView.setTextColor(color);
        ImageViewCompat.setImageTintList(closeButton,ColorStateList.valueOf(color));
    }

    public void setText(String text){
        textView.setText(text);
    }
}
