/*
 * Shows a slider dialog for choosing a pen width and passes the chosen width to a registered
 * listener when OK is pressed. newInstance stores the starting width and the upper bound in the
 * fragment arguments. onCreateDialog reads them back, maps the 1-based width onto the 0-based
 * slider, and keeps a label above the slider in step with the thumb. Cancel closes the dialog
 * without a callback, and with no listener set, OK only closes it.
 */
package com.norvezo.tasknotes.sketch;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvezo.tasknotes.R;

/**
 * Asks for a pen width from 1 to the given maximum with a slider.
 */
public class StrokeSelectorDialog extends DialogFragment {

    public interface StrokeSizeListener {
        void onSizeSelected(int size);
    }

    /**
     * Set through setStrokeSizeListener rather than newInstance, so it is not in the arguments
     * bundle. A fragment recreated from its arguments therefore starts with it null, and OK then
     * reports nothing.
     */
    private StrokeSizeListener listener;

    public static StrokeSelectorDialog newInstance(int size, int maxSize) {
        StrokeSelectorDialog dialog = new StrokeSelectorDialog();
        Bundle args = new Bundle();
        args.putInt("size", size);
        args.putInt("max", maxSize);
        dialog.setArguments(args);
        return dialog;
    }

    public void setStrokeSizeListener(StrokeSizeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SeekBar seekBar = new SeekBar(requireContext());
        final TextView value = new TextView(requireContext());
        // A SeekBar runs from 0 to its max, so the bar is shifted down by one: a maximum of 20
        // gives positions 0..19, which read as widths 1..20. Math.max lifts a maximum of 0 or less
        // to 1, leaving the single position 0.
        seekBar.setMax(Math.max(1, requireArguments().getInt("max")) - 1);
        // The max is set before the progress so that SeekBar clamps the start to this bar's range
        // and not to its default max of 100. A starting width of 5 becomes position 4, and a width
        // of 0 or less becomes position 0.
        seekBar.setProgress(Math.max(1, requireArguments().getInt("size")) - 1);
        value.setText(String.valueOf(seekBar.getProgress() + 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Shows the width, not the raw position, so the label reads 1 at the far left.
                value.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(value);
        layout.addView(seekBar);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.stroke_width)
                .setView(layout)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // Adds back the one subtracted in setup, so position 4 reports a width of 5.
                    if (listener != null) listener.onSizeSelected(seekBar.getProgress() + 1);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
