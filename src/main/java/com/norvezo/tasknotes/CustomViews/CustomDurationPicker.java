/*
 * A compound view for entering a length of time as a number plus a unit chosen from a drop-down.
 * The number lives only in the text field and is parsed by getDuration on each call. The unit is
 * stored as the drop-down position, where 0 or null means none. Typing, picking a unit and
 * clearing all end in notifyDataChanged, which sends the freshly parsed duration and the unit to
 * the listener. The clear icon stays visible while either a positive duration or a unit above 0 is
 * set. The static computeDuration turns the span between two dates into a rounded value and a unit
 * code.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.norvezo.tasknotes.R;

import com.norvezo.tasknotes.DecimalLengthWatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class CustomDurationPicker extends LinearLayout {
    private TextView label;
    public AutoCompleteTextView unitDropDown;
    public EditText durationInput;
    private ImageView clearIcon;

    private String labelText = "";
    /**
     * A cache refreshed by each getDuration call; updateUnitView reads it without reparsing.
     */
    private Float duration = null;

    /**
     * A drop-down position, where null or 0 means no unit.
     */
    private Integer durationUnit = null;

    public boolean restricted = false;

    AdapterView.OnItemClickListener restrictedItemClickListener = null;
    OnDataChangedListener dataChangedListener = null;

    public void setRestrictedDropDownItemClickListener(AdapterView.OnItemClickListener listener) {
        this.restrictedItemClickListener = listener;
    }

    public CustomDurationPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(2131558498, this, true);

        durationInput = findViewById(R.id.duration_input);
        durationInput.addTextChangedListener(new DecimalLengthWatcher(durationInput, context));
        // setText counts as an edit too, so the text changes made by reset and updateDurationView
        // also reach notifyDataChanged.
        durationInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { notifyDataChanged(); }
        });


        unitDropDown = findViewById(R.id.unit_dropdown);
        styleDropDown(unitDropDown);
        clearIcon = findViewById(R.id.clear_icon);
        label = findViewById(R.id.label);

        if (attrs != null) {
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
                a.recycle();
            }
        } else {
            label.setText(labelText);
        }
        // No listener can be set during construction, so the notifications from this reset go
        // nowhere.
        reset();

        clearIcon.setOnClickListener(this::onClearClicked);
    }

    /**
     * The listener is called at least twice per reset: once through the text watcher when the text
     * empties, and once at the end.
     */
    private void reset() {
        durationInput.setText("");
        // Sets durationUnit to 0, while picking the first item sets it to null. A listener can
        // therefore get either value for "no unit".
        setUnitSelection(0);
        clearIcon.setVisibility(GONE);
        notifyDataChanged();
    }

    // Fills the unit drop-down, selects the given unit and listens for selections
    private void setUnitSelection(Integer selection) {
        // Rebuilds the adapter from the array resource on every call and re-registers the item
        // click handler.
        populateUnitAdapter(unitDropDown, 2130903050, selection);
        this.durationUnit = selection;
        unitDropDown.setOnItemClickListener(this::onUnitItemClick);
    }

    /**
     * In restricted mode the drop-down snaps back to its first item, the unit becomes null and the
     * click is forwarded, with no data-changed notification. Otherwise a position above 0 becomes
     * the unit. Position 0 clears the unit and hides the clear icon only if no nonzero duration is
     * typed.
     */
    private void onUnitItemClick(AdapterView parent, View view, int position, long id) {
        if (restricted) {
            try {
                durationUnit = null;
                ArrayAdapter adapter = (ArrayAdapter) unitDropDown.getAdapter();
                unitDropDown.setText(adapter.getItem(0).toString(), false);
                if (restrictedItemClickListener != null) {
                    restrictedItemClickListener.onItemClick(parent, view, position, id);
                }
            } catch (Exception e) {
            }
        } else {
            if (position > 0) {
                durationUnit = position;
                clearIcon.setVisibility(VISIBLE);
            } else {
                durationUnit = null;
                Float typedDuration = getDuration();
                if (typedDuration == null || typedDuration == 0) {
                    clearIcon.setVisibility(GONE);
                }
            }
            notifyDataChanged();
        }
    }

    private void onClearClicked(View view) {
        reset();
    }

    private void styleDropDown(AutoCompleteTextView dropDown) {
        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), 2131230946, null);
        dropDown.setDropDownBackgroundDrawable(drawable);
    }

    private void populateUnitAdapter(AutoCompleteTextView dropDown, int items, Integer selectedItem) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(),
                items,
                2131558494
        );
        dropDown.setAdapter(adapter);
        if (selectedItem != null) {
            // Passing false to setText stops the AutoCompleteTextView from filtering or opening
            // its list for this text.
            dropDown.setText(adapter.getItem(selectedItem).toString(), false);
        }
    }

    /**
     * For example, 1.256f shows as "1.26" and 2.0f as "2". Because this sets the text, it also
     * triggers a data-changed notification.
     */
    private void updateDurationView(Float newDuration) {
        // null empties the field; other values use a dot-decimal format that getDuration can parse.
        durationInput.setText(newDuration == null ? null : new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(newDuration));
        if (newDuration != null && newDuration > 0) {
            clearIcon.setVisibility(VISIBLE);
        } else{
            // With no positive duration, the icon hides only if no unit is chosen either.
            // Otherwise it keeps its current visibility.
            if (durationUnit == null || durationUnit == 0) {
                clearIcon.setVisibility(GONE);
            }
        }

    }

    /**
     * Uses the adapter filled by reset, so it must run after init. It does not notify the
     * listener.
     */
    private void updateUnitView(Integer unitSelection){
        if (unitSelection != null && unitSelection > 0) {
            unitDropDown.setText(unitDropDown.getAdapter().getItem(unitSelection).toString(), false);
            clearIcon.setVisibility(VISIBLE);
        } else {
            unitDropDown.setText(unitDropDown.getAdapter().getItem(0).toString(), false);
            // Checks the cached duration from the last parse, not the current text.
            if (duration == null || duration == 0) {
                clearIcon.setVisibility(GONE);
            }
        }
    }

    public Float getDuration() {
        try {
            // An empty field gives null, and text that Float.parseFloat rejects also gives null.
            // For example, "2.5" gives 2.5f and "2,5" gives null.
            duration = durationInput.getText().toString().isEmpty() ? null : Float.parseFloat(durationInput.getText().toString());
        } catch (Exception e) {
            duration = null;
        }
        return duration;
    }

    public Integer getDurationUnit() {
        return durationUnit;
    }

    public void setDuration(Float newDuration) {
        duration = newDuration;
        updateDurationView(newDuration);
    }

    /**
     * Unlike setDuration, which notifies through the text watcher, this sends no data-changed
     * notification.
     */
    public void setDurationUnit(Integer unitSelection) {
        this.durationUnit = unitSelection;
        updateUnitView(unitSelection);
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    private void notifyDataChanged() {
        // The duration is reparsed here, so the listener always sees the current text.
        if (dataChangedListener != null) dataChangedListener.onDataChanged(getDuration(), durationUnit);
    }

    // Told the duration and unit after each change (typed, picked or cleared).
    public interface OnDataChangedListener {
        void onDataChanged(Float duration, Integer unit);
    }


    /**
     * Computes the duration between two dates and returns a human-friendly
     * duration value rounded to one decimal place.
     *
     * Units priority:
     * 1. Weeks (≥1 week)
     * 2. Days (≥1 day)
     * 3. Hours (≥1 hour)
     * 4. Minutes
     *
     * @param startDate start date
     * @param endDate   end date
     * @return DurationResult or null if invalid input
     */
    public static DurationResult computeDuration(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) return null;

        long millis = endDate.getTime() - startDate.getTime();
        // A zero or negative span has no duration, so the result is null.
        if (millis <= 0) return null;

        // Worked example: 5,400,000 ms gives 90 minutes, 1.5 hours and 0.0625 days. Weeks and days
        // are below 1, so the result is (1.5, 2). A 10-day span gives 1.43 weeks, which becomes
        // (1.4, 4).
        float minutes = millis / (1000f * 60f);
        float hours   = minutes / 60f;
        float days    = hours / 24f;
        float weeks   = days / 7f;

        if (weeks >= 1) {
            return new DurationResult(roundToTenth(weeks), 4);
        }

        if (days >= 1) {
            return new DurationResult(roundToTenth(days), 3);
        }

        if (hours >= 1) {
            return new DurationResult(roundToTenth(hours), 2);
        }

        return new DurationResult(roundToTenth(minutes), 1);
    }

    /**
     * Scales by ten, rounds to the nearest integer and scales back. For example, 1.46 gives 14.6,
     * which rounds to 15 and then to 1.5.
     */
    private static float roundToTenth(float value) {
        return Math.round(value * 10f) / 10f;
    }

    /**
     * Result object for duration computation
     */
    public static class DurationResult {
        public float value; // rounded value with 1 decimal place
        public int unit;    // 1=minutes, 2=hours, 3=days, 4=weeks

        public DurationResult(float value, int unit) {
            this.value = value;
            this.unit = unit;
        }
    }

}
