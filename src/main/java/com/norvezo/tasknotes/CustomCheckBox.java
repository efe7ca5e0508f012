/*
 * Check box that keeps its own checked flag and a three-value state, and shows that state through
 * background drawables instead of a button drawable. setChecked and setIndeterminate each update
 * the flag and the state, then repaint through updateBackground. By default setChecked then calls
 * the single registered listener with the new value. toggle reads the box's own flag, so from the
 * indeterminate state it checks the box.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

public class CustomCheckBox extends AppCompatCheckBox {

    private Drawable baseDrawable;

    private Drawable checkedDrawable;

    private Drawable uncheckedDrawable;

    private Drawable indeterminateDrawable;

    /**
     * Kept apart from CompoundButton's own checked state: the overrides below read and write only
     * this field and never call super.
     */
    private boolean checked;

    /**
     * Only setIndeterminate sets 2; setChecked maps true to 1 and false to 0.
     */
    private int state=0;//0-Unselected, 1-selected, 2-indeterminate

    private CheckedChangeListener checkedChangeListener;





    public CustomCheckBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDrawables(attrs);
    }

    private void initDrawables(AttributeSet attrs)
    {
        checkedDrawable=getContext().getDrawable(R.drawable.rounded_corner_checkbox_checked);
        uncheckedDrawable=getContext().getDrawable(R.drawable.rounded_corner_checkbox_unchecked);
        indeterminateDrawable=getContext().getDrawable(R.drawable.rounded_corner_checkbox_indeterminate);
        baseDrawable=getContext().getDrawable(R.drawable.rounded_corner_checkbox_base_layer);
        // Clearing the button drawable leaves the background as the only visible box.
        setButtonDrawable(null);
        updateBackground();
    }

    private void updateBackground()
    {
        switch(state)
        {
            // Covers state 0 and any value other than 1 or 2.
            default:
                setBackground(baseDrawable);
                setBackground(uncheckedDrawable);
                break;
            case 1:
                setBackground(baseDrawable);
                setBackground(checkedDrawable);
                break;
            case 2:
                setBackground(indeterminateDrawable);
                break;
        }
    }

    /**
     * Does not call the listener; since checked becomes false, a following toggle moves the box to
     * state 1.
     */
    public void setIndeterminate()
    {
        checked=false;
        state=2;
        updateBackground();
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }



    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * With notify false the state changes without calling the listener.
     */
    public void setChecked(boolean checked, boolean notify) {
        // The listener is called on every notifying call, even if the value did not change.
        this.checked = checked;

        if(checked)
            state=1;
        else
            state=0;

        updateBackground();

        if(notify && checkedChangeListener!=null)
            checkedChangeListener.onCheckedChanged(CustomCheckBox.this,this.checked);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener checkedChangeListener)
    {
        this.checkedChangeListener=checkedChangeListener;
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }



    public interface CheckedChangeListener
    {
        void onCheckedChanged(CustomCheckBox view,boolean checked);
    }
}
