/*
 * A compound view made of a label, a color swatch and a clear icon that lets the user pick one
 * color or none. Tapping the swatch opens Utility.showColorPicker with the current color and the
 * activity from setActivity. Each color the picker reports is written back through setColor, which
 * stores it and redraws the swatch. The clear icon resets the color to null. While restricted is
 * true, swatch taps go only to restrictedClickListener.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.NoteActionListener;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

public class CustomColorPicker extends LinearLayout {
    private TextView label;
    private ImageView colorSwatch;
    private ImageView clearIcon;

    private String labelText = "";

    /**
     * When true, a swatch tap is handed to restrictedClickListener and no picker opens.
     */
    public boolean restricted = false;
    /**
     * Null means no color is chosen, and getColor then returns null rather than 0.
     */
    private Integer color = null;
    private AppCompatActivity activity = null;

    View.OnClickListener restrictedClickListener = null;

    public void setRestrictedOnClickListener(View.OnClickListener listener) {
        this.restrictedClickListener = listener;
    }

    public CustomColorPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Attaches the inflated layout to this view, so the findViewById calls below can find
            // its children.
            inflater.inflate(2131558495, this, true);
            colorSwatch = findViewById(R.id.color_swatch);
            clearIcon = findViewById(R.id.clear_icon);
            label = findViewById(R.id.label);

            if (attrs != null) {
                // Only the label text is read from the CustomPicker styleable, at index 0. Without
                // attributes the label keeps the empty default.
                TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.CustomPicker,
                        0, 0
                );
                try {
                    String text = a.getString(0);
                    if (text != null) {
                        labelText = text;
                        label.setText(text);
                    }
                } finally {
                    // Recycled in finally, so the TypedArray is released even if reading the label
                    // throws.
                    a.recycle();
                }
            } else {
                label.setText(labelText);
            }
            // Runs after the child views are found, because it draws the empty swatch and hides
            // the clear icon.
            reset();

            clearIcon.setOnClickListener(this::onClearClicked);
            colorSwatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (restricted) {
                        if (restrictedClickListener != null) {
                            restrictedClickListener.onClick(view);
                        }
                        return;
                    }
                    // The picker takes a plain int, so "no color" is passed as 0.
                    Integer finalColor = color;
                    if (finalColor == null) {
                        finalColor = 0;
                    }

                    Utility.showColorPicker(activity, finalColor, new NoteActionListener() {
                        @Override
                        public void onSelectionStarted() {
                            // The stored color is set to null as soon as a selection starts. It
                            // holds a value again only once a color is selected or moved.
                            setColor(null);
                        }

                        @Override
                        public void onItemSelected(int selectedColor) {
                            setColor(selectedColor);
                        }

                        @Override
                        public void onSelectionEnded() {
                        }

                        @Override
                        public void onItemMoved(int color, int transparencyPercent) {
                            setColor(color);
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    private void reset() {
        color = null;

        // Draws the same empty 30x30 swatch as updateColorView uses for null or 0.
        colorSwatch.setImageBitmap(Utility.createColorBitmap(30, 30, 0));
        clearIcon.setVisibility(GONE);
    }

    private void onClearClicked(View view) {
        reset();
    }

    private void updateColorView(Integer newColor) {
        // Null and 0 both look like "no color". setColor(0) still stores 0, so getColor returns 0
        // even though the swatch looks empty.
        if (newColor != null && newColor != 0) {
            colorSwatch.setImageBitmap(Utility.createColorBitmap(30, 30, newColor));
            clearIcon.setVisibility(VISIBLE);
        } else {
            colorSwatch.setImageBitmap(Utility.createColorBitmap(30, 30, 0));
            clearIcon.setVisibility(GONE);
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public Integer getColor() {
        return color;
    }

    /**
     * Stores the value as given, including null or 0, then redraws the swatch and shows or hides
     * the clear icon.
     */
    public void setColor(Integer color) {
        this.color = color;
        updateColorView(color);
    }
}
