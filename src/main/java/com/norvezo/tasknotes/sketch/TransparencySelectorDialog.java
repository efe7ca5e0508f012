/*
 * Shows a slider dialog for choosing a pen transparency and passes it to a registered listener
 * when OK is pressed. newInstance stores the starting value and the upper bound in the fragment
 * arguments. onCreateDialog uses them directly as the slider's progress and max, with no offset,
 * so 0 can be chosen. A label above the slider follows the thumb, and Cancel closes the dialog
 * without a callback.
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
 * Asks for a pen transparency from 0 (opaque) to the given maximum with a slider.
 */
public class TransparencySelectorDialog extends DialogFragment {

    public interface TransparencyListener {
        void onTransparencySelected(int transparency);
    }

    /**
     * Set through setTransparencyListener and not kept in the arguments, so a fragment recreated
     * from its arguments starts with it null and OK then reports nothing.
     */
    private TransparencyListener listener;

    public static TransparencySelectorDialog newInstance(int transparency, int maxTransparency) {
        TransparencySelectorDialog dialog = new TransparencySelectorDialog();
        Bundle args = new Bundle();
        args.putInt("transparency", transparency);
        args.putInt("max", maxTransparency);
        dialog.setArguments(args);
        return dialog;
    }

    public void setTransparencyListener(TransparencyListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SeekBar seekBar = new SeekBar(requireContext());
        final TextView value = new TextView(requireContext());
        // Unlike the width slider, there is no offset and no floor: a max of 255 gives 256
        // positions, 0..255, and the value is read as is.
        seekBar.setMax(requireArguments().getInt("max"));
        // The max is set first so that SeekBar clamps a starting value above it to the max,
        // instead of clamping against the default max of 100.
        seekBar.setProgress(requireArguments().getInt("transparency"));
        value.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label shows the raw position, which is also the value reported on OK.
                value.setText(String.valueOf(progress));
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
                .setTitle(R.string.transparency)
                .setView(layout)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // The slider position is reported unchanged, so position 128 reports 128.
                    if (listener != null) listener.onTransparencySelected(seekBar.getProgress());
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
